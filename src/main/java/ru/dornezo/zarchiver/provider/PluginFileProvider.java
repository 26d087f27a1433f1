/*
 * Serves files under IoUtils.getBasePath() to other apps through a content provider, naming each
 * file by the URI fragment appended to that base. Reads and metadata queries first turn the
 * fragment into a path with getFilePath and then check with isInsideBase that the canonical path
 * stays under the base directory. Write requests are never granted: the URI path is parsed into an
 * ArchivePath only so PluginProvider.getFlags can decide which IllegalArgumentException to throw.
 * Insert, update and delete always throw UnsupportedOperationException.
 */
package ru.dornezo.zarchiver.provider;

import app.browse.ArchivePath;
import app.task.BitFlags;
import app.util.TokenUtils;
import app.util2.TextHelper;
import io.norvania.IoUtils;
import plugin.provider.PluginProvider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import ru.dornezo.zarchiver.ZApp;

public class PluginFileProvider extends ContentProvider {

    /**
     * Plugin discovery needs a Context, so it tries ZApp.instance first, then the provider's
     * application context, then the provider context itself. If none is available, discovery is
     * skipped, but the provider still reports a successful create.
     */
    @Override
    public final boolean onCreate() {
        Context context = ZApp.instance;
        if (context == null) {
            if (getContext() != null) {
                context = getContext().getApplicationContext();
                if (context == null) {
                    context = getContext();
                }
            }
        }
        if (context != null) {
            PluginProvider.discoverPlugins(context);
        }
        return true;
    }

    @Override
    public final void shutdown() {
    }

    /**
     * The MIME type comes from the extension of the URI fragment, looked up in the platform
     * MimeTypeMap. A missing extension, or one the map does not know, falls back to the generic
     * binary type.
     */
    @Override
    public final String getType(Uri uri) {
        String ext = BitFlags.getExtension(uri.getFragment());
        if (!TextHelper.isNullOrEmpty(ext)) {
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (mimeType != null)
                return mimeType;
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

    /**
     * A request counts as a read only when the parsed bits have the read flag and not the write
     * flag. The platform's read-write mode has both bits set, so it goes to the write branch. Bits
     * with neither flag reach the final "Invalid mode" exception.
     */
    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path1 = getFilePath(uri);
        final int modeBits = TokenUtils.parseOpenMode(mode);
        boolean isRead = BitFlags.hasFlag(modeBits, ParcelFileDescriptor.MODE_READ_ONLY) &&
                !BitFlags.hasFlag(modeBits, ParcelFileDescriptor.MODE_WRITE_ONLY);
        if (isRead) {
            // Paths that resolve outside the base directory, including ones that use ".." in the
            // fragment, are reported as not found instead of being opened.
            if (!isInsideBase(path1)) {
                throw new FileNotFoundException();
            }
            return ParcelFileDescriptor.open(new File(path1), modeBits);
        } else if (BitFlags.hasFlag(modeBits, ParcelFileDescriptor.MODE_WRITE_ONLY)) {
            // The path has the form [/]scheme:/[host/]path[#fragment][$suffix]
            String out = uri.getPath();
            String paramScheme = null;
            String paramHost = null;
            String paramPath = null;
            String paramFragment = "";
            String paramSuffix = null;
            // A leading slash is skipped before the scheme is read. For
            // "/zip:/srv/dir/a.txt#in/b.txt$x" the scheme is "zip", the host is "srv", the path is
            // "/dir/a.txt", the fragment is "in/b.txt" and the suffix is "$x", with the dollar
            // sign kept.
            boolean paramOpEdit = out.startsWith("/");

            int schemeIdx = out.indexOf(":/", paramOpEdit ? 1 : 0);
            if (schemeIdx >= 0) {
                paramScheme = out.substring(paramOpEdit ? 1 : 0, schemeIdx);
                schemeIdx += 2;
                int pathIdx = out.indexOf('/', schemeIdx);
                if (pathIdx > schemeIdx) {
                    paramHost = out.substring(schemeIdx, pathIdx);
                    schemeIdx = pathIdx;
                }

                int fragmentIdx = out.indexOf('#', schemeIdx);
                // When a fragment is present, the '$' is looked up only after the '#', so a dollar
                // sign inside the path before the fragment is not treated as the suffix.
                int suffixIdx = fragmentIdx < 0
                        ? out.indexOf('$', schemeIdx)
                        : out.indexOf('$', fragmentIdx + 1);

                if (fragmentIdx > schemeIdx) {
                    paramPath = out.substring(schemeIdx, fragmentIdx);
                    if (suffixIdx > fragmentIdx) {
                        paramFragment = out.substring(fragmentIdx + 1, suffixIdx);
                        paramSuffix = out.substring(suffixIdx);
                    } else {
                        paramFragment = out.substring(fragmentIdx + 1);
                    }
                } else {
                    if (suffixIdx > schemeIdx) {
                        paramPath = out.substring(schemeIdx, suffixIdx);
                        paramSuffix = out.substring(suffixIdx);
                    } else {
                        paramPath = out.substring(schemeIdx);
                    }
                }
            }

            ArchivePath archivePath = null;
            if (schemeIdx >= 0) {
                archivePath = new ArchivePath(paramScheme, paramPath, paramFragment, paramHost);
                archivePath.suffix = paramSuffix;
            }
            // Without ":/" the index stays -1 and no ArchivePath is built, so such paths are
            // reported as not found.
            if (archivePath == null) {
                throw new FileNotFoundException();
            }
            // Both outcomes throw, so the flags only choose the message shown to the caller.
            int pluginFlags = PluginProvider.getFlags(archivePath);
            // 256: the storage is remote
            if (BitFlags.hasFlag(pluginFlags, 256)) {
                throw new IllegalArgumentException("ZArchiver: Remote storage is read only");
            } else {
                throw new IllegalArgumentException("ZArchiver: Edit file is supported only in Donation/Pro version");
            }
        }
        throw new IllegalArgumentException("Invalid mode: " + mode);
    }

    /**
     * Used when a query passes a null projection: one row with the file's display name and its
     * size in bytes.
     */
    public static final String[] defaultProjection = new String[]{
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_SIZE
    };

    /**
     * Returns null, not an empty cursor, when the path leaves the base, the file does not exist,
     * or any exception is thrown while the row is built.
     */
    @Override
    public final Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String filePath = getFilePath(uri);
        if (projection == null) {
            projection = defaultProjection;
        }
        try {
            if (!isInsideBase(filePath))
                return null;
            File file = new File(filePath);
            if (!file.exists())
                return null;
            String[] cols = new String[projection.length];
            Object[] values = new Object[projection.length];
            int i = 0;
            // Only the display name and size columns are filled; any other requested column is
            // skipped, which leaves unused slots at the end of both arrays.
            for (String col : projection) {
                if (Document.COLUMN_DISPLAY_NAME.equals(col)) {
                    cols[i] = Document.COLUMN_DISPLAY_NAME;
                    values[i++] = BitFlags.getFileName(filePath);
                } else if (Document.COLUMN_SIZE.equals(col)) {
                    cols[i] = Document.COLUMN_SIZE;
                    values[i++] = file.length();
                }
            }
            // Trims both arrays to the count actually filled. For a projection of display name,
            // "foo" and size, i is 2, so the cursor gets two columns, not three.
            if (cols.length != i) {
                String[] newCols = new String[i];
                System.arraycopy(cols, 0, newCols, 0, i);
                cols = newCols;
            }
            if (values.length != i) {
                Object[] newValues = new Object[i];
                System.arraycopy(values, 0, newValues, 0, i);
                values = newValues;
            }
            MatrixCursor cursor = new MatrixCursor(cols, 1);
            cursor.addRow(values);
            return cursor;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Joins the base path and the raw URI fragment with no checks of its own; callers must pass
     * the result through isInsideBase before touching the file.
     */
    public static String getFilePath(Uri uri) {
        return IoUtils.getBasePath() + '/' + uri.getFragment();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the comparison. A failure to resolve
     * either path counts as outside.
     */
    private static boolean isInsideBase(String filePath) {
        try {
            String base = new File(IoUtils.getBasePath() + '/').getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // The separator is appended so that a sibling such as "/data/base2" does not match the
            // prefix "/data/base".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

}
