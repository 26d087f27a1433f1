package app.util2;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.CursorLoader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.system.Os;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;

import storage.ApkInfoReader;
import io.norvania.IoUtils;
import ru.dornezo.zarchiver.ZApp;

public final class UriPathResolver {

    /**
     * These prefixes are searched for as plain substrings of the whole URI string in the last step
     * of getPathFromUri.
     */
    public static final String[] storageRoots = {"/storage/emulated/", "/sdcard/"};

    /**
     * Reads the _data column of the first row. Any exception, a null cursor, or no rows gives
     * null, and the cursor is closed in every case.
     */
    public static String queryDataColumn(Uri uri, String selection, String[] selectionArgs) {
        String[] columns = {"_data"};
        String path = null;
        Cursor cursor = null;
        try {
            cursor = ZApp.instance.getContentResolver().query(uri, columns, selection, selectionArgs, null);
            if(cursor != null && cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndexOrThrow(columns[0]));
        } catch(Exception ignored) {
        } finally {
            if(cursor != null)
                cursor.close();
        }
        return path;
    }

    /**
     * Returns the OpenableColumns.DISPLAY_NAME value of the first row, or null when there is no
     * application context, no cursor, or any exception.
     */
    public static String queryDisplayName(Context ctx, Uri uri) {
        Context ac = ZApp.getAppContext(ctx);
        if(ac == null)
            return null;
        try (final Cursor nameCursor = ac.getContentResolver().query(uri, null, null, null, null)) {
            if(nameCursor != null) {
                int i = nameCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                nameCursor.moveToFirst();
                return nameCursor.getString(i);
            }
        } catch(Exception ignored) {}
        return null;
    }

    /**
     * Opens the URI read-only and reads the /proc/self/fd symlink, which names the file behind the
     * descriptor. readlink runs inside the try, so the descriptor is still open until the finally
     * closes it. Os.readlink needs API 21.
     */
    public static String resolveFdLink(Context ctx, Uri uri) {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return null;
        ParcelFileDescriptor pfd = null;
        ContentResolver resolver = ctx.getContentResolver();
        try {
            pfd = resolver.openFileDescriptor(uri, "r");
            if(pfd != null)
                return Os.readlink("/proc/self/fd/" + pfd.getFd());
        } catch(Exception ignored) {
        } finally {
            IoUtils.closeQuietly(pfd);
        }
        return null;
    }

    public static String resolveDocumentUri(Context ctx, Uri uri) {
        String path = null;

        // For external storage, the document id "primary:Download/a.zip" becomes the external
        // storage directory plus "/Download/a.zip". Any other volume name is looked up through
        // ApkInfoReader.findVolume, and an unknown volume falls through to return null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(ctx, uri)) {
            // ExternalStorageProvider
            if("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String typ = split[0];
                // The id comes from the caller, so any ".." segment rejects it.
                if(split.length > 1 && hasParentSegment(split[1]))
                    return null;

                if("primary".equalsIgnoreCase(typ)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                } else if("home".equalsIgnoreCase(typ)) {
                    return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + split[1];
                } else {
                    final ApkInfoReader.VolumeInfo sv = ApkInfoReader.findVolume(typ);
                    if(sv != null)
                        return sv.path + "/" + split[1];
                }
            }
            // DownloadsProvider
            else if("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
                // Download document ids are parsed as numbers and looked up under
                // public_downloads. A non-numeric id throws NumberFormatException, which
                // getPathFromUri catches.
                final String id = DocumentsContract.getDocumentId(uri);
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                path = queryDataColumn(contentUri, null, null);
            }
            // MediaProvider
            else if("com.android.providers.media.documents".equals(uri.getAuthority())) {
                // Media document ids have the form "type:rowId", and the row id is matched against
                // _id in the collection for that type.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri contentUri = null;
                if("image".equals(type))
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                else if("video".equals(type))
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                else if("audio".equals(type))
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

                final String selection = "_id=?";
                final String[] selectionArgs = {split[1]};
                path = queryDataColumn(contentUri, selection, selectionArgs);
            }
        } else if(ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            // For this provider, the last path segment is taken as the path itself, and
            // getPathFromUri still checks that it exists.
            if("com.google.android.apps.photos.content".equals(uri.getAuthority())) {
                path = uri.getLastPathSegment();
            } else {
                path = queryDataColumn(uri, null, null);
            }
        }

        return path;
    }

    public static boolean fileExists(String f) {
        return(f != null && new File(f).exists());
    }

    /**
     * Compares canonical paths, so symlinks and ".." are resolved first. A separator is appended
     * to the base so that "/a/bc" does not count as inside "/a/b". Equal paths count as inside,
     * and an IOException gives false.
     */
    private static boolean isInside(String base, String path) {
        try {
            final String b = new File(base).getCanonicalPath();
            final String c = new File(path).getCanonicalPath();
            return c.equals(b) || c.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Only a segment that is exactly ".." matches, so "..a" and "a.." do not.
     */
    private static boolean hasParentSegment(String path) {
        for(String s : path.split("/")) {
            if("..".equals(s))
                return true;
        }
        return false;
    }

    public static String getPathFromUri(Context context, Uri uri) {
        if(uri == null)
            return null;
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme()))
            return uri.getPath();
        if(!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
            return null;
        Context ctx = ZApp.getAppContext(context);
        String path, norm;
        if(ctx != null) {
            path = null;
            try {
                // Before API 19 there is no DocumentsContract, so only the _data column is
                // queried.
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Cursor cursor = null;
                    String[] proj = {MediaStore.Images.Media.DATA};
                    try {
                        cursor = new CursorLoader(ctx, uri, proj, null, null, null).loadInBackground();
                        if(cursor != null && cursor.moveToFirst()) {
                            int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                            path = cursor.getString(column_index);
                        }
                    } catch(Exception ignored) {
                    } finally {
                        if(cursor != null)
                            cursor.close();
                    }
                } else {
                    path = resolveDocumentUri(ctx, uri);
                }
            } catch(Exception ignored) {
            }
            // A candidate is used only when a file with that name exists; otherwise the next
            // strategy is tried.
            norm = fileExists(path) ? path : null;
            if(norm != null) {
                return norm;
            }

            path = resolveFdLink(ctx, uri);
            norm = fileExists(path) ? path : null;
            if(norm != null) {
                return norm;
            }
        }
        final String query = uri.getQuery();
        if(query != null && query.contains("file://")) {
            int q = query.indexOf("file://") + 7;
            path = URLDecoder.decode(query.substring(q));
            norm = !hasParentSegment(path) && fileExists(path) ? path : null;
            if(norm != null) {
                return norm;
            }
        }

        String data = null;
        String uriStr = uri.toString();

        // Try the part after an encoded ':' relative to each storage volume
        int p = uriStr.indexOf("%3A");
        // With "...primary%3ADownload%2Fa.zip", the text after "%3A" decodes to "Download/a.zip"
        // and is tried under each volume path until one exists inside that volume.
        if(p > 0) {
            data = URLDecoder.decode(uriStr.substring(p + 3));
            for(ApkInfoReader.VolumeInfo sv : ApkInfoReader.getVolumes()) {
                path = (new File(sv.path, data)).getAbsolutePath();
                norm = isInside(sv.path, path) && fileExists(path) ? path : null;
                if(norm != null) {
                    return norm;
                }
            }
        }

        for(String sr : storageRoots) {
            p = uriStr.indexOf(sr);
            if(p >= 0) {
                // The path runs from the root up to the first '?' after it, or to the end of the
                // URI.
                int e = uriStr.indexOf("?", p);
                path = URLDecoder.decode(e < 0 ? uriStr.substring(p) : uriStr.substring(p, e));
                norm = isInside(sr, path) && fileExists(path) ? path : null;
                if(norm != null) {
                    return norm;
                }
            }
        }
        return null;
    }
}
