/*
 * Turns every item of a clipboard ClipData into a file-scheme ArchivePath and returns them
 * together as a FileListSource. Each item's URI is resolved to a path through its file descriptor.
 * Paths under a directory that ScopedStorage reports as accessible get a mark added. Items that
 * cannot be resolved are dropped.
 */
package app.task;

import android.content.ClipData;
import android.net.Uri;

import java.util.ArrayList;

import ru.dornezo.zarchiver.ZApp;

import app.browse.ArchivePath;
import app.util2.UriPathResolver;
import io.norvania.ScopedStorage;
import storage.StorageUtils;
import task.BackgroundTask;
import task.LifecycleHelper.TaskResult;

public final class ClipPathsTask extends BackgroundTask {
    public final ClipData clipData;

    public ClipPathsTask(final int count, final ClipData clipData) {
        this.clipData = clipData;
    }

    @Override
    public final int getTaskId() {
        return 14;
    }

    @Override
    public final TaskResult doInBackground() {
        // Resolution needs a context, so without the shared instance the task yields no result at
        // all.
        final ZApp context = ZApp.instance;
        if (context == null) {
            return null;
        }
        final int count = this.clipData.getItemCount();
        final String scheme = "file";
        // The item count is only an upper bound for the capacity, since unresolved items are
        // skipped.
        final ArrayList<ArchivePath> paths = new ArrayList<>(count);
        for (int i = 0; i < count; ++i) {
            final ClipData.Item clip = this.clipData.getItemAt(i);
            final Uri uri = clip.getUri();
            // A URI that resolves to no path skips just this item and does not fail the batch.
            String path = UriPathResolver.resolveFdLink(context, uri);
            if (path == null) {
                continue;
            }
            final String[] parts = StorageUtils.splitAndroidPath(path);
            // The mark is added only when the path splits into parts and hasAccessibleDir accepts
            // them; the third part is passed along with the path.
            if (parts != null && ScopedStorage.hasAccessibleDir(parts)) {
                path = ScopedStorage.addMarkToPath(path, parts[2]);
            }
            final ArchivePath item = new ArchivePath(scheme, path);
            paths.add(item);
        }
        // An empty list becomes null, so callers get no source rather than an empty one.
        if (paths.isEmpty()) {
            return null;
        }
        return new FileListSource(paths);
    }
}
