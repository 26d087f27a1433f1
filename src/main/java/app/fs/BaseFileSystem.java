package app.fs;

import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.browse.Archives.ArchiveEntry;
import app.browse.Archives.ExtractListener;
import app.browse.Archives.FileInfo;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.filelist.SearchItem;
import app.task.BitFlags;
import app.util2.Cancellable;
import app.util2.TextHelper;

import java.io.File;
import java.util.Locale;
import java.util.regex.Pattern;

import storage.ApkInfoReader;

import xx.helldevs.hellarchiver.R;

/**
 * Local folders through java.io (the file-system provider below API 21, and the base of
 * LocalFileSystem and ShellFileSystem), plus the folder badges every listing gives well-known
 * folders. fillList lists through listDirectory and getInfo sizes through getFileInfo, the
 * two methods the subclasses replace.
 */
public class BaseFileSystem implements ArchiveProvider {

	/** Message resource of the last listing, 0 when none; getLastError returns it. */
	public int lastError = 0;

	// getDirType: the kind of folder being listed
	private static final byte DIR_VOLUME = 1;
	private static final byte DIR_ANDROID = 2;
	private static final byte DIR_ROOT = 4;

	@Override
	public boolean supports(ArchivePath path) {
		return path.isFile();
	}

	/**
	 * 1 entries open as streams, 16 folders report child counts, 32 new files are written through
	 * storage; 4 shared storage (links are copied as their targets), 8 a system partition.
	 */
	@Override
	public int getCapabilities(ArchivePath path) {
		if (!path.isFile())
			return 0;
		String p = path.path;
		boolean shared = p.startsWith("/storage/") || p.startsWith("/sdcard") || p.startsWith("/mnt/");
		return 1 | 16 | 32 | (shared ? 4 : 8);
	}

	@Override
	public int getLastError() {
		return lastError;
	}

	/** Keeps the search hits whose file still exists. */
	@Override
	public SearchResultList keepExisting(SearchResultList list) {
		SearchResultList out = new SearchResultList(list.size());
		for (FileItem o : list) {
			SearchItem it = (SearchItem) o;
			if (new File(it.node.path, it.name).exists())
				out.add(it);
		}
		return out;
	}

	/** The number of entries in the child folder name, or -1 when it can't be listed. */
	@Override
	public int countChildren(String name, ArchivePath dir) {
		if (!dir.isFile())
			return -1;
		String[] names = new File(dir.path, name).list();
		return names == null ? -1 : names.length;
	}

	/** File-system name, free and total bytes of the volume holding path. */
	@Override
	public ArchiveEntry getSpace(ArchivePath path) {
		File file = path.toFile();
		if (file == null || path.isRoot() || !file.exists())
			return null;
		return new ArchiveEntry("Local", file.getUsableSpace(), file.getTotalSpace());
	}

	@Override
	public final FileInfo getInfo(ArchivePath path, Cancellable cancel) {
		return getFileInfo(path, cancel);
	}

	@Override
	public final boolean fillList(ArchivePath path, ItemList list, int flags) {
		return listDirectory(path, list, flags);
	}

	/**
	 * Size of a file, or total size (size) and file count (fileCount) of a folder's tree; isFile
	 * is true for a file, modifiedTime holds the time. Null when the path is not a local file.
	 */
	public FileInfo getFileInfo(ArchivePath path, Cancellable cancel) {
		File file = path == null ? null : path.toFile();
		if (file == null || !file.exists())
			return null;
		FileInfo info = new FileInfo();
		info.modifiedTime = file.lastModified();
		if (file.isDirectory()) {
			sumTree(file, info, cancel);
		} else {
			info.isFile = true;
			info.size = file.length();
			info.fileCount = 1;
		}
		return info;
	}

	private static void sumTree(File dir, FileInfo info, Cancellable cancel) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (cancel != null && cancel.isCancelled())
				return;
			if (child.isDirectory()) {
				sumTree(child, info, cancel);
			} else {
				info.size += child.length();
				info.fileCount++;
			}
		}
	}

	@Override
	public FileInfo sumEntries(ArchivePath path, String[] names, Cancellable cancel) {
		if (!path.isFile())
			return null;
		ArchivePath[] dirs = new ArchivePath[names.length];
		for (int i = 0; i < dirs.length; i++)
			dirs[i] = path;
		return sumEntries(dirs, names, cancel);
	}

	/** Sums size and file count over the entries names[i] of the folders paths[i]. */
	@Override
	public FileInfo sumEntries(ArchivePath[] paths, String[] names, Cancellable cancel) {
		if (!paths[0].isFile())
			return null;
		FileInfo res = new FileInfo();
		for (int i = 0; i < names.length; i++) {
			if (cancel != null && cancel.isCancelled())
				return null;
			if (paths[i] == null || names[i] == null)
				continue;
			FileInfo inf = getFileInfo(new ArchivePath(names[i], paths[i]), cancel);
			if (inf != null) {
				res.size += inf.size;
				res.fileCount += inf.fileCount;
			}
		}
		return res;
	}

	/**
	 * File search below src: each name matching pattern (and types) is reported with its folder.
	 * Flag 1 keeps the search to src's own entries.
	 */
	@Override
	public boolean findFiles(ArchivePath src, String pattern, int[] types, int flags, ExtractListener listener, Cancellable cancel) {
		File dir = src.toFile();
		if (dir == null || !dir.isDirectory())
			return false;
		Pattern p = Pattern.compile(TextHelper.toSearchPatterns(pattern, false)[0]);
		String[] names = dir.list();
		if (names == null)
			return true;
		boolean deep = !BitFlags.hasFlag(flags, 1);
		int done = 0;
		for (String name : names) {
			search(new File(dir, name), p, types, deep, listener, cancel);
			if (cancel != null && cancel.isCancelled())
				return false;
			listener.onProgress(100 * (++done) / names.length);
		}
		return true;
	}

	private static void search(File file, Pattern pattern, int[] types, boolean deep, ExtractListener listener, Cancellable cancel) {
		if (cancel != null && cancel.isCancelled())
			return;
		String name = file.getName();
		boolean isDir = file.isDirectory();
		if (pattern.matcher(name.toLowerCase(Locale.getDefault())).matches() && Archives.matchesTypes(name, types)) {
			FileInfo fi = new FileInfo();
			fi.isFile = !isDir;
			fi.modifiedTime = file.lastModified();
			fi.size = isDir ? 0 : file.length();
			listener.onFile(fi, new ArchivePath("file", file.getParent()), name, null);
		}
		if (isDir && deep) {
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					search(child, pattern, types, true, listener, cancel);
		}
	}

	/**
	 * Lists a local folder into list. Mode flags: 4 puts ".." first, 32 shows dot-files, 2 reports
	 * a folder that can't be read as listed (empty, with MES_ACCESS_DENIED). False when path is
	 * not a readable local folder, so the next provider tries.
	 */
	public boolean listDirectory(ArchivePath path, ItemList list, int mode) {
		lastError = 0;
		File dir = path.toFile();
		if (dir == null || !dir.isDirectory())
			return false;
		String[] names = dir.list();
		list.clear();
		String full = BitFlags.withTrailingSlash(dir.getAbsolutePath());
		if (full.lastIndexOf('/') > 1 && BitFlags.hasFlag(mode, 4))
			list.add(0, new FileItem("..", (byte) 3));
		if (names == null) {
			if (!BitFlags.hasFlag(mode, 2))
				return false;
			lastError = R.string.MES_ACCESS_DENIED;
			return true;
		}
		int before = list.size();
		byte dirType = getDirType(dir.getAbsolutePath(), false);
		boolean hidden = BitFlags.hasFlag(mode, 32);
		list.ensureCapacity(names.length + 1);
		for (String name : names) {
			if (name.isEmpty() || !hidden && name.charAt(0) == '.')
				continue;
			File f = new File(dir, name);
			if (f.isDirectory()) {
				byte badge = getEntryType(name, dirType);
				if (badge == 0)
					badge = getPathType(full + name);
				list.add(new FileItem(name, (byte) 4, badge, f.lastModified(), 0L));
			} else {
				list.add(new FileItem(name, (byte) -1, (byte) 0, f.lastModified(), f.length()));
			}
		}
		if (list.size() <= before)
			lastError = R.string.MES_EMPTY_FOLDER;
		path.setScheme("file");
		return true;
	}

	/**
	 * The kind of folder dir is, for getEntryType: 1 a storage volume's root, 2 a volume's Android
	 * folder, 4 the file-system root, 0 any other. With anyStorage, every /storage/&lt;name&gt;
	 * counts as a volume root, as shell and SAF listings see volumes the app may not know.
	 */
	public static byte getDirType(String dir, boolean anyStorage) {
		if (dir == null)
			return 0;
		if (dir.length() > 1 && dir.endsWith("/"))
			dir = dir.substring(0, dir.length() - 1);
		if ("/".equals(dir))
			return DIR_ROOT;
		if (isVolumeRoot(dir, anyStorage))
			return DIR_VOLUME;
		if (dir.endsWith("/Android") && isVolumeRoot(dir.substring(0, dir.length() - 8), anyStorage))
			return DIR_ANDROID;
		return 0;
	}

	private static boolean isVolumeRoot(String dir, boolean anyStorage) {
		if (ApkInfoReader.findByRoot(dir) != null || dir.matches("/storage/emulated/\\d+"))
			return true;
		return anyStorage && dir.matches("/storage/[^/]+") && !dir.equals("/storage/emulated") && !dir.equals("/storage/self");
	}

	/** Badge of a well-known folder name inside a folder of the kind getDirType gave; 0 for none. */
	public static byte getEntryType(String name, byte dirType) {
		String n = name.toLowerCase(Locale.ROOT);
		switch (dirType) {
			case DIR_VOLUME:
				switch (n) {
					case "android": return 1;
					case "alarms": return 2;
					case "dcim": return 5;
					case "documents": return 7;
					case "download":
					case "downloads": return 8;
					case "music": return 10;
					case "notifications": return 11;
					case "pictures": return 13;
					case "podcasts": return 14;
					case "ringtones": return 15;
					case "movies": return 20;
					case "bluetooth": return 21;
					case "fonts": return 23;
					case "books":
					case "audiobooks": return 24;
				}
				return 0;
			case DIR_ANDROID:
				return "data".equals(n) || "obb".equals(n) || "media".equals(n) ? (byte) 3 : 0;
			case DIR_ROOT:
				switch (n) {
					case "system":
					case "vendor":
					case "product": return 22;
					case "data": return 17;
					case "dev": return 6;
					case "storage":
					case "sdcard": return 18;
				}
				return 0;
		}
		return 0;
	}

	/** Badge of a folder by its whole path: a storage volume shows the storage badge. */
	public static byte getPathType(String path) {
		if (path == null)
			return 0;
		return isVolumeRoot(path, false) || "/storage/emulated".equals(path) ? (byte) 18 : 0;
	}
}
