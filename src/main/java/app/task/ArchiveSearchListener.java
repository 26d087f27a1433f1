/*
 * Turns a submitted search into navigation: the full query text and tags go to navigate along with
 * the owner's current path and a final false argument.
 */
package app.task;

import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ui.text.ExSearchView;

public final class ArchiveSearchListener implements ExSearchView.QueryListener {
    public final ZArchiver owner;

    @Override
    public final void onSubmit(String fullSearch, String[] tags) {
        ZArchiver self = owner;
        self.navigate(self.taskManager.getCurrentPath(), fullSearch, tags, false);
    }

    public ArchiveSearchListener(ZArchiver archiver) {
        this.owner = archiver;
    }
}
