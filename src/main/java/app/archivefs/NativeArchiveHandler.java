package app.archivefs;

import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.task.BitFlags;
import app.util2.Cancellable;
import plugin.provider.PluginFile;
import plugin.provider.PluginProvider;

import java.util.ArrayList;

import xx.helldevs.hellarchiver.R;

/**
 * Plugin storage ("plugin" paths: host = the plugin's authority, fragment = the account), the
 * provider in Archives' chain between SAF and the shell. Folders are listed as PluginFile lists
 * them (the plugin's content provider, one row per child).
 */
public final class NativeArchiveHandler implements ArchiveProvider {

    /** Message resource of the last listing, 0 when none. */
    public int lastError = 0;

    @Override
    public boolean supports(ArchivePath src) {
        return "plugin".equals(src.scheme);
    }

    /** The account's flags as the plugin reported them (256 remote storage). */
    @Override
    public int getCapabilities(ArchivePath src) {
        return supports(src) ? PluginProvider.getFlags(src) : 0;
    }

    @Override
    public int getLastError() {
        return lastError;
    }

    @Override
    public boolean fillList(ArchivePath src, ItemList list, int flags) {
        if (!supports(src))
            return false;
        lastError = 0;
        list.clear();
        String dir = src.path;
        if (BitFlags.hasFlag(flags, 4) && dir != null && dir.length() > 1)
            list.add(0, new FileItem("..", (byte) 3));
        int before = list.size();
        ArrayList<PluginProvider.FileInfo> files = PluginFile.list(src);
        if (files == null) {
            lastError = R.string.MES_ACCESS_DENIED;
            return true;
        }
        boolean hidden = BitFlags.hasFlag(flags, 32);
        for (PluginProvider.FileInfo f : files) {
            if (f.name == null || f.name.isEmpty() || !hidden && f.name.charAt(0) == '.')
                continue;
            list.add(new FileItem(f.name, f.isDirectory ? (byte) 4 : (byte) -1, (byte) 0, f.lastModified, f.isDirectory ? 0L : f.size));
        }
        if (list.size() <= before)
            lastError = R.string.MES_EMPTY_FOLDER;
        return true;
    }

    /** File-system type, free bytes and total bytes of the account. */
    @Override
    public Archives.ArchiveEntry getSpace(ArchivePath src) {
        if (!supports(src))
            return null;
        PluginProvider.DiskUsage usage = PluginProvider.getDiskUsage(src);
        return usage == null ? null : new Archives.ArchiveEntry(usage.fsType, usage.free, usage.used + usage.free);
    }

    @Override
    public SearchResultList keepExisting(SearchResultList items) {
        return null;
    }

    @Override
    public int countChildren(String name, ArchivePath src) {
        return -1;
    }

    @Override
    public Archives.FileInfo getInfo(ArchivePath src, Cancellable cancel) {
        return null;
    }

    @Override
    public Archives.FileInfo sumEntries(ArchivePath src, String[] toFind, Cancellable cancel) {
        return null;
    }

    @Override
    public Archives.FileInfo sumEntries(ArchivePath[] paths, String[] names, Cancellable cancel) {
        return null;
    }

    @Override
    public boolean findFiles(ArchivePath src, String pattern, int[] type, int flags, Archives.ExtractListener callback, Cancellable cancel) {
        return false;
    }
}
