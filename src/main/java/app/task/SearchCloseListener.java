/*
 * Handles closing the search box. If the current tab has a filter, it shows that tab again, then
 * sets the search view to GONE when DeviceUtils.usesOverflowMenu returns true and to VISIBLE
 * otherwise. It returns false, so SearchView still runs its own close handling.
 */
package app.task;

import android.view.View;
import android.widget.SearchView;

import ru.dornezo.zarchiver.ArchiveActivity;
import ru.dornezo.zarchiver.ZArchiver;
import app.util2.DeviceUtils;

public final class SearchCloseListener implements SearchView.OnCloseListener {
    public final ZArchiver archiver;

    public SearchCloseListener(ZArchiver archiver) {
        this.archiver = archiver;
    }

    @Override
    public final boolean onClose() {
        final ZArchiver archiver = this.archiver;
        final ArchiveActivity tab = archiver.taskManager.getCurrentState();
        if (tab.hasFilter()) {
            archiver.showTab(tab.id, false, true);
        }
        archiver.searchView.setVisibility(DeviceUtils.usesOverflowMenu(archiver)
            ? View.GONE : View.VISIBLE
        );
        return false;
    }
}
