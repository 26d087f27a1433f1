package app.task;

import android.view.View;

import ru.dornezo.zarchiver.ZSelectFile;

/**
 * The search button of the picker: the search view opens, also where it was hidden in the
 * overflow menu.
 */
public final class SearchClickListener implements View.OnClickListener {
    public final ZSelectFile owner;

    public SearchClickListener(ZSelectFile selectFile) {
        this.owner = selectFile;
    }

    @Override
    public final void onClick(View view) {
        owner.searchView.setVisibility(View.VISIBLE);
    }
}
