/*
 * Walks a folder's item list in the background, annotates items in place and returns null. With
 * bit 512, an untagged real folder gets its child count when the first provider supporting the
 * path has capability bit 16. With bit 256, the other items get detectMimeType. cancel sets
 * stopRequested, which the loop checks before each item.
 */
package app.task;

import java.util.concurrent.atomic.AtomicBoolean;

import app.apk.ItemCountLabel;
import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.filelist.FileItem;
import app.filelist.ItemList;

import task.BackgroundTask;
import task.LifecycleHelper;

public final class SearchTask extends BackgroundTask {

    public final int flags;
    public final ArchivePath path;
    public final ItemList items;
    /**
     * Set by cancel and polled once per item, so a cancelled task stops between items.
     */
    public final AtomicBoolean stopRequested;
    public final int order;

    @Override
    public final void cancel() {
        stopRequested.set(true);
        super.cancel();
    }

    @Override
    public final int getTaskId() {
        return 0;
    }


    @Override
    public final int getGroup() {
        return order;
    }

    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        ArchivePath path = this.path;
        // Prefix handed to each item; for path /sdcard it is /sdcard/.
        String prefix = path.path + "/";
        int flags = this.flags;
        boolean visitUserFlags = BitFlags.hasFlag(flags, 256);
        boolean details = BitFlags.hasFlag(flags, 512);
        ArchiveProvider provider = null;
        if (details) {
            ArchiveProvider[] all = Archives.getProviders();
            int n = all.length;
            int i = 0;
            // Linear scan for the first provider whose supports(path) is true. If none matches,
            // details is turned off and countChildren is never reached.
            while (true) {
                if (i >= n) {
                    details = false;
                    break;
                }
                provider = all[i];
                if (provider.supports(path)) {
                    break;
                } else {
                    i++;
                }
            }
            // Details also require bit 16 in the provider's capabilities for this path.
            if (details && !BitFlags.hasFlag(provider.getCapabilities(path), 16)) {
                details = false;
            }
        }
        for (FileItem item : items) {
            if (stopRequested.get()) {
                return null;
            }
            boolean gotChild = true;
            // Only folders that are not the up entry and have no tag yet are counted, so items
            // tagged in an earlier pass are left alone.
            if (!details || !item.isFolder() || item.isUpEntry() || item.tag != null) {
                gotChild = false;
            }
            if (gotChild) {
                int childCount = provider.countChildren(item.name, path);
                // A negative count means none was found, and the item stays untagged.
                if (childCount >= 0) {
                    item.tag = new ItemCountLabel(childCount);
                }
            } else if (visitUserFlags) {
                item.detectMimeType(prefix);
            }
        }
        return null;
    }

    public SearchTask(ArchivePath path, ItemList items, int flags, int order) {
        this.path = path;
        this.items = items;
        this.flags = flags;
        this.order = order;
        this.stopRequested = new AtomicBoolean(false);
    }
}
