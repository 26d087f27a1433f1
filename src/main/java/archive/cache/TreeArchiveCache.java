/*
 * Holds an archive's entry listing as a tree of CacheNode, rooted at a nameless directory and
 * queried by slash-separated path. addEntry goes through ensureNode, which creates missing folders
 * and remembers the parent of the last created leaf. The next entry in that same folder then
 * starts from there instead of the root. Lookups use findNode, which walks from the root and fails
 * unless every token matches. Each file entry adds to the running total and count, and clear
 * resets every field and replaces the root.
 */
package archive.cache;

import app.browse.Archives;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import app.util2.Cancellable;
import app.util2.TextHelper;
import app.filelist.FileItem;
import app.apk.ItemCountLabel;

public final class TreeArchiveCache implements ArchiveCache {
    public CacheNode root;

    public String rootPath;

    public long progress;

    public String format;

    public String hostPath;

    public int status;

    public long total;

    public int count;

    public String password;

    /**
     * Parent directory of the most recently created leaf; ensureNode uses it with lastPrefix and
     * lastDepth. lastPrefix is that leaf's pathname up to and including its last '/', and
     * lastDepth is the parent's token depth.
     */
    public CacheNode lastNode;

    public String lastPrefix;

    public int lastDepth;

    public TreeArchiveCache() {
        root = new CacheNode(null, 1);
        clear();
    }

    @Override
    public final void reset(long archiveSize, String path) {
        clear();

        // Store the archive path and initial progress
        rootPath = path;
        progress = archiveSize;
    }

    @Override
    public final float getProgress() {

        if (TextHelper.isNullOrEmpty(rootPath)) {
            // Nothing loaded
            return -1;
        }

        if (total == 0) {
            return 1;
        }

        return (float) progress / total;
    }

    /**
     * Recursively adds file sizes into res.size and counts files into res.fileCount. node must be a
     * directory. Cancelling stops early and leaves partial sums.
     */
    public static void sumSizes(CacheNode node, Archives.FileInfo res, Cancellable cancel) {
        final ArrayList<CacheNode> children = node.children;
        for (CacheNode child : children) {
            if (cancel != null && cancel.isCancelled()) {
                return;
            }

            if (child.isDirectory()) {
                sumSizes(child, res, cancel);
            } else {
                res.size += child.size;
                res.fileCount += 1;
            }
        }
    }

    @Override
    public final synchronized void addEntry(String pathname, long size, int attributes, int flags) {
        CacheNode node = ensureNode(flags, pathname);
        if (node == null) {
            return;
        }

        node.attributes = attributes;
        node.size = size == -1 ? progress : size;
        if (!node.isDirectory()) {
            // Update total size
            total += node.size;
            // Update count
            count += 1;
        }
    }

    @Override
    public final void clear() {
        rootPath = null;
        progress = 0;
        total = 0;
        count = 0;
        root = new CacheNode(null, 1);
        password = null;
        format = null;
        status = 0;
        lastNode = null;
        lastPrefix = null;
        lastDepth = 0;
    }

    /**
     * Each child's name is lowercased with the default locale, falling back to the raw name if
     * that throws, and must match the whole pattern. Directories can match too, and when recursive
     * is set they are also searched depth-first. A cancel makes each level stop at its next check,
     * so the walk ends with the matches found so far.
     */
    public static void collectMatches(Pattern pattern, CacheNode node, ArrayList<CacheNode> matches,
                                       boolean recursive, Cancellable cancel) {
        ArrayList<CacheNode> children = node.children;
        for (CacheNode child : children) {
            if (cancel != null && cancel.isCancelled()) {
                break;
            }

            String lowerName;
            try {
                lowerName = child.name.toLowerCase(Locale.getDefault());
            } catch (Exception e) {
                lowerName = child.name;
            }

            if (pattern.matcher(lowerName).matches()) {
                matches.add(child);
            }

            if (child.isDirectory() && recursive) {
                collectMatches(pattern, child, matches, true, cancel);
            }
        }
    }

    @Override
    public final List<CacheNode> findMatches(String subPath, Pattern pattern, boolean recursive, Cancellable cancel) {

        CacheNode node = findNode(subPath);

        if (node == null || !node.isDirectory()) {
            return null;
        }

        ArrayList<CacheNode> matches = new ArrayList<>();
        collectMatches(pattern, node, matches, recursive, cancel);
        return matches;
    }

    @Override
    public final Archives.FileInfo sumEntries(ArrayList<String> entries, Cancellable cancel) {
        Archives.FileInfo res = new Archives.FileInfo();

        for (String path : entries) {
            if (cancel != null && cancel.isCancelled()) {
                return null;
            }

            Archives.FileInfo fi = getEntryInfo(path, cancel);
            if (fi != null) {
                res.size += fi.size;
                res.fileCount += fi.fileCount;
            }
        }

        return res;
    }

    @Override
    public final boolean matchesSuffix(String path) {
        return rootPath != null && path != null && rootPath.endsWith(path);
    }

    @Override
    public final void setStatus(int status) {
        // Once status is 13, setStatus no longer changes it; only clear resets it to 0.
        if (this.status != 13) {
            this.status = status;
        }
    }

    @Override
    public final Archives.FileInfo getEntryInfo(String entry, Cancellable cancel) {
        CacheNode node = findNode(entry);
        if (node == null) {
            return null;
        }

        Archives.FileInfo info = new Archives.FileInfo();
        info.isFile = !node.isDirectory();
        // For files and directories alike, attributes is multiplied by 1000 to give modifiedTime.
        info.modifiedTime = node.attributes * 1000L;

        if (node.isDirectory()) {
            info.size = 0;

            final ArrayList<CacheNode> children = node.children;
            for (CacheNode child: children) {
                if (cancel != null && cancel.isCancelled()) {
                    return info;
                }

                if (child.isDirectory()) {
                    sumSizes(child, info, cancel);
                } else {
                    info.size += child.size;
                    info.fileCount += 1;
                }
            }
        } else {
            info.size = node.size;
            info.fileCount = 1;
        }

        return info;
    }

    @Override
    public final void fillChildren(String folder, ArrayList<FileItem> dest) {
        CacheNode node = findNode(folder);
        if (node == null || !node.isDirectory()) {
            return;
        }

        final ArrayList<CacheNode> children = node.children;
        final int len = children.size();
        // Reserves room for every child at once, so dest does not grow repeatedly during the loop.
        dest.ensureCapacity(len);

        for (CacheNode child: children) {
            // Type byte is 4 for directories and -1 otherwise; the third value is 28 when flag bit
            // 2 is set; the size is replaced by -2 when flag bit 4 is set.
            FileItem item = new FileItem(
                    child.name,
                    child.isDirectory() ? (byte) 4 : (byte) -1,
                    (child.flags & 2) != 0 ? (byte) 28 : 0,
                    child.attributes * 1000L,
                    (child.flags & 4) != 0 ? -2L : child.size);

            // Directories get a label with their direct child count; files get no tag.
            item.tag = child.children == null ? null : new ItemCountLabel(child.children.size());

            dest.add(item);
        }
    }

    @Override
    public final void setArchiveInfo(String format, String path, int files, long size, int progress) {
        this.format = format;
        this.hostPath = path;
        this.total = size;
        this.count = files;
    }

    @Override
    public final int getCount() {
        return count;
    }

    @Override
    public final long getTotalSize() {
        return total;
    }

    @Override
    public final int getStatus() {
        return status;
    }

    @Override
    public final int getMaxCapacity() {
        // 16 * 1024 * 1024 = 16777216.
        return 16 * 1024 * 1024;
    }

    @Override
    public final void flushCache() {
        // Do nothing
    }

    @Override
    public final int countChildren(String entryName) {
        return -1;
    }

    @Override
    public final String getArchivePath() {
        return rootPath;
    }

    @Override
    public final String getFormat() {
        return format;
    }

    @Override
    public final boolean hasPassword() {
        return !TextHelper.isNullOrEmpty(password);
    }

    @Override
    public final String getPassword() {
        // Never returns null; an unset password comes back as an empty string.
        return password == null ? "" : password;
    }

    @Override
    public final String getHostPath() {
        return hostPath;
    }

    @Override
    public final long getProcessed() {
        return progress;
    }

    @Override
    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * Walks from the root one token at a time and returns null as soon as a token has no matching
     * child. For example, "/a/b" skips the leading empty token and returns b only if root has a
     * child a and a has a child b.
     */
    public final CacheNode findNode(String pathname) {
        if (pathname == null) {
            return null;
        }

        String[] tokens = TextHelper.splitByChar(pathname, '/');

        // First token is empty string if pathname starts with path separator character.
        // This empty token should be skipped.

        int i = 0;
        if (tokens.length > 0 && tokens[0].isEmpty()) {
            i = 1;
        }

        CacheNode node = root;
        for (; i < tokens.length; i = i + 1) {
            CacheNode child = node.findChild(tokens[i]);
            if (child != null) {
                node = child;
            } else {
                break;
            }
        }

        if (i != tokens.length) {
            return null;
        }

        return node;
    }

    /**
     * When pathname starts with lastPrefix, the walk starts at lastNode with only the rest of the
     * path; otherwise it starts at root. Existing nodes are followed. Missing ones are created,
     * the intermediate ones as directories with flags 1 and the last one with the given flags.
     */
    public final CacheNode ensureNode(final int flags, final String pathname) {
        String prefix = lastPrefix;
        final boolean hasPrefix = prefix != null && pathname.startsWith(prefix);

        String path = hasPrefix ? pathname.substring(prefix.length()) : pathname;

        CacheNode node = hasPrefix ? lastNode : root;

        int skipDepth = hasPrefix ? lastDepth : 0;

        String[] tokens = TextHelper.splitByChar(path, '/');

        // First token is empty string if pathname starts with path separator character.
        // This empty token should be skipped.

        int i = 0;
        if (tokens.length > 0 && tokens[0].isEmpty()) {
            i = 1;
        }

        for (; i < tokens.length; i = i + 1) {
            CacheNode child = node.findChild(tokens[i]);
            if (child != null) {
                node = child;
            } else {
                break;
            }
        }

        // For example, adding "a/b/c.txt" to an empty tree creates a and b as folders and records
        // lastNode b, lastDepth 2 and lastPrefix "a/b/". A following "a/b/d.txt" then starts at b
        // with just "d.txt", and since lastDepth equals 2 + 0, the record is kept.
        if (i != tokens.length) {
            for (; i < tokens.length; i = i + 1) {
                CacheNode child;
                if ((i + 1) != tokens.length) {
                    child = new CacheNode(tokens[i], 1);
                } else {
                    // Remember the parent of the last entry to speed up entries in the same folder
                    if (!hasPrefix || lastDepth != skipDepth + i) {
                        try {
                            lastNode = node;
                            lastDepth = skipDepth + i;
                            // With no '/', lastIndexOf gives -1 and the prefix becomes empty;
                            // every later pathname then starts from lastNode, which in that case
                            // is the root.
                            lastPrefix = pathname.substring(0, pathname.lastIndexOf('/') + 1);
                        } catch (Exception e) {
                            lastPrefix = null;
                        }
                    }
                    child = new CacheNode(tokens[i], flags);
                }

                final ArrayList<CacheNode> children = node.children;
                // A new node is linked in only under a directory; under a file node it is created
                // and returned but not attached to the tree.
                if (children != null) {
                    child.parent = node;
                    children.add(child);
                }

                node = child;
            }
        }

        return node;
    }
}
