/*
 * Adapter item-click listener that passes each click's adapter view and position to
 * ZArchiver.onPathItemClick for its owner; the clicked view and row id are ignored.
 */
package app.task;

import android.view.View;
import android.widget.AdapterView;

import ru.dornezo.zarchiver.ZArchiver;

public final class ArchiveItemClickListener implements AdapterView.OnItemClickListener {

    public final ZArchiver owner;

    @Override
    public final void onItemClick(AdapterView<?> subj, View view, int position, long id) {
        ZArchiver.onPathItemClick(owner, subj, position);
    }

    public ArchiveItemClickListener(ZArchiver archiver) {
        this.owner = archiver;
    }
}
