/*
 * Builds and shows the action menu for files selected in the archive browser. showFileMenu creates
 * a static, ordered set of ActionProvider objects once. Each provider fills a shared MenuBuilder
 * until one returns true. It then adds the selection items, sets a title, opens a BottomMenuDialog
 * and starts a selection task. Providers add entries by id through addItem or addLabeledItem,
 * which map each id to a label and a themed icon. showPopup shows an already filled builder
 * without the provider pass. The static isCompact, the COMPACT_ALLOWED flag and a non-null
 * position together choose the compact display mode.
 */
package app.browse;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;

import app.archiveinfo.MenuEntry;
import app.device.DeviceFlags;
import app.dialog.BottomMenuDialog;
import app.fs.ActionMenus;
import app.icons.ThemeUtils;
import app.saf.ModernActionHandler;
import app.task.BitFlags;
import archive.ArchiveActions;

import java.util.ArrayList;

import ru.dornezo.zarchiver.ArchiveActivity;
import ru.dornezo.zarchiver.ArchiveTask;
import ru.dornezo.zarchiver.TaskManager;

import xx.helldevs.hellarchiver.R;

public final class MenuBuilder {
    /**
     * Read by both show methods; compact mode needs this true, COMPACT_ALLOWED set and a non-null
     * point.
     */
    public static boolean isCompact;

    /**
     * Created on the first showFileMenu call and reused after that. Order matters, since the first
     * provider that returns true stops the ones after it.
     */
    public static ActionProvider[] sMenuProviders = null;

    /**
     * When filterText is non-null, both show methods hand sortMode and filterText to the dialog
     * through putExtra; nothing in this class sets them.
     */
    public String filterText;
    public int sortMode;

    /**
     * context is used for the dialog and the title string; themedContext wraps it with
     * ThemeUtils.applyLightTheme and supplies the resources and icon attributes for each entry.
     */
    public final Context context;
    public final Context themedContext;
    /**
     * Kept in the order added: provider items first, then the selection items showFileMenu
     * appends.
     */
    public final ArrayList<MenuEntry> itemList;
    public String title;

    /**
     * Shows context menu with available actions for selected files.
     *
     * @param menuContext     context used to build the menu items
     * @param context         task manager the menu belongs to
     * @param archiveActivity the archive panel
     * @param flags           bit 1 asks the providers for the alternative item set, bit 2 allows the compact grid
     * @param selection       indices of the selected entries
     * @param hint            coordinates to position menu dialog
     */
    public static void showFileMenu(Context menuContext,
                                    @SuppressWarnings("TypeMayBeWeakened") TaskManager context,
                                    ArchiveActivity archiveActivity,
                                    int flags,
                                    int[] selection,
                                    Point hint) {
        final MenuBuilder builder = new MenuBuilder(menuContext);
        // A non-zero task-manager status ends the call before any provider runs or a dialog opens.
        if (context.status != 0) return;

        final ArchivePath path = archiveActivity.currentPath;
        final byte mode = archiveActivity.getMode();
        final boolean searching = archiveActivity.isSearching();
        final boolean internalClick = BitFlags.hasFlag(flags, MenuBuilder.INTERNAL_CLICK_MODE);
        final boolean compactAllowed = BitFlags.hasFlag(flags, MenuBuilder.COMPACT_ALLOWED);

        /* Lazy initialize helper handlers */
        if (sMenuProviders == null) {
            // ModernActionHandler is added only above API 22 (LOLLIPOP_MR1), so there are four
            // providers there and three otherwise, with ActionMenus always first and BitFlags
            // last.
            final boolean shouldLoadSaf = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
            int itemsCount = ((shouldLoadSaf) ? 1 : 0);

            itemsCount += 3;
            sMenuProviders = new ActionProvider[itemsCount];

            int i = 0;
            sMenuProviders[i++] = new ActionMenus();

            if (shouldLoadSaf) sMenuProviders[i++] = new ModernActionHandler();

            sMenuProviders[i++] = new ArchiveActions();
            // No increment here because this slot is the last in the array.
            sMenuProviders[i] = new BitFlags();
        }

        // For search results, fillInnerMenu runs first, and a true return ends the loop. Otherwise
        // the same provider also gets fillMenu or fillInternalClickMenu, chosen by bit 0.
        for (ActionProvider provider : sMenuProviders) {
            if (searching) {
                if (provider.fillInnerMenu(builder, path, mode, selection, archiveActivity.searchResults, internalClick)) break;
            }

            if (!internalClick && provider.fillMenu(builder, path, mode, selection, archiveActivity.entries)) break;
            if (internalClick && provider.fillInternalClickMenu(builder, path, mode, selection, archiveActivity.entries)) break;
        }

        final ArrayList<MenuEntry> list = builder.itemList;
        // An empty list means no provider offered an action, so no dialog is shown and no task
        // starts.
        if (list.isEmpty()) return;
        // The select group of a folder's menu: multi-select for an entry with nothing selected,
        // select all, clear and invert while entries are selected.
        if (!internalClick && !searching)
            for (int id : archiveActivity.entries.selectedCount == 0 ? new int[]{91} : new int[]{14, 15, 16})
                builder.addItem(id);

        // selection must hold at least one index. A single selection is titled with that entry's
        // name, taken from searchResults while searching and from entries otherwise.
        if (selection.length > 1) {
            builder.title = builder.context.getString(R.string.MENU_SELECTED_FILES);
        } else {
            builder.title = (searching) ? archiveActivity.searchResults.get(selection[0]).name : archiveActivity.entries.get(selection[0]).name;
        }

        // Check if we need to enable compact menu mode
        int viewMode = 2;
        // Mode 2 is the default, and 4 needs all three conditions; showPopup applies the same
        // rule.
        if (compactAllowed && MenuBuilder.isCompact && hint != null) {
            viewMode = 4;
        }

        // opCallback serves as the dialog's validator and cancel listener, and its task field gets
        // the selection task created below.
        final ArchiveTask task = context.opCallback;
        BottomMenuDialog menu = new BottomMenuDialog(context, builder.context, list, builder.title, viewMode, hint);
        menu.validator = task;
        menu.cancelListener = task;
        if (builder.filterText != null) {
            menu.putExtra(builder.sortMode, builder.filterText);
        }
        // The dialog is shown before the task is created and started. If createSelectionTask
        // throws, task.task keeps its old value; if start throws, it already holds the new task.
        menu.show();

        // Start the task for the selected entries; failures are ignored
        try {
            (task.task = archiveActivity.createSelectionTask(selection)).start();
        } catch (Exception ignored) {}
    }

    /**
     * title starts null; showFileMenu sets it, while showPopup uses whatever the caller set.
     */
    public MenuBuilder(Context context) {
        this.themedContext = ThemeUtils.applyLightTheme(this.context = context);
        this.itemList = new ArrayList<>();
        this.title = null;
    }

    /**
     * An empty title matters only for ids 7, 9 and 10, which append it after a space.
     */
    public final void addItem(int item) {
        this.addLabeledItem(item, "");
    }

    /**
     * Adds one MenuEntry with the id, the label and the themed icon. An id not in the switch adds
     * nothing. Ids sharing a label, such as 23, 56 and 71 for delete or 27, 57 and 72 for rename,
     * keep their own id in the entry.
     */
    public final void addLabeledItem(int item, String title) {
        Resources resources = this.themedContext.getResources();

        switch (item) {
            case 0:
                this.itemList.add(new MenuEntry(1, resources.getString(R.string.MENU_VIEW), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconView), null));
                break;
            case 1:
                // Id 1 also passes menuIconExtend as a fourth argument, which case 0 leaves null.
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_VIEW), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconView), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconExtend)));
                break;
            case 3:
                // Open and Open as archive (id 18) test DeviceFlags.hasFeature(4096) with opposite
                // results, so only one of them carries the extend icon.
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_OPEN), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconOpen), !DeviceFlags.hasFeature(4096) ? ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconExtend) : null));
                break;
            case 18:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_OPEN_AS_ARC), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconView), DeviceFlags.hasFeature(4096) ? ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconExtend) : null));
                break;
            case 20:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_SHARE), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconSend)));
                break;
            case 95:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.BTN_OK), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconOk)));
                break;
            case 96:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.BTN_CANCEL), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconCancel)));
                break;

            /* Archive actions */
            case 5:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_EXTRACT_TO), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconExtract)));
                break;
            case 6:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_EXTRACT_TO_CURRENT_DIR), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconExtract)));
                break;
            case 7:
                // The label is MENU_EXTRACT_TO_DIR, a space, then title; through addItem it ends
                // in a bare space.
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_EXTRACT_TO_DIR) + " " + title, ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconExtract)));
                break;
            case 8:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_COMPRESS_TO), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconCompress)));
                break;
            case 9:
            case 10:
                // Ids 9 and 10 build the same label from MENU_COMPRESS_AS and title.
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_COMPRESS_AS) + " " + title, ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconCompress)));
                break;
            case 11:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_TEST), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconTest)));
                break;
            case 12:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_INSTALL), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconOpen)));
                break;

            /* System actions */
            case 98:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_PERMISSIONS), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconPermission)));
                break;
            case 90:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_SETTINGS), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconSettings)));
                break;
            case 22:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_INFO), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconInfo)));
                break;
            case 27:
            case 57:
            case 72:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_RENAME), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconRename)));
                break;
            case 97:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_EXIT), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconClose)));
                break;

            /* Clipboard and favorite actions */
            case 24:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_COPY), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconCopy)));
                break;
            case 25:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_CUT), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconCut)));
                break;
            case 23:
            case 56:
            case 71:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_DELETE), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconDelete)));
                break;
            case 26:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_PAST), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconPast)));
                break;
            case 70:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_FAVORITE_ADD), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconAddToFavorite)));
                break;

            /* Select related actions */
            case 91:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_MULTISELECT), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconMultiSelect)));
                break;
            case 14:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_ALL_SELECT), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconSelectAll)));
                break;
            case 15:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_CLEAR_SELECT), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconSelectClear)));
                break;
            case 16:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_INVERT_SELECT), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconSelectInvert)));
                break;

            /* Directory listing related actions */
            case 92:
                // Ids 92 and 93 reuse the labels of ids 6 and 26 but take the menuIconTo icon.
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_EXTRACT_TO_CURRENT_DIR), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconTo)));
                break;
            case 93:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_PAST), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconTo)));
                break;
            case 94:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_NEW), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconCompress)));
                break;
            case 73:
                this.itemList.add(new MenuEntry(item, resources.getString(R.string.MENU_MOVE_UP), ThemeUtils.getDrawableAttr(this.themedContext, R.attr.menuIconMoveUp)));
                break;
        }
    }

    /**
     * Skips the provider pass, the selection items, the title lookup and the task start. It sets
     * only the validator, not the cancel listener.
     */
    public final void showPopup(@SuppressWarnings("TypeMayBeWeakened") TaskManager context, int flags, Point point) {
        final ArrayList<MenuEntry> items = this.itemList;

        final boolean compactAllowed = BitFlags.hasFlag(flags, MenuBuilder.COMPACT_ALLOWED);
        int display = 2;
        if (compactAllowed && MenuBuilder.isCompact && point != null) {
            display = 4;
        }

        final BottomMenuDialog dialog = new BottomMenuDialog(context, this.context, items, this.title, display, point);
        dialog.validator = context.opCallback;

        if (this.filterText != null) {
            dialog.putExtra(this.sortMode, this.filterText);
        }

        dialog.show();
    }

     /**
      * When this bit is set in showFileMenu's flags, providers get fillInternalClickMenu instead
      * of fillMenu, and no selection items are added.
      */
     static final int INTERNAL_CLICK_MODE = 1 << 0;

     /**
      * Checked by both show methods; compact mode also needs isCompact and a non-null point.
      */
     static final int COMPACT_ALLOWED = 1 << 1;
}
