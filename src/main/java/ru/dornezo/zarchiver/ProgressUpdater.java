/*
 * A Runnable that copies one progress value into an ArchiveView's progress bar and switches the
 * bar out of indeterminate mode.
 */
package ru.dornezo.zarchiver;

import android.widget.ProgressBar;

import app.dialog.ArchiveView;

public final class ProgressUpdater implements Runnable {
    @Override
    public final void run() {
        ArchiveView view = this.view;
        ProgressBar progressBar = view.progressBar;
        if (progressBar != null) {
            int progress = this.progress;
            // A zero or negative value, or a view without a bar, leaves the bar untouched, so an
            // indeterminate bar stays indeterminate.
            if (progress > 0) {
                progressBar.setIndeterminate(false);
                view.progressBar.setProgress(progress);
            }
        }
    }

    public ProgressUpdater(ArchiveView view, int progress) {
        this.view = view;
        this.progress = progress;
    }

    public final ArchiveView view;
    public final int progress;
}
