/*
 * Item-click listener for the file picker. The clicked row is read as a PathItem, and the owner
 * reloads its folder at that item's path.
 */
package app.task;

import android.view.View;
import android.widget.AdapterView;

import app.archiveinfo.PathItem;
import app.browse.ArchivePath;

import ru.dornezo.zarchiver.ZSelectFile;

public final class FileItemClickListener implements AdapterView.OnItemClickListener {

    public final ZSelectFile owner;

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A null adapter view is ignored, since the row can't be looked up without it.
        if (parent == null) {
            return;
        }
        PathItem item = (PathItem) parent.getItemAtPosition(position);
        ArchivePath path = new ArchivePath(item.path);
        int defaultFlags = ZSelectFile.defaultFlags;
        owner.reloadFolder(null, path, false);
    }

    public FileItemClickListener(ZSelectFile selectFile) {
        this.owner = selectFile;
    }
}
