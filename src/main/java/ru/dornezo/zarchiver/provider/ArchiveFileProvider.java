/*
 * Serves single entries from inside archives through content URIs. buildUri writes the archive
 * path, then optional "&TYPE=" and "&ID=" segments, then "&S=", "&L=" and "&FILE=" segments, and
 * puts an encrypted, time-stamped password token in the fragment. parseUri strips those segments
 * back off in reverse order. getType, query and openFile each reparse the URI through
 * getParsedUri, so no state is kept between calls. openFile streams a read-only entry out through
 * NArc, and every mode containing 'w' ends in an exception.
 */
package ru.dornezo.zarchiver.provider;

import app.task.BitFlags;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import app.browse.ArchivePath;

import app.util.TokenUtils;

import app.util2.TextHelper;

import app.token.TokenHelper;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import io.norvania.FeatureFlags;

import io.norvania.IoUtils;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.archiver.NArc;

import storage.ApkInfoReader;

import xx.helldevs.hellarchiver.R;

public class ArchiveFileProvider extends ContentProvider {
	/**
	 * Columns reported by query when the caller passes a null projection.
	 */
	public static final String[]	defaultProjection = {
		OpenableColumns.DISPLAY_NAME,
		OpenableColumns.SIZE
	};

	/**
	 * Result of parseUri. password is null when the URI has no fragment, offset is 0 without an
	 * "&S=" segment, and length stays -2 without an "&L=" segment.
	 */
	public static final class ArchiveTarget {
		public final ArchivePath	info;
		public final String			password;
		public final int			offset;
		public final long			length;

		public ArchiveTarget(ArchivePath info, String password, int offset, long length) {
			this.info = info;
			this.password = password;
			this.offset = offset;
			this.length = length;
		}
	}

	/**
	 * Each step cuts the path at the first match of its marker, so the segments must be removed in
	 * the reverse of buildUri's append order. Example: "/a.zip&ID=3&S=0&L=120&FILE=x.txt" yields
	 * name "x.txt", length 120, offset 0, id "3", no type, and path "/a.zip". The test index > 0
	 * ignores a marker at position 0.
	 */
	public static ArchiveTarget parseUri(Context ctx, Uri uri) {
		String path = uri.getPath();
		if (path == null)
			throw new IllegalStateException("Incorrect Uri");

		int index;
		String fileName = null;
		long fileLength = -2L;
		int fileOffset = 0;
		String fileId = null;
		String fileType = null;

		if ((index = path.indexOf("&FILE=")) > 0) { /* &FILE= */
			fileName = path.substring(index + 6);
			path = path.substring(0, index);
		}
		if ((index = path.indexOf("&L=")) > 0) { /* &L= */
			fileLength = BitFlags.parseLong(fileLength, path.substring(index + 3));
			path = path.substring(0, index);
		}
		if ((index = path.indexOf("&S=")) > 0) { /* &S= */
			fileOffset = BitFlags.parseInt(0, path.substring(index + 3));
			path = path.substring(0, index);
		}
		if ((index = path.indexOf("&ID=")) > 0) { /* &ID= */
			fileId = path.substring(index + 4);
			path = path.substring(0, index);
		}
		if ((index = path.indexOf("&TYPE=")) > 0) { /* &TYPE= */
			fileType = path.substring(index + 6);
			path = path.substring(0, index);
		}

		String password = null;
		String token;
		// A fragment means a password token. TokenUtils.resolveToken decodes it against the
		// stripped archive path, and both an expired and an unparseable token become
		// IllegalStateException.
		if ((token = uri.getFragment()) != null) {
			try {
				password = TokenUtils.resolveToken(ctx, path, token);
			} catch (TokenUtils.ExpiredException | ParseException e) {
				throw new IllegalStateException("Password expired");
			}
		}

		// An entry must be identified either by name or by id.
		if (fileName == null && fileId == null)
			throw new IllegalStateException("Incorrect Uri");

		// The entry id travels in suffix and the type in host. openFile parses suffix as the entry
		// index and checks host when deciding whether editing is allowed.
		ArchivePath archivePath = new ArchivePath("arch", path, fileName == null ? "" : fileName);
		archivePath.suffix = fileId;
		archivePath.host = fileType;
		archivePath.cachedHash = 0;
		return new ArchiveTarget(archivePath, password, fileOffset, fileLength);
	}

	/**
	 * "&S=" and "&L=" are always appended, so parseUri always finds them. A null mime or suffix
	 * simply omits its segment, and a null password leaves the URI with no fragment.
	 */
	public static Uri buildUri(Context ctx, ArchivePath info, String mime, long expectedLength, String password, int offset) {
		final StringBuilder path = new StringBuilder(info.path);
		if (mime != null) {
			path.append("&TYPE=");
			path.append(mime);
		}
		if (info.suffix != null) {
			path.append("&ID=");
			path.append(info.suffix);
		}

		path.append("&S=");
		path.append(offset);
		path.append("&L=");
		path.append(expectedLength);
		path.append("&FILE=");
		path.append(info.fragment);

		// The password travels as a time-stamped encrypted token in the fragment
		String token;
		if (password == null) {
			token = null;
		} else {
			// The stamp has minute precision and uses an English locale so that its digits are
			// formatted the same way on every device.
			DateFormat format = new SimpleDateFormat("yyyyMMddHHmm", Locale.ENGLISH);
			Calendar now = Calendar.getInstance();
			TokenHelper helper = new TokenHelper(ctx);
			String stamp = format.format(now.getTime());
			// The password is encrypted with a key derived from the stamp. The stamp is then
			// prepended, and the result is encrypted again with a key derived from the archive
			// path, which is the same path parseUri passes to resolveToken.
			token = "DP" + helper.encrypt(stamp + helper.encrypt(password, TokenHelper.deriveKey(stamp)), TokenHelper.deriveKey(info.path));
		}

		// The path is stored with its "&KEY=" segments intact, so uri.getPath() in parseUri
		// returns the same string.
		return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority("ru.dornezo.zarchiver.archive").path(path.toString()).fragment(token).build();
	}

	@Override
	public final boolean onCreate() {
		// getAppContext prefers ZApp.instance and may return null. ApkInfoReader.init still runs
		// in that case.
		final Context context = getAppContext();
		if (context != null) {
			FeatureFlags.init(context);
		}
		ApkInfoReader.init(context);
		return true;
	}

	@Override
	public final void shutdown() {
	}

	/**
	 * Resolution order is ZApp.instance, then the provider context's application context, then the
	 * provider context itself, and otherwise null.
	 */
	public final Context getAppContext() {
		if (null != ZApp.instance)
			return ZApp.instance;
		if (getContext() != null) {
			Context a = getContext().getApplicationContext();
			if (a != null) {
				return a;
			} else {
				return getContext();
			}
		}
		return null;
	}

	/**
	 * parseUri needs a Context to resolve password tokens, so the provider must be attached before
	 * any call.
	 */
	public final ArchiveTarget getParsedUri(Uri uri) {
		Context ctx = getContext();
		if (ctx == null)
			throw new IllegalStateException("No Context attached");

		return parseUri(ctx, uri);
	}

	@Override
	public final String getType(Uri uri) {
		// The MIME type comes from the entry name's extension. For example "x.txt" maps to
		// text/plain, and an entry with no extension or an unknown one falls back to
		// "application/octet-stream".
		String fragment = getParsedUri(uri).info.fragment;
		String ext = BitFlags.getExtension(fragment);
		String type;
		if (!TextHelper.isNullOrEmpty(ext) && (type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)) != null) {
			return type;
		}
		return "application/octet-stream";
	}

	@Override
	public final Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("No support inserts");
	}

	@Override
	public final int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No support updates");
	}

	@Override
	public final int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("No support updates");
	}

	@Override
	public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		final ArchiveTarget info = getParsedUri(uri);
		final ArchivePath arc = info.info;
		// Without an "&ID=" segment the entry index is -1.
		final int index = BitFlags.parseInt(-1, arc.suffix);
		final String s = arc.path;
		boolean isMemFile = (s != null && s.startsWith("/uri/"));
		if (isMemFile) {
			ZApp.getResolver(getContext());
		}
		// The native library is loaded on first use. The high part of offset goes to option 1, so
		// 196608 >> 16 gives 3. Option 4 gets 1 or 0 depending on BitFlags.hasFlag(offset, 4).
		if (C2JBridge.loaded || C2JBridge.load()) {
			final int offset = info.offset;
			C2JBridge.cSetOption(1, offset >> 16);
			C2JBridge.cSetOption(4, (BitFlags.hasFlag(offset, 4)) ? 1 : 0);
		}

		// Read-only access: stream the entry out of the archive
		boolean isReadFile = mode.indexOf('r') != -1 && mode.indexOf('w') == -1;
		if (isReadFile) {
			boolean needHeapSize = false;
			NArc arc1 = null;
			try {
				arc1 = NArc.open(arc.path, arc.host, info.password);
				if (arc1 != null) {
					// The open is tried at most twice. An OutOfMemoryError triggers a GC and a
					// retry, and a second failure marks the entry as too big. A null descriptor
					// ends the loop without a retry.
					for (int i = 0; i < 2; ++i) {
						try {
							final ParcelFileDescriptor pfd = arc1.openPipe(getAppContext(), index, arc.fragment, 2097152, true);
							if (pfd != null) {
								return pfd;
							}
							break;
						} catch (OutOfMemoryError ignored) {
							System.gc();
							if (i == 1) {
								needHeapSize = true;
							}
						} catch (Exception e) {
							// the engine throws NArcPasswordException without declaring it
							if (!(e instanceof NArc.NArcPasswordException))
								throw e;
							// A wrong password shows a message and falls through to
							// FileNotFoundException. Any other exception is rethrown and then
							// swallowed by the outer catch.
							ZApp.showMessage(R.string.ERROR_WRONG_PASSWORD);
							break;
						}
					}
				}
			} catch (Exception e) {
				// reported below as FileNotFoundException
			}
			// The archive is closed only on the failure paths, because a returned descriptor exits
			// before this line.
			IoUtils.closeQuietly(arc1);
			if (needHeapSize) {
				throw new IllegalArgumentException("ZArchiver: File is too big for direct open");
			}
			throw new FileNotFoundException();
		}

		// Open file for edit
		boolean isEditFile = mode.indexOf('w') != -1;
		if (isEditFile) {
			boolean isUnsupport = false;
			// Named archive types are rejected outright. When the type is unknown, path flag 1
			// decides instead.
			if (arc.host != null) {
				switch (arc.host) {
					case "apk":
					case "zip":
					case "7z":
					case "tar":
					case "jar":
					case "wim":
						isUnsupport = true;
						break;
				}
			} else {
				isUnsupport = BitFlags.hasPathFlag(1, arc.path);
			}
			if (isUnsupport) {
				throw new IllegalArgumentException("ZArchiver: Edit file is supported only in Donation/Pro version");
			}
		} else {
			throw new IllegalArgumentException("Invalid mode: " + mode);
		}

		// Every writable mode ends in an exception, including when the archive type passes the
		// check above.
		throw new IllegalArgumentException("ZArchiver: Operation not supported for this type of archive");
	}

	@Override
	public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The cursor has one row. Columns other than name, size and MIME type get no value, and
		// both arrays are trimmed to the count filled. A non-positive length, such as the default
		// -2, is reported as size 0.
		final ArchiveTarget info = getParsedUri(uri);
		projection = projection == null ? defaultProjection : projection;
		String[] cols = new String[projection.length];
		Object[] values = new Object[projection.length];

		int i = 0;
		{
			final String displayName = info.info.getDisplayName();
			for (String col : projection) {
				cols[i] = col;
				if (OpenableColumns.DISPLAY_NAME.equals(col)) {
					values[i++] = displayName;
				} else if (OpenableColumns.SIZE.equals(col)) {
					final long filelength = info.length;
					values[i++] = filelength > 0 ? filelength : 0L;
				} else if (MediaStore.MediaColumns.MIME_TYPE.equals(col)) {
					values[i++] = BitFlags.getMimeType(BitFlags.getExtension(displayName));
				}
			}
		}
		// Trimming keeps the column count equal to the value count, which MatrixCursor.addRow
		// requires.
		if (projection.length != i) {
			String[] _cols = new String[i];
			System.arraycopy(cols, 0, _cols, 0, i);
			cols = _cols;
		}
		if (values.length != i) {
			Object[] _values = new Object[i];
			System.arraycopy(values, 0, _values, 0, i);
			values = _values;
		}

		MatrixCursor c = new MatrixCursor(cols, 1);
		c.addRow(values);
		return c;
	}
}
