/*
 * The main activity. It binds the file panel views to per-panel state objects held by a
 * TaskManager, and hands listing, search, size, open and install work to tasks started through
 * helper. Each task reports back through onTaskResult, which switches on the result type: listings
 * replace a panel's entries and redraw its page, size and free-space results fill the info texts,
 * progress events drive the progress bar, and intent results choose the folder to load. Clicks,
 * menu items, the back key and the action button mostly end in reloadFolder, the file menu or the
 * search methods. taskManager.index selects the panel that currentState() and most methods act on,
 * and each state's lock guards its entry and search lists.
 */
package ru.dornezo.zarchiver;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInstaller;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import android.support.constraint.ConstraintLayout;

import app.activity.BaseActivity;
import app.apk.ApkInstaller;
import app.apk.ImageLoader;
import app.archiveinfo.PathItem;
import app.archiveinfo.PathListAdapter;
import app.browse.ArchivePath;
import app.browse.MenuBuilder;
import app.device.DeviceFlags;
import app.dialog.BaseDialog;
import app.dialog.FixStorageDialog;
import app.dialog.RootWarningDialog;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.BaseFileListAdapter;
import app.filelist.SearchItem;
import app.icons.FileIconCache;
import app.icons.ThemeUtils;
import app.menu.ViewOptionsPopup;
import app.task.ActionTask;
import app.task.ArchiveItemClickListener;
import app.task.ArchiveListResult;
import app.task.CacheCleanTask;
import app.task.FileHashCleanupTask;
import app.task.ArchiveItemLongClickListener;
import app.task.ArchiveMenuClickListener;
import app.task.ArchiveOpenTask;
import app.task.ArchiveOpenClickListener;
import app.task.ArchiveSearchListener;
import app.task.ArchiveTask;
import app.task.BitFlags;
import app.task.DirectoryListTask;
import app.task.DirectoryResult;
import app.task.ExtractResult;
import app.task.ExtractTask;
import app.task.FabClickListener;
import app.task.FabStateListener;
import app.task.IntentResult;
import app.task.IntentTask;
import app.task.ListEntriesTask;
import app.task.LoadState;
import app.task.OpenArchiveTask;
import app.task.OpenResult;
import app.task.ProgressEvent;
import app.task.SearchCloseListener;
import app.task.SearchResult;
import app.task.SearchTask;
import app.task.StartupCleanupTask;
import app.util.PermissionUtils;
import app.util2.DeviceUtils;
import app.util2.TextHelper;
import archive.cache.ArchiveCacheManager;
import storage.ApkInfoReader;
import storage.MountReceiver;
import storage.StorageRegistrar;
import task.BackgroundTask;
import task.LifecycleHelper;

import ru.dornezo.zarchiver.activity.AboutDlg;
import ru.dornezo.zarchiver.activity.SettingsDlg;
import ru.dornezo.zarchiver.service.ZArchiverClearTemp;
import ru.dornezo.zarchiver.ui.FilePanelView;
import ru.dornezo.zarchiver.ui.ctrl.fab.FloatingActionMenu;
import ru.dornezo.zarchiver.ui.text.ExSearchView;

import xx.helldevs.hellarchiver.R;

/**
 * The main screen: the file panels (one, or two pages with the two-panel setting), the folder
 * title with the places list, search, view options, the favourites list and the action button.
 * ZSelectFile is its reduced twin for picking files.
 */
public class ZArchiver extends BaseActivity implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, BaseFileListAdapter.SelectionListener,
        ImageLoader.ProgressListener, FilePanelView.OnListRefreshListener,
        FilePanelView.OnExtendShowListener, FilePanelView.OnPageChangedListener
{
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this activity, so
     * destroying an older instance does not wipe a newer one's reference.
     */
    public static ZArchiver instance;

    /**
     * Null before onCreate has run and after onDestroy has cleared it.
     */
    public static ZArchiver getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return instance;
    }

    /**
     * Holds the panel states (index 1 stays null without the two-panel setting), the current index
     * and opCallback with the service client; created in onCreate before anything reads
     * currentState().
     */
    public TaskManager taskManager;
    public FilePanelView filePanel;
    public ExSearchView searchView;
    public FloatingActionMenu fabMenu;
    public View navigateView;
    public View titleView;
    public View loadingView;
    public ImageLoader thumbnailLoader;
    /**
     * The layout resource picked from the configuration in onCreate and passed to setupLayout.
     */
    public int layoutMode;
    /** The service link: its binder goes to taskManager.opCallback.serviceClient; its broadcasts. */
    public AppReceiver appReceiver;
    /** Storage mounted or removed (media broadcasts; the volume callback from API 30): places read again. */
    public MountReceiver mountReceiver;
    /** The folder of a file opened with "Open as read-only file": listed as not writable (4) while it stays open. */
    private ArchivePath readOnlyFolder;

    /**
     * Theme, locale and the menu-key setting are applied before super.onCreate and before any
     * layout is inflated, so every view is created with them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DeviceFlags.applyTheme(this, false, null);
        Configuration conf = getResources().getConfiguration();
        ThemeUtils.disablePermanentMenuKey(this);
        ThemeUtils.applyActivityTheme(this, false);
        ThemeUtils.setAppLocale(this, DeviceFlags.locale);
        super.onCreate(savedInstanceState);
        instance = this;

        taskManager = new TaskManager();
        // The second panel exists with the two-panel setting; it starts at its own home folder.
        if (DeviceFlags.isSet(2))
            taskManager.states[1] = new ArchiveActivity(1);
        // The loop skips null slots, which is how a single-panel setup gets through it.
        for (ArchiveActivity state : taskManager.states)
            if (state != null)
                state.applyViewSettings();

        // The icon cache is built with the grid flag taken from the current panel's view mode; the
        // view-options callback rebuilds it the same way when the mode changes.
        TextHelper.loadUnitStrings(this);
        FileIconCache.rebuildIcons(this, DeviceFlags.getDisplayType(),
                currentState().viewMode == R.layout.item_file_grid);

        // setupViews must follow setupLayout, since it wires listeners onto filePanel, searchView
        // and navigateView that setupLayout looks up.
        layoutMode = getLayoutResId(conf);
        setupLayout(layoutMode);
        setupViews();

        // The receivers are registered after the views exist, as they report into
        // taskManager.opCallback, which drives the panels.
        appReceiver = new AppReceiver(this);
        appReceiver.register();
        IntentFilter media = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        media.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        media.addAction(Intent.ACTION_MEDIA_REMOVED);
        media.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file: URI as their data; a filter without this scheme would
        // only match intents that have no data, so none of these would arrive.
        media.addDataScheme("file");
        registerReceiver(mountReceiver = new MountReceiver(taskManager.opCallback), media);
        // The volume callback that onDestroy unregisters is only looked for from this API level
        // up.
        if (Build.VERSION.SDK_INT >= 30)
            StorageRegistrar.register(this, taskManager.opCallback);
        new StartupCleanupTask().start(this, helper);
        new CacheCleanTask(this).start(this, helper);
        // The launch intent is resolved into the current panel; an intent without data lands in
        // the home folder.
        openIntent(getIntent());
        // The second panel receives an empty Intent under index 1, so IntentTask fills it without
        // touching panel 0.
        if (taskManager.states[1] != null)
            new IntentTask(1, new Intent(), null, false, true).start(this, helper);
        showRootWarning();
    }

    /** With root on, the root warning, at start and after the settings change, until "don't show again". */
    public final void showRootWarning() {
        if (DeviceFlags.shellMode != 0 && !DeviceFlags.isDontShow(32))
            BaseDialog.showSafely(new RootWarningDialog(taskManager, this).dialog);
    }

    @Override
    public void onDestroy() {
        if (instance == this)
            instance = null;
        // Each registration from onCreate is undone here, the null checks covering a create that
        // stopped early.
        if (appReceiver != null)
            appReceiver.unregister();
        if (mountReceiver != null)
            unregisterReceiver(mountReceiver);
        // The cast is needed because opCallback keeps the callback in a field this code does not
        // type as StorageVolumeCallback.
        if (taskManager.opCallback.volumeCallback != null)
            getSystemService(StorageManager.class).unregisterStorageVolumeCallback(
                    (StorageManager.StorageVolumeCallback) taskManager.opCallback.volumeCallback);
        // Leaving the app clears the log and abandoned installer sessions.
        if (isFinishing())
            startService(new Intent(this, ZArchiverClearTemp.class));
        // super.onDestroy runs after the receivers are gone and the clean-up service is started.
        super.onDestroy();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Install results arrive as new intents with this action; they are handled and returned
        // from before setIntent, so getIntent keeps the last open request.
        if (intent != null && "ru.dornezo.zarchiver.APP_INSTALL_RESULT".equals(intent.getAction())) {
            onInstallResult(intent);
            return;
        }
        // setIntent makes later getIntent calls see this intent rather than the launch one.
        setIntent(intent);
        openIntent(intent);
    }

    /**
     * The installer's status of an install started here (ApkInstaller): its confirmation screen,
     * or the end, which closes the install view; an installed .xapk's OBB files are extracted then.
     */
    public final void onInstallResult(Intent intent) {
        // A missing status extra gives -1, which is neither pending nor success, so it takes the
        // failure branch and its message.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -1);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            // resolveActivity returns null when nothing can handle the intent; then nothing is
            // started and the method just returns.
            ComponentName target = confirm == null ? null : confirm.resolveActivity(getPackageManager());
            // only the system's confirmation, never one of this app's screens or a URI grant
            if (target != null && !target.getPackageName().startsWith("ru.dornezo")
                    && !BitFlags.hasAnyFlag(confirm.getFlags(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
                startActivity(confirm);
            return;
        }
        // Runs before the success and failure branches, so both end the install view.
        taskManager.stopMatching(12, 0, false);
        // The result's data URI names the installed package file; without it no OBB extraction can
        // follow.
        ArchivePath path = intent.getData() == null ? null : new ArchivePath(intent.getData());
        if (status == PackageInstaller.STATUS_SUCCESS) {
            // The name is lower-cased first, so "Game.XAPK" matches as well as "game.xapk".
            if (path != null && path.path.toLowerCase().endsWith(".xapk"))
                new ExtractTask(taskManager.opCallback.serviceClient, path).start(this, helper);
            else
                ZApp.showMessage(R.string.MES_INSTALL_APP_DONE);
            return;
        }
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        ZApp.showMessage(getString(R.string.MES_INSTALL_APP_FAILED) + (message != null ? ": " + message : ""));
        // After a failure the installer sessions this app left open are abandoned, through
        // BackgroundTask.execute rather than inline here.
        BackgroundTask.execute(() -> ApkInstaller.abandonSessions(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // InstallApkDlg got the install permission: the same package or split APKs again.
        if (requestCode == 1203 && resultCode == RESULT_OK && data != null)
            taskManager.opCallback.install(this, data.getParcelableExtra("apk_path"),
                    data.getParcelableExtra("dir_path"), data.getStringArrayExtra("name_list"));
        // FixStorageDialog's grant of a volume's tree: kept, and the folder listed through it.
        if ((requestCode == 105 || requestCode == 106) && resultCode == RESULT_OK && data != null && data.getData() != null) {
            // A persistable grant outlives the process, so the volume's tree stays reachable after
            // a restart.
            getContentResolver().takePersistableUriPermission(data.getData(),
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // The reader is initialised again after the grant and before findVolume is asked about
            // the current path.
            ApkInfoReader.init(this);
            // A volume that can't be read as files (flag 4) is listed through the new grant.
            ArchivePath at = currentState().currentPath;
            // Only a file path is looked up; an archive or plugin path gets no volume and so no
            // SAF path.
            ApkInfoReader.VolumeInfo volume = at.isFile() ? ApkInfoReader.findVolume(at.path) : null;
            ArchivePath saf = volume != null ? volume.toSafPath(at.path) : null;
            // With no SAF path, openPath is null and isSorting is true, so the current folder is
            // reloaded in place; otherwise the SAF path is opened as a new folder from the top.
            reloadFolder(null, saf, saf == null);
        }
    }

    /** Resolves a start, shortcut or view intent to a folder or archive; else the home folder. */
    public final void openIntent(Intent intent) {
        // Replacing null lets intent.getData() and IntentTask work without a null check.
        if (intent == null)
            intent = new Intent();
        // Always the current panel's index; the second panel's start intent is sent from onCreate
        // instead.
        new IntentTask(taskManager.index, intent, intent.getData(), false, true).start(this, helper);
    }

    public final ArchiveActivity currentState() {
        return taskManager.getCurrentState();
    }

    public final void setupLayout(int resId) {
        setContentView(resId);

        filePanel = findViewById(R.id.fp);
        filePanel.setOnListRefreshListener(this);
        filePanel.setOnPageChangedListener(this);
        // Swiping between pages is only enabled when a second panel state exists.
        filePanel.setPageChangeEnable(taskManager.states[1] != null);
        // The refresh circle doubles as loadingView, which onTaskResult hides when a listing
        // result arrives.
        android.widget.ImageView circle = new android.widget.ImageView(this);
        circle.setImageResource(R.drawable.ic_refresh);
        filePanel.setCircleView(circle);
        loadingView = circle;

        ActionBar bar = getActionBar();
        // The TV layout has no custom action bar view: the title comes from the layout's rlTitle
        // and there is no search view, so onCreateOptionsMenu shows the search menu item instead.
        boolean tv = resId == R.layout.dlg_main_list_tv;
        if (bar != null && !tv) {
            bar.setCustomView(R.layout.ctm_navigate);
            navigateView = bar.getCustomView();
            searchView = navigateView.findViewById(R.id.svSearch);
        } else {
            navigateView = findViewById(R.id.rlTitle);
            searchView = null;
            if (tv)
                setupActionBarButtons(bar);
        }
        titleView = navigateView;

        // Layouts that show storage info inline contain tvStorage; the others get extend_info as a
        // sliding view, and onExtendShow fills its folder size when it is shown.
        if (findViewById(R.id.tvStorage) == null) {
            ConstraintLayout extendView = (ConstraintLayout) LayoutInflater.from(this)
                    .inflate(R.layout.extend_info, filePanel, false);
            extendView.setBackgroundColor(ThemeUtils.getColorAttr(this, android.R.attr.colorBackground));
            extendView.setElevation(25);
            filePanel.setExtendView(extendView);
            filePanel.setOnExtendShowListener(this);
        }
    }

    public final void setupViews() {
        ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
            bar.setDisplayShowCustomEnabled(true);
            bar.setDisplayShowTitleEnabled(false);
        }
        if (searchView != null) {
            // With an overflow menu the search field is hidden and the Search menu item takes its
            // place.
            searchView.setVisibility(DeviceUtils.usesOverflowMenu(this) ? View.GONE : View.VISIBLE);
            searchView.setOnCloseListener(new SearchCloseListener(this));
            searchView.setOnSearchClickListener(new ArchiveOpenClickListener(this));
            searchView.setOnQueryListener(new ArchiveSearchListener(this));
        }
        if (navigateView != null) {
            View v = navigateView.findViewById(R.id.rlNavigation);
            if (v != null)
                v.setOnClickListener(new ArchiveMenuClickListener(this, v));
        }
        setupBackground(filePanel);

        filePanel.setFastScrollEnabled(DeviceFlags.isSet(32768));
        filePanel.setOnItemClickListener(this);
        filePanel.setOnItemLongClickListener(this);
        filePanel.setOnItemSelectChanged(this);

        ListView lv = findViewById(R.id.lvFavorite);
        if (lv != null) {
            lv.setAdapter(new PathListAdapter(this, false, false));
            ThemeUtils.styleListView(lv);
            lv.setOnItemClickListener(new ArchiveItemClickListener(this));
            lv.setOnItemLongClickListener(new ArchiveItemLongClickListener(this));
        }

        fabMenu = findViewById(R.id.ibAction);
        if (fabMenu != null) {
            // Hidden until setFabAction gives it an action.
            fabMenu.setVisibility(View.GONE);
            fabMenu.setTransparent(DeviceFlags.isSet(16));
            fabMenu.setAnimated(DeviceFlags.isSet(32));
            fabMenu.setClosedOnTouchOutside(true);
            fabMenu.setOnMenuButtonClickListener(new FabClickListener(this));
            fabMenu.setOnMenuToggleListener(new FabStateListener(this));
        }
    }

    /** Shows the action button for one action (its id is the tag), or hides it with 0. */
    public final void setFabAction(int actionId, int iconRes) {
        if (fabMenu == null)
            return;
        // The tag holds the action id as a boxed Integer; onSelectionChanged compares against it
        // before hiding the button.
        fabMenu.setTag(actionId == 0 ? null : actionId);
        // An icon of 0 leaves the current image, so setFabAction(0, 0) only clears the tag and
        // hides the button.
        if (iconRes != 0)
            fabMenu.setMenuButtonImageResource(iconRes);
        fabMenu.setVisibility(actionId == 0 ? View.GONE : View.VISIBLE);
    }

    /** The action button's action: the menu item with that id. */
    public void onFabAction(int actionId) {
        // The tool action opens the file menu for the current selection; any other id goes through
        // onMenuAction, whose return value is dropped.
        if (actionId == R.id.bMenuTool) {
            showFileMenu(getSelection(), null);
            return;
        }
        onMenuAction(actionId);
    }

    /**
     * Loads a folder (or archive folder) into the current panel: openPath null reloads the current
     * one, selectName is the entry to scroll to, isSorting keeps the list position.
     */
    public final void reloadFolder(String selectName, ArchivePath openPath, boolean isSorting) {
        ArchiveActivity state = currentState();
        // Tasks helper tracks under 10 for this panel's id are cancelled before another listing is
        // started.
        helper.cancelTasks(10, 1, state.id);
        // The query is kept and the view is not reset, as the new listing redraws the page.
        if (state.isSearching())
            stopSearch(state, true, false);
        ArchivePath path = openPath != null ? openPath : state.currentPath;
        setPathTitle(navigateView, path.path);

        // -1 means no saved position; only a re-sort or refresh keeps where the list was.
        int position = isSorting ? filePanel.getListPosition() : -1;
        // Hidden files are listed with flag 32; 64 builds the fast-scroll index.
        int flags = (state.sortDesc ? 32 : 0) | 64;
        if (isSorting)
            flags |= 16;
        // A folder that is opened (not refreshed or re-sorted) animates its list when Animation is on.
        else if (openPath != null)
            flags |= 128;
        // The list size is only measured when an entry is to be scrolled into view.
        Point size = selectName != null ? filePanel.getListSize() : null;
        BaseFileListAdapter adapter = filePanel.getAdapterAt(state.id);
        // The path is copied so the task never holds the state's own object; openPath == null
        // tells it the current folder is being reloaded, and the adapter's present items go along
        // with it.
        new DirectoryListTask(state, new ArchivePath(path), openPath == null, selectName, position, flags, size,
                adapter == null ? null : adapter.items).start(this, helper);
    }

    /**
     * Opens a plugin's file or an archive's entry through the service, which fetches or extracts a
     * copy and opens that; any other path in the current panel.
     */
    public final void open(ArchivePath path, int flags) {
        // Plugin and archive paths are handed to the service; anything else is listed in the
        // current panel.
        if (path.isPlugin() || path.isArchive())
            taskManager.opCallback.serviceClient.openArchive(path, flags);
        else
            reloadFolder(null, path, false);
    }

    public final void updateFolderInfo(boolean enableFolderSize) {
        ArchiveActivity state = currentState();
        String textSize = getString(R.string.FINFO_SIZE);
        // folderSize -2 means still being computed and -1 means unknown; for example 1048576 would
        // be formatted by formatSize after the FINFO_SIZE label.
        if (state.folderSize == -2L || !enableFolderSize)
            textSize += " ...";
        else if (state.folderSize == -1L)
            textSize += " ---";
        else
            textSize = TextHelper.formatSize(state.folderSize, 1, textSize);

        // A storageTotal of -1 means free space is not known yet, so earlier tasks under 4 are
        // cancelled and one is started; onTaskResult's case 6 stores free and total on the state.
        if (enableFolderSize && state.storageTotal == -1) {
            helper.cancelTasks(4, 0, -1);
            new ArchiveOpenTask(state.currentPath, state.id).start(this, helper);
        }
        String textFree = getString(R.string.FINFO_FREE_SPACE);
        if (enableFolderSize && state.storageTotal != -1)
            textFree += " " + TextHelper.formatSize(state.storageFree, 1, null)
                    + "/\n" + TextHelper.formatSize(state.storageTotal, 1, null);
        else
            textFree += " ...";
        String textType = getString(R.string.FINFO_TYPE) + " " + getString(R.string.FINFO_TYPE_FOLDER);
        String textName = getString(R.string.FINFO_TYPE_FOLDER) + ": " + state.currentPath.getDisplayName();
        updateStorageInfo(textType, textFree, textName, textSize, 0L, 0L);

        // With the sliding info view the size is loaded lazily: the tag is set to the lock once a
        // size is known, so onExtendShow returns early, and to null while pending, so showing the
        // view starts the size task.
        if (enableFolderSize) {
            if (filePanel.extendView != null)
                filePanel.setTag(state.folderSize != -2L ? state.lock : null);
            else if (state.folderSize == -2L) {
                helper.cancelTasks(3, 0, -1);
                new ActionTask(state.currentPath, state.id).start(this, helper);
            }
        }
    }

    @Override
    public final void onExtendShow() {
        // A non-null tag means the size is known or already requested for this showing.
        if (filePanel.getTag() != null)
            return;
        ArchiveActivity state = currentState();
        // The tag is set before the task starts, so showing the view again does not start a second
        // one.
        filePanel.setTag(state.currentPath);
        TextView text = findViewById(R.id.tvFolderSize);
        if (text == null)
            return;
        text.setText(getString(R.string.FINFO_SIZE) + " ...");
        helper.cancelTasks(3, 0, -1);
        new ActionTask(state.currentPath, state.id).start(this, helper);
    }

    @Override
    public final void onListRefresh(int panel) {
        // Cached thumbnails are dropped so the refreshed list loads them again.
        if (thumbnailLoader != null)
            thumbnailLoader.trimCache(0);
        // While searching, a pull-to-refresh leaves the results as they are.
        if (!currentState().isSearching())
            reloadFolder(null, null, true);
    }

    @Override
    public void onPageChanged(int page) {
        // Pages outside the states array, or a missing second panel, are ignored.
        if (page < 0 || page >= taskManager.states.length || taskManager.states[page] == null)
            return;
        // The index changes first, since currentState() and updateFolderInfo read it.
        taskManager.index = page;
        setPathTitle(navigateView, currentState().currentPath.path);
        filePanel.setMessage(currentState().getMessageResId());
        updateFolderInfo(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The loader is only needed when a bit of this mask is set in viewFlags; it is created
        // once and restarted on each onStart.
        if ((DeviceFlags.viewFlags & 0x3F0000) != 0) {
            if (thumbnailLoader == null)
                thumbnailLoader = new ImageLoader(this);
            thumbnailLoader.start(this, DeviceFlags.density);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The argument is twice the visible item count, for example 40 with 20 rows on screen.
        if (thumbnailLoader != null)
            thumbnailLoader.stop(filePanel.getListMaxVisibleItemCount() * 2);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Settings changed elsewhere are read again, and the list follows them.
        if (DeviceFlags.changed != 0) {
            DeviceFlags.load(this, false, null);
            appReceiver.sendSettings();
            // An archive is listed again, as its names may take another code page.
            ArchiveCacheManager.getInstance().clearCache();
            showRootWarning();
            for (ArchiveActivity state : taskManager.states)
                if (state != null)
                    state.applyViewSettings();
            // Listed in place (isSorting true), so the scroll position survives the settings
            // change.
            reloadFolder(null, null, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both menus are inflated into one; invalidateOptionsMenu after each listing re-runs this
        // so the comment item follows the current path.
        getMenuInflater().inflate(R.menu.toolbar_default, menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        ArchivePath path = currentState().currentPath;
        menu.findItem(R.id.bArchiveComment).setVisible(path.isArchive());
        if (searchView == null || DeviceUtils.usesOverflowMenu(this))
            menu.findItem(R.id.bSearch).setVisible(true);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return onMenuAction(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** Carries out a toolbar or menu item; false when the id isn't one of them. */
    public boolean onMenuAction(int id) {
        ArchiveActivity state = currentState();
        if (id == android.R.id.home) {
            goUp();
            return true;
        }
        if (id == R.id.bSearch) {
            if (searchView != null) {
                searchView.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
            }
            return true;
        }
        if (id == R.id.bMenuViewMode) {
            ViewOptionsPopup popup = new ViewOptionsPopup(this, state.viewMode, state.sortDesc, state.sortBy);
            popup.optionsListener = new ViewOptionsPopup.OnOptionsChangeListener() {
                @Override
                public void onOptionsChanged(int viewMode, int sortBy, boolean showHidden) {
                    // The panel is read when the popup reports, not when it opened, so the options
                    // apply to whichever panel is current then.
                    ArchiveActivity current = currentState();
                    // Icons are rebuilt only when the view mode actually changed.
                    if (current.viewMode != viewMode)
                        FileIconCache.rebuildIcons(ZArchiver.this, DeviceFlags.getDisplayType(),
                                viewMode == R.layout.item_file_grid);
                    current.viewMode = viewMode;
                    current.sortBy = sortBy;
                    current.sortDesc = showHidden;
                    reloadFolder(null, null, true);
                }
            };
            popup.showAt(getWindow(), findViewById(R.id.bMenuViewMode));
            return true;
        }
        if (id == R.id.bMultiSelect) {
            BaseFileListAdapter adapter = filePanel.getListAdapter();
            if (adapter != null) {
                // Toggles: with 5 items and all 5 selected the selection is cleared; with 3 of 5
                // everything is selected.
                if (adapter.getSelectedPositions().length == adapter.items.getItemCount())
                    adapter.clearSelection();
                else
                    adapter.selectAll();
            }
            return true;
        }
        if (id == R.id.bMenuTool) {
            showFileMenu(getSelection(), null);
            return true;
        }
        if (id == R.id.bArchiveComment) {
            if (state.currentPath.isArchive())
                taskManager.opCallback.showComment(this, state.currentPath);
            return true;
        }
        if (id == R.id.bSettings) {
            startActivity(new Intent(this, SettingsDlg.class));
            return true;
        }
        if (id == R.id.bAbout) {
            startActivity(new Intent(this, AboutDlg.class));
            return true;
        }
        if (id == R.id.bExit) {
            // Exit finishes the activity; onDestroy then starts the temp-clearing service because
            // isFinishing() is true.
            finishCompat();
            return true;
        }
        return false;
    }

    /** Selected positions of the current panel; empty when nothing is selected. */
    public final int[] getSelection() {
        BaseFileListAdapter adapter = filePanel.getListAdapter();
        // Without an adapter an empty array is returned, which showFileMenu treats as no
        // selection.
        return adapter == null ? new int[0] : adapter.getSelectedPositions();
    }

    /** The file menu for the given positions of the current panel. */
    public final void showFileMenu(int[] positions, Point hint) {
        // No positions means the folder's own menu; mode 0 here is the long-press menu, while
        // onItemClick passes 1 for the click menu.
        if (positions == null || positions.length == 0) {
            taskManager.opCallback.showFolderMenu(this, hint);
            return;
        }
        MenuBuilder.showFileMenu(this, taskManager, currentState(), 0, positions, hint);
    }

    public final void goUp() {
        ArchiveActivity state = currentState();
        // While searching, "up" only leaves the search, clearing the query and redrawing the
        // folder.
        if (state.isSearching()) {
            stopSearch(state, false, true);
            return;
        }
        ArchivePath path = new ArchivePath(state.currentPath);
        // The name of the folder being left is passed to reloadFolder, so the parent list scrolls
        // to it; at the top moveToParent returns false and nothing happens.
        String prev = path.getDisplayName();
        if (path.moveToParent())
            reloadFolder(prev, path, false);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is acted on at key-up only; key-down goes to the default handling.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            ArchiveActivity state = currentState();
            BaseFileListAdapter adapter = filePanel.getListAdapter();
            // Order matters: a selection is cleared first, then the app closes at the top level
            // outside a search, and otherwise goUp runs, which also ends a search.
            if (adapter != null && adapter.getSelectedPositions().length > 0)
                adapter.clearSelection();
            else if (!state.isSearching() && state.isAtTopLevel())
                finishCompat();
            else
                goUp();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ArchiveActivity state = currentState();
        FileItem item;
        ArchivePath path;
        // Item and path are read under the panel's lock, as listing and search results replace
        // these lists; a position outside the current list is ignored.
        synchronized (state.lock) {
            if (state.isSearching()) {
                if (position < 0 || position >= state.searchResults.size())
                    return;
                SearchItem hit = state.searchResults.get(position);
                item = hit;
                // A search hit carries its own folder node, while a normal entry lives in the
                // current path.
                path = new ArchivePath(hit.node);
            } else {
                if (position < 0 || position >= state.entries.size())
                    return;
                item = state.entries.get(position);
                path = new ArchivePath(state.currentPath);
            }
        }
        if (item.isUpEntry()) {
            goUp();
            return;
        }
        path.appendPath(item.name);
        // The entry's link target rides along as the path's suffix.
        path.suffix = item.linkTarget;
        if (item.isFolder()) {
            reloadFolder(null, path, false);
            return;
        }
        // A local archive opens inside the app as a folder; other files open with their app.
        byte type = item.getType();
        // The archive is opened at its root "/" under the "arch" scheme in this panel.
        if (path.isLocal() && (BitFlags.isArchiveType(type) || type == 2) && DeviceFlags.hasFeature(4096)) {
            reloadFolder(null, new ArchivePath("arch", path.path, "/"), false);
            return;
        }
        // A package (an APK, with the split APKs selected with it, .apks, .xapk) shows the click
        // menu: install, open, view, extract. So does any file without "archives as folders"
        // (4096): Open with its "open as" arrow, and View and Extract for archives.
        if (type == 6 || type == 20 || !DeviceFlags.hasFeature(4096)) {
            MenuBuilder.showFileMenu(this, taskManager, state, 1, positionsFor(position), filePanel.getClickPoint());
            return;
        }
        // An encrypted entry (flags 28) asks for its archive's password first. The size goes into
        // the URI handed out (a root file is served through a proxy of that length).
        new OpenArchiveTask(path, item.size, item.flags == 28, 0, state.sortBy, state.mode).start(this, helper);
    }

    @Override
    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // The long press is always consumed, so no click follows it.
        showFileMenu(positionsFor(position), filePanel.getClickPoint());
        return true;
    }

    /** The selection when it holds this position, else the position alone. */
    public final int[] positionsFor(int position) {
        // Example: with {2, 5} selected, position 5 returns {2, 5} and position 7 returns {7}.
        int[] selected = getSelection();
        for (int p : selected)
            if (p == position)
                return selected;
        return new int[]{position};
    }

    @Override
    public final void onSelectionChanged(int mode, int count, boolean immediate) {
        // With a selection the action button opens the file menu for it.
        if (count > 0)
            setFabAction(R.id.bMenuTool, R.drawable.ic_menu_tools);
        else if (fabMenu != null && Integer.valueOf(R.id.bMenuTool).equals(fabMenu.getTag()))
            setFabAction(0, 0);
    }

    @Override
    public final void onProgress(int progress) {
        // Only a progress of 0 from a multi-threaded loader pushes the visible range to the
        // adapter.
        if (progress != 0 || thumbnailLoader == null || !thumbnailLoader.multiThreaded)
            return;
        BaseFileListAdapter adapter = filePanel.getListAdapter();
        if (adapter != null)
            adapter.setVisibleRange(filePanel.getListPosition(), filePanel.getListMaxVisibleItemCount());
    }

    /** Searches path (the current folder) for query with the chips' filters. */
    public final void navigate(ArchivePath path, String query, String[] tags, boolean cached) {
        ArchiveActivity state = currentState();
        // Switching folder keeps the panel's mode and provider type.
        if (!path.equals(state.currentPath))
            state.setCurrentPath(path, state.mode, state.providerType);
        // Bit 1 of flags marks the panel as searching; stopSearch clears it, and the results list
        // starts empty for case 18 to fill.
        synchronized (state.lock) {
            state.searchQuery = query;
            state.searchFilters = tags;
            state.searchFlags = 0;
            state.searchResults = new SearchResultList(0);
            state.statusMessage = 0;
            state.flags |= 1;
        }
        state.view = filePanel;
        filePanel.updatePage(state, thumbnailLoader, 0, 0);
        // cached skips the search task and only redraws; otherwise tasks under 13 are cancelled
        // before a new one starts.
        if (!cached) {
            helper.cancelTasks(13, 0, -1);
            new ListEntriesTask(state, query, tags).start(this, helper);
        }
    }

    /** Leaves the search of the panel with this id; keepQuery keeps its text, resetView shows the folder. */
    public final void showTab(int id, boolean keepQuery, boolean resetView) {
        ArchiveActivity state = taskManager.states[id];
        if (state != null)
            stopSearch(state, keepQuery, resetView);
    }

    public final void stopSearch(ArchiveActivity state, boolean keepQuery, boolean resetView) {
        // Cancels the same task kind that navigate starts, so no result arrives after the search
        // is left.
        helper.cancelTasks(13, 0, -1);
        synchronized (state.lock) {
            // keepQuery leaves query, filters and results in place, so the same search can be
            // shown again.
            if (!keepQuery) {
                state.searchQuery = null;
                state.searchFilters = null;
                state.searchFlags = 0;
                state.searchResults = null;
            }
            state.flags &= ~1;
        }
        hideProgressBar();
        if (searchView != null && !keepQuery)
            searchView.reset();
        if (resetView)
            filePanel.updatePage(state, thumbnailLoader, 0, 0);
    }

    public static void onPathItemClick(ZArchiver archiver, AdapterView<?> parent, int position) {
        // A null parent is ignored; the item's path opens in the current panel.
        if (parent == null)
            return;
        PathItem item = (PathItem) parent.getItemAtPosition(position);
        if (item != null)
            archiver.reloadFolder(null, new ArchivePath(item.path), false);
    }

    /** A long press on a place has no action of its own: not handled. */
    public static boolean onPathItemLongClick(ZArchiver archiver, AdapterView<?> parent, int position) {
        return false;
    }

    @Override
    public void onTaskResult(LifecycleHelper.TaskResult msg) {
        if (msg == null)
            return;
        switch (msg.getType()) {
            // A message text wins over a message resource id.
            case 4: {
                OpenResult result = (OpenResult) msg;
                if (result.message != null)
                    ZApp.showMessage(result.message);
                else if (result.messageId != 0)
                    ZApp.showMessage(result.messageId);
                break;
            }
            case 6: {
                ArchiveTask result = (ArchiveTask) msg;
                // result.mode is used as the panel index; a panel that is not current only stores
                // the figures, which updateFolderInfo shows after a page change.
                ArchiveActivity state = stateById(result.mode);
                if (state == null || result.info == null)
                    break;
                state.storageFree = result.info.free;
                state.storageTotal = result.info.total;
                if (state == currentState()) {
                    String textFree = getString(R.string.FINFO_FREE_SPACE)
                            + " " + TextHelper.formatSize(result.info.free, 1, null)
                            + "/\n" + TextHelper.formatSize(result.info.total, 1, null);
                    // Used space is total minus free: 64 GB total with 16 GB free passes 48 GB.
                    updateFreeSpace(textFree, result.info.total - result.info.free, result.info.total);
                }
                break;
            }
            case 7: {
                DirectoryResult result = (DirectoryResult) msg;
                ArchiveActivity state = stateById(result.index);
                if (state == null)
                    break;
                state.folderSize = result.size;
                TextView text = findViewById(R.id.tvFolderSize);
                if (text != null && state == currentState())
                    text.setText(result.size != -1
                            ? TextHelper.formatSize(result.size, 1, getString(R.string.FINFO_SIZE))
                            : getString(R.string.FINFO_SIZE) + " ---");
                break;
            }
            case 8: {
                LoadState result = (LoadState) msg;
                // The loading circle is hidden for every listing result, including one without
                // items.
                loadingView.setVisibility(View.GONE);
                ArchiveActivity state = stateById(result.listId);
                if (state == null || result.items == null)
                    break;
                // The search is dropped, query included, before the entries are replaced.
                if (state.isSearching())
                    stopSearch(state, false, false);
                synchronized (state.lock) {
                    state.entries = result.items;
                }
                // When either bit of 768 is set, a search task is run over the new items.
                if (BitFlags.hasAnyFlag(result.flags, 768))
                    new SearchTask(result.path, result.items, result.flags, state.searchOrder).start(this, helper);
                // The read-only mark lasts only while the listing is of that same folder; listing
                // any other folder clears it.
                if (!result.path.equals(readOnlyFolder))
                    readOnlyFolder = null;
                state.setCurrentPath(result.path, readOnlyFolder != null ? 4 : result.writeAccess, result.providerType);
                // A volume that still waits for an access grant asks for it.
                if (result.storageVolume != null && state == currentState())
                    FixStorageDialog.show(taskManager, this, 0, 0, result.storageVolume, 0, null);
                state.view = filePanel;
                filePanel.updatePage(state, thumbnailLoader, result.firstVisible, result.flags);
                if (state == currentState()) {
                    setPathTitle(navigateView, state.currentPath.path);
                    invalidateOptionsMenu();
                    updateFolderInfo(true);
                }
                break;
            }
            case 12: {
                IntentResult result = (IntentResult) msg;
                if (result.target == null)
                    break;
                // Set before reloadFolder, so the listing result that follows marks the folder
                // with write access 4.
                readOnlyFolder = result.readOnly ? result.target : null;
                int index = taskManager.index;
                // reloadFolder works on currentState(), so the index is switched to the target
                // panel for the call and restored: with panel 0 current and typeIndex 1, panel 1
                // loads and index goes back to 0.
                taskManager.index = result.typeIndex;
                reloadFolder(result.displayName, result.target, false);
                taskManager.index = index;
                break;
            }
            case 17: {
                int progress = ((ProgressEvent) msg).progress;
                // 100 or more ends the bar; below that the percentage is scaled to 0..10000, so 37
                // becomes 3700.
                if (progress >= 100) {
                    hideProgressBar();
                    ArchiveActivity state = stateById(((ProgressEvent) msg).position);
                    if (state != null && state == currentState())
                        filePanel.setMessage(state.getMessageResId());
                } else
                    setProgressCompat(progress * 10000 / 100);
                break;
            }
            case 19: {
                // Temp copies of opened entries that changed since: their pair is cleared.
                for (java.io.File file : ((ArchiveListResult) msg).files)
                    new FileHashCleanupTask(0, file.getAbsolutePath()).start(this, helper);
                break;
            }
            case 15: {
                // an installed .xapk's OBB files (ExtractTask): 1 handed to the service, 2 needs Android/obb access
                ExtractResult result = (ExtractResult) msg;
                // Result 3 without an error text shows the generic install-failed message; result
                // 2 opens the storage-access dialog for the destination folder.
                if (result.error != null || result.result == 3)
                    ZApp.showMessage(result.error != null ? result.error : getString(R.string.MES_INSTALL_APP_FAILED));
                else if (result.result == 2)
                    FixStorageDialog.show(taskManager, this, 0, 1, null, 1, result.destination.path);
                else
                    ZApp.showMessage(R.string.MES_INSTALL_APP_DONE);
                break;
            }
            case 18: {
                SearchResult result = (SearchResult) msg;
                // result.position is the panel index; hits are added only while that adapter still
                // uses the search layout, so hits arriving after the search ended are dropped.
                BaseFileListAdapter fla = filePanel.getAdapterAt(result.position);
                if (fla == null || fla.getLayoutId() != R.layout.item_file_search)
                    break;
                fla.items.add(result.item);
                fla.notifyDataSetChanged();
                // The empty-list message is cleared once a hit arrives.
                filePanel.setMessage(0);
                break;
            }
        }
    }

    public final ArchiveActivity stateById(int id) {
        // An index outside the array gives null, and so does a missing second panel.
        return id >= 0 && id < taskManager.states.length ? taskManager.states[id] : null;
    }
}
