package core;

import java.util.Locale;

import app.archive.ArchiveState;
import app.browse.ArchivePath;
import app.task.BitFlags;
import archive.cache.ArchiveCacheManager;
import app.device.DeviceFlags;

/**
 * Archive-side helpers of the service client: the file that holds an archive location, the
 * thread and password switches of the engine command line, and folder names for extraction.
 */
public final class ArchivePaths {

    /** Archive extensions that getBaseName strips, longest forms first. */
    private static final String[] ARCHIVE_EXTENSIONS = {".tar.gz", ".tar.bz2", ".tar.xz", ".tar.zst",
            ".zip", ".7z", ".rar", ".tar", ".tgz", ".tbz", ".tbz2", ".txz", ".gz", ".bz2", ".xz", ".zst",
            ".lz4", ".lzma", ".cab", ".iso", ".wim", ".arj", ".lzh", ".cpio", ".jar", ".apk", ".xapk",
            ".apks", ".obb"};

    /** For a location inside an archive, the archive file itself (root scheme for rarch). */
    public static ArchivePath getContainerPath(ArchivePath path) {
        if (!path.isArchive())
            return path;
        if (path.isRarch())
            return new ArchivePath("root", path.path);
        return new ArchivePath(path.path);
    }

    /** Appends the thread count switch where it applies and the remembered password. */
    public static void appendArchiveOptions(StringBuilder options, String archiveName,
            ArchivePath container, boolean compress) {
        int threads = DeviceFlags.getThreadCount();
        if (threads > 0 && supportsThreads(archiveName, compress))
            options.append("\\-mmt=").append(threads);
        if (ArchiveState.getInstance().hasValueFor(archiveName))
            options.append("\\-p").append(ArchiveState.getInstance().getValue(true));
    }

    /** Formats whose coder runs on several threads; zip only when compressing. */
    public static boolean supportsThreads(String name, boolean compress) {
        switch (BitFlags.getExtension(name)) {
            case "7z": case "xz": case "txz": case "bz2": case "tbz": case "tbz2":
                return true;
            case "zip":
                return compress;
            default:
                return false;
        }
    }

    /** The name without its archive extensions: "a.tar.gz" gives "a"; other names stay whole. */
    public static String getBaseName(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String ext : ARCHIVE_EXTENSIONS)
            if (lower.endsWith(ext) && lower.length() > ext.length())
                return name.substring(0, name.length() - ext.length());
        return name;
    }

    /** A folder name that differs from the file name: without its last extension, else with "_". */
    public static String getFallbackName(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name + "_";
    }

    /** The format of the listed archive when path is that archive, else null. */
    public static String getSuffix(String path) {
        ArchiveCacheManager cache = ArchiveCacheManager.getInstance();
        return cache.matchesName(path) ? cache.getArchiveType() : null;
    }
}
