/*
 * On click, passes the positions selected in the owner's file panel adapter to returnSelection; if
 * the panel has no adapter, the click does nothing.
 */
package app.task;

import android.view.View;

import app.filelist.BaseFileListAdapter;

import ru.dornezo.zarchiver.ZSelectFile;

public final class ListRefreshClickListener implements View.OnClickListener {
    public final ZSelectFile owner;

    @Override
    public final void onClick(View view) {
        ZSelectFile self = owner;
        BaseFileListAdapter adapter = self.filePanel.getListAdapter();
        if (adapter != null) {
            self.returnSelection(adapter.getSelectedPositions());
        }
    }

    public ListRefreshClickListener(ZSelectFile selectFile) {
        owner = selectFile;
    }
}
