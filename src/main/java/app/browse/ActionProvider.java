package app.browse;

import app.filelist.SearchResultList;
import app.filelist.ItemList;

/**
 * One source of file-menu items in MenuBuilder's chain. Each method adds item ids through
 * MenuBuilder.addItem/addLabeledItem for the paths it understands and returns true to end the
 * chain; false passes the request on to the next provider.
 */
public interface ActionProvider {
    /** Items for search hits (entries from several folders). */
    boolean fillInnerMenu(MenuBuilder menu, ArchivePath path, byte mode, int[] selection, SearchResultList entries, boolean internalClick);

    /** The full menu for the selected entries of a folder (long press). */
    boolean fillMenu(MenuBuilder menu, ArchivePath path, byte mode, int[] selection, ItemList entries);

    /** The short menu a tap on an entry shows (open, install, extract). */
    boolean fillInternalClickMenu(MenuBuilder menu, ArchivePath path, byte mode, int[] selection, ItemList entries);
}
