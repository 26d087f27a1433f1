/*
 * Forwards each submitted search, with its base text and terms, to ZSelectFile.navigateTo for the
 * owning picker with a final false argument.
 */
package app.task;

import ru.dornezo.zarchiver.ZSelectFile;
import ru.dornezo.zarchiver.ui.text.ExSearchView;

public final class SearchSubmitListener implements ExSearchView.QueryListener {

    public final ZSelectFile selectFile;

    @Override
    public final void onSubmit(String base, String[] terms) {
        ZSelectFile.navigateTo(selectFile, base, terms, false);
    }

    public SearchSubmitListener(ZSelectFile selectFile) {
        this.selectFile = selectFile;
    }
}
