/*
 * On click, shows the owner's loading view. Unless the current task state is empty, it then
 * navigates to that state's current path with an empty query, null tags and a final true argument.
 */
package app.task;

import android.view.View;

import ru.dornezo.zarchiver.ArchiveActivity;
import ru.dornezo.zarchiver.ZArchiver;

public final class ArchiveOpenClickListener implements View.OnClickListener {

    public final ZArchiver owner;

    public ArchiveOpenClickListener(ZArchiver archiver) {
        this.owner = archiver;
    }

    @Override
    public final void onClick(View other) {
        ZArchiver self = owner;
        self.loadingView.setVisibility(View.VISIBLE);
        ArchiveActivity activity = self.taskManager.getCurrentState();
        if (activity.isEmpty()) {
            return;
        }
        self.navigate(activity.currentPath, "", null, true);
    }
}
