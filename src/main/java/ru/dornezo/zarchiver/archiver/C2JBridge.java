package ru.dornezo.zarchiver.archiver;

import app.archive.ArchiveInfo;
import app.archive.FileRecord;
import app.archive.task.ArchiveTask;

import archive.cache.ArchiveCache;

/**
 * Static bridge to the native archive engine. The c* calls run the work in the engine on the
 * calling thread, and the engine calls the j* methods back on that same thread, so during a
 * service task they reach the task's service. Slots are indexed by task id; task 0 is the
 * listing of the panel's archive.
 */
public final class C2JBridge {
	private static final int MAX_TASKS = 16;

	public static volatile boolean loaded = false;

	public static final int[] progress = new int[MAX_TASKS];
	public static final String[] fileNames = new String[MAX_TASKS];
	public static final String[] taskTitles = new String[MAX_TASKS];
	/** What cTest found out about the task's archive (jSetArchiveInfo); the task names it. */
	public static final ArchiveInfo[] archiveInfo = new ArchiveInfo[MAX_TASKS];

	/**
	 * The cache that cList fills. Setting it to null (or to another cache) stops a running
	 * listing, as does cSetStatus(0, 15).
	 */
	public static volatile ArchiveCache activeArchive = null;

	/** Loads the engine once; false when it cannot be loaded. */
	public static synchronized boolean load() {
		if (!loaded) {
			try {
				System.loadLibrary("zarchiver");
				loaded = true;
			} catch (UnsatisfiedLinkError | SecurityException e) {
				loaded = false;
			}
		}
		return loaded;
	}

	public static void clearTask(int taskId) {
		progress[taskId] = 0;
		fileNames[taskId] = null;
		taskTitles[taskId] = null;
		archiveInfo[taskId] = null;
		// A cancel left by an earlier task with this id must not stop the next one.
		if (loaded) cSetStatus(taskId, 0);
	}

	/** Status 15 cancels the task's running engine call; 0 clears it. */
	public static native void cSetStatus(int taskId, int status);

	public static native void cSetOption(int key, int value);

	/** Sets the modification time (seconds) of an open file; 0 on success, else an errno. */
	public static native int cSetMTime(int fd, int time);

	/**
	 * Options are 7-Zip style switches joined by backslashes ("\-p<password>\-y\-z<dir>\-mx=5"),
	 * file lists are names joined by backslashes ("\a.txt\dir"). Errors go to
	 * TaskRegistry.addMessage(taskId, code, name).
	 */
	public static native boolean cCompress(int taskId, String archivePath, String options, String files, String workDir);

	public static native boolean cAddFiles(int taskId, String archivePath, String options, String files, String sourceDir);

	public static native boolean cRename(int taskId, String archivePath, String options, String oldName, String newName);

	public static native boolean cDelete(int taskId, String archivePath, String options, String files);

	/** An empty or null file list extracts the whole archive. */
	public static native boolean cExtract(int taskId, String archivePath, String options, String files, String destDir);

	public static native boolean cTest(int taskId, String archivePath, String options, String files);

	/**
	 * Fills activeArchive with the archive's entries (addEntry, then setArchiveInfo). Returns 0,
	 * or the cache status for a failure: 2 wrong password, 3 not readable, 13 cancelled, 200
	 * access denied.
	 */
	public static native int cList(int taskId, String archivePath, String options);

	public static void jSetProcessText(int taskId, String text) {
		fileNames[taskId] = text;
		Thread thread = Thread.currentThread();
		if (thread instanceof ArchiveTask) {
			try {
				((ArchiveTask) thread).service.updateFileName(taskId, text);
			} catch (Exception e) {
			}
		}
	}

	public static void jSetProcessPercent(int taskId, int percent) {
		if (progress[taskId] == percent) return;
		progress[taskId] = percent;
		Thread thread = Thread.currentThread();
		if (thread instanceof ArchiveTask) {
			try {
				((ArchiveTask) thread).service.updateProgress(taskId, percent);
			} catch (Exception e) {
			}
		}
	}

	/** A tested archive's format, file count and unpacked size. */
	public static void jSetArchiveInfo(int taskId, String type, int files, long size) {
		ArchiveInfo info = new ArchiveInfo();
		info.type = type;
		info.fileCount = files;
		info.size = size;
		archiveInfo[taskId] = info;
	}

	/**
	 * Asks whether an existing file may be replaced: name, size and time (seconds) of the
	 * incoming file, then of the existing one. Answer bits: 1 replace, 2 skip, 4 rename,
	 * 8 cancel, 16 for all later files too. Without a task to ask through, the answer is cancel.
	 */
	public static int jAskOverwrite(int taskId, String name, long size, int time, String oldName, long oldSize, int oldTime) {
		FileRecord record = new FileRecord();
		record.name = name;
		record.size = size;
		record.kind = time;
		record.path = oldName;
		record.modifiedTime = oldSize;
		record.count = oldTime;
		Thread thread = Thread.currentThread();
		if (!(thread instanceof ArchiveTask)) return 8;
		return ((ArchiveTask) thread).service.askOverwrite(taskId, record);
	}
}
