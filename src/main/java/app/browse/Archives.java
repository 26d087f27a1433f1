/*
 * Sends file queries through a lazily built, fixed-order list of ArchiveProvider backends and
 * returns the first usable answer; getInfo, sumEntries and findFiles also stop early once their
 * Cancellable reports cancellation. It turns extension group tags into sorted arrays of type codes
 * that matchesTypes scans, and maps sort flags to an EntrySorter for ordering an ItemList.
 * ArchiveEntry, FileInfo and ExtractListener are the result and callback types that pass between
 * providers and callers.
 */
package app.browse;

import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.archivefs.NativeArchiveHandler;
import app.filelist.ItemList;
import app.fs.BaseFileSystem;
import app.fs.LocalFileSystem;
import app.fs.ShellFileSystem;
import app.saf.SafFileOps;
import app.task.BitFlags;
import app.util.EntrySorter;
import app.util2.Cancellable;
import archive.ArchiveHandler;

public abstract class Archives {
    /**
     * Cache filled by getProviders on first use and reused afterwards; it is null until then.
     */
    public static ArchiveProvider[] providers;

    /**
     * The order decides which backend answers first: the archive handler, then the local file
     * system (BaseFileSystem below API 21, LocalFileSystem from 21), SafFileOps only from API 23,
     * then the native archive handler and the shell file system. idx shifts by one when SafFileOps
     * is present, so the last two always fill the final two slots of a five- or four-slot array.
     */
    public static synchronized ArchiveProvider[] getProviders() {
        ArchiveProvider[] list;

        if (providers == null) {
            boolean saf = Build.VERSION.SDK_INT >= 23;
            list = new ArchiveProvider[saf ? 5 : 4];
            providers = list;

            list[0] = new ArchiveHandler();
            if (Build.VERSION.SDK_INT < 21) {
                list[1] = new BaseFileSystem();
            } else {
                list[1] = new LocalFileSystem();
            }

            int idx = 2;
            if (saf) {
                list[idx] = new SafFileOps();
                idx++;
            }

            list[idx] = new NativeArchiveHandler();
            list[idx + 1] = new ShellFileSystem();
        }

        return providers;
    }

    /**
     * The first provider that supports src decides the capabilities. Returns 0 when none does.
     */
    public static int getCapabilities(ArchivePath src) {
        for (ArchiveProvider provider : getProviders()) {
            if (provider.supports(src)) {
                return provider.getCapabilities(src);
            }
        }

        return 0;
    }

    public static ArchiveEntry getSpace(ArchivePath src) {
        for (ArchiveProvider provider : getProviders()) {
            ArchiveEntry entry = provider.getSpace(src);
            if (entry != null) {
                return entry;
            }
        }

        return null;
    }

    public static FileInfo getInfo(ArchivePath src, Cancellable cancel) {
        if (src == null) {
            return null;
        }

        for (ArchiveProvider provider : getProviders()) {
            FileInfo fi = provider.getInfo(src, cancel);
            if (fi != null) {
                return fi;
            }

            // Cancellation is checked only between providers, after one returns null, so a
            // provider that is already running is not interrupted by this loop.
            if (cancel != null && cancel.isCancelled()) {
                break;
            }
        }

        return null;
    }

    public static FileInfo sumEntries(ArchivePath src, String[] toFind, Cancellable cancel) {
        if (src == null || toFind == null) {
            return null;
        }

        for (ArchiveProvider provider : getProviders()) {
            FileInfo fi = provider.sumEntries(src, toFind, cancel);
            if (fi != null) {
                return fi;
            }

            if (cancel != null && cancel.isCancelled()) {
                break;
            }
        }

        return null;
    }

    /**
     * types must be in ascending order, as getFileTypes produces it, because the loop stops at the
     * first code above fileType. For {6, 7, 20} and fileType 8 it passes 6 and 7, meets 20 > 8 and
     * returns false; fileType 7 returns true at the second element. A null types accepts
     * everything, while a name whose type is 0 is always rejected.
     */
    public static boolean matchesTypes(String x, int[] types) {
        if (types == null) {
            return true;
        }

        byte fileType = BitFlags.getFileType(x);
        if (fileType == 0) {
            return false;
        }

        for (int t : types) {
            if (t == fileType) {
                return true;
            }
            if (t > fileType) {
                break;
            }
        }

        return false;
    }

    /**
     * Unknown tags add nothing, so an array holding only unknown tags, like an empty array, gives
     * null, which matchesTypes treats as no filter.
     */
    public static int[] getFileTypes(String[] exts) {
        if (exts == null) {
            return null;
        }

        ArrayList<Integer> types = new ArrayList<>();
        for (String ext : exts) {
            if ("[APK]".equals(ext)) {
                types.add(6);
                types.add(20);
            } else if ("[ARC]".equals(ext)) {
                types.add(1);
                types.add(2);
                types.add(17);
                types.add(18);
                types.add(19);
            } else if ("[MP3]".equals(ext)) {
                types.add(7);
            } else if ("[DOC]".equals(ext)) {
                types.add(5);
                types.add(8);
                types.add(10);
                types.add(13);
                types.add(11);
                types.add(12);
            } else if ("[IMG]".equals(ext)) {
                types.add(9);
            } else if ("[VID]".equals(ext)) {
                types.add(14);
            }
        }
        int count = types.size();
        if (count == 0) {
            return null;
        }
        // The sort is needed because matchesTypes breaks early: [APK] then [MP3] collects 6, 20, 7
        // and becomes {6, 7, 20}. A repeated tag leaves duplicate codes in the array.
        Collections.sort(types);

        int[] res = new int[count];
        for (int i = 0; i < count; ++i) {
            res[i] = types.get(i);
        }
        return res;
    }

    /**
     * Without a callback nothing is searched. Stops at the first provider that returns true, or
     * once cancel is set.
     */
    public static void findFiles(ArchivePath src, String pattern, int[] filter,
                                 int flags, ExtractListener callback, Cancellable cancel) {
        if (callback == null) {
            return;
        }

        boolean handled = false;
        for (ArchiveProvider provider : getProviders()) {
            handled = provider.findFiles(src, pattern, filter, flags, callback, cancel);
            if (handled) {
                break;
            }

            if (cancel != null && cancel.isCancelled()) {
                break;
            }
        }
    }

    /**
     * The sorter is chosen from the list size before the lock is taken. Inside the lock, clearing
     * selectedIndices and reordering happen together as seen by any code that also synchronizes on
     * the list.
     */
    public static void sortList(int flags, ItemList list) {
        EntrySorter sort = getSorter(list, flags);
        synchronized (list) {
            list.selectedIndices = null;
            Collections.sort(list, sort);
        }
    }

    public static EntrySorter getSorter(List<?> entries, int flags) {
        // Bit 8 inverts the order and bits 0xF0 choose the mode. For flags 40 (0x28), inverted is
        // true and 40 & 0xF0 is 32, which gives mode 4, or mode 5 for a list over 10000 entries.
        // Any other high-nibble value, 0 included, falls to the default.
        boolean inverted = BitFlags.hasFlag(flags, 8);

        if (entries.size() > 10000) {
            // lists over 10000 entries use a separate set of sort modes
            switch (flags & 0xF0) {
                case 16:
                    return new EntrySorter(7, inverted);

                case 32:
                    return new EntrySorter(5, inverted);

                case 48:
                    return new EntrySorter(1, inverted);

                default:
                    return new EntrySorter(3, inverted);
            }
        }

        switch (flags & 0xF0) {
            case 16:
                return new EntrySorter(6, inverted);

            case 32:
                return new EntrySorter(4, inverted);

            case 48:
                return new EntrySorter(0, inverted);

            default:
                return new EntrySorter(2, inverted);
        }
    }

    public static final class ArchiveEntry {
        public final String name;
        public final long free;
        public final long total;

        public ArchiveEntry(String name, long free, long total) {
            this.free = free;
            this.total = total;
            this.name = name;
        }
    }

    /**
     * Providers set only the fields they know, and the rest keep these defaults; index starts at
     * -1 rather than 0.
     */
    public static final class FileInfo {
        public boolean isFile = false;
        public long size = 0;
        public long modifiedTime = 0;
        public int fileCount = 0;
        public boolean encrypted = false;
        public String name = null;
        public String comment = null;
        public String owner = null;
        public int index = -1;
    }

    public interface ExtractListener {
        void onFile(FileInfo fi, ArchivePath src, String dest, String currentRoot);

        void onProgress(int n);
    }
}
