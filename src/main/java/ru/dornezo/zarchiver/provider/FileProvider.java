/*
 * Exposes local files and plugin-archive entries through content URIs. A path starting "/u/" is a
 * plugin URI: parseFileUri splits it into an extension, a library name and an inner path, which
 * are handled by ArchiveFile and Archives. Every other path maps directly to a File. openFile
 * chooses between a direct open, a StorageManager proxy descriptor (for "R:" recovery fragments
 * and for unwritable root paths) and a SAF content URI. query and getType take the name, size,
 * date, path and MIME type from the file or from the recovery fragment.
 */
package ru.dornezo.zarchiver.provider;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.storage.StorageManager;
import android.provider.MediaStore.MediaColumns;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.browse.Archives;

import app.shell.ProxyFileCallback;

import app.task.BitFlags;

import app.util.TokenUtils;

import app.util2.TextHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.InvalidPropertiesFormatException;

import io.norvania.IoUtils;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.io.SAF;

import app.device.DeviceFlags;

public final class FileProvider extends ContentProvider {
	/**
	 * Default projection for query. It adds the file path column to the name and size.
	 */
	public static final String[] fullProjection = {
		OpenableColumns.DISPLAY_NAME,
		OpenableColumns.SIZE,
		MediaColumns.DATA
	};

	/**
	 * The path is used as given and no fragment is set. Recovery "R:" fragments must be added by
	 * the caller.
	 */
	public static Uri buildFileUri(String path) {
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("ru.dornezo.zarchiver.external").path(path).build();
	}

	public static boolean isPluginUri(Uri uri) {
		String path = uri.getPath();
		if (path == null)
			throw new java.lang.IllegalStateException("Incorrect Uri");

		return path.startsWith("/u/");
	}

	/**
	 * The first 3 characters ("/u/") are dropped, and the next two '/'-separated pieces are the
	 * extension and the library name. The rest, with its leading slash, is the inner path. For
	 * example "/u/zip/libx/dir/a.txt" gives "zip", "libx" and "/dir/a.txt". A missing separator
	 * makes indexOf return -1, and substring then throws.
	 */
	public static ArchivePath parseFileUri(Uri uri) {
		String path, ext;
		path = uri.getPath().substring(3);
		int e = path.indexOf('/');
		ext = path.substring(0, e);
		int s = e + 1;
		e = path.indexOf('/', s);
		String libName = path.substring(s, e);
		path = path.substring(e);

		return new ArchivePath("plugin", path, libName, ext);
	}

	public final File toFile(Uri uri) {
		Context ctx = getContext();
		if (ctx == null)
			throw new java.lang.IllegalStateException("No Context attached");

		String path = uri.getPath();
		if (path == null)
			throw new java.lang.IllegalStateException("Incorrect Uri");

		return new File(path);
	}

	@Override
	public final boolean onCreate() {
		return true;
	}

	@Override
	public final void shutdown() {
	}

	@Override
	public final int update(Uri uri, ContentValues values, String str, String[] str1) {
		throw new UnsupportedOperationException("No support updates");
	}

	@Override
	public final int delete(Uri uri, String str, String[] str1) {
		// Plugin entries are never deleted and report 0 rows. A file reports 1 only when
		// File.delete succeeds.
		if (isPluginUri(uri)) {
			return 0;
		} else {
			return toFile(uri).delete() ? 1 : 0;
		}
	}

	/**
	 * Any mode other than read-only becomes write-only. The handler thread is started before the
	 * open and quit only if the open fails. On success it stays referenced by the callback.
	 * IOExceptions surface as FileNotFoundException.
	 */
	public final ParcelFileDescriptor openProxyFile(final int mode, final String path, final long expectedSize, final int fd) throws FileNotFoundException {
		try {
			final ProxyFileCallback callback = new ProxyFileCallback(fd, path, expectedSize, mode == ParcelFileDescriptor.MODE_READ_ONLY);
			StorageManager sm = (StorageManager)getContext().getSystemService(Context.STORAGE_SERVICE);
			int openMode = (mode != ParcelFileDescriptor.MODE_READ_ONLY ? ParcelFileDescriptor.MODE_WRITE_ONLY : ParcelFileDescriptor.MODE_READ_ONLY);
			// Proxy callbacks are served on a dedicated thread
			(callback.callbackThread = new HandlerThread("ShellInputCallback")).start();
			try {
				return sm.openProxyFileDescriptor(openMode, callback, new Handler(callback.callbackThread.getLooper()));
			} catch (IOException e) {
				callback.callbackThread.quit();
				throw e;
			}
		} catch (IOException e) {
			throw new FileNotFoundException(e.getMessage());
		}
	}

	@Override
	public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		int openMode;
		openMode = TokenUtils.parseOpenMode(mode);
		if (isPluginUri(uri)) {
			final ArchivePath arc = parseFileUri(uri);
			return ArchiveFile.fileFor(arc).openFileDescriptor(openMode);
		}

		File file = toFile(uri);
		final String path = file.getAbsolutePath();
		boolean writeAccess = openMode != ParcelFileDescriptor.MODE_READ_ONLY;
		// On API 19 and above a protected path opens only for reading, and write access is refused
		// with IllegalArgumentException.
		if (IoUtils.isProtectedPath(path) && Build.VERSION.SDK_INT >= 19) {
			try {
				if (writeAccess) {
					throw new IllegalArgumentException("ZArchiver: Edit file is supported only in Donation/Pro version");
				}
				return ParcelFileDescriptor.open(file, openMode);
			} catch (IOException e) {
				throw new FileNotFoundException(e.getMessage());
			}
		} else {
			boolean isRecoveryFiles = false;
			final String fragment = uri.getFragment();
			if (fragment != null) {
				isRecoveryFiles = fragment.startsWith("R:");
			}
			// The recovery fragment has the form "R:size:modified:fd" and needs at least 4 parts.
			// For example "R:1024:0:5" opens a proxy with expected size 1024 over fd 5. Below API
			// 26 the fragment is ignored and the checks below apply.
			if (isRecoveryFiles && Build.VERSION.SDK_INT >= 26) {
				String[] params = TextHelper.splitByChar(uri.getFragment(), ':');
				if (params.length < 4) {
					throw new FileNotFoundException("Bad Uri");
				}
				return openProxyFile(openMode, uri.getPath(), BitFlags.parseLong(0L, params[1]), BitFlags.parseInt(0, params[3]));
			} else if ((path.startsWith("/SAF") || writeAccess) && SAF.isSafAccessible(path)) {
				ContentResolver contentResolver = ZApp.getResolver(getContext());
				try {
					return contentResolver.openFileDescriptor(SAF.resolveUri(0, path), mode);
				} catch (IOException e) { // resolveUri throws InvalidPropertiesFormatException undeclared
					throw new FileNotFoundException(e.getMessage());
				}
			} else if (openMode == ParcelFileDescriptor.MODE_WRITE_ONLY && Build.VERSION.SDK_INT >= 26 && DeviceFlags.isRootPath(path) && !file.canWrite()) {
				final long length = file.length();
				return openProxyFile(openMode, path, length, DeviceFlags.shellMode);
			}
			return ParcelFileDescriptor.open(file, openMode);
		}
	}

	@Override
	public final String getType(Uri uri) {
		// The type depends only on the last path segment, so plugin URIs are handled the same way
		// as files.
		final String fileName = toFile(uri).getName();
		final String ext = BitFlags.getExtension(fileName);
		String type;
		if (!TextHelper.isNullOrEmpty(ext) && (type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)) != null) {
			return type;
		}
		return "application/octet-stream";
	}

	@Override
	public final Uri insert(Uri link, ContentValues values) {
		throw new UnsupportedOperationException("No support inserts");
	}

	@Override
	public final Cursor query(Uri uri, String[] str, String str1, String[] str2, String str3) {
		str = str == null ? fullProjection : str;
		String[] cols = new String[str.length];
		Object[] values = new Object[str.length];

		int i = 0;
		// For plugin entries, size is added only when Archives reports a positive value, and MIME
		// type only when the name has an extension. Otherwise the column is dropped.
		if (isPluginUri(uri)) {
			for (String col : str) {
				cols[i] = col;
				if (OpenableColumns.DISPLAY_NAME.equals(col)) {
					values[i++] = BitFlags.getFileName(uri.getPath());
				} else if (OpenableColumns.SIZE.equals(col)) {
					final Archives.FileInfo fileInfo = Archives.getInfo(parseFileUri(uri), null);
					if (fileInfo != null && fileInfo.size > 0) {
						values[i++] = fileInfo.size;
					}
				} else if (MediaColumns.MIME_TYPE.equals(col)) {
					final String name = BitFlags.getFileName(uri.getPath());
					final String ext = BitFlags.getExtension(name);
					if (!TextHelper.isNullOrEmpty(ext)) {
						values[i++] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
					}
				}
			}
		} else {
			final File file = toFile(uri);
			String[] recoveryParams = null;
			final String fragment = uri.getFragment();
			if (fragment != null) {
				// A recovery fragment with at least 3 parts supplies the size and the
				// last-modified time in place of the file's own values.
				if (fragment.startsWith("R:")) {
					recoveryParams = TextHelper.splitByChar(uri.getFragment(), ':');
				}
			}
			for (String col : str) {
				cols[i] = col;
				if (OpenableColumns.DISPLAY_NAME.equals(col)) {
					values[i++] = file.getName();
				} else if (OpenableColumns.SIZE.equals(col)) {
					if (recoveryParams == null || recoveryParams.length < 3) {
						values[i++] = file.length();
					} else {
						values[i++] = BitFlags.parseLong(0L, recoveryParams[1]);
					}
				} else if ("last_modified".equals(col)) {
					if (recoveryParams == null || recoveryParams.length < 3) {
						values[i++] = file.lastModified();
					} else {
						values[i++] = BitFlags.parseLong(0L, recoveryParams[2]);
					}
				} else if (MediaColumns.DATA.equals(col)) {
					String path;
					try {
						// The canonical path is preferred, falling back to the absolute path.
						// Protected paths are left out of the row.
						path = file.getCanonicalPath();
					} catch (IOException e) {
						path = file.getAbsolutePath();
					}
					if (!IoUtils.isProtectedPath(path)) {
						values[i++] = path;
					}
				} else if (MediaColumns.MIME_TYPE.equals(col)) {
					final String ext = BitFlags.getExtension(file.getName());
					if (!TextHelper.isNullOrEmpty(ext)) {
						values[i++] = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
					}
				}
			}
		}
		// Columns that received no value are cut off here, so the cursor may have fewer columns
		// than were requested.
		if (str.length != i) {
			String[] _cols = new String[i];
			System.arraycopy(cols, 0, _cols, 0, i);
			cols = _cols;
		}
		if (values.length != i) {
			Object[] _values = new Object[i];
			System.arraycopy(values, 0, _values, 0, i);
			values = (Object[])_values;
		}

		MatrixCursor c = new MatrixCursor(cols, 1);
		c.addRow(values);
		return c;
	}
}
