/*
 * Searches the session's current path for entries that match the filter and the type rules,
 * streaming each match to the owner as it is found. Archives.findFiles drives the search and calls
 * back into onProgress and onFile. onFile wraps each entry in a SearchResult, sends it at once and
 * counts it. When the search returns, the session's status message is set from the failure flag
 * and the count. A final ProgressEvent at 100 is returned. Tasks are grouped by session id.
 */
package app.task;

import app.browse.ArchivePath;
import app.browse.Archives;
import app.filelist.SearchItem;
import ru.dornezo.zarchiver.ArchiveActivity;
import task.BackgroundTask;
import task.LifecycleHelper.TaskResult;

import xx.helldevs.hellarchiver.R;

public final class ListEntriesTask extends BackgroundTask implements Archives.ExtractListener {
    public final ArchiveActivity session;
    public final ProgressEvent progress;
    public final String filter;
    public final String[] selection;
    /**
     * Incremented only in onFile after an entry is delivered; doInBackground reads it once
     * findFiles returns.
     */
    public int count;

    public ListEntriesTask(final ArchiveActivity session, final String filter, final String[] selection) {
        this.session = session;
        this.filter = filter;
        this.selection = selection;
        this.progress = new ProgressEvent(session.id);
        this.count = 0;
    }

    @Override
    public final int getTaskId() {
        return 13;
    }

    @Override
    public final TaskResult doInBackground() {
        final String[] rules = this.selection;
        final ArchiveActivity session = this.session;
        System.currentTimeMillis();
        boolean failed = false;
        try {
            final ArchivePath archive = session.currentPath;
            final String filter = this.filter;
            // The same rules feed both getFileTypes and the "[SF]" scan, which sets the fourth
            // findFiles argument to 1.
            int[] fileTypes = Archives.getFileTypes(rules);
            int supportsFolders = 0;
            if (rules != null) {
                for (String rule : rules) {
                    if ("[SF]".equals(rule)) {
                        supportsFolders = 1;
                        break;
                    }
                }
            }
            // The task itself is passed twice; findFiles reaches it through the ExtractListener
            // methods below.
            Archives.findFiles(archive, filter, fileTypes, supportsFolders, this, this);
        } catch (Exception e) {
            // Any exception marks the run failed, but entries already delivered stay delivered.
            failed = true;
        }
        final boolean cancelled = this.isCancelled();
        // A cancelled run leaves the status untouched. Otherwise it shows an error when the listing
        // failed, and not-found when no entry was delivered.
        if (!cancelled) {
            if (failed) {
                session.statusMessage = R.string.MES_END_WITH_ERROR;
            } else if (this.count <= 0) {
                session.statusMessage = R.string.MES_FILE_NOT_FOUND;
            } else {
                session.statusMessage = 0;
            }
        }
        // The final event always reports 100, whether the run failed, was cancelled or finished.
        this.progress.progress = 100;
        return this.progress;
    }

    @Override
    public final void onProgress(int percent) {
        this.progress.progress = percent;
        // Without an owner, the percent is only stored in the event.
        if (this.owner != null) {
            this.owner.onTaskResult(this.progress, true);
        }
    }

    @Override
    public final void onFile(final Archives.FileInfo info, final ArchivePath path,
                       final String name, final String tag) {
        final ArchiveActivity activity = this.session;
        // Entries that arrive while the session has no view are neither sent nor counted, so such
        // a search ends as not-found.
        if (activity.view == null) {
            return;
        }
        final SearchItem item = new SearchItem(path, name, tag,
                info.isFile ? (byte) -1 : (byte) 4, info.size, info.modifiedTime);
        final SearchResult partialResult = new SearchResult(activity.id, item);
        if (this.owner != null) {
            this.owner.onTaskResult(partialResult, false);
        }
        this.count++;
    }

    @Override
    public final int getGroup() {
        return this.session.id;
    }
}
