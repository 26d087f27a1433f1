/*
 * Lists local folders and reads file details through direct POSIX calls (Os.stat, Os.lstat,
 * Os.statvfs, Os.access). listDirectory first decides how a folder under Android/ on scoped
 * storage can be read by picking one of the ACCESS_* modes. It may rewrite the path to a marked or
 * SAF location before it stats each name from File.list into FileItems. Outcomes go through the
 * inherited lastError, and a true result means the list holds the answer even when that answer is
 * an access-denied or empty-folder message.
 */
package app.fs;

import android.os.Build;
import android.os.Environment;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.system.StructStatVfs;

import app.browse.ArchivePath;
import app.browse.Archives.ArchiveEntry;
import app.browse.Archives.FileInfo;
import app.device.DeviceFlags;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.filelist.SearchItem;
import app.icons.ThemeUtils;
import app.task.BitFlags;
import app.util.PermissionUtils;
import app.util2.Cancellable;
import io.norvania.ScopedStorage;

import java.io.File;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.io.SAF;

import storage.ApkInfoReader;
import storage.StorageUtils;

import xx.helldevs.hellarchiver.R;

public final class LocalFileSystem extends BaseFileSystem {

	/**
	 * Scheme put back on the path once a listing gets through the whole entry loop, so a marked
	 * path is reported as a local file.
	 */
	private static final String E_SCHEME = "file";

	// how a folder below Android/ on scoped storage is listed
	private static final int ACCESS_DIRECT     = 0;
	private static final int ACCESS_RESTRICTED = 1;
	private static final int ACCESS_PACKAGES   = 2;
	private static final int ACCESS_SAF        = 3;
	private static final int ACCESS_SHELL      = 10;
	private static final int ACCESS_MARKED     = 11;

	@Override
	public SearchResultList keepExisting(final SearchResultList list) {
		SearchResultList out = new SearchResultList(list.size());
		for (FileItem o : list) {
			SearchItem it = (SearchItem) o;
			String file = it.node.path + "/" + it.name;
			try {
				if (Os.access(file, OsConstants.F_OK))
					out.add(it);
			} catch (ErrnoException e) {
				// skip inaccessible
			}
		}
		return out;
	}

	@Override
	public ArchiveEntry getSpace(final ArchivePath path) {
		// Only non-root file paths are measured. Free space uses f_bavail, the blocks available to
		// unprivileged callers, so 1000 such blocks of 4096 bytes report 4,096,000 bytes. Any
		// failure yields null, the same as an unsupported path.
		if (path.isFile() && !path.isRoot()) {
			try {
				StructStatVfs s = Os.statvfs(path.getRealPath());
				return new ArchiveEntry("Local", s.f_bavail * s.f_bsize, s.f_blocks * s.f_bsize);
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	@Override
	public FileInfo getFileInfo(final ArchivePath path, final Cancellable task) {
		FileInfo inf = super.getFileInfo(path, task);
		// Permission digits are laid on top of what the base class returned; a failed stat leaves
		// that result unchanged.
		if (inf != null && path != null) {
			try {
				StructStat st = Os.stat(path.path);
				if (st != null) {
					// permission bits as octal digits, e.g. 755
					int ml = st.st_mode;
					int res = 0;
					int k = 1;
					// Takes the three lowest octal digits of st_mode and writes them as decimal
					// digits: mode 0100755 gives 5, 5, 7 in turn, so res = 5 + 50 + 700 = 755, and
					// the file type bits above them are dropped.
					for (int i = 0; i < 3; i++, k *= 10, ml /= 8)
						res += (ml % 8 * k);
					inf.index = res;
				}
			} catch (Exception e) {
				// skip exception
			}
		}
		return inf;
	}

	@Override
	public boolean listDirectory(final ArchivePath path, final ItemList list, final int mode) {
		lastError = 0;
		File file = path.toFile();
		if (file == null)
			return false;
		String mainPath = file.getAbsolutePath();
		int statFailed = 0;
		int sdk = Build.VERSION.SDK_INT;
		int access = ACCESS_DIRECT;
		String[] parts;
		// On API 30 and later, paths that splitAndroidPath recognizes pick a mode in this order:
		// the device shell feature, a marked accessible dir, then package listing for Android/data
		// and Android/obb on API 33+ (obb only with the install-packages permission), else SAF
		// redirection or a restricted or SAF fallback.
		if (sdk >= 30 && (parts = StorageUtils.splitAndroidPath(mainPath)) != null) {
			boolean restricted = "Android/data".equals(parts[2]) || "Android/obb".equals(parts[2]);
			if (DeviceFlags.hasFeature(67108864))
				access = ACCESS_SHELL;
			else if (ScopedStorage.hasAccessibleDir(parts)) {
				file = new File(ScopedStorage.addMarkToPath(mainPath, parts[2]));
				access = ACCESS_MARKED;
			} else if (sdk >= 33 && restricted) {
				if (!"Android/obb".equals(parts[2]) || PermissionUtils.canInstallPackages())
					access = ACCESS_PACKAGES;
				else
					access = ACCESS_RESTRICTED;
			} else {
				String rel = SAF.getAndroidPathRoot(parts[2]);
				ApkInfoReader.VolumeInfo v = ApkInfoReader.findVolume(parts[0]);
				if (v != null && v.isAccessible(rel)) {
					// When the volume grants access to this Android folder, the path and scheme
					// are rewritten to the SAF location and false is returned without touching the
					// list.
					ArchivePath r = SAF.buildSafFile(v.getId(), rel, true, false);
					if (r != null) {
						path.setPath(r.path);
						path.setScheme(r.scheme);
						return false;
					}
				}
				if (restricted)
					access = ACCESS_RESTRICTED;
				else
					access = ACCESS_SAF;
			}
		}
		// Package mode goes on even when the folder does not report as a directory, since its
		// names can come from the installed packages instead.
		if (!file.isDirectory() && access != ACCESS_PACKAGES)
			return false;
		list.clear();
		try {
			String[] ar = file.list();
			if (access == ACCESS_PACKAGES) {
				// The real listing counts as missing when it is null or holds only ".", ".." and
				// one fixed package name; installed package names are then used, with a flag
				// telling whether the path is on the primary volume.
				boolean unlisted = (ar == null);
				if (!unlisted) {
					boolean empty = true;
					for (String it : ar) {
						if (!".".equals(it) && !"..".equals(it) && !"ru.dornezo.zarchiver".equals(it)) {
							empty = false;
							break;
						}
					}
					unlisted = empty;
				}
				if (unlisted)
					ar = PathLister.listInstalledPackages(mainPath, mainPath.startsWith(ApkInfoReader.getPrimaryVolume().path));
			}
			// An unreadable folder counts as handled only with mode flag 2: the list then holds at
			// most "..", and lastError carries the access-denied message.
			if (ar == null) {
				if (BitFlags.hasFlag(mode, 2)) {
					if (!"/".equals(mainPath) && BitFlags.hasFlag(mode, 4))
						list.add(0, new FileItem("..", (byte) 3));
					lastError = R.string.MES_ACCESS_DENIED;
					return true;
				}
				return false;
			}
			String fullPath = BitFlags.withTrailingSlash(file.getAbsolutePath());
			// The mark prefix is removed so the folder type is judged on the visible path.
			byte systemMask = getDirType(mainPath.replace(ScopedStorage.MARK_PREFIX, ""), false);
			boolean hideHidden = !BitFlags.hasFlag(mode, 32);
			list.ensureCapacity(ar.length + 1);
			// fullPath ends in "/", so a last slash above index 1 means a non-root folder: "/"
			// gives 0 and gets no "..", while "/sdcard/" gives 7.
			if (fullPath.lastIndexOf('/') > 1 && BitFlags.hasFlag(mode, 4))
				list.add(0, new FileItem("..", (byte) 3));
			// Labeled so the permission check can leave early and still reach the scheme update
			// and return true.
			check: {
				int cs = list.size();
				boolean statFs = BitFlags.hasFlag(mode, 2);
				// checkPermission stays true only while no plain file has been stat'd; one
				// readable file shows that the folder's contents are visible.
				boolean checkPermission = !statFs;
				for (String nm : ar) {
					if (nm.isEmpty())
						continue;
					if (hideHidden && '.' == nm.charAt(0))
						continue;
					try {
						String item = fullPath + nm;
						// lstat detects a link first, then stat types it by its target, so a link
						// to a folder lists as a folder.
						StructStat st = Os.lstat(item);
						boolean isLink = OsConstants.S_ISLNK(st.st_mode);
						if (isLink)
							st = Os.stat(item);
						int type;
						byte badge;
						// symlinks get no size
						long size = -2L;
						if (OsConstants.S_ISDIR(st.st_mode)) {
							type = 4;
							badge = getEntryType(nm, systemMask);
							if (badge == 0)
								badge = getPathType(item);
							if (!isLink)
								size = 0L;
						} else {
							type = -1;
							badge = 0;
							if (!isLink)
								size = st.st_size;
							checkPermission = false;
						}
						// st_mtime is in seconds; times 1000 gives milliseconds.
						list.add(new FileItem(nm, (byte) type, badge, st.st_mtime * 1000L, size));
						continue;
					} catch (ErrnoException e) {
						// entry can't be read, handled below
					}
					// After the first failed stat, statFs becomes true, so later failures in the
					// same folder skip this block.
					if (!statFs) {
						if (access == ACCESS_SHELL || access == ACCESS_DIRECT && DeviceFlags.isRootPath(mainPath))
							return false;
						// In package mode an unstatable name still appears as a folder, with a
						// fixed badge and mtime -1.
						if (access == ACCESS_PACKAGES)
							list.add(new FileItem(nm, (byte) 4, (byte) 126, -1L, 0L));
						else {
							// Read as (restricted and below API 33) or SAF: these cases clear
							// everything and report denial instead of showing a partial list.
							if (access == ACCESS_RESTRICTED && Build.VERSION.SDK_INT < 33 || access == ACCESS_SAF) {
								list.clear();
								lastError = R.string.MES_ACCESS_DENIED;
								return true;
							}
							statFailed = 1;
							statFs = true;
						}
					}
				}
				// When nothing stat'd was a plain file, on API 30+ the list is cleared and denial
				// reported unless the app holds the storage manager grant.
				if (checkPermission) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ((Build.VERSION.SDK_INT >= 33) || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !ThemeUtils.isTvMode(ZApp.instance))) && !Environment.isExternalStorageManager()) {
						list.clear();
						lastError = R.string.MES_ACCESS_DENIED;
						break check;
					}
				}
				// cs includes a leading "..". If nothing else was added, a failed stat means
				// denied and otherwise the folder is empty. A marked listing with entries stores
				// the marked path.
				if (list.size() <= cs)
					lastError = statFailed != 0 ? R.string.MES_ACCESS_DENIED : R.string.MES_EMPTY_FOLDER;
				else if (access == ACCESS_MARKED)
					path.setPath(file.getAbsolutePath());
			}
		} catch (Exception e) {
			return false;
		}
		path.setScheme(E_SCHEME);
		return true;
	}

	/**
	 * Stats root plus entryName, so root must end with a separator. Returns null for folders and
	 * for any stat error; stat follows links, so a link to a file reports the target's size.
	 */
	public static FileItem statEntry(String root, String entryName) {
		String fP = root + entryName;
		try {
			StructStat st = Os.stat(fP);
			if ((OsConstants.S_ISDIR(st.st_mode)))
				return null;
			return new FileItem(entryName, (byte) 9, (byte) 0, st.st_mtime * 1000L, st.st_size);
		} catch (ErrnoException e) {
			return null;
		}
	}

}
