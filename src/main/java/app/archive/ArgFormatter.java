package app.archive;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.CountDownLatch;

import app.browse.ArchivePath;
import app.browse.Archives;
import app.device.DeviceFlags;
import app.dialog.BaseDialog;
import app.dialog.PasswordDialog;
import archive.cache.ArchiveCache;
import archive.cache.ArchiveCacheManager;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.archiver.C2JBridge;

/**
 * The app's glue to the archive engine: loads it and fills the archive cache with a listing, asks
 * for a password, and says what the engine can do with a given archive or entry.
 */
public final class ArgFormatter {

	/** The engine library could not be loaded. */
	public static final class LoadException extends Exception {
		public LoadException() {
			super("Fail to load library");
		}
	}

	/**
	 * Loads the engine and lists the archive at path.path into the shared cache (engine task 0,
	 * with the password ArchiveState holds for it). The listing's result is the cache status:
	 * 0 listed, 2 wrong password, 3 not readable, 13 cancelled, 200 access denied.
	 */
	public static void loadNativeLib(ArchivePath path) throws LoadException {
		if (!C2JBridge.loaded && !C2JBridge.load())
			throw new LoadException();
		String name = path.path;
		ArchiveState state = ArchiveState.getInstance();
		String password = state.hasValueFor(name) ? state.getValue(true) : null;
		ArchiveCacheManager manager = ArchiveCacheManager.getInstance();
		ArchiveCache cache = ArchiveCacheManager.getOrCreateCache(false);
		// Readers wait for the whole listing; a cancel goes through C2JBridge without the lock.
		manager.rwl.writeLock().lock();
		try {
			cache.reset(new File(name).length(), name);
			cache.setPassword(password);
			C2JBridge.activeArchive = cache;
			// The code page of names, as the service's tasks set it (ArchiveTask.initLibrary).
			C2JBridge.cSetOption(1, DeviceFlags.archiveOptions);
			int status = C2JBridge.cList(0, name, password == null ? "" : "\\-p" + password);
			cache.setStatus(status);
		} finally {
			if (C2JBridge.activeArchive == cache)
				C2JBridge.activeArchive = null;
			manager.rwl.writeLock().unlock();
		}
	}

	/**
	 * Whether the archive entry at target can be handed to another app as a stream: the engine
	 * loads, streams can be served (API 26), and the listing holds target as a file. A size of -2
	 * marks a link, which has no data.
	 */
	public static boolean isValidArchive(ArchivePath target, long size) {
		if (size == -2 || Build.VERSION.SDK_INT < 26 || !C2JBridge.loaded && !C2JBridge.load())
			return false;
		ArchiveCacheManager manager = ArchiveCacheManager.getInstance();
		if (!manager.matchesName(target.path))
			return false;
		Archives.FileInfo info = manager.getEntryInfo(target.fragment, null);
		return info != null && info.isFile;
	}

	/**
	 * Entries of the archive at path up to maxSize bytes can be served to other apps, as the
	 * cache allows (its capacity).
	 */
	public static boolean fitsLimit(ArchivePath path, long maxSize) {
		ArchiveCacheManager manager = ArchiveCacheManager.getInstance();
		return path.isArchive() && manager.matchesName(path.path) && maxSize <= manager.getMaxCapacity();
	}

	/**
	 * Asks the user for an archive password on the main screen and waits for the answer; title, if
	 * given, replaces the dialog's title. Null when cancelled or when there is no screen to ask
	 * on. Must not be called on the main thread.
	 */
	public static String formatPassword(final String title) {
		final ZArchiver activity = ZArchiver.getInstance();
		if (activity == null || Looper.myLooper() == Looper.getMainLooper())
			return null;
		final String[] answer = new String[1];
		final CountDownLatch done = new CountDownLatch(1);
		try {
			ZApp.getHandler().post(new Runnable() {
				@Override
				public void run() {
					try {
						PasswordDialog dialog = new PasswordDialog(activity.taskManager, activity);
						if (title != null)
							dialog.alert.setTitle(title);
						dialog.validator = new BaseDialog.Validator() {
							@Override
							public boolean validate(BaseDialog d) {
								answer[0] = ((PasswordDialog) d).password;
								return true;
							}
						};
						// Every way the dialog goes (OK, cancel, closed by the app) ends the wait.
						dialog.alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
							@Override
							public void onDismiss(DialogInterface d) {
								done.countDown();
							}
						});
						if (!BaseDialog.showSafely(dialog.alert)) {
							dialog.close();
							done.countDown();
						}
					} catch (Exception e) {
						done.countDown();
					}
				}
			});
			done.await();
		} catch (Exception e) {
			return null;
		}
		return answer[0];
	}

	/**
	 * The highest 7-Zip compression level (1, 3, 5, 7 or 9) the device's memory allows; several
	 * threads need twice the memory.
	 */
	public static int getMemoryLevel(boolean multiThread) {
		long total = 0;
		Context ctx = ZApp.instance;
		if (ctx != null) {
			ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
			if (am != null) {
				ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
				am.getMemoryInfo(info);
				total = info.totalMem;
			}
		}
		if (total <= 0)
			total = readMemTotal();
		// a quarter of the memory for the coder: level 9 needs about 700 MB, 7 about 400 MB,
		// 5 about 200 MB and 3 about 16 MB
		long budget = total / 4 / (multiThread ? 2 : 1);
		long mb = 1024L * 1024L;
		if (budget >= 700 * mb)
			return 9;
		if (budget >= 400 * mb)
			return 7;
		if (budget >= 200 * mb)
			return 5;
		if (budget >= 16 * mb)
			return 3;
		return 1;
	}

	private static long readMemTotal() {
		try (BufferedReader in = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.startsWith("MemTotal:"))
					return Long.parseLong(line.replaceAll("[^0-9]", "")) * 1024L;
			}
		} catch (Exception e) {
			// unknown
		}
		return 0;
	}
}
