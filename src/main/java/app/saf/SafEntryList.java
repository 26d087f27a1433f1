package app.saf;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.browse.ArchivePath;
import app.browse.ImageSource;
import app.input.ContentSource;
import app.task.BitFlags;
import app.util.PathComparator;

import io.norvania.IoUtils;

import storage.ApkInfoReader;
import storage.StorageUtils;

import java.util.ArrayList;
import java.util.Collections;

import ru.dornezo.zarchiver.io.SAF;
import ru.dornezo.zarchiver.provider.FileProvider;

/**
 * Image source over the image files of a folder reached through the Storage Access Framework,
 * or over a single Uri.
 *
 * <ul>
 *   <li>{@code uri != null, names == null}: a single Uri</li>
 *   <li>{@code uri == null, names != null}: the image files of a SAF folder</li>
 * </ul>
 */
public final class SafEntryList implements ImageSource {

    // -----------------------------------------------------------------------
    // Factory
    // -----------------------------------------------------------------------

    /**
     * Creates a {@code SafEntryList} over the image files in the folder of {@code path},
     * positioned at the file that {@code path} points to.
     *
     * @param path path of the selected file
     * @return a new {@code SafEntryList}, or {@code null} on any failure
     */
    public static SafEntryList fromPath(String path) {
        String name = BitFlags.getFileName(path);
        String parent = BitFlags.getParentPath(path);
        // A null split means the parent is not under an Android path. Only volumes with flag 4 get
        // past the check, and even then superPath stays null, so null is returned.
        String[] vp = StorageUtils.splitAndroidPath(parent);

        ArchivePath superPath;
        if (vp == null) {
            ApkInfoReader.VolumeInfo sv2 = ApkInfoReader.findVolume(parent);
            if (sv2 == null || !BitFlags.hasFlag(sv2.flags, 4))
                return null;
            superPath = null;
        } else {
            superPath = SAF.buildSafFile(vp[0], vp[2], false, false);
        }

        if (superPath != null) {
            Cursor cursor = null;
            int pos = -1;
            try {
                Uri parentUri = SAF.resolveUriSafe(1, superPath.path);
                if (parentUri != null)
                    cursor = SAF.query(parentUri, SAF.DOCUMENT_PROJECTION);
                if (cursor == null)
                    return null;
                ArrayList<String> lastPath = new ArrayList<>();
                // Directories are skipped; only names whose file type is 9 are kept.
                while (cursor.moveToNext()) {
                    if (DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(1)))
                        continue;
                    String fileName = cursor.getString(0);
                    if (BitFlags.getFileType(fileName) == 9)
                        lastPath.add(fileName);
                }
                // The sort comes before the search, so pos and index refer to the sorted order.
                Collections.sort(lastPath, new PathComparator(1));
                int count = lastPath.size();
                for (int i = 0; i < count; ++i) {
                    // Exact, case-sensitive match. If the selected name is not among the collected
                    // files, null is returned.
                    if (name.equals(lastPath.get(i))) {
                        pos = i;
                        break;
                    }
                }
                if (pos >= 0)
                    return new SafEntryList(lastPath, superPath.path, pos);
            } catch (Exception ignored) {
                // Any failure returns null; the cursor is closed in finally either way.
                return null;
            } finally {
                IoUtils.closeQuietly(cursor);
            }
        }

        return null;
    }

    // -----------------------------------------------------------------------
    // Instance fields
    // -----------------------------------------------------------------------

    /** Collected file names when running dir mode. */
    public final ArrayList<String> names;

    /** Virtual path of the directory being browsed (dir mode only). */
    public final String parentPath;

    /**
     * Single-file URI (single-uri mode only).
     * Non-{@code null} iff browsing a specific single file.
     */
    public final Uri uri;

    /**
     * Display name in single-uri mode; null in directory mode.
     */
    public final String name;

    /** Index of the initially displayed file (0-based). */
    public final int index;

    // -----------------------------------------------------------------------
    // Constructors
    // -----------------------------------------------------------------------

    /**
     * Directory-mode constructor.
     *
     * @param names      sorted list of sibling file names (images only)
     * @param parentPath virtual path of the directory
     * @param index      0-based index of the initially-displayed file
     */
    public SafEntryList(ArrayList<String> names, String parentPath, int index) {
        uri = null;
        name = null;
        this.names = names;
        this.parentPath = parentPath;
        this.index = index;
    }

    /**
     * Single-file-URI-mode constructor.
     *
     * @param uri    content URI of the single file
     * @param name   display name of the file
     */
    public SafEntryList(Uri uri, String name) {
        this.uri = uri;
        this.name = name;
        this.names = null;
        this.parentPath = null;
        this.index = 0;
    }

    // -----------------------------------------------------------------------
    // ImageSource API
    // -----------------------------------------------------------------------

    @Override
    public final Uri getUri(Context context, int pos) {
        // Single-uri mode ignores pos.
        if (this.uri != null)
            return this.uri;
        // Directory mode serves names through a FileProvider file uri, while openImage resolves
        // the SAF uri instead.
        if (this.names != null)
            return FileProvider.buildFileUri(BitFlags.joinPath(this.parentPath, this.names.get(pos)));
        return null;
    }

    @Override
    public final ContentSource openImage(int pos) {
        if (this.uri != null)
            return new ContentSource(this.uri, null, null);
        if (this.names != null) {
            try {
                Uri tUri = SAF.resolveUri(0, BitFlags.joinPath(this.parentPath, this.names.get(pos)));
                if (tUri == null)
                    throw new NullPointerException("Uri must not be null");

                return new ContentSource(tUri, null, null);
            } catch (Exception e) {
                String message = e.getMessage();
                return new ContentSource(message != null ? message : "Failed to get Uri for document");
            }
        }
        return new ContentSource("Error");
    }

    @Override
    public final int getCount() {
        if (this.uri != null)
            return 1;
        if (this.names != null)
            return this.names.size();
        return 0;
    }

    @Override
    public final int getIndex() {
        return this.index;
    }

    @Override
    public final String getName(int pos) {
        // name is non-null only in single-uri mode.
        if (this.name != null)
            return this.name;
        if (this.names != null)
            return this.names.get(pos);
        return "";
    }

    @Override
    public final boolean isValid() {
        return true;
    }

    @Override
    public final ArchivePath getRoot() {
        if (this.uri != null)
            return "file".equals(uri.getScheme()) ? new ArchivePath(BitFlags.getParentPath(uri.getPath())) : null;
        if (this.parentPath != null)
            return new ArchivePath(parentPath);
        return null;
    }

    @Override
    public final boolean remove(int index) {
        if (this.names != null) {
            // Removal shifts later positions down by one; index is not adjusted.
            this.names.remove(index);
            return true;
        }
        return false;
    }
}
