/*
 * Lists and inspects files by running commands through a ShellSession, for paths that direct
 * system calls cannot read. Each public operation opens a session into the shared shell field with
 * openShell and parses ShellLister or find output into FileItems, SearchItems or FileInfo. It then
 * closes the session and sets the field back to null, so concurrent calls on one instance would
 * share and close the same session. listDirectory manages its own local session instead and can
 * fall back to naming entries through the shell and stat'ing them directly.
 */
package app.fs;

import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import app.archive2.ShellLister;
import app.archive2.ShellUtils;
import app.archive2.SizeCalculator;
import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.browse.Archives.ArchiveEntry;
import app.browse.Archives.ExtractListener;
import app.browse.Archives.FileInfo;
import app.device.DeviceFlags;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.filelist.SearchItem;
import app.shell.ShellSession;
import app.task.BitFlags;
import app.util2.Cancellable;
import app.util2.TextHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import ru.dornezo.zarchiver.ZApp;

import xx.helldevs.hellarchiver.R;

public final class ShellFileSystem extends BaseFileSystem {

	/**
	 * Shadows the base class field: getLastError returns this one, and listDirectory sets it to an
	 * empty-folder or access-denied message.
	 */
	public int lastError = 0;
	/**
	 * Non-null only between openShell and the matching close, and only when a ready session could
	 * be started.
	 */
	public ShellSession shell = null;

	@Override
	public SearchResultList keepExisting(SearchResultList list) {
		// get all real entries for current list
		String[] items = new String[list.size()];
		int i = 0;
		for (FileItem o : list) {
			SearchItem it = (SearchItem) o;
			items[i++] = it.node.path + "/" + it.name;
		}
		// All paths go to one shell call; entries that no longer exist are missing from the output
		// and so drop out of the result.
		ArrayList<ShellLister.FileEntry> entries = new ArrayList<>(list.size());
		openShell();
		ShellLister.listFilesArgs(shell, entries, "", items, 6, false);
		if (null != shell) {
			shell.close();
			shell = null;
		}
		SearchResultList out = new SearchResultList(list.size());
		for (ShellLister.FileEntry en : entries) {
			// Results are rebuilt under the "root" scheme by splitting each full name into parent
			// and file name; symlinks get size -2 as elsewhere.
			SearchItem it = new SearchItem(new ArchivePath("root", BitFlags.getParentPath(en.name)), BitFlags.getFileName(en.name), null, en.directory ? (byte) 4 : (byte) -1, en.symlink ? -2L : en.size, en.modifiedTime);
			out.add(it);
		}
		return out;
	}

	@Override
	public int getLastError() {
		return lastError;
	}

	/**
	 * Fixed answers: no path is claimed, child counts are unknown (-1), and no capabilities are
	 * reported.
	 */
	@Override
	public boolean supports(final ArchivePath path) {
		return false;
	}

	@Override
	public int countChildren(final String name, final ArchivePath path) {
		return -1;
	}

	@Override
	public int getCapabilities(final ArchivePath file) {
		return 0;
	}

	/**
	 * Returns null for a null argument or a failed listing, and an empty FileInfo when the first
	 * entry's name does not end with the file's name.
	 */
	public static FileInfo getShellFileInfo(final ShellSession sess, final File file) {
		if (null == sess || null == file)
			return null;
		ArrayList<ShellLister.FileEntry> entries = new ArrayList<>();
		if (!ShellLister.listFiles(sess, entries, file.getAbsolutePath(), 5, true) || entries.isEmpty())
			return null;
		FileInfo inf = new FileInfo();
		ShellLister.FileEntry en = entries.get(0);
		if (en.name == null || !en.name.endsWith(file.getName()))
			return inf;
		// Some fields carry other data: encrypted holds the symlink flag, name the link target,
		// owner the group, comment the owner, and index the mode.
		inf.isFile = !en.directory;
		inf.modifiedTime = en.modifiedTime;
		inf.size = en.size;
		inf.encrypted = en.symlink;
		inf.name = en.linkTarget;
		inf.owner = en.group;
		inf.comment = en.owner;
		inf.index = en.mode;
		return inf;
	}

	@Override
	public FileInfo getFileInfo(final ArchivePath path, final Cancellable cancel) {
		if (!path.isFile())
			return null;
		openShell();
		File file = path.toFile();
		FileInfo inf = null;
		if (file != null)
			inf = getShellFileInfo(shell, file);
		// Folders other than "/" get a recursive size from SizeCalculator through the same session
		// before it is closed.
		if (inf != null && !inf.isFile) {
			String target = file.getAbsolutePath();
			if (!"/".equals(target)) {
				shell.label = "$C";
				SizeCalculator.calculateSize(shell, target, inf);
			}
		}
		if (null != shell) {
			shell.close();
			shell = null;
		}
		return inf;
	}

	@Override
	public FileInfo sumEntries(ArchivePath path, String[] names, Cancellable cancel) {
		if (!path.isFile())
			return null;
		openShell();
		FileInfo res = null;
		try {
			ArrayList<ShellLister.FileEntry> entries = new ArrayList<>();
			// Sums sizes over the named entries. Folders are sized recursively, and fileCount counts
			// files: two files plus a folder of three gives 5.
			if (!ShellLister.listFilesArgs(shell, entries, path.getRealPath(), names, 5, true) || entries.isEmpty())
				return null;
			res = new FileInfo();
			// Cancellation writes "$C" to the shell and returns null; the finally block still
			// closes the session.
			for (ShellLister.FileEntry en : entries) {
				if (cancel != null && cancel.isCancelled()) {
					shell.writeLine("$C");
					return null;
				}
				if (en.directory) {
					FileInfo inf = new FileInfo();
					// A folder whose size calculation fails adds nothing to either total.
					if (SizeCalculator.calculateSize(shell, BitFlags.joinPath(path.getRealPath(), en.name), inf)) {
						res.size += inf.size;
						res.fileCount += inf.fileCount;
					}
				} else {
					res.size += en.size;
					res.fileCount++;
				}
			}
		} catch (Exception e) {
			// ignore
		} finally {
			if (null != shell) {
				shell.close();
				shell = null;
			}
		}
		return res;
	}

	@Override
	public FileInfo sumEntries(final ArchivePath[] paths, final String[] names, final Cancellable task) {
		return null;
	}

	@Override
	public boolean findFiles(final ArchivePath path, final String pattern, final int[] filter, final int mode, final ExtractListener handler, final Cancellable task) {
		if (!path.isFile())
			return false;
		openShell();
		String[] patterns = TextHelper.toSearchPatterns(pattern, true);
		// Mode flag 1 limits the search to depth 1; otherwise execFind gets 0 and adds no
		// -maxdepth.
		boolean res = execFind(shell, path.path, patterns, filter, BitFlags.hasFlag(mode, 1) ? 1 : 0, handler, task);
		if (null != shell) {
			shell.close();
			shell = null;
		}
		return res;
	}

	/**
	 * Needs coreutils. The find command quotes dir and the first pattern in single quotes, with
	 * each quote escaped as '\'' so "it's" becomes 'it'\''s'.
	 */
	private static boolean execFind(final ShellSession shell, final String dir, final String[] patterns, final int[] types, final int depth, final ExtractListener handler, final Cancellable task) {
		if (null == shell || null == dir || !ShellUtils.isCoreutilsAvailable())
			return false;
		StringBuilder sb = new StringBuilder();
		sb.append(ShellUtils.coreutilsPath()).append(" find '").append(dir.replace("'", "'\\''")).append("' -name '").append(patterns[0].replace("'", "'\\''")).append("'");
		if (depth > 0)
			sb.append(" -maxdepth ").append(depth);
		if (!shell.run(sb.toString()))
			return false;
		String root = BitFlags.withTrailingSlash(dir);
		Pattern realPattern = null;
		// The optional second pattern is a regular expression checked against the lowercased base
		// name.
		if (patterns.length > 1 && null != patterns[1])
			realPattern = Pattern.compile(patterns[1]);
		try {
			String s;
			// On cancel, "$C" is written and reading continues, so the rest of the output is
			// drained until readLine returns null.
			while (null != (s = shell.readLine(true))) {
				if (null != task && task.isCancelled()) {
					shell.writeLine("$C\n");
					continue;
				}
				// result lines start with '~' and are tab separated
				if (s.length() < 2 || s.charAt(0) != '~')
					continue;
				// Field 1 is the path relative to dir, 2 the size (-1 for non-files), 3 mtime in
				// seconds, and 4 and 5 go to comment and owner. For example, "sub/a.txt" yields
				// name "a.txt" in folder root plus "sub".
				String[] ar = TextHelper.splitByChar(s, '\t');
				if (ar.length >= 2 && null != ar[1] && Archives.matchesTypes(ar[1], types)) {
					int p = ar[1].lastIndexOf('/');
					String name = (p < 1) ? ar[1] : ar[1].substring(p + 1);
					if (null == realPattern || realPattern.matcher(name.toLowerCase(Locale.getDefault())).matches()) {
						FileInfo inf = new FileInfo();
						inf.size = BitFlags.parseLong(0L, ar[2]);
						inf.isFile = inf.size != -1L;
						inf.modifiedTime = BitFlags.parseLong(0L, ar[3]) * 1000L;
						inf.comment = ar[4];
						inf.owner = ar[5];
						ArchivePath realFileName = (p < 1) ? new ArchivePath("root", root) : new ArchivePath("root", root + ar[1].substring(0, p));
						handler.onFile(inf, realFileName, name, null);
					}
				}
			}
		} catch (Exception e) {
			// skip exception
		}
		// True once the command has started, even if parsing stopped on an exception.
		return true;
	}

	/**
	 * Leaves shell unchanged when the configured shell mode is unavailable, and sets it to null
	 * when the new session is not ready.
	 */
	public final void openShell() {
		if (!ShellSession.isAvailable(DeviceFlags.shellMode))
			return;
		shell = ShellSession.create(DeviceFlags.shellMode);
		if (!shell.isReady())
			shell = null;
	}

	@Override
	public boolean listDirectory(final ArchivePath path, final ItemList list, final int mode) {
		lastError = 0;
		File file = path.toFile();
		if (file == null)
			return false;
		list.clear();
		String parent = file.getParent();
		if (parent != null && BitFlags.hasFlag(mode, 4))
			list.add(new FileItem("..", (byte) 3));
		int cs = list.size();
		ShellSession sess = null;
		// Root-only paths try the configured shell mode first, and a broken value of 2 shows a
		// message. Any failure falls back to a mode-0 session.
		if (DeviceFlags.isRootPath(path.path)) {
			sess = ShellSession.create(DeviceFlags.shellMode);
			if (!sess.isReady()) {
				if (sess.broken == 2)
					ZApp.showMessage(R.string.MES_SHIZUKU_IS_NOT_RUNNING);
				sess = null;
			}
		}
		if (null == sess)
			sess = ShellSession.create(0);
		boolean res = true;
		int stage = 0;
		String fn = file.getAbsolutePath();
		boolean hiddenFiles = BitFlags.hasFlag(mode, 32);
		// On API 30 and later, /data/data is read through its /data_mirror counterpart.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (fn.startsWith("/data/data"))
				fn = fn.replaceFirst("/data/data", "/data_mirror/data_ce/null/0");
		}
		ArrayList<ShellLister.FileEntry> foundEntries = new ArrayList<>();
		boolean found = ShellLister.listFiles(sess, foundEntries, fn, (hiddenFiles ? 4 : 0) | 8, false);
		int shellType = sess.getShellType();
		// The full listing counts when it succeeded and either the shell type is 1 or 3 or
		// something was found; for types 1 and 3 a failed listing is final.
		if (found && (shellType == 1 || shellType == 3 || !foundEntries.isEmpty())) {
			addShellEntries(fn, foundEntries, list);
			if (list.size() <= cs)
				lastError = R.string.MES_EMPTY_FOLDER;
		} else if (shellType == 1 || shellType == 3) {
			res = false;
		} else {
			// list names only and stat every entry directly
			stage = 1;
			// Below API 21, names are listed and then stat'd by the shell in one call. Otherwise
			// each name is lstat'd locally, with links typed by their target and sized -2.
			if (Build.VERSION.SDK_INT < 21) {
				ArrayList<String> lst = PathLister.listChildren(fn, sess);
				if (lst.size() > 0) {
					foundEntries.clear();
					ShellLister.listFilesArgs(sess, foundEntries, fn, lst.toArray(new String[0]), (hiddenFiles ? 4 : 0) | 2, false);
					if (foundEntries.size() > 0)
						addShellEntries(fn, foundEntries, list);
				}
			} else {
				byte systemMask = BaseFileSystem.getDirType(fn, true);
				String fullPath = BitFlags.withTrailingSlash(fn);
				ArrayList<String> childs = PathLister.listChildren(fullPath, sess);
				for (String nm : childs) {
					String item = fullPath + nm;
					try {
						StructStat st = Os.lstat(item);
						boolean isLink = OsConstants.S_ISLNK(st.st_mode);
						if (isLink)
							st = Os.stat(item);
						int mt;
						byte filter = 0;
						if (OsConstants.S_ISDIR(st.st_mode)) {
							mt = 4;
							filter = BaseFileSystem.getEntryType(nm, systemMask);
							if (filter == 0)
								filter = BaseFileSystem.getPathType(item);
						} else
							mt = -1;
						list.add(new FileItem(nm, (byte) mt, filter, st.st_mtime * 1000L, isLink ? -2L : st.st_size));
					} catch (Exception e) {
						// A failed stat drops the entry, except for /storage/emulated, which is
						// kept as a folder.
						if ("/storage/emulated".equals(item)) {
							list.add(new FileItem(nm, (byte) 4));
						}
					}
				}
			}
			// Succeeds only when something beyond ".." was added.
			res = list.size() > cs;
		}
		sess.close();
		// The root scheme is set only for a stage-0 listing through a non-zero shell type. A
		// failure keeps the list and reports denial, and the method returns true either way.
		if (res) {
			if (sess.getShellType() != 0 && stage == 0)
				path.setScheme("root");
		} else
			lastError = R.string.MES_ACCESS_DENIED;
		return true;
	}

	/**
	 * Converts parsed entries into FileItems and skips null names. Folders get a badge from their
	 * name against the folder's system mask, then from their path. An exception stops the loop and
	 * keeps the entries already added.
	 */
	public static void addShellEntries(final String fn, final ArrayList<ShellLister.FileEntry> foundEntries, final ItemList list) {
		// system filters
		byte systemMask = BaseFileSystem.getDirType(fn, true);
		try {
			for (ShellLister.FileEntry en : foundEntries) {
				if (en.name == null)
					continue;
				byte filter = 0;
				int mt = -1;
				if (en.directory) {
					mt = 4;
					filter = BaseFileSystem.getEntryType(en.name, systemMask);
					if (filter == 0)
						filter = BaseFileSystem.getPathType(fn + "/" + en.name);
				}
				list.add(new FileItem(en.name, (byte) mt, filter, en.modifiedTime, en.symlink ? -2L : en.size));
			}
		} catch (Exception e) {
			// skip
		}
	}

	@Override
	public ArchiveEntry getSpace(final ArchivePath path) {
		return null;
	}

}
