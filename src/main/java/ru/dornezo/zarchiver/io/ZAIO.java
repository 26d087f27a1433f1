package ru.dornezo.zarchiver.io;

import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.system.OsConstants;

import app.util2.UriPathResolver;

import io.norvania.IoUtils;

import ru.dornezo.zarchiver.ZApp;

/**
 * Content URIs as in-app paths: "/uri/<encoded uri>/<display name>" (the name keeps the
 * extension that archive type detection reads), and plain reads of such URIs.
 */
public final class ZAIO {

	/** POSIX open flags to a content-provider open mode. */
	public static String toOpenMode(int flags) {
		int acc = flags & OsConstants.O_ACCMODE;
		String mode = acc == OsConstants.O_WRONLY ? "w" : acc == OsConstants.O_RDWR ? "rw" : "r";
		if (acc == OsConstants.O_RDONLY)
			return mode;
		if ((flags & OsConstants.O_APPEND) != 0)
			return acc == OsConstants.O_WRONLY ? "wa" : mode;
		return (flags & OsConstants.O_TRUNC) != 0 ? mode + "t" : mode;
	}

	public static String toPath(Uri uri) {
		if (uri == null)
			return null;
		String name = UriPathResolver.queryDisplayName(null, uri);
		if (name == null || name.isEmpty())
			name = uri.getLastPathSegment();
		return "/uri/" + Uri.encode(uri.toString()) + "/" + (name == null ? "" : name.replace('/', '_'));
	}

	public static Uri toUri(String path) {
		if (path == null || !path.startsWith("/uri/"))
			return null;
		int end = path.indexOf('/', 5);
		return Uri.parse(Uri.decode(end < 0 ? path.substring(5) : path.substring(5, end)));
	}

	/** -1 when the provider gives no size. */
	public static long getSize(Uri uri) {
		Cursor c = null;
		try {
			c = ZApp.getResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
			if (c != null && c.moveToFirst() && !c.isNull(0))
				return c.getLong(0);
		} catch (Exception ignored) {
		} finally {
			IoUtils.closeQuietly(c);
		}
		return -1;
	}

	/** null when the URI can't be opened. */
	public static ParcelFileDescriptor openDescriptor(Uri uri, String mode) {
		if (uri == null)
			return null;
		try {
			return ZApp.getResolver().openFileDescriptor(uri, mode);
		} catch (Exception e) {
			return null;
		}
	}
}
