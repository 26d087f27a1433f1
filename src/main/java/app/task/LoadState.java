package app.task;

import app.browse.ArchivePath;
import app.filelist.ItemList;
import app.filelist.SectionIndex;
import storage.ApkInfoReader;
import task.LifecycleHelper;

/**
 * A listed folder, built by DirectoryListTask for the panel with id listId.
 */
public final class LoadState implements LifecycleHelper.TaskResult {
    public final int listId;
    public final ArchivePath path;
    public final boolean fromHistory;
    public ItemList items;
    /** A volume that still waits for an access grant, or null. */
    public ApkInfoReader.VolumeInfo storageVolume;
    /** The message of the provider that listed the folder (a string id), 0 for none. */
    public int providerType;
    /** Write access as StorageUtils.getWriteAccess gives it; 1 is writable. */
    public byte writeAccess;
    /** The list position to show: the one asked for, or the target entry's. */
    public int firstVisible;
    public SectionIndex sectionIndex;
    public int flags;

    public LoadState(int listId, ArchivePath path, boolean fromHistory, int position) {
        this.listId = listId;
        this.path = path;
        this.fromHistory = fromHistory;
        this.firstVisible = position;
    }

    @Override
    public final int getType() {
        return 8;
    }
}
