/*
 * Lets another app pick one or more files: the activity accepts only ACTION_GET_CONTENT or
 * ACTION_OPEN_DOCUMENT intents, lets the user browse folders, and returns content or file URIs.
 * Browsing state (current path, loaded entries, search results, folder size and storage space)
 * lives in panelState, and the entry and search fields are read and replaced under
 * panelState.lock. Navigation goes through reloadFolder, which starts a background listing; the
 * loaded entries come back through onTaskResult and are pushed into filePanel. A tap on a file, or
 * the done button when multiple selection is allowed, leads to returnSelection, which builds the
 * URIs, sets RESULT_OK and finishes; every other way out sets RESULT_CANCELED.
 */
package ru.dornezo.zarchiver;

import app.browse.ArchivePath;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.BaseFileListAdapter;
import app.filelist.SearchItem;
import app.task.ArchiveTask;
import app.task.BitFlags;
import app.task.DirectoryResult;
import app.task.FileItemClickListener;
import app.task.ListRefreshClickListener;
import app.task.LoadState;
import app.task.ListEntriesTask;
import app.task.MenuStateListener;
import app.task.OpenResult;
import app.task.PopupMenuClickListener;
import app.task.ProgressEvent;
import app.task.SearchClickListener;
import app.task.SearchResult;
import app.task.SearchSubmitListener;
import app.task.SearchTask;
import app.task.CloseClickListener;
import app.task.ArchiveOpenTask;
import app.task.ActionTask;
import app.task.DirectoryListTask;
import app.activity.BaseActivity;
import app.apk.ImageLoader;
import app.archiveinfo.PathListAdapter;
import app.device.DeviceFlags;
import app.icons.FileIconCache;
import app.icons.ThemeUtils;
import app.menu.ViewOptionsPopup;
import app.util.PermissionUtils;
import app.util2.DeviceUtils;
import app.util2.IntentHelper;
import app.util2.TextHelper;
import task.BackgroundTask;
import task.LifecycleHelper;

import android.app.ActionBar;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dornezo.zarchiver.activity.AboutDlg;
import ru.dornezo.zarchiver.activity.SettingsDlg;
import ru.dornezo.zarchiver.ui.FilePanelView;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;
import ru.dornezo.zarchiver.ui.text.ExSearchView;

import xx.helldevs.hellarchiver.R;

public class ZSelectFile extends BaseActivity implements AdapterView.OnItemClickListener,
        BaseFileListAdapter.SelectionListener, ImageLoader.ProgressListener, FilePanelView.OnListRefreshListener,
        FilePanelView.OnExtendShowListener
{
    public static final int defaultFlags = 0;

    /**
     * True only when the device is on JELLY_BEAN_MR2 or later and the caller set
     * EXTRA_ALLOW_MULTIPLE; setupViews reads it to decide whether selection changes are listened
     * for.
     */
    public boolean allowMultiple;

    /**
     * Holds the action bar's custom view, or the rlTitle view in the TV layout; the title and the
     * navigation popup click are attached to it.
     */
    public View navigateView = null;

    /**
     * Created only in onStart when any of the bits 0x3F0000 is set in DeviceFlags.viewFlags, so it
     * may stay null; it is kept across stop and start and passed to every updatePage call.
     */
    public ImageLoader thumbnailLoader;
    /**
     * Single browsing state for this activity, created once in onCreate and kept through layout
     * rebuilds in onConfigurationChanged.
     */
    public ArchiveActivity panelState;

    public FilePanelView filePanel;
    public ExSearchView searchView;
    public FloatingActionMenu actionMenu;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Theme, menu key handling and locale are applied before super.onCreate, so the window is
        // created with them already in place.
        DeviceFlags.applyTheme(this, false, null);
        Configuration conf = getResources().getConfiguration();
        ThemeUtils.disablePermanentMenuKey(this);
        // The portrait variant of the activity theme is used only in portrait orientation and only
        // when DeviceUtils does not report a large Samsung tablet.
        ThemeUtils.applyActivityTheme(this, conf.orientation == Configuration.ORIENTATION_PORTRAIT && !DeviceUtils.isLargeSamsungTablet(conf));
        ThemeUtils.setAppLocale(this, DeviceFlags.locale);
        super.onCreate(savedInstanceState);

        // The chosen layout resource is remembered so onConfigurationChanged can skip the rebuild
        // when the layout would not change.
        layoutMode = getLayoutResId(getResources().getConfiguration());
        setupLayout(layoutMode);

        panelState = new ArchiveActivity(0);

        // apply settings to panel
        panelState.applyViewSettings();

        // setup unit strings and icon cache
        //
        TextHelper.loadUnitStrings(this);
        // Icons are rebuilt for the current display type, with the grid variant when the panel's
        // view mode is the grid item layout.
        FileIconCache.rebuildIcons(this,
                DeviceFlags.getDisplayType(),
                panelState.viewMode == R.layout.item_file_grid);

        // verify that we were properly called
        //
        Intent startIntent = getIntent();
        // Any missing intent, missing action or action other than the two picker actions ends the
        // activity as cancelled; the early return skips all list and action mode setup.
        if (startIntent == null
                || startIntent.getAction() == null
                || !(startIntent.getAction().equals(Intent.ACTION_GET_CONTENT)
                || startIntent.getAction().equals(Intent.ACTION_OPEN_DOCUMENT))) {
            setResult(RESULT_CANCELED, null);
            finishCompat();
            return;
        }

        // checks if we can select more than one
        //
        allowMultiple = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                && startIntent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        // sets up icons and click listeners
        //
        setupViews();
        // Loads the panel's current path; openPath is null, so the listing task is told this is
        // not a navigation to a new path.
        reloadFolder(null, null, false);

        // sets up views and action mode
        //
        startActionMode(new ActionModeCallback());
        // The action mode's close button is given the cancel icon and label, because closing the
        // mode cancels the pick.
        ThemeUtils.swapCloseButtonIcon(this,
                ThemeUtils.getDrawableAttr(this, R.attr.menuIconCancel), android.R.string.cancel);
    }

    /**
     * The picker runs inside an action mode started in onCreate: it takes over the action bar's
     * custom view and menu, and ending the mode ends the activity with RESULT_CANCELED.
     */
    public final class ActionModeCallback implements ActionMode.Callback
    {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // remove action bar view
            //
            ActionBar bar = getActionBar();
            if (bar != null) {
                bar.setCustomView(null);
            }

            // replace with navigate action bar
            //
            mode.setCustomView(navigateView);

            // Both the toolbar and the main menu are inflated, then the archive, tool,
            // multi-select, settings and about items are hidden.
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.toolbar_default, menu);
            inflater.inflate(R.menu.menu_main, menu);
            // hide some items
            //
            ThemeUtils.setMenuItemsVisible(menu,
                    new int[]{
                            R.id.bArchiveComment, R.id.bMenuTool,
                            R.id.bMultiSelect, R.id.bSettings,
                            R.id.bAbout
                    }, false);

            // show search in the menu when the search view is hidden
            //
            if (DeviceUtils.usesOverflowMenu(ZSelectFile.this)) {
                // setupViews hides the search view when the overflow menu is used, so the search
                // menu item is shown in that case instead.
                menu.findItem(R.id.bSearch).setVisible(true);
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            setResult(RESULT_CANCELED, null);
            finishCompat();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Every action item is routed to onOptionsItemSelected, and the click is reported as
            // handled whatever that method returns.
            onOptionsItemSelected(item);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ThemeUtils.forceMenuIconsVisible(menu);
            return true;
        }
    }

    /**
     * Layout resource currently set as content view, as returned by getLayoutResId.
     */
    public int layoutMode = 0;

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layouts are rebuilt only when the new configuration maps to another layout resource; a
        // change that keeps the same resource returns here.
        int newLayout = getLayoutResId(newConfig);
        if (newLayout == layoutMode)
            return;
        layoutMode = newLayout;

        // The lifecycle helper is detached while views are replaced and attached again only at the
        // end, after the new panel holds the previous adapter.
        LifecycleHelper lifecycle = helper;
        lifecycle.detach(this);

        // remember the current list state
        int position = filePanel.getFirstVisiblePositionAt(0);
        BaseFileListAdapter adapter = filePanel.getAdapterAt(0);

        // rebuild the layout
        ThemeUtils.adjustActionBarHeight(this);
        setupLayout(layoutMode);
        setupViews();
        invalidateOptionsMenu();
        BaseActivity.setPathTitle(navigateView, panelState.currentPath.path);
        updateFolderInfo(true);

        // restore the list state
        filePanel.setPageAdapter(0, adapter, false, false);
        if (position > 0)
            filePanel.setPagePosition(0, position);
        filePanel.setMessage(panelState.getMessageResId());
        lifecycle.attach(this, this);
    }

    /**
     * Sets the content view and finds the file panel, then picks the navigation view: the action
     * bar custom view in normal layouts, the in-layout title and buttons in the TV layout, where
     * navigateView and searchView are first cleared.
     */
    public final void setupLayout(int resId) {
        setContentView(resId);

        filePanel = findViewById(R.id.fp);
        filePanel.setOnListRefreshListener(this);

        // set refresh
        //
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            ImageView imageView = new ImageView(this);
            imageView.setImageResource(R.drawable.ic_refresh);
            filePanel.setCircleView(imageView);
        }

        // get navigate view
        //
        boolean isLargeLayoutMode = resId == R.layout.dlg_main_list_tv;
        ActionBar bar = getActionBar();
        if (bar != null && !isLargeLayoutMode) {
            // sets up custom view
            bar.setCustomView(R.layout.ctm_navigate);
            navigateView = bar.getCustomView();
            searchView = navigateView.findViewById(R.id.svSearch);
            if (searchView != null)
                searchView.getContext().setTheme(DeviceFlags.getThemeRes());
        } else {
            navigateView = null;
            searchView = null;
        }
        if (isLargeLayoutMode) {
            // setup title
            navigateView = findViewById(R.id.rlTitle);
            // setup buttons
            setupActionBarButtons(bar);
        }

        // setup extend info if needed
        //
        if (findViewById(R.id.tvStorage) == null) {
            // When the layout has no storage view of its own, an extend-info panel is inflated
            // into the file panel, with the theme background and, on Lollipop and later, an
            // elevation of 25; onExtendShow then fires when it is shown.
            ConstraintLayout extendView = (ConstraintLayout) LayoutInflater.from(this)
                    .inflate(R.layout.extend_info, filePanel, false);
            extendView.setBackgroundColor(ThemeUtils.getColorAttr(this, android.R.attr.colorBackground));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                extendView.setElevation(25);
            filePanel.setExtendView(extendView);
            filePanel.setOnExtendShowListener(this);
        }

        // The free-space bar is optional in the layouts and is tinted only when present.
        ProgressBar freeBar = findViewById(R.id.pbFree);
        if (freeBar != null)
            ThemeUtils.tintProgressBar(this, freeBar, -3);
    }

    /**
     * Wires listeners onto the views that setupLayout just created, so it must run after every
     * setupLayout call.
     */
    public final void setupViews() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
        }
        if (searchView != null) {
            searchView.setVisibility(DeviceUtils.usesOverflowMenu(this) ? View.GONE : View.VISIBLE);
            // The platform search button is looked up by its framework resource name so its icon
            // can be replaced with the theme's search icon.
            int buttonId = searchView.getContext().getResources()
                    .getIdentifier("android:id/search_button", null, null);
            View img = searchView.findViewById(buttonId);
            if (img instanceof ImageView)
                ((ImageView) img).setImageDrawable(ThemeUtils.getDrawableAttr(this, R.attr.menuIconSearch));
            searchView.setOnCloseListener(new CloseClickListener(this));
            searchView.setOnSearchClickListener(new SearchClickListener(this));
            searchView.setOnQueryListener(new SearchSubmitListener(this));
        }

        View v = navigateView.findViewById(R.id.rlNavigation);
        if (v != null)
            v.setOnClickListener(new PopupMenuClickListener(this));

        setupBackground(filePanel);

        filePanel.setFastScrollEnabled(DeviceFlags.isSet(32768));
        // Item taps go to onItemClick. With multiple selection, selection changes go to
        // onSelectionChanged; otherwise selecting by icon is turned off, so a tap is the only way
        // to choose a file.
        filePanel.setOnItemClickListener(this);

        // Add file selection if multiple selection is allowed
        if (allowMultiple)
            filePanel.setOnItemSelectChanged(this);
        else
            filePanel.setSelectByIcon(false);

        // The favourites list exists only in some layouts; its adapter is also replaced when a
        // task result of type 13 arrives.
        ListView lv = findViewById(R.id.lvFavorite);
        if (lv != null) {
            PathListAdapter arrayAdapter = new PathListAdapter(this, true, false);
            lv.setAdapter(arrayAdapter);
            ThemeUtils.styleListView(lv);
            lv.setOnItemClickListener(new FileItemClickListener(this));
        }
        // The done button stays hidden until onSelectionChanged sees a selection; its click is
        // handled by ListRefreshClickListener.
        actionMenu = findViewById(R.id.ibAction);
        if (actionMenu != null) {
            actionMenu.setVisibility(View.GONE);
            actionMenu.setMenuButtonImageResource(R.drawable.l_done);
            actionMenu.setTransparent(DeviceFlags.isSet(16));
            actionMenu.setAnimated(DeviceFlags.isSet(32));
            actionMenu.setClosedOnTouchOutside(true);
            actionMenu.setOnMenuButtonClickListener(new ListRefreshClickListener(this));
            actionMenu.setOnMenuToggleListener(new MenuStateListener(this));
        }
    }

    /**
     * Starts a background listing of the current path, or of openPath when given. selectName names
     * an entry the listing should select, and isSorting keeps the list position. The result
     * returns as type 8 in onTaskResult, which stores the entries and updates the panel.
     */
    public final void reloadFolder(String selectName, ArchivePath openPath, boolean isSorting) {
        // Tasks matching these helper arguments are cancelled first, so an older listing cannot
        // follow the new one.
        helper.cancelTasks(10, 1, 0);

        // reset search state if it is currently active
        //
        if (panelState.isSearching())
            stopSearch(true, false);

        // openPath becomes the current path with write access and provider type 0; the real values
        // are set when the type 8 result calls setCurrentPath again.
        if (openPath != null)
            panelState.setCurrentPath(openPath, (byte) 0, 0);
        // The title shows the new path at once, before the listing finishes.
        BaseActivity.setPathTitle(navigateView, panelState.currentPath.path);

        // mark "folder info" as outdated when not displayed
        //
        if (filePanel.extendView == null)
            updateFolderInfo(false);

        // get previous position
        //
        int startToFile = -1;
        // On a refresh or re-sort the current list position is passed to the task; otherwise -1 is
        // passed.
        if (isSorting)
            startToFile = filePanel.getListPosition();

        // setup flags and load folder
        //
        int flags = panelState.sortDesc ? 32 : 0;

        // Listing hidden files is sent as flag 32. The list size is requested only when a name is
        // passed.
        Point iconSize = selectName != null
                ? this.filePanel.getListSize()
                : null;
        // flags is 32 when sortDesc is set and 0 otherwise. The third argument is true when no
        // openPath was given, for example when going up, refreshing or re-sorting. The panel's
        // list size is sent only when selectName is not null.
        BackgroundTask task = new DirectoryListTask(
                panelState, panelState.currentPath, openPath == null, selectName, startToFile, flags, iconSize, null);
        task.start(null, helper);
    }

    /**
     * Fills the four info texts from panelState and, when enableFolderSize is true, requests the
     * storage space and folder size that are still unknown.
     */
    public final void updateFolderInfo(boolean enableFolderSize) {
        String textSize = getString(R.string.FINFO_SIZE);
        // folderSize -2 means not yet known and -1 means unavailable: with enableFolderSize true,
        // -2 shows the size label plus " ..." and -1 shows it plus " ---"; any other value is
        // formatted. With enableFolderSize false, " ..." is always shown.
        if (panelState.folderSize == -2L || !enableFolderSize)
            textSize += " ...";
        else if (panelState.folderSize == -1L)
            textSize += " ---";
        else
            textSize = TextHelper.formatSize(panelState.folderSize, 1, textSize);

        // request the storage space if not yet known
        if (enableFolderSize && panelState.storageTotal == -1) {
            // Storage space is requested only while storageTotal is -1. Case 6 of onTaskResult
            // fills storageFree and storageTotal, which stops further requests while they stay
            // set.
            helper.cancelTasks(4, 0, 0);
            ArchiveOpenTask statusTask = new ArchiveOpenTask(panelState.currentPath, 0);
            statusTask.start(this, helper);
        }

        // set text to display free space
        // display free and total space if we have it
        //
        String textFree = getString(R.string.FINFO_FREE_SPACE);
        // For example, once free and total are known they show as the formatted free value, then
        // "/", a line break and the formatted total.
        if (enableFolderSize && panelState.storageTotal != -1) {
            textFree += " " + TextHelper.formatSize(panelState.storageFree, 1, null)
                    + "/\n" + TextHelper.formatSize(panelState.storageTotal, 1, null);
        } else
            textFree += " ...";

        // update field
        //
        String textType = getString(R.string.FINFO_TYPE) + " "
                + getString(R.string.FINFO_TYPE_FOLDER);
        String textName = getString(R.string.FINFO_TYPE_FOLDER)
                + ": " + panelState.currentPath.getDisplayName();
        // Used and total sizes are passed as 0 here; the free-space bar is set from real values
        // only by the type 6 result.
        updateStorageInfo(textType, textFree, textName, textSize, 0L, 0L);

        // if we are not called from a path change, enable calculating folder size
        //
        if (enableFolderSize)
        {
            // With an extend view, sizing waits for onExtendShow: a tag set to the lock marks the
            // size as known, so onExtendShow returns early, while a null tag lets the next show
            // start the calculation. Without an extend view, an unknown size (-2) is calculated at
            // once.
            if (this.filePanel.extendView != null)
                this.filePanel.setTag(panelState.folderSize != -2L
                        ? panelState.lock
                        : null);
            else if (panelState.folderSize == -2L) {
                // Any earlier size task is cancelled before a new ActionTask starts; its result
                // arrives as type 7 and writes folderSize and the size text.
                helper.cancelTasks(3, 0, 0);
                ActionTask sizeTask = new ActionTask(panelState.currentPath, 0);
                sizeTask.start(this, helper);
            }
        }
    }

    /**
     * Starts the folder-size calculation the first time the extend view is shown for a listing; a
     * non-null panel tag means a calculation already ran or a known size was marked by
     * updateFolderInfo.
     */
    @Override
    public final void onExtendShow() {
        if (filePanel.getTag() != null)
            return;
        ArchivePath path = panelState.currentPath;
        // The tag is set before the text view check, so even without a size view the call is not
        // repeated for this listing.
        filePanel.setTag(path);
        TextView text = findViewById(R.id.tvFolderSize);
        if (text == null)
            return;
        text.setText(getString(R.string.FINFO_SIZE) + " ...");

        // calculate the folder size
        helper.cancelTasks(3, 0, 0);
        new ActionTask(path, 0).start(this, helper);
    }

    /**
     * Pull-to-refresh handler: the thumbnail cache is trimmed, then the folder is reloaded at its
     * current position; while searching, only the cache is trimmed.
     */
    @Override
    public final void onListRefresh(int panel) {
        if (thumbnailLoader != null)
            thumbnailLoader.trimCache(0);
        if (!panelState.isSearching())
            reloadFolder(null, null, true);
    }

    @Override
    public final void onStart() {
        super.onStart();

        // A status task of type 4 is started for the current path on every start; a type 4 result
        // is shown as a message in onTaskResult.
        ArchiveOpenTask task = new ArchiveOpenTask(panelState.currentPath, 4);
        task.start(this, helper);

        // configure the image loader
        //
        if ((DeviceFlags.viewFlags & 0x3F0000) != 0) {
            // The loader is created once and then reused, and is started again with the display
            // density on each onStart.
            if (thumbnailLoader == null) {
                thumbnailLoader = new ImageLoader(this);
            }
            thumbnailLoader.start(this, DeviceFlags.density);
        }
    }

    @Override
    public final void onStop() {
        super.onStop();

        // The loader is stopped with a limit of twice the largest number of visible items; the
        // helper then cancels tasks with the arguments 1000, 1, -1.
        if (thumbnailLoader != null)
            thumbnailLoader.stop(filePanel.getListMaxVisibleItemCount() * 2);

        helper.cancelTasks(1000, 1, -1);
    }

    /**
     * Nothing is inflated here, because the menu belongs to the action mode created in onCreate.
     */
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int ID = item.getItemId();

        // Home goes up one folder and passes the folder just left as selectName, so the listing
        // can select it. While searching, the path is kept and reloadFolder ends the search by
        // listing the current folder.
        if (ID == android.R.id.home) {
            // go one directory up
            String prevFolder = null;
            if (!panelState.isSearching()) {
                prevFolder = panelState.currentPath.getDisplayName();
                panelState.currentPath.moveToParent();
            }
            reloadFolder(prevFolder, null, false);
            return true;
        }
        // The popup starts from the panel's current view mode and sort settings; a change writes
        // all three back and reloads the folder from the top.
        if (ID == R.id.bMenuViewMode) {
            ViewOptionsPopup popup = new ViewOptionsPopup(this,
                    panelState.viewMode,
                    panelState.sortDesc,
                    panelState.sortBy);
            View anchor = findViewById(R.id.bMenuViewMode);
            popup.showAt(getWindow(), anchor);

            // The listener is set after showAt, which works as long as the popup reports changes
            // only after the user acts on it.
            popup.optionsListener = new ViewOptionsPopup.OnOptionsChangeListener() {
                @Override
                public void onOptionsChanged(int viewMode, int sortBy, boolean sortDesc) {
                    panelState.viewMode = viewMode;
                    panelState.sortDesc = sortDesc;
                    panelState.sortBy = sortBy;
                    reloadFolder(null, null, false);
                }
            };
            return true;
        }
        // Settings, about and exit are hidden in the action mode menu but are still handled if the
        // item is delivered; exit ends the pick as cancelled.
        if (ID == R.id.bSettings) {
            Intent settingsActivity = new Intent(this, SettingsDlg.class);
            PermissionUtils.startActivitySafely(ZSelectFile.this, settingsActivity);
            return true;
        }
        if (ID == R.id.bAbout) {
            Intent mIntent = new Intent(this, AboutDlg.class);
            PermissionUtils.startActivitySafely(ZSelectFile.this, mIntent);
            return true;
        }
        if (ID == R.id.bExit) {
            setResult(RESULT_CANCELED, null);
            finishCompat();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Resolves the tapped position against search results while searching, or against the loaded
     * entries otherwise. A folder is opened through reloadFolder with a copied path; a file is
     * returned at once through returnSelection.
     */
    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileItem item;
        ArchivePath path;

        // The entry is resolved under the lock, because case 8 of onTaskResult replaces entries
        // under it.
        synchronized (panelState.lock) {
            // Positions outside the list, for example a tap that arrives just after the entries
            // were replaced by a shorter list, are ignored.
            if (panelState.isSearching()) {
                // ignore positions outside the list
                if (position < 0 || position >= panelState.searchResults.size())
                    return;
                SearchItem searchItem = panelState.searchResults.get(position);
                item = searchItem;
                // A search hit builds its path from its own node; a plain entry copies
                // currentPath, so the edits below leave the panel's path unchanged until
                // reloadFolder applies it.
                path = new ArchivePath(searchItem.node);
            } else {
                // ignore positions outside the list
                if (position < 0 || position >= panelState.entries.size())
                    return;

                item = panelState.entries.get(position);
                path = new ArchivePath(panelState.currentPath);
            }
        }

        // if this is a folder, open it, otherwise select the file
        //
        if (item.isFolder()) {
            // goUpAllowed is false only when moveToParent fails on an up entry, and then the tap
            // does nothing.
            boolean goUpAllowed = true;

            // update current directory
            if (item.isUpEntry()) {
                // go one level up if possible
                String linkPrefix = item.linkTarget;
                // Going up keeps the up entry's link target as the path suffix.
                if (path.moveToParent())
                    path.suffix = linkPrefix;
                else
                    goUpAllowed = false;
                if (!goUpAllowed) return;
            } else {
                // append the entry to the current path
                String entryPath = item.name;
                String entryLink = item.linkTarget;
                // A folder entry is appended by name, and its link target becomes the path suffix.
                path.appendPath(entryPath);
                path.suffix = entryLink;
            }
            // reload folder
            reloadFolder(null, path, false);
        } else
            returnSelection(new int[]{position});
    }

    /**
     * Leaves search mode: search tasks are cancelled and bit 1 of panelState.flags is cleared.
     * keepQuery false also drops the query, filters and results, and resetView redraws the panel
     * from panelState.
     */
    public final void stopSearch(boolean keepQuery, boolean resetView) {
        helper.cancelTasks(13, 0, 0);

        // clear search state from the entry
        synchronized (panelState.lock) {
            if (!keepQuery) {
                panelState.searchQuery = null;
                panelState.searchFilters = null;
                panelState.searchFlags = 0;
                panelState.searchResults = null;
            }

            // clear the search flag
            panelState.flags &= ~1;
        }

        // The search view is reset in every case, so its text no longer shows a search that has
        // ended.
        if (searchView != null)
            searchView.reset();

        if (resetView) {
            filePanel.updatePage(panelState, thumbnailLoader, 0, 0);
        }
    }

    /**
     * Enters search mode on the given activity: the query and filters are stored with an empty
     * result list, bit 1 of the flags is set and the panel is redrawn. Unless cached is true, a
     * ListEntriesTask is started after older search tasks are cancelled.
     */
    public static void navigateTo(final ZSelectFile context, final String query, final String[] filter, final boolean cached) {
        // update panel
        synchronized (context.panelState.lock) {
            context.panelState.searchQuery = query;
            context.panelState.searchFilters = filter;
            context.panelState.searchFlags = 0;
            context.panelState.searchResults = new SearchResultList(0);
            // set the search flag
            context.panelState.flags |= 1;
        }

        // setup panel
        context.filePanel.updatePage(context.panelState, context.thumbnailLoader, 0, 0);
        // do search
        if (!cached) {
            LifecycleHelper hps = context.helper;
            hps.cancelTasks(13, 0, 0);
            ListEntriesTask folderTask = new ListEntriesTask(context.panelState, query, filter);
            folderTask.start(context, hps);
        }
    }

    /**
     * The hardware menu key is consumed so it cannot open an options menu outside the action mode.
     */
    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU)
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Back is handled on key release only: at the top level outside a search it cancels the pick;
     * otherwise it goes up one folder and selects the folder left, or ends the search.
     */
    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_UP) {
            if (!panelState.isSearching() && panelState.isAtTopLevel()) {
                // we're already at top level, quit
                //
                setResult(RESULT_CANCELED, null);
                finishCompat();
            } else {
                // go one directory up or leave the search
                //
                String prevFolder = null;
                if (!panelState.isSearching()) {
                    ArchivePath current = panelState.currentPath;
                    prevFolder = current.getDisplayName();
                    current.moveToParent();
                }
                reloadFolder(prevFolder, null, false);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Task results are dispatched by type; types not listed here are ignored.
     */
    @Override
    public final void onTaskResult(LifecycleHelper.TaskResult msg) {
        switch (msg.getType()) {
            // Type 7 carries the folder size, which is stored even when no size view exists; -1
            // shows the size label plus " ---", and a failed cast is swallowed.
            case 7: {
                try {
                    DirectoryResult result = (DirectoryResult) msg;
                    panelState.folderSize = result.size;
                    TextView text = findViewById(R.id.tvFolderSize);
                    if (text != null) {
                        String size;
                        if (result.size != -1) {
                            size = TextHelper.formatSize(result.size, 1, getString(R.string.FINFO_SIZE));
                        } else {
                            size = getString(R.string.FINFO_SIZE) + " ---";
                        }
                        text.setText(size);
                    }
                } catch (Exception e) {
                    // ignored
                }
            }
            break;
            // A status message is shown as text when present, otherwise by its resource id.
            case 4: {
                OpenResult result = (OpenResult) msg;
                if (result.message != null)
                    ZApp.showMessage(result.message);
                else
                    ZApp.showMessage(result.messageId);
            }
            break;
            case 17: {
                // update progress bar
                int progress = ((ProgressEvent) msg).progress;
                // Progress 100 hides the bar; any other percent is scaled to 0..10000, so 37
                // becomes 37 * 10000 / 100 = 3700.
                if (progress == 100)
                    hideProgressBar();
                else
                    setProgressCompat(progress * 10000 / 100);
            }
            break;
            // Storing free and total ends the storage requests in updateFolderInfo, since those
            // start only while storageTotal is -1.
            case 6: {
                // apply text to display free space
                try {
                    ArchiveTask result = (ArchiveTask) msg;
                    panelState.storageFree = result.info.free;
                    panelState.storageTotal = result.info.total;
                    String textFree = getString(R.string.FINFO_FREE_SPACE)
                            + " " + TextHelper.formatSize(result.info.free, 1, null)
                            + "/\n" + TextHelper.formatSize(result.info.total, 1, null);
                    // The used value is total minus free; with total 100 and free 30 the bar gets
                    // 70 of 100.
                    updateFreeSpace(textFree, result.info.total - result.info.free, result.info.total);
                } catch (Exception e) {
                    // ignored
                }
            }
            break;
            // Type 8 is the listing result: the refresh circle is hidden in every case, but panel
            // state changes only when items were returned.
            case 8: {
                LoadState result = (LoadState) msg;
                View prgView = filePanel.circleView;
                if (prgView != null)
                    prgView.setVisibility(View.GONE);
                // A finished listing ends any search and drops its query, so the list shows folder
                // entries again.
                if (result.items != null) {
                    // exit search state
                    if (panelState.isSearching())
                        stopSearch(false, false);

                    // store the loaded entries
                    //
                    synchronized (panelState.lock) {
                        // When the result flags share any bit with 768, a SearchTask runs over the
                        // new entries in the panel's search order.
                        panelState.entries = result.items;
                    }
                    // start the follow-up task when the result flags ask for it
                    if (BitFlags.hasAnyFlag(result.flags, 768))
                        new SearchTask(result.path, result.items, result.flags, panelState.searchOrder)
                                .start(this, helper);
                    // The loaded path becomes current, with the write access and provider type
                    // reported by the task.
                    panelState.setCurrentPath(result.path, result.writeAccess, result.providerType);

                    // set up file adapter
                    filePanel.updatePage(panelState, thumbnailLoader, result.firstVisible, result.flags);

                    // Folder info is refreshed for the new folder, which may start a new size or
                    // storage request.
                    updateFolderInfo(true);
                }
            }
            break;
            // Type 18 adds one search hit to the adapter at result.position.
            case 18: {
                SearchResult result = (SearchResult) msg;

                // make sure this is still valid
                BaseFileListAdapter fla = filePanel.getAdapterAt(result.position);
                // A hit is dropped when that adapter is gone or no longer uses the search item
                // layout, for example after the search was left.
                if (fla == null || fla.getLayoutId() != R.layout.item_file_search)
                    break;

                // add entry to the list
                SearchItem item = result.item;
                fla.items.add(item);
                fla.notifyDataSetChanged();
            }
            break;
            // Type 13 rebuilds the favourites list with a new adapter when the layout has one.
            case 13: {
                ListView lv = findViewById(R.id.lvFavorite);
                if (lv != null) {
                    lv.setAdapter(new PathListAdapter(this, true, false));
                }
            }
            break;
        }
    }

    /**
     * Only a progress of 0 from a multi-threaded loader updates the adapter's visible range; every
     * other report is ignored.
     */
    @Override
    public final void onProgress(int progress) {
        // refresh the visible items
        if (progress != 0 || thumbnailLoader == null || !thumbnailLoader.multiThreaded)
            return;

        BaseFileListAdapter adapter = filePanel.getListAdapter();
        if (adapter == null)
            return;

        adapter.setVisibleRange(filePanel.getListPosition(), filePanel.getListMaxVisibleItemCount());
    }

    /**
     * The done button appears when the count reaches 1 and hides at 0; other counts leave it as it
     * is.
     */
    @Override
    public final void onSelectionChanged(int changed, int count, boolean immediate) {
        if (actionMenu != null && (count == 1 || count == 0))
            actionMenu.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the URI for a list position. The item is resolved the same way as in onItemClick, its
     * name and link target are appended to a path copy, and IntentHelper builds the URI;
     * out-of-range positions give null.
     */
    public final Uri getItemUri(int position) {
        FileItem item;
        ArchivePath path;

        synchronized (panelState.lock) {
            if (panelState.isSearching()) {
                // ignore positions outside the list
                if (position < 0 || position >= panelState.searchResults.size())
                    return null;

                SearchItem searchItem = panelState.searchResults.get(position);
                item = searchItem;
                path = new ArchivePath(searchItem.node);
            } else {
                // ignore positions outside the list
                if (position < 0 || position >= panelState.entries.size())
                    return null;
                item = panelState.entries.get(position);
                path = new ArchivePath(panelState.currentPath);
            }
        }

        String entryPath = item.name;
        String entryLink = item.linkTarget;
        path.appendPath(entryPath);
        path.suffix = entryLink;
        return IntentHelper.buildUri(this, path, 0L, null);
    }

    /**
     * Sets the activity result from the chosen positions and finishes. One position fills the data
     * URI; several fill EXTRA_STREAM and clip data. If no URI can be built for a single position,
     * or the request is not supported, it returns without finishing.
     */
    public final void returnSelection(int[] positions) {
        //set activity result
        //
        Intent result = new Intent();
        boolean exposureFix = false;
        Uri myUri;

        // An empty array also takes the multi-item branch, where the length check returns without
        // a result.
        if (positions.length == 1) {
            // build returning uri
            myUri = getItemUri(positions[0]);
            // A position that no longer resolves leaves the activity open, so the user can pick
            // again.
            if (myUri == null)
                return;

            // set result data and clip data
            //
            if (!"file".equals(myUri.getScheme()))
                exposureFix = true;
            // For a non-file scheme, exposureFix is set above so read and write grants are added
            // further down.
            result.setData(myUri);
            // The same URI is also set as clip data on JELLY_BEAN_MR2 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                result.setClipData(ClipData.newRawUri(null, myUri));
        } else {
            // only return multiple items on newer devices
            //
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || positions.length <= 1)
                return;

            // Positions that give no URI are skipped, so the list may hold fewer URIs than
            // positions.
            ArrayList<Uri> uris = new ArrayList<>(positions.length);

            for (int position : positions) {
                myUri = getItemUri(position);
                if (myUri == null)
                    continue;
                uris.add(myUri);
                if (!"file".equals(myUri.getScheme()))
                    exposureFix = true;
            }

            result.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // The clip takes the first URI as its initial item with a wildcard MIME type, and the
            // rest are added in order.
            ClipData newClip = new ClipData(null, new String[]{"*/*"}, new ClipData.Item(uris.get(0)));
            for (int i = 1, m = uris.size(); i < m; ++i)
                newClip.addItem(new ClipData.Item(uris.get(i)));
            result.setClipData(newClip);
        }

        // add permissions or handle file uri exposure
        //
        if (exposureFix) {
            // Content URIs get read and write grants, plus persistable grants on KitKat and later.
            // When every returned URI uses the file scheme, on N and later
            // IntentHelper.allowFileUris is called instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                result.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            IntentHelper.allowFileUris();

        // set result, finish
        //
        setResult(RESULT_OK, result);
        // Finishing right after setResult hands the URIs to the caller; any path that does not
        // reach this point leaves the activity open.
        finishCompat();
    }
}
