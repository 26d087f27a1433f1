/*
 * Works out what to open from an incoming Intent and reports it as an IntentResult. A
 * shortcut-category intent carries its path in an extra. Otherwise the URI is resolved to a local
 * path and filtered, with the AbsolutePath extra as a fallback. A directory opens as a file
 * location. A file opens either as its parent with the file's name kept, when the access mode bits
 * are set, or as an archive. A URI that yields no usable path is handed to ZAIO.toPath. As a last
 * resort the default path for typeIndex is used, or null is returned.
 */
package app.task;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.util.Set;

import ru.dornezo.zarchiver.io.ZAIO;

import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.util2.UriPathResolver;
import io.norvania.ScopedStorage;
import storage.StorageUtils;
import task.BackgroundTask;
import task.LifecycleHelper.TaskResult;

public final class IntentTask extends BackgroundTask {
    public final Intent intent;
    public final int typeIndex;
    public final Uri uri;
    public final boolean showAll;
    public final boolean fallbackToDefault;

    public IntentTask(int typeIndex, Intent intent, Uri uri, boolean showAll, boolean fallbackToDefault) {
        this.typeIndex = typeIndex;
        this.intent = intent;
        this.uri = uri;
        this.showAll = showAll;
        this.fallbackToDefault = fallbackToDefault;
    }

    @Override
    public final int getTaskId() {
        return 12;
    }

    @Override
    public final TaskResult doInBackground() {
        final IntentResult result = new IntentResult(this.typeIndex, this.showAll);
        final Intent intent = this.intent;
        final Set<String> categories = intent.getCategories();
        // getCategories returns null when the intent has none, so it is null-checked first.
        final boolean shortcut = (categories != null)
            && intent.getCategories().contains("ZA_SHORTCUT");
        if (shortcut) {
            final String shortcutPath = intent.getStringExtra("shrtct");
            // A shortcut with no "shrtct" extra still returns at once with a null target and never
            // reaches the default fallback.
            result.target = shortcutPath != null ? new ArchivePath(shortcutPath) : null;
            return result;
        }
        final Uri uri = this.uri;
        if (uri != null) {
            String path = null;
            final boolean fileUri = "file".equals(uri.getScheme());
            boolean archiveProvider = false;
            if (!fileUri) {
                final Uri data = intent.getData();
                // For non-file URIs, intent data whose authority ends in "archive" skips path
                // resolution, so the URI goes straight to ZAIO.toPath below.
                archiveProvider = data != null && data.getAuthority() != null
                    && data.getAuthority().endsWith("archive");
            }
            if (!archiveProvider) {
                path = UriPathResolver.getPathFromUri(null, uri);
                if (path == null) {
                    path = intent.getStringExtra("AbsolutePath");
                }
                if (path != null) {
                    // A path that does not exist is kept only when it lies under an accessible
                    // scoped directory, and it then gets the mark. Otherwise it is dropped and the
                    // URI goes to ZAIO.toPath.
                    if (!new File(path).exists()) {
                        final String[] parts = StorageUtils.splitAndroidPath(path);
                        if (parts != null && ScopedStorage.hasAccessibleDir(parts)) {
                            path = ScopedStorage.addMarkToPath(path, parts[2]);
                        } else {
                            path = null;
                        }
                    } else if (!fileUri) {
                        // On Android 11 and later, an existing path under the Android data
                        // directory that came from a non-file URI is dropped. So is any
                        // /mnt/appfuse path. Both then go through ZAIO.toPath.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                            && StorageUtils.isAndroidDataPath(path)) {
                            path = null;
                        }
                        if (path != null) {
                            if (path.startsWith("/mnt/appfuse")) {
                                path = null;
                            }
                        }
                    }
                }
            }
            if (path != null) {
                final File file = new File(path);
                if (file.isDirectory()) {
                    result.target = new ArchivePath("file", file.getAbsolutePath());
                } else {
                    if (!intent.getBooleanExtra("isZA", false)) {
                        // The mask keeps bits 0x100000 and 0x200000. A value of exactly 2097152
                        // (0x200000) sets readOnly; any other nonzero value opens read-write.
                        final int accessScoutMode = (DeviceFlags.flags & 0x300000);
                        if (accessScoutMode != 0) {
                            result.displayName = BitFlags.getFileName(path);
                            result.readOnly = (accessScoutMode == 2097152);
                            // Instead of opening the file, the target becomes the path returned by
                            // getParentPath. The name from getFileName is kept in displayName.
                            path = BitFlags.getParentPath(path);
                            result.target = new ArchivePath("file", path);
                        }
                    }
                }
                if (result.target == null) {
                    // When no target was set (isZA extra true or mask zero), the file opens as an
                    // archive rooted at "/", with double slashes collapsed, so /sdcard//a.zip
                    // becomes /sdcard/a.zip.
                    path = path.replace("//", "/");
                    result.target = new ArchivePath("arch", path, "/");
                }
            } else {
                final String destination = ZAIO.toPath(uri);
                result.target = destination == null ? null : new ArchivePath("arch", destination, "/");
            }
        }
        if (result.target != null) {
            return result;
        }
        // Nothing resolved: the default path for typeIndex is used when allowed, otherwise no
        // result.
        if (this.fallbackToDefault) {
            result.target = new ArchivePath(DeviceFlags.types[this.typeIndex]);
            return result;
        }
        return null;
    }
}
