package ru.dornezo.zarchiver;

import android.content.Context;
import android.view.View;

import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.filelist.SearchResultList;
import app.filelist.FileListAdapter;
import app.filelist.BaseFileListAdapter;
import app.filelist.ItemList;
import app.filelist.SearchResultAdapter;
import app.task.FileSelection;

import xx.helldevs.hellarchiver.R;

/**
 * The state of one panel (not an Activity): its folder, the listed entries or search hits, the
 * row layout and order, and the folder and storage sizes shown beside it.
 */
public final class ArchiveActivity {
    /** Panel index, 0 or 1. */
    public final int id;
    public final Object lock = new Object();

    public ArchivePath currentPath;
    /** Write access of the current folder (StorageUtils.getWriteAccess); 1 is writable. */
    public byte mode;
    /** The listing's message (a string id, 0 for none): access denied, wrong password, ... */
    public int providerType;

    /** Row layout: R.layout.item_file_detail, _compact or _grid. */
    public int viewMode = R.layout.item_file_detail;
    /** Sort order for Archives.sortList: bits 0xF0 the field, 8 descending. */
    public int sortBy;
    /** Hidden files are listed (passed as list flag 32). */
    public boolean sortDesc;
    public int searchOrder;

    public ItemList entries = new ItemList(0);
    public SearchResultList searchResults;
    public String searchQuery;
    public String[] searchFilters;
    public int searchFlags;
    /** Bit 1: the panel shows search hits. */
    public int flags;
    /** The empty-list message of the last search, 0 for none. */
    public int statusMessage;
    /** The panel's list view while it is shown; searches deliver hits only then. */
    public View view;

    /** Folder size, -2 not computed yet, -1 unknown; storage space -1 unknown. */
    public long folderSize = -2L;
    public long storageFree = -1L;
    public long storageTotal = -1L;

    /** The entries picked for the file menu, filled by createSelectionTask. */
    public volatile FileSelection selection;

    /** A panel starts at its home folder. */
    public ArchiveActivity(int id) {
        this.id = id;
        this.currentPath = new ArchivePath(DeviceFlags.types[id]);
    }

    /** Row layout, order and hidden files from the settings (viewFlags). */
    public final void applyViewSettings() {
        int viewFlags = DeviceFlags.viewFlags & 0xF00;
        // Bits 0xF00 of viewFlags pick the row layout: 0x200 (512) is compact, 0x300 (768) is
        // grid, and anything else is detailed.
        viewMode = viewFlags == 512 ? R.layout.item_file_compact
                : viewFlags == 768 ? R.layout.item_file_grid
                : R.layout.item_file_detail;
        // Sort order takes bits 0xF8, so viewFlags 0x1C gives sortBy 0x18.
        sortBy = DeviceFlags.viewFlags & 0xF8;
        sortDesc = DeviceFlags.hasViewFlag(4);
    }

    /** Changing folders drops the sizes known for the old one. */
    public final void setCurrentPath(ArchivePath path, byte mode, int providerType) {
        synchronized (lock) {
            if (!path.equals(currentPath)) {
                folderSize = -2L;
                storageFree = -1L;
                storageTotal = -1L;
            }
            currentPath = new ArchivePath(path);
            this.mode = mode;
            this.providerType = providerType;
        }
    }

    public final boolean isSearching() {
        return (flags & 1) != 0;
    }

    public final boolean hasFilter() {
        return isSearching() || searchQuery != null;
    }

    public final boolean isEmpty() {
        return entries == null || entries.getItemCount() == 0;
    }

    public final boolean isAtTopLevel() {
        return currentPath.getParent() == null;
    }

    public final byte getMode() {
        return mode;
    }

    public final byte getKind() {
        return mode;
    }

    public final boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public final int getMessageResId() {
        if (isSearching())
            return statusMessage;
        if (providerType != 0)
            return providerType;
        return entries != null && entries.getItemCount() == 0 ? R.string.MES_EMPTY_FOLDER : 0;
    }

    /**
     * The adapter for the panel: the previous one when it shows the same kind of list (refresh in
     * place), else a new one.
     */
    public final BaseFileListAdapter createAdapter(Context context, BaseFileListAdapter previous) {
        if (isSearching()) {
            if (previous instanceof SearchResultAdapter && previous.items == searchResults)
                return previous;
            BaseFileListAdapter adapter = new SearchResultAdapter(context, this);
            adapter.setData(searchResults, currentPath, false);
            return adapter;
        }
        if (previous instanceof FileListAdapter && previous.items == entries
                && ((FileListAdapter) previous).layoutId == viewMode)
            return previous;
        BaseFileListAdapter adapter = new FileListAdapter(context, this, previous);
        adapter.setData(entries, currentPath, true);
        return adapter;
    }

    /** A thread that collects the entries at the given positions into selection. */
    public final Thread createSelectionTask(final int[] positions) {
        final ArchivePath folder = new ArchivePath(currentPath);
        final boolean searching = isSearching();
        final ItemList list = searching ? searchResults : entries;
        selection = null;
        return new Thread(new Runnable() {
            @Override
            public void run() {
                selection = searching ? new FileSelection(positions, (SearchResultList) list)
                        : new FileSelection(list, folder, positions);
            }
        });
    }
}
