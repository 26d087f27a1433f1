package archive;

import android.os.Build;

import app.archive.ArgFormatter;
import app.browse.ActionProvider;
import app.browse.ArchivePath;
import app.browse.MenuBuilder;
import app.device.DeviceFlags;
import app.filelist.SearchResultList;
import app.filelist.ItemList;
import app.task.BitFlags;

/**
 * Menu entries are offered only for archive paths. The numeric ids go to MenuBuilder unchanged.
 */
public final class ArchiveActions implements ActionProvider {
    /**
     * Checks whether file times can be changed for the selected entries.
     *
     * @param items     The entries of the current directory.
     * @param apath     The archive path representing the current directory.
     * @param selection The indices of the selected entries.
     * @return {@code true} if supported; {@code false} otherwise.
     */
    public static boolean supportsFileTimes(ItemList items, ArchivePath apath, int[] selection) {
        // 1. Requires API 26+
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return false;

        // 2. Check Selection Constraints

        long maxSize = 0;
        // Selecting any folder disables the action. An empty selection passes a size of 0 to
        // fitsLimit.
        for (int i : selection) {
            if (items.get(i).isFolder()) { // Do not support directory selection
                return false;
            }
            // Only the largest selected size is checked, so one check covers every selected entry.
            maxSize = Math.max(maxSize, items.get(i).size);
        }
        // 3. Let the archive backend check the largest selected size
        return ArgFormatter.fitsLimit(apath, maxSize);
    }

    @Override
    public final boolean fillInternalClickMenu(MenuBuilder menu, ArchivePath path, byte type, int[] selection, ItemList items) {
        boolean arc = path.isArchive();
        if (!arc)
            return false;
        if (selection.length == 1) {
            byte selType = items.get(selection[0]).getType();
            // A single entry of type 6 or 20 gets item 12 instead of item 3.
            if (selType == 6 || selType == 20)
                menu.addItem(12);
            else
                menu.addItem(3);
        }
        menu.addItem(5);
        return true;
    }

    @Override
    public final boolean fillInnerMenu(MenuBuilder menu, ArchivePath path, byte type, int[] selection, SearchResultList items, boolean multiSelectMode) {
        boolean archive = path.isArchive();
        // An empty selection adds nothing and returns false, unlike fillMenu.
        if (!archive || selection.length == 0)
            return false;
        String arcName = path.path;
        if (selection.length == 1) {
            boolean isIntone = true;
            // In multi-select mode the single-entry action needs device feature 4096.
            if (multiSelectMode && !DeviceFlags.hasFeature(4096))
                isIntone = false;
            if (isIntone) {
                byte selType = items.get(selection[0]).getType();
                if (selType == 6 || selType == 20)
                    menu.addItem(12);
                else
                    menu.addItem(3);
            }
        }
        menu.addItem(5);
        if (multiSelectMode) {
            menu.addItem(22);
            // Items 56 and 57 both require path flag 1, and 57 also needs exactly one selected
            // entry.
            if (BitFlags.hasPathFlag(1, arcName)) {
                menu.addItem(56);
                if (selection.length == 1)
                    menu.addItem(57);
            }
            menu.addItem(24);
            if (supportsFileTimes(items, path, selection))
                menu.addItem(20);
        }
        return true;
    }

    @Override
    public final boolean fillMenu(MenuBuilder menu, ArchivePath path, byte type, int[] selection, ItemList items) {
        boolean arc = path.isArchive();
        if (!arc)
            return false;
        String arcName = path.path;
        if (DeviceFlags.hasFeature(4096)) {
            menu.addItem(5);
        }
        menu.addItem(22);
        menu.addItem(24);
        // Here item 57 depends on path flag 4, separately from the flag 1 check for item 56.
        if (selection.length == 1 && BitFlags.hasPathFlag(4, arcName))
            menu.addItem(57);
        if (BitFlags.hasPathFlag(1, arcName))
            menu.addItem(56);
        if (supportsFileTimes(items, path, selection))
            menu.addItem(20);
        return true;
    }
}
