package ru.dornezo.zarchiver.io;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import app.browse.ArchivePath;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import ru.dornezo.zarchiver.ZApp;

/**
 * file:// URIs for local paths, and writes to a removable card on KitKat (API 19-20), where
 * apps can't write there but the media provider can: files are created, written and removed
 * through MediaStore rows that name the path.
 */
public final class KitKatExtSD {
	private static final Uri FILES = MediaStore.Files.getContentUri("external");

	/** null for paths that aren't plain files (archives, SAF, plugins). */
	public static Uri getFileUri(ArchivePath path) {
		File file = path.toFile();
		return file == null ? null : Uri.fromFile(file);
	}

	public static OutputStream openOutputStream(String path) throws FileNotFoundException {
		ContentResolver cr = ZApp.getResolver();
		Uri uri = SAF.findMediaUri(ZApp.instance, path);
		if (uri == null) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			uri = cr.insert(FILES, values);
		}
		if (uri == null)
			throw new FileNotFoundException(path);
		return cr.openOutputStream(uri);
	}

	public static boolean delete(File file) {
		try {
			ZApp.getResolver().delete(FILES, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
		} catch (Exception ignored) {
		}
		return !file.exists();
	}

	/** The provider makes the folders of a file it writes; the placeholder file is removed again. */
	public static boolean mkdirs(File dir) {
		if (dir.isDirectory())
			return true;
		File probe = new File(dir, ".mkdir_probe");
		try {
			openOutputStream(probe.getAbsolutePath()).close();
		} catch (Exception ignored) {
		}
		delete(probe);
		return dir.isDirectory();
	}
}
