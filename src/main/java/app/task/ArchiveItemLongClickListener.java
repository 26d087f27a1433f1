/*
 * Forwards list-item long clicks to ZArchiver.onPathItemLongClick and returns its boolean as the
 * consumed flag.
 */
package app.task;

import android.view.View;
import android.widget.AdapterView;

import ru.dornezo.zarchiver.ZArchiver;

public final class ArchiveItemLongClickListener implements AdapterView.OnItemLongClickListener {
    public final ZArchiver archiver;

    /**
     * The archiver is passed through unchanged as the first argument of every forwarded call.
     */
    public ArchiveItemLongClickListener(ZArchiver archiver) {
        this.archiver = archiver;
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        return ZArchiver.onPathItemLongClick(archiver, parent, position);
    }
}
