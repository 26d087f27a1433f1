/*
 * A file item found by search, which keeps the ArchivePath it was found under and takes its hash
 * code from that path alone.
 */
package app.filelist;

import app.browse.ArchivePath;

public final class SearchItem extends FileItem {
    public final ArchivePath node;

    public SearchItem(ArchivePath node, String rpath, String linkTarget, byte type, long size, long last) {
        super(rpath, linkTarget, type, (byte) 0, last, size);
        this.node = node;
    }

    @Override
    public int hashCode() {
        return hashKey(node);
    }

}
