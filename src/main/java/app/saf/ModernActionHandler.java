package app.saf;

import app.browse.ActionProvider;
import app.browse.ArchivePath;
import app.browse.MenuBuilder;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.ItemList;

/**
 * File-menu items for folders reached through the Storage Access Framework (saf paths, API 23+).
 * Mode 1 is a writable folder.
 */
public final class ModernActionHandler implements ActionProvider {

    @Override
    public final boolean fillInnerMenu(MenuBuilder menu, ArchivePath path, byte mode, int[] selection, SearchResultList entries, boolean internalClick) {
        return false;
    }

    @Override
    public final boolean fillInternalClickMenu(MenuBuilder menu, ArchivePath path, byte mode, int[] selection, ItemList entries) {
        if (!path.isSaf())
            return false;
        if (selection.length == 1 && !entries.get(selection[0]).isFolder())
            menu.addItem(3);
        menu.addItem(8);
        return true;
    }

    @Override
    public final boolean fillMenu(MenuBuilder menu, ArchivePath path, byte mode, int[] selection, ItemList entries) {
        if (!path.isSaf())
            return false;
        menu.addItem(8);
        addFileItems(menu, selection, entries, mode == 1);
        return true;
    }

    /**
     * The items of a selection in a folder of files that aren't local (SAF, plugin): Properties and
     * Copy; Cut, Delete and Rename (one entry) where the folder is writable; Send for files only.
     */
    public static void addFileItems(MenuBuilder menu, int[] selection, ItemList entries, boolean writable) {
        boolean files = true;
        for (int i : selection) {
            FileItem item = entries.get(i);
            if (item.isFolder()) {
                files = false;
                break;
            }
        }
        menu.addItem(22);
        menu.addItem(24);
        if (writable) {
            menu.addItem(25);
            menu.addItem(23);
            if (selection.length == 1)
                menu.addItem(27);
        }
        if (files)
            menu.addItem(20);
    }
}
