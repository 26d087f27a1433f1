package app.task;

import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.browse.ActionProvider;
import app.browse.ArchivePath;
import app.browse.MenuBuilder;
import app.db.ActivityTarget;
import app.filelist.SearchResultList;
import app.filelist.ItemList;
import app.db.FileAssociationDb;
import app.errors.ChunkFormatException;
import app.saf.ModernActionHandler;
import app.util.StringByteMap;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Locale;

import io.norvania.IoUtils;
import plugin.provider.PluginProvider;
import ru.dornezo.zarchiver.ZApp;

/**
 * Static helpers shared by the whole app: bit tests, path strings, file types by name, number
 * parsing, unsigned buffer reads and the per-task state slots that tasks share with the service.
 */
public final class BitFlags implements ActionProvider {

    // ---- last file-menu provider (MenuBuilder): the items of plugin paths; an account with
    // plugin flag 256 is read only

    @Override
    public boolean fillInnerMenu(MenuBuilder menu, ArchivePath path, byte mode, int[] selection, SearchResultList entries, boolean internalClick) {
        return false;
    }

    @Override
    public boolean fillMenu(MenuBuilder menu, ArchivePath path, byte mode, int[] selection, ItemList entries) {
        if (!path.isPlugin())
            return false;
        if (selection.length == 1 && !entries.get(selection[0]).isFolder())
            menu.addItem(3);
        ModernActionHandler.addFileItems(menu, selection, entries, !hasFlag(PluginProvider.getFlags(path), 256));
        return true;
    }

    @Override
    public boolean fillInternalClickMenu(MenuBuilder menu, ArchivePath path, byte mode, int[] selection, ItemList entries) {
        if (!path.isPlugin())
            return false;
        if (selection.length == 1 && !entries.get(selection[0]).isFolder())
            menu.addItem(3);
        return true;
    }

    /**
     * Styleables of ColorPreference, FileSelectPreference and SeekBarPreference, sorted ascending as
     * obtainStyledAttributes needs: android:value is the default, then android:mode or max and min.
     */
    public static final int[] ATTRS = {android.R.attr.value};
    public static final int[] attrsFileSelect = {android.R.attr.value, android.R.attr.mode};
    public static final int[] attrsSeekBar = {android.R.attr.value, android.R.attr.max, android.R.attr.min};

    /** Task ids the service hands out are 0 to 4. */
    private static final int MAX_TASKS = 5;
    public static final byte[] types = new byte[MAX_TASKS];
    public static final int[] states = new int[MAX_TASKS];
    public static final String[] labels = new String[MAX_TASKS];
    public static final int[] taskFlags = new int[MAX_TASKS];

    /** File type by lower-case extension; filled by loadData(). */
    public static volatile StringByteMap data;

    // ---- bit tests

    /** Every bit of flag is set in value. */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) == flag;
    }

    /** At least one bit of mask is set in value. */
    public static boolean hasAnyFlag(int value, int mask) {
        return (value & mask) != 0;
    }

    // ---- per-task slots

    /**
     * True while the task's state holds no final result (bit 0x100000); ArchiveTask.run() then
     * reports the task as failed.
     */
    public static boolean hasNoResult(int taskId) {
        return (states[taskId] & 0x100000) == 0;
    }

    /**
     * Adds status bits to the task's state (0xF cancel, 0x100000 ended: 0x10000 failed, 0x20000
     * done); 0 adds none.
     */
    public static void setState(ru.dornezo.zarchiver.service.ZArchiverService service, int taskId, int status) {
        synchronized (states) {
            states[taskId] |= status;
        }
    }

    /** Another task slot that holds a running task, or -1. */
    public static int getNextTaskId(int taskId) {
        for (int i = 0; i < MAX_TASKS; i++) {
            if (i != taskId && types[i] != 0 && (states[i] & 0x100000) == 0) {
                return i;
            }
        }
        return -1;
    }

    // ---- paths

    private static String stripEnd(String path) {
        int end = path.length();
        while (end > 0 && path.charAt(end - 1) == '/') end--;
        return path.substring(0, end);
    }

    /** dir and name with one '/' between them; an empty dir gives name, an empty name dir. */
    public static String joinPath(String dir, String name) {
        if (dir == null || dir.isEmpty()) return name;
        int start = 0;
        while (name != null && start < name.length() && name.charAt(start) == '/') start++;
        if (name == null || start == name.length()) return dir;
        return withTrailingSlash(dir) + name.substring(start);
    }

    /** The last segment: "/a/b/" gives "b", "/" gives "". */
    public static String getFileName(String path) {
        String p = stripEnd(path);
        return p.substring(p.lastIndexOf('/') + 1);
    }

    /** "/a/b" and "/a/b/" give "/a", "/a" and "/" give "/", a bare name gives "". */
    public static String getParentPath(String path) {
        String p = stripEnd(path);
        int i = p.lastIndexOf('/');
        if (i > 0) return p.substring(0, i);
        return i == 0 || path.startsWith("/") ? "/" : "";
    }

    /** Lower-case extension of the last segment without the dot; "" for none or a dot file. */
    public static String getExtension(String name) {
        String n = getFileName(name);
        int dot = n.lastIndexOf('.');
        return dot <= 0 ? "" : n.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public static String withTrailingSlash(String path) {
        return path.endsWith("/") ? path : path + "/";
    }

    /** Doubled slashes collapsed and trailing ones dropped; the root stays "/". */
    public static String normalizePath(String path) {
        String p = stripEnd(path.replaceAll("/{2,}", "/"));
        return p.isEmpty() && path.startsWith("/") ? "/" : p;
    }

    /** The path without leading and trailing slashes: "/Android/data/" gives "Android/data". */
    public static String relativePath(String path) {
        int start = 0;
        while (start < path.length() && path.charAt(start) == '/') start++;
        return stripEnd(path.substring(start));
    }

    /** A file extension in the form the lookups use. */
    public static String normalize(String ext) {
        return ext.toLowerCase(Locale.ROOT);
    }

    public static boolean isSamePath(String a, String b) {
        if (a == null || b == null) return a == b;
        return normalizePath(a).equals(normalizePath(b));
    }

    /** path is parent itself or lies below it. */
    public static boolean isChildPath(String parent, String path) {
        return isSamePath(parent, path) || normalizePath(path).startsWith(stripEnd(parent) + "/");
    }

    /**
     * Natural name order: case is ignored and digit runs compare by value, so "file2" comes before
     * "File10". Names equal that way are ordered by compareTo, so only equal strings give 0.
     */
    public static int compareNames(String a, String b) {
        int n = a.length(), m = b.length(), i = 0, j = 0;
        while (i < n && j < m) {
            char ca = a.charAt(i), cb = b.charAt(j);
            if (isDigit(ca) && isDigit(cb)) {
                while (i < n && a.charAt(i) == '0') i++;
                while (j < m && b.charAt(j) == '0') j++;
                int ei = i, ej = j;
                while (ei < n && isDigit(a.charAt(ei))) ei++;
                while (ej < m && isDigit(b.charAt(ej))) ej++;
                if (ei - i != ej - j) return (ei - i) - (ej - j);
                for (; i < ei; i++, j++) {
                    if (a.charAt(i) != b.charAt(j)) return a.charAt(i) - b.charAt(j);
                }
                continue;
            }
            if (ca != cb) {
                ca = Character.toLowerCase(Character.toUpperCase(ca));
                cb = Character.toLowerCase(Character.toUpperCase(cb));
                if (ca != cb) return ca - cb;
            }
            i++;
            j++;
        }
        int rest = (n - i) - (m - j);
        return rest != 0 ? rest : a.compareTo(b);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    // ---- file types

    private static void put(StringByteMap map, int type, String... exts) {
        for (String e : exts) map.put(e, (byte) type);
    }

    /** Fills data, the extension table behind getFileType. */
    public static synchronized void loadData() {
        if (data != null) return;
        StringByteMap m = new StringByteMap(256);
        put(m, 1, "tar", "gz", "tgz", "bz2", "tbz", "tbz2", "xz", "txz", "lzma", "tlz", "lz", "lz4", "zst",
                "z", "cab", "arj", "lzh", "lha", "cpio", "rpm", "deb", "ar", "jar", "wim", "swm", "001");
        put(m, 2, "iso", "img", "nrg", "mdf", "dmg", "vhd", "vhdx", "vmdk");
        put(m, 5, "doc", "docx", "dot", "dotx", "odt", "rtf");
        put(m, 6, "apk");
        put(m, 7, "mp3", "ogg", "oga", "opus", "wav", "flac", "aac", "m4a", "wma", "amr", "mid", "midi", "ape", "aiff");
        put(m, 8, "xls", "xlsx", "ods", "csv");
        put(m, 9, "jpg", "jpeg", "jpe", "png", "gif", "bmp", "webp", "heic", "heif", "avif", "ico", "dng");
        put(m, 10, "ppt", "pptx", "pps", "ppsx", "odp");
        put(m, 11, "txt", "log", "ini", "cfg", "conf", "md", "json", "prop", "properties", "yml", "yaml", "sh",
                "bat", "c", "cpp", "h", "java", "kt", "py", "js", "css", "lua", "sql");
        put(m, 12, "htm", "html", "xhtml", "mht", "mhtml");
        put(m, 13, "pdf");
        put(m, 14, "mp4", "mkv", "avi", "3gp", "mov", "webm", "wmv", "flv", "m4v", "mpg", "mpeg", "ts", "vob", "m2ts");
        put(m, 15, "epub", "fb2", "mobi", "djvu", "azw", "azw3", "cbz");
        put(m, 16, "xml");
        put(m, 17, "rar");
        put(m, 18, "zip", "zipx");
        put(m, 19, "7z");
        put(m, 20, "apks", "xapk", "apkm");
        put(m, 21, "so");
        put(m, 22, "dex", "odex", "oat");
        put(m, 23, "obb");
        put(m, 24, "nes", "smc", "sfc", "gb", "gbc", "gba", "nds", "n64", "z64", "md", "smd");
        put(m, 25, "ab", "bak");
        put(m, 26, "ttf", "otf", "ttc", "woff", "woff2");
        put(m, 27, "mtz", "hwt", "itz", "thm");
        data = m;
    }

    /**
     * File type of a name or path by its extension: 0 unknown, 1 archive, 2 disc image, 5 document,
     * 6 apk, 7 audio, 8 sheet, 9 image, 10 slides, 11 text, 12 web, 13 pdf, 14 video, 15 book,
     * 16 xml, 17 rar, 18 zip, 19 7z, 20 apk set, 21 library, 22 dex, 23 obb, 24 game rom,
     * 25 backup, 26 font, 27 theme (the slots of FileIconCache).
     */
    public static byte getFileType(String name) {
        if (data == null) loadData();
        return data.find(getExtension(name));
    }

    public static boolean isArchiveType(int type) {
        return type == 1 || type == 17 || type == 18 || type == 19;
    }

    /** Images whose orientation and size come from EXIF. */
    public static boolean isExifFormat(String name) {
        switch (getExtension(name)) {
            case "jpg": case "jpeg": case "jpe": case "heic": case "heif": case "dng":
                return true;
            default:
                return false;
        }
    }

    /** Images that are decoded twice from one stream (bounds, then pixels). */
    public static boolean supportsMark(String name) {
        return getFileType(name) == 9;
    }

    /** MIME type of an extension, "application/octet-stream" when unknown. */
    public static String getMimeType(String ext) {
        String mime = ext == null || ext.isEmpty() ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        return mime != null ? mime : "application/octet-stream";
    }

    /**
     * Capability of the archive format of path: 1 delete, 2 add, 4 rename. The formats that can be
     * written are zip (apk, jar), 7z, tar and wim.
     */
    public static boolean hasPathFlag(int flag, String path) {
        switch (getExtension(path)) {
            case "zip": case "apk": case "jar": case "7z": case "tar": case "wim":
                return hasFlag(7, flag);
            default:
                return false;
        }
    }

    // ---- numbers and buffers

    /** s as an int, or def when it is null or no number. */
    public static int parseInt(int def, String s) {
        if (s == null) return def;
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long parseLong(long def, String s) {
        if (s == null) return def;
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static long readUInt32(ByteBuffer buffer) {
        return buffer.getInt() & 0xffffffffL;
    }

    public static int readUnsignedShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xffff;
    }

    public static void seek(ByteBuffer buffer, long position) {
        buffer.position((int) position);
    }

    /** An unsigned 32-bit size or count as int; larger values break the chunk layout. */
    public static int toInt(long value) {
        if (value < 0 || value > Integer.MAX_VALUE) {
            throw new ChunkFormatException("Unsigned value out of range: " + value);
        }
        return (int) value;
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] readAll(InputStream in) throws IOException {
        try (InputStream is = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    // ---- system lookups

    /** Every installed package, or null without the app context or when the lookup fails. */
    public static List<PackageInfo> getInstalledPackages() {
        try {
            return ZApp.instance == null ? null : ZApp.instance.getPackageManager().getInstalledPackages(0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The stored "open with" target for an extension: type 0 the "always" row, 1 the last "once"
     * row, 1000 either (the "always" row first); null when none is stored or the database fails.
     */
    public static ActivityTarget findAssociation(int type, String ext) {
        SQLiteDatabase db = null;
        Cursor c = null;
        try {
            db = new FileAssociationDb(ZApp.instance).getReadableDatabase();
            c = type == 1000
                    ? db.query("FA", new String[]{"PKG", "CLS", "SCHEME", "TYPE"}, "EXT = ?", new String[]{ext}, null, null, "TYPE")
                    : db.query("FA", new String[]{"PKG", "CLS", "SCHEME", "TYPE"}, "EXT = ? AND TYPE = ?",
                            new String[]{ext, String.valueOf(type)}, null, null, null);
            if (!c.moveToFirst()) return null;
            ActivityTarget t = new ActivityTarget();
            t.extension = ext;
            t.packageName = c.getString(0);
            t.className = c.getString(1);
            t.scheme = c.getInt(2);
            t.type = c.getInt(3);
            return t;
        } catch (RuntimeException e) {
            return null;
        } finally {
            IoUtils.closeQuietly(c);
            IoUtils.closeQuietly(db);
        }
    }

    // ---- reflection and descriptors

    /** A declared field of c or a superclass, made accessible, or null. */
    public static Field findField(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** A declared method without parameters of c or a superclass, made accessible, or null. */
    public static Method findMethod(Class<?> c, String name) {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name);
                m.setAccessible(true);
                return m;
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /** The descriptor number behind a file stream, descriptor or ParcelFileDescriptor, or -1. */
    public static int getFd(Object stream) {
        try {
            if (stream instanceof ParcelFileDescriptor) return ((ParcelFileDescriptor) stream).getFd();
            FileDescriptor fd = stream instanceof FileOutputStream ? ((FileOutputStream) stream).getFD()
                    : stream instanceof FileInputStream ? ((FileInputStream) stream).getFD()
                    : stream instanceof FileDescriptor ? (FileDescriptor) stream : null;
            if (fd == null || !fd.valid()) return -1;
            Field f = findField(FileDescriptor.class, "descriptor");
            if (f == null) f = findField(FileDescriptor.class, "fd");
            return f == null ? -1 : f.getInt(fd);
        } catch (Exception e) {
            return -1;
        }
    }

    public static void reportInvalidPath(Object path) {
        Log.w("BitFlags", "Invalid path: " + path);
    }

    // ---- root shell work (app.shell sessions): archive edits in root locations and fix-ups of new entries

    /** The bundled 7z binary as one quoted shell word (this build ships none, so its runs fail). */
    public static String sevenZipBinary() {
        return app.archive2.ShellUtils.quotedTool(app.archive2.ShellUtils.SEVEN_ZIP_NAME);
    }

    /** Reads the running command to its end: 2 when it exited with 0, 1 when it failed, 0 when no end came. */
    public static int getResultCode(app.shell.ShellSession session) {
        session.readLine(false);
        return session.exitCode == 0 ? 2 : session.exitCode == -1 ? 0 : 1;
    }

    /**
     * Adds files to an archive through the shell, as C2JBridge.cAddFiles does through the library:
     * in sourceDir, "7z a" with the quoted options and names. With wait, true only when it exited with 0.
     */
    public static boolean runCommand(String archive, String options, String files, String sourceDir, app.shell.ShellSession session, boolean wait) {
        if (!session.run("cd '" + sourceDir.replace("'", "'\\''") + "'")) return false;
        session.readLine(false);
        if (session.exitCode != 0) return false;
        if (!session.run(sevenZipBinary() + " a '" + archive.replace("'", "'\\''") + "' " + options + " -- " + files)) return false;
        return !wait || getResultCode(session) == 2;
    }

    /** Gives an entry that the root shell wrote the modification time of its source (none: the present time). */
    public static void setTimestamp(app.shell.ShellSession session, ArchivePath dir, String name, ArchivePath source) {
        String from = source == null ? "" : "-r '" + source.path.replace("'", "'\\''") + "' ";
        if (session.run("touch -c " + from + "'" + joinPath(dir.path, name).replace("'", "'\\''") + "'")) session.readLine(false);
    }

    /** Gives a new entry made by the root shell (and all inside it) the owner and group of its folder. */
    public static void setOwner(app.shell.ShellSession session, ArchivePath dir, String name) {
        String d = dir.path.replace("'", "'\\''");
        if (session.run("chown -R \"$(stat -c %u:%g '" + d + "')\" '" + joinPath(dir.path, name).replace("'", "'\\''") + "'"))
            session.readLine(false);
    }
}
