package ru.dornezo.zarchiver;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.preference.PreferenceFragment;

import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import ru.dornezo.zarchiver.activity.SettingsDlg;
import ru.dornezo.zarchiver.service.ZArchiverService;
import app.archiveinfo.MenuEntry;
import app.device.DeviceFlags;
import app.filelist.BaseFileListAdapter;
import rikka.shizuku.Shizuku;
import standin.ShizukuService;
import storage.ApkInfoReader;
import xx.helldevs.hellarchiver.R;

/**
 * The host's part (Robolectric plays the device): a mounted primary storage, starting the app's
 * screens, and letting the main looper and the app's background tasks run. Used by the start
 * (AppLauncher) and the tests.
 */
public final class Host {
    private Host() {
    }

    /** A mounted, writable primary storage in a new temp folder, as a device's /sdcard. */
    public static File setUpStorage() throws Exception {
        File sd = new File(Files.createTempDirectory("host").toFile(), "sdcard");
        sd.mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageDirectory(sd.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(sd.getPath());
        StorageVolume volume = new StorageVolume("emulated", sd, sd, "Internal storage", true, false, true,
                false, false, 0L, UserHandle.getUserHandleForUid(Process.myUid()), null, null, Environment.MEDIA_MOUNTED);
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(volume);
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        ApkInfoReader.init(app);
        // Animations off: under Robolectric an animation advances only when a test steps the clock.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("bGUIAnimation", false).commit();
        // The settings read the home folder from the storage.
        DeviceFlags.load(app, true, null);
        return sd;
    }

    /**
     * Shizuku runs (stubs/standin/ShizukuService): its binder is handed to the app's client library
     * as Shizuku's provider does when Shizuku sends it.
     */
    public static void startShizuku() {
        Shizuku.onBinderReceived(new ShizukuService(), app().getPackageName());
    }

    /** The service the last startService made. */
    public static ZArchiverService service;

    /**
     * Creates the app's ZArchiverService, as the system does when a screen binds to it, and hands
     * its own binder to bindService (Robolectric itself binds with a null binder).
     */
    public static ZArchiverService startService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ZArchiverService.class);
        service = Robolectric.buildService(ZArchiverService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ZArchiverService.class),
                service.onBind(intent));
        return service;
    }

    /** Delivers a PendingIntent of the service (a notification action) as the system would. */
    public static void sendToService(PendingIntent pending) {
        service.onStartCommand(shadowOf(pending).getSavedIntent(), 0, 1);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The controller of the main screen startMain started, to drive its lifecycle. */
    public static ActivityController<ZArchiver> mainController;

    /** Starts the main screen as the launcher does and waits until its first folder is listed. */
    public static ZArchiver startMain() {
        startService();
        ActivityController<ZArchiver> c = mainController = Robolectric.buildActivity(ZArchiver.class).setup();
        ZArchiver za = c.get();
        waitFor(() -> za.filePanel.getListAdapter() != null);
        return za;
    }

    /** Runs the main looper, letting background tasks post back, until the condition holds (10 s at most). */
    public static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** Lets posted work run for a while. */
    public static void idle(long ms) {
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Waits until the service runs no task and the screen shows no progress dialog. */
    public static boolean idle(ZArchiver za) {
        return waitFor(() -> {
            for (Object task : service.tasks)
                if (task != null)
                    return false;
            return za.taskManager.findListener(-1, 2, -1) == null;
        });
    }

    /** Names in the main screen's current list, without the ".." entry. */
    public static List<String> names(ZArchiver za) {
        BaseFileListAdapter a = za.filePanel.getListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++)
            if (!a.getItem(i).isUpEntry())
                out.add(a.getItem(i).name);
        return out;
    }

    /** Position of the entry in the main screen's current list, -1 when it isn't there. */
    public static int indexOf(ZArchiver za, String name) {
        BaseFileListAdapter a = za.filePanel.getListAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).name.equals(name))
                return i;
        return -1;
    }

    /** Position of the entry in the main screen's current list; fails when it isn't there. */
    public static int position(ZArchiver za, String name) {
        int i = indexOf(za, name);
        if (i < 0)
            throw new AssertionError("no entry " + name + " in " + names(za));
        return i;
    }

    /** Taps the entry in the main screen's current list. */
    public static void click(ZArchiver za, String name) {
        za.filePanel.pages[za.filePanel.currentPage].performItemClick(null, position(za, name), 0);
    }

    /** Opens the last entry's long-press menu, the others selected first by their icons. */
    public static void longPress(ZArchiver za, String... names) {
        AbsListView lv = za.filePanel.pages[za.filePanel.currentPage];
        if (names.length > 1)
            for (String name : names)
                za.filePanel.getListAdapter().getView(position(za, name), null, lv).findViewById(R.id.icon).performClick();
        int pos = position(za, names[names.length - 1]);
        lv.getOnItemLongClickListener().onItemLongClick(lv, za.filePanel.getListAdapter().getView(pos, null, lv), pos, pos);
        idle(50);
    }

    /** The next activity the app starts; fails when none starts within 10 s. */
    public static Intent startedActivity() {
        Intent[] started = new Intent[1];
        if (!waitFor(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null))
            throw new AssertionError("no activity started");
        return started[0];
    }

    /** Picks the place with this name in the list the title opens. */
    public static void openPlace(ZArchiver za, String name) {
        za.navigateView.findViewById(R.id.rlNavigation).performClick();
        ListView lv = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names.add(((app.archiveinfo.PathItem) lv.getAdapter().getItem(i)).name);
            if (names.get(i).equals(name)) {
                lv.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no place " + name + " in " + names);
    }

    /** Picks a header in the settings list that the intent starts, as the user does, and returns its page. */
    public static PreferenceFragment settingsPage(Intent start, int header) {
        SettingsDlg a = Robolectric.buildActivity(SettingsDlg.class, start).setup().get();
        a.getListView().performItemClick(null, header, header);
        shadowOf(Looper.getMainLooper()).idle();
        a.getFragmentManager().executePendingTransactions();
        for (Fragment f : a.getFragmentManager().getFragments())
            if (f instanceof PreferenceFragment) return (PreferenceFragment) f;
        throw new AssertionError("no page for header " + header);
    }

    /** Clicks the row of a preference in the page's list. */
    public static void clickPreference(PreferenceFragment page, String key) {
        ListView list = page.getView().findViewById(android.R.id.list);
        ListAdapter rows = page.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == page.findPreference(key)) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no row " + key);
    }

    /**
     * From the main screen (startMain's): Settings from its menu, the header's page, a click on the
     * preference, then the row of the list it opens (row >= 0), and back to the main screen.
     */
    public static void changeSetting(ZArchiver za, int header, String key, int row) {
        shadowOf(za).clickMenuItem(R.id.bSettings);
        Intent settings = shadowOf(za).getNextStartedActivity();
        mainController.pause();
        clickPreference(settingsPage(settings, header), key);
        if (row >= 0) {
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
            shadowOf(Looper.getMainLooper()).idle();
        }
        mainController.resume();
        idle(50);
    }

    /** Picks the item with this title in the menu dialog on screen. */
    public static void pick(String title) {
        pick(t -> t.equals(title), title);
    }

    /** Picks the first item whose title starts with this text in the menu dialog on screen. */
    public static void pickStartingWith(String title) {
        pick(t -> t.startsWith(title), title);
    }

    private static void pick(Predicate<String> which, String what) {
        ListView lv = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        ListAdapter adapter = lv.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((MenuEntry) adapter.getItem(i)).title);
            if (which.test(titles.get(i))) {
                lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
                idle(50);
                return;
            }
        }
        throw new AssertionError("no " + what + " in " + titles);
    }
}
