/*
 * Builds the contents of one file-list screen in the background and returns them in a LoadState,
 * or null if cancelled. The first provider that accepts the path fills the list. The list is then
 * sorted and the starting scroll position is placed on targetName. Only the items in that first
 * visible page are annotated with child counts or MIME types. A fast-scroll section index is built
 * for the current sort mode, and the previous selection is re-applied by name. flags is updated
 * along the way and copied into the LoadState at the end. On rejection the empty LoadState is
 * still reported, marked as failed.
 */
package app.task;

import android.graphics.Point;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.apk.ItemCountLabel;
import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.filelist.SectionIndex;
import app.util2.TextHelper;
import archive.cache.ArchiveCache;
import app.device.DeviceFlags;
import io.norvania.IoUtils;
import storage.StorageUtils;
import storage.ApkInfoReader;
import task.BackgroundTask;
import task.LifecycleHelper;

import ru.dornezo.zarchiver.ArchiveActivity;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.archiver.C2JBridge;

import xx.helldevs.hellarchiver.R;

public final class DirectoryListTask extends BackgroundTask {
    public final ArchiveActivity host;
    public final String targetName;
    public final Point screenSize;
    public final ItemList selection;
    public final LoadState loadState;
    /**
     * Mutable copy of the caller's flags: bit 2 may be added for media storage, and 0x100 and
     * 0x200 for partial annotation, before it is published as loadState.flags.
     */
    public int flags;

    public DirectoryListTask(ArchiveActivity host, ArchivePath state,
                             boolean fromHistory,
                             String targetName,
                             int loadMode,
                             int flags, Point screenSize, ItemList selection) {
        // host.id becomes the list id that getGroup returns, so tasks loading the same list share
        // a group.
        loadState = new LoadState(host.id, state,
                fromHistory, loadMode);
        this.host = host;
        this.flags = flags;
        this.targetName = targetName;
        this.screenSize = screenSize;
        this.selection = selection;
    }

    @Override
    public final int getGroup() {
        return loadState.listId;
    }

    @Override
    public final int getTaskId() {
        return 1;
    }

    @Override
    public final void onRejected() {
        // Reports the untouched LoadState with false so the owner learns the load did not run.
        LifecycleHelper owner = this.owner;
        if (owner != null) {
            if (null != loadState) {
                owner.onTaskResult(loadState, false);
            }
        }
    }

    @Override
    public final void cancel() {
        LoadState state = loadState;
        if (state.path.isArchive()) {
            String path = state.path.path;
            ArchiveCache cache = C2JBridge.activeArchive;
            // A null path matches any active archive; only a matching active archive is stopped
            // (native status 15, when the library is loaded) and detached before the normal
            // cancel.
            if (cache != null && (path == null || cache.matchesSuffix(path))) {
                if (C2JBridge.loaded) {
                    C2JBridge.cSetStatus(0, 15);
                }
                C2JBridge.activeArchive = null;
            }
        }
        super.cancel();
    }

    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        Thread thread = Thread.currentThread();
        int priority = thread.getPriority();
        // The thread runs at maximum priority during the load; each return below restores the
        // saved priority first.
        thread.setPriority(Thread.MAX_PRIORITY);

        if (null == BitFlags.data) {
            BitFlags.loadData();
        }

        if (Build.VERSION.SDK_INT >= 19 && loadState.path.isLocal()) {
            ApkInfoReader.VolumeInfo sv2 = ApkInfoReader.findVolume(loadState.path.path);
            if (sv2 != null && !sv2.hasAccess()) {
                String noV7Access = PreferenceManager.getDefaultSharedPreferences(ZApp.instance).getString("sNonRequestPermission", null);
                // The volume is recorded only if its id, wrapped in "~!@" delimiters, is absent
                // from the sNonRequestPermission preference; media storage paths also set flag bit
                // 2.
                if (!(null != noV7Access && noV7Access.contains("~!@" + sv2.getId() + "~!@"))) {
                    loadState.storageVolume = sv2;
                    if (loadState.path.isMediaStorage()) {
                        flags |= 2;
                    }
                }
            }
        }
        loadState.items = new ItemList(0);
        int listFlags = flags;
        if (DeviceFlags.isSet(1)) {
            // Bit 4 goes only to the providers; it is not written back into flags.
            listFlags |= 4;
        }
        // The first provider that accepts the path fills the list
        int providerType = 0;
        for (ArchiveProvider provider : Archives.getProviders()) {
            if (provider.fillList(loadState.path, loadState.items, listFlags)) {
                // providerType keeps the accepting provider's getLastError value, and stays 0 when
                // no provider accepts the path.
                providerType = provider.getLastError();
                break;
            }
        }
        loadState.providerType = providerType;

        if (loadState.items.size() > 1) {
            Archives.sortList(host.sortBy, loadState.items);
        }

        // Write access is checked after the list is filled and sorted.
        loadState.writeAccess = StorageUtils.getWriteAccess(loadState.path, false);

        if (targetName != null) {
            int s = loadState.items.size();
            int i = 0;
            for (; i < s; i++) {
                // If targetName is not found, i ends equal to the list size.
                if (targetName.equals(loadState.items.get(i).name))
                    break;
            }
            if (BitFlags.hasFlag(flags, 8)) {
                // Flag 8 scrolls straight to the match, or to size when there is no match;
                // otherwise the match is centred, which needs the screen size.
                loadState.firstVisible = i;
            } else if (screenSize != null) {
                loadState.firstVisible = 0;
                if (i < s) {
                    // Centring example in list mode: 20 items per page gives c = 10; a match at 25
                    // gives firstVisible 15, then 16.
                    int c = itemsPerPage() / 2;
                    if (i > c) {
                        loadState.firstVisible = i - c;
                        int j = 1;
                        if (screenSize != null && host.viewMode == R.layout.item_file_grid) {
                            // Columns use the same cell width as itemsPerPage, screen width /
                            // (itemSize * 1.6 + 10).
                            int visCol = (screenSize.x / ((int) (DeviceFlags.itemSize * 1.6F) + 10));
                            if (visCol > 1) {
                                j = visCol;
                            }
                        }
                        if (j > 1) {
                            // In a grid, firstVisible is moved on by its remainder modulo the
                            // column count, e.g. 15 with 4 columns becomes 18.
                            loadState.firstVisible += loadState.firstVisible % j;
                        } else
                            loadState.firstVisible++;
                    }
                }
            }
        }

        // Now preprocess the list
        boolean isFile = loadState.path.isFile() && !loadState.path.isRoot();
        // Nested item counts are computed only in the detail layout and only when the capabilities
        // have bit 16.
        boolean containsNestedItems = host.viewMode == R.layout.item_file_detail
                && BitFlags.hasFlag(Archives.getCapabilities(loadState.path), 16);
        // Annotation runs only for a real file path that is not the root, or for nested counts in
        // detail view with capability bit 16.
        if (isFile || containsNestedItems) {
            boolean detectMime = isFile;
            String parentPath = loadState.path.path + "/";
            ArchivePath target = loadState.path;
            ArchiveProvider provider = null;
            for (ArchiveProvider p : Archives.getProviders()) {
                if (p.supports(target)) {
                    provider = p;
                    break;
                }
            }
            if (provider == null) {
                // Without a supporting provider no children can be counted, but MIME detection
                // still runs for file paths.
                containsNestedItems = false;
            }

            int firstItemIndex = Math.max(loadState.firstVisible, 0);
            // Only one page starting at firstVisible is processed, clipped to the list size, to
            // keep the load short on large folders.
            int lastItemIndex = Math.min(firstItemIndex + itemsPerPage(), loadState.items.size());
            for (int i = firstItemIndex; i < lastItemIndex; i++) { // limit to our chunk only
                if (isCancelled()) {
                    thread.setPriority(priority);
                    return null;
                }
                FileItem item = loadState.items.get(i);
                // Folders other than the up entry get a child count, and negative counts are
                // skipped. When counting is on, folders never get MIME detection.
                if (containsNestedItems && item.isFolder() && !item.isUpEntry()) {
                    int cItems = provider.countChildren(item.name, target);
                    if (cItems >= 0)
                        item.tag = new ItemCountLabel(cItems);
                } else if (detectMime) {
                    item.detectMimeType(parentPath);
                }
            }

            // When the page did not cover the whole list, 0x100 (MIME) and 0x200 (counts) mark
            // which annotation is still partial.
            if (firstItemIndex != 0 || lastItemIndex != loadState.items.size()) {
                if (detectMime)
                    flags |= 0x100;
                if (containsNestedItems)
                    flags |= 0x200;
            }
        }

        // Prepare a index
        if (BitFlags.hasFlag(flags, 64)
                && loadState.items.size() < 30000) {
            switch (host.sortBy) {
                case 16:
                    if (Build.VERSION.SDK_INT >= 21) {
                        // The LinkedHashMap keeps sections in list order; each key ("DIR" or the
                        // upper-cased extension) records the position of its first item.
                        final HashMap<String, Integer> idx = new LinkedHashMap<>();
                        boolean parentItem = false;
                        int pos;
                        int size = loadState.items.size();
                        for (int i = 0; i < size; i++) {
                            FileItem item = loadState.items.get(i);
                            if (item.isUpEntry()) {
                                parentItem = true;
                                continue;
                            }
                            String itemName = item.name;
                            if (!TextUtils.isEmpty(itemName) && !item.isUpEntry()) {
                                String key = item.isFolder() ? "DIR" : BitFlags.getExtension(itemName).toUpperCase();
                                if (!idx.containsKey(key)) {
                                    // A section that directly follows the up entry starts at the
                                    // up entry, so that row scrolls with it.
                                    pos = parentItem ? i - 1 : i;
                                    idx.put(key, pos);
                                    parentItem = false;
                                }
                            }
                        }
                        loadState.sectionIndex = new SectionIndex(idx.values().toArray(new Integer[0]),
                                idx.keySet().toArray(new String[0]));
                    }
                    break;
                case 0:
                    boolean parentItem = false;
                    ArrayList<Integer> viewSectionIndex = new ArrayList<>();
                    ArrayList<String> viewSectionHeader = new ArrayList<>();
                    int size = loadState.items.size();
                    for (char prev = '\0', fc, i = 0; i < size; i++) {
                        FileItem item = loadState.items.get(i);
                        if (item.isUpEntry()) {
                            parentItem = true;
                            continue;
                        }
                        String itemName = item.name;
                        if (!TextUtils.isEmpty(itemName)) {
                            char firstChar = itemName.charAt(0);
                            // Folders are upper-cased and files lower-cased, so a folder "Apps"
                            // and a file "apk.txt" form separate sections that both carry the
                            // header "A".
                            fc = item.isFolder() ? Character.toUpperCase(firstChar) : Character.toLowerCase(firstChar);
                            if (fc != prev) {
                                viewSectionHeader.add(itemName.substring(0, 1).toUpperCase());
                                viewSectionIndex.add(parentItem ? i - 1 : i);
                                prev = fc;
                                parentItem = false;
                            }
                        }
                    }
                    if (Build.VERSION.SDK_INT >= 26) {
                        // Split oversized sections into several entries with the same header
                        int sectionsSize = viewSectionIndex.size();
                        if (sectionsSize > 1) {
                            // Example: 100 items in 4 sections gives avg 25; a 70-item section
                            // exceeds 50, so 70 / 25 * 2 = 4 split points at steps of 70 / 5 = 14
                            // are tried.
                            int avg = size / sectionsSize;
                            if (avg > 2) {
                                int avg2 = avg * 2;
                                int avg_2 = avg / 2;
                                int idx = 0;
                                for (int index = 0, lastIndex = size, fakeSplitCnt; idx < sectionsSize; idx++, lastIndex = index, index = lastIndex) {
                                    index = viewSectionIndex.get(idx);
                                    lastIndex = idx + 1 < sectionsSize ? viewSectionIndex.get(idx + 1) : size;
                                    if (lastIndex - index > avg2) {
                                        fakeSplitCnt = (lastIndex - index) / avg * 2;
                                        String header = viewSectionHeader.get(idx);
                                        for (int i = 0, portion, lastPathPos = lastIndex - index, pos; i < fakeSplitCnt; i++) {
                                            portion = i + 1;
                                            pos = index + ((lastIndex - index) / (fakeSplitCnt + 1)) * portion;
                                            // Points closer than avg / 2 to the previous one are
                                            // skipped; lastPathPos starts as the section length,
                                            // so the first point is rarely skipped.
                                            if (Math.abs(pos - lastPathPos) < avg_2) continue;
                                            // idx moves past each inserted entry, so the outer
                                            // loop continues with the next original section.
                                            if (++idx < sectionsSize) {
                                                viewSectionIndex.add(idx, pos);
                                                viewSectionHeader.add(idx, header);
                                            } else {
                                                viewSectionIndex.add(pos);
                                                viewSectionHeader.add(header);
                                            }
                                            sectionsSize++;
                                            lastPathPos = pos;
                                        }
                                    }
                                }
                            }
                        }
                        loadState.sectionIndex = new SectionIndex(viewSectionIndex, viewSectionHeader);
                    } else {
                        loadState.sectionIndex = new SectionIndex(viewSectionIndex, viewSectionHeader);
                    }
                    break;
                case 32:
                    if (Build.VERSION.SDK_INT >= 21) {
                        SectionIndex sizeIndex = null;
                        size = loadState.items.size();
                        if (size >= 2) {
                            ArrayList<String> sectionHeader = new ArrayList<>();
                            ArrayList<Integer> sectionIndex = new ArrayList<>();
                            long code, lastSizeBin = -1;
                            for (int i = 0; i < size; i++) {
                                FileItem item = loadState.items.get(i);
                                // Each file falls into the first power-of-ten bucket above its
                                // size; folders use bucket 0, so a run of folders forms one "DIR"
                                // section.
                                if (item.isFolder()) code = 0;
                                else if (item.size < 1024) code = 1024;
                                else if (item.size < 10240) code = 10240;
                                else if (item.size < 102400) code = 102400;
                                else if (item.size < 1048576) code = 1048576;
                                else if (item.size < 10485760) code = 10485760;
                                else if (item.size < 104857600) code = 104857600;
                                else if (item.size < 1073741824) code = 1073741824;
                                else if (item.size < 10737418240L) code = 10737418240L;
                                else code = 107374182400L;

                                if (code != lastSizeBin) {
                                    String sizeStr;
                                    if (item.isFolder())
                                        sizeStr = "DIR";
                                    else {
                                        if (item.size < 1024)
                                            sizeStr = "1" + TextHelper.unitB;
                                        else if (item.size < 10240)
                                            sizeStr = "1" + TextHelper.unitKb;
                                        else if (item.size < 102400)
                                            sizeStr = "10" + TextHelper.unitKb;
                                        else if (item.size < 1048576)
                                            sizeStr = "100" + TextHelper.unitKb;
                                        else if (item.size < 10485760)
                                            sizeStr = "1" + TextHelper.unitMb;
                                        else if (item.size < 104857600)
                                            sizeStr = "10" + TextHelper.unitMb;
                                        else if (item.size < 1073741824)
                                            sizeStr = "100" + TextHelper.unitMb;
                                        else if (item.size < 10737418240L)
                                            sizeStr = "1" + TextHelper.unitGb;
                                        else
                                            sizeStr = "10" + TextHelper.unitGb;
                                    }
                                    sectionHeader.add(sizeStr);
                                    sectionIndex.add(i);
                                    lastSizeBin = code;
                                }
                            }

                            // Fewer than three size sections give no index; a list under two items
                            // also leaves sectionIndex null.
                            if (sectionIndex.size() >= 3)
                                sizeIndex = new SectionIndex(sectionIndex.toArray(new Integer[0]), sectionHeader.toArray(new String[0]));
                        }
                        loadState.sectionIndex = sizeIndex;
                    }
                    break;
            }
        }

        // Restore the previous selection by item names
        if (BitFlags.hasFlag(flags, 16) && selection != null && selection.selectedCount > 0) {
            int size = loadState.items.size();
            int lastIndex = 0, pos;
            int itemCnt = selection.size();
            for (int next = 0; next < itemCnt; next++) {
                FileItem selected = selection.get(next);
                if (!selected.selected)
                    continue;

                // The search resumes after the last match and then wraps to the start, so lists in
                // the same order are matched in one pass; a name not found leaves lastIndex
                // unchanged.
                for (pos = lastIndex; pos < size; pos++) {
                    FileItem item = loadState.items.get(pos);
                    if (selected.name.equals(item.name)) {
                        loadState.items.selectItem(pos);
                        pos++;
                        break;
                    }
                }
                if (pos >= size) {
                    for (pos = 0; pos < lastIndex; pos++) {
                        FileItem item = loadState.items.get(pos);
                        if (selected.name.equals(item.name)) {
                            loadState.items.selectItem(pos);
                            pos++;
                            break;
                        }
                    }
                }
                if (isCancelled()) {
                    thread.setPriority(priority);
                    return null;
                }
                lastIndex = pos;
            }
        }

        if (IoUtils.tempDir == null) {
            // Initialise cache dir
            IoUtils.getTempDir();
            // The .nomedia marker, which tells the Android media scanner to skip the folder, is
            // created only below Android 12; failures are ignored.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                try {
                    (new File(IoUtils.tempDir, ".nomedia")).createNewFile();
                } catch (Exception ignore) {
                }
            }
        }

        thread.setPriority(priority);
        loadState.flags = flags;
        return loadState;
    }

    /**
     * Page size in items: 10 without a screen size; in a grid, columns times rows with a cell
     * width of itemSize * 1.6 + 10 and a row height of that plus three line heights; in a list,
     * screen height / itemSize. Example: itemSize 100, line height 20 and a 1080x1920 screen give
     * 6 columns by 8 rows, so 48.
     */
    public final int itemsPerPage() {
        if (null == screenSize) {
            return 10;
        }
        if (host.viewMode == R.layout.item_file_grid) {
            int sum = (int) (DeviceFlags.itemSize * 1.6F) + 10;
            int rows = screenSize.y / (sum + (3 * DeviceFlags.lineHeight));
            int columns = screenSize.x / sum;
            return columns * rows;
        } else {
            return screenSize.y / DeviceFlags.itemSize;
        }
    }
}
