package app.task;

import android.view.View;
import android.widget.SearchView;

import app.util2.DeviceUtils;
import ru.dornezo.zarchiver.ZSelectFile;

/**
 * Closing the picker's search view leaves the search and shows the folder again.
 */
public final class CloseClickListener implements SearchView.OnCloseListener {
    public final ZSelectFile owner;

    public CloseClickListener(ZSelectFile selectFile) {
        this.owner = selectFile;
    }

    @Override
    public final boolean onClose() {
        final ZSelectFile self = owner;
        if (self.panelState.hasFilter()) {
            self.stopSearch(false, true);
        }
        self.searchView.setVisibility(DeviceUtils.usesOverflowMenu(self) ? View.GONE : View.VISIBLE);
        // false keeps SearchView's own close handling.
        return false;
    }
}
