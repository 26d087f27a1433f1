/*
 * Robolectric tests for the settings activity, its pages and its dialogs. setUp clears the default
 * shared preferences and reloads DeviceFlags, so each test starts from defaults. openPage opens a
 * page by its header index through Host, and preferences are clicked as a user would click them.
 * Most tests then check two things: the stored value, and what later readers see, either
 * DeviceFlags after another load or a screen built anew. Dialog choices are applied through the
 * main looper, so tests idle it after making a choice.
 */
package ru.dornezo.zarchiver.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.device.DeviceFlags;
import app.filelist.BaseFileListAdapter;
import app.shell.SuShellSession;
import ru.dornezo.zarchiver.Host;
import ru.dornezo.zarchiver.Stores;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.ZSelectFile;
import ru.dornezo.zarchiver.ui.FSSelect;
import ru.dornezo.zarchiver.ui.preference.ColorListAdapter;
import xx.helldevs.hellarchiver.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsDlgTest {
    /**
     * Gives the folder-dialog and backup tests fresh files that JUnit deletes after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // commit writes synchronously, so the cleared store is in place before DeviceFlags reads
        // it.
        prefs.edit().clear().commit();
        // DeviceFlags holds values read from the preferences, and reloading it here keeps it in
        // line with the cleared store.
        DeviceFlags.load(ctx, true, null);
    }

    /** Picks a header in the settings list, as the user does, and returns the page it opens. */
    private static PreferenceFragment openPage(int header) {
        // The tests below use these pages: page 1 holds the colour and item-size keys, page 2 the
        // hidden-files and home-folder keys, page 3 the compression keys, page 4 root, and page 5
        // plugins.
        return Host.settingsPage(new Intent(RuntimeEnvironment.getApplication(), SettingsDlg.class), header);
    }

    @Test
    public void theMainListFollowsAChangeMadeInSettings() throws Exception {
        File sd = Host.setUpStorage();
        new File(sd, ".hidden").createNewFile();
        ActivityController<ZArchiver> main = Robolectric.buildActivity(ZArchiver.class).setup();
        ZArchiver za = main.get();
        assertTrue(Host.waitFor(() -> za.filePanel.getListAdapter() != null));
        // The dot file is hidden under the default settings.
        assertFalse(hasEntry(za, ".hidden"));

        shadowOf(za).clickMenuItem(R.id.bSettings);
        Intent settings = shadowOf(za).getNextStartedActivity();
        // The main activity is paused while the settings page changes the value and resumed
        // afterwards, as when a user returns from settings; the test expects the resume to pick up
        // the change and relist the folder.
        main.pause();
        Host.clickPreference(Host.settingsPage(settings, 2), "bFMShowHidden");
        main.resume();
        assertTrue(Host.waitFor(() -> hasEntry(za, ".hidden")));
    }

    private static boolean hasEntry(ZArchiver za, String name) {
        BaseFileListAdapter list = za.filePanel.getListAdapter();
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItem(i).name)) return true;
        return false;
    }

    @Test
    public void pluginsPageListsAnInstalledPluginAndOpensItsScreen() throws Exception {
        // The plugin is registered before the page opens, so the page lists it.
        Stores.installPlugin("com.example.files", "me@remote", 256, Files.createTempDirectory("remote").toFile());
        PreferenceFragment page = openPage(5);
        ListView list = page.getView().findViewById(android.R.id.list);
        assertEquals(2, page.getPreferenceScreen().getPreferenceCount()); // the plugin, then the store search
        // Tapping the first row, the plugin, must start the plugin's own settings activity.
        list.performItemClick(null, 0, 0);
        assertEquals("com.example.files.Settings", Host.startedActivity().getComponent().getClassName());
    }

    @Test
    public void rootIsSwitchedOffAgainWhenNoRootIsFound() {
        SuShellSession.rootState = 1; // probed before, no su
        // Clicking the switch turns root on; with no su found, the stored value is turned back off
        // and a toast gives the reason.
        Host.clickPreference(openPage(4), "bRoot");
        assertFalse(prefs.getBoolean("bRoot", true));
        assertEquals(ctx.getString(R.string.OPT_ROOT_NOT_FOUND), ShadowToast.getTextOfLatestToast());
        DeviceFlags.load(ctx, false, null);
        // A fresh DeviceFlags load then reports shell mode 0.
        assertEquals(0, DeviceFlags.shellMode);
    }

    @Test
    public void openingTheRootPageKeepsRootOnAndTheTitle() {
        prefs.edit().putBoolean("bRoot", true).commit();
        // Opening the page must not reset the stored switch.
        PreferenceFragment page = openPage(4);
        assertTrue(prefs.getBoolean("bRoot", false));
        assertEquals(ctx.getString(R.string.OPT_SECTION_ROOT), page.getActivity().getTitle().toString());
    }

    @Test
    public void colourAndSliderDialogsStoreTheirValue() {
        PreferenceFragment gui = openPage(1);
        Host.clickPreference(gui, "iGUIColor");
        AlertDialog colours = ShadowAlertDialog.getLatestAlertDialog();
        // Row 2 stores PALETTE[1], which is the entry the summary names Pink.
        colours.getListView().performItemClick(null, 2, 2);
        // The choice is applied on the main looper, so the looper is idled before the dialog and
        // the value are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(colours.isShowing());
        assertEquals(ColorListAdapter.PALETTE[1], prefs.getInt("iGUIColor", 0));
        assertEquals("Pink", gui.findPreference("iGUIColor").getSummary().toString());

        Host.clickPreference(gui, "iGUIItemSize");
        AlertDialog slider = ShadowAlertDialog.getLatestAlertDialog();
        SeekBar bar = slider.findViewById(R.id.seek_bar);
        // The bar is offset by 32: a max of 64 covers sizes 32 to 96, so progress 8 shows and
        // stores 40.
        assertEquals(96 - 32, bar.getMax());
        bar.setProgress(40 - 32);
        assertEquals("40", ((TextView) slider.findViewById(R.id.current_value)).getText().toString());
        slider.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(40, prefs.getInt("iGUIItemSize", 0));
        DeviceFlags.load(ctx, false, null);
        // The stored size is in dp and DeviceFlags turns it into pixels; for example, 40 at
        // density 1.5 becomes 60.
        assertEquals(Math.round(40 * ctx.getResources().getDisplayMetrics().density), DeviceFlags.itemSize);
    }

    /** The colour the screen's title bar is drawn in. */
    private static int titleBarColour(Activity a) {
        // The platform's action bar container is looked up by name, because its id is not in the
        // app's R class.
        View bar = a.findViewById(Resources.getSystem().getIdentifier("action_bar_container", "id", "android"));
        // createBitmap needs the bar to be laid out with a non-zero size; drawing the bar into
        // this bitmap gives the colour it actually paints.
        Bitmap shot = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
        bar.draw(new Canvas(shot));
        // Pixel (2, 2) lies inside the bar, away from its edge.
        return shot.getPixel(2, 2);
    }

    private static void pickColour(int row) {
        Host.clickPreference(openPage(1), "iGUIColor");
        // The row index doubles as the id, and the looper is idled so the value is stored before
        // returning.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pickedColourAndBackgroundShowOnTheMainScreenAndThePickerAfterTheyRestart() throws Exception {
        File image = new File(Host.setUpStorage(), "bg.png");
        try (FileOutputStream os = new FileOutputStream(image)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // The background keys are written before any screen below is built, so each screen reads
        // them when it starts.
        prefs.edit().putString("iGUIBackground", "262144").putString("iGUICustomBGPath", image.getPath()).commit();
        pickColour(2); // Pink
        ZArchiver za = Robolectric.buildActivity(ZArchiver.class).setup().get();
        assertEquals(ColorListAdapter.PALETTE[1], titleBarColour(za));
        ImageView background = za.findViewById(R.id.ivParent);
        assertEquals(View.VISIBLE, background.getVisibility());
        assertTrue(background.getDrawable() != null);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        // The picker activity must draw its title bar in the same colour as the main screen.
        assertEquals(ColorListAdapter.PALETTE[1], titleBarColour(Robolectric.buildActivity(ZSelectFile.class, pick).setup().get()));

        pickColour(0); // the theme's own
        // With the theme's own colour, the main screen falls back to the app's primary colour.
        assertEquals(ctx.getColor(R.color.primary), titleBarColour(Robolectric.buildActivity(ZArchiver.class).setup().get()));
    }

    @Test
    public void compressionLevelsBeyondTheMemoryAreGreyedUnlessTheLimitIsIgnored() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 1024L << 20; // a quarter of it reaches level 5
        shadowOf(ctx.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        PreferenceFragment page = openPage(3);
        Host.clickPreference(page, "iComp7zLevel");
        ListView levels = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Six levels are listed; with 1 GiB of memory the two highest rows are disabled and row 3
        // stays enabled.
        assertEquals(6, levels.getAdapter().getCount());
        assertFalse(levels.getAdapter().isEnabled(5) || levels.getAdapter().isEnabled(4));
        assertTrue(levels.getAdapter().isEnabled(3));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Turning on the ignore option must remove the greying for the next time the dialog opens.
        Host.clickPreference(page, "iExtIgnoreRAMLimit");
        Host.clickPreference(page, "iComp7zLevel");
        levels = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertTrue(levels.getAdapter().isEnabled(5));
        levels.performItemClick(null, 5, 5);
        shadowOf(Looper.getMainLooper()).idle();
        // Row 5, the last one, is stored as the string "9".
        assertEquals("9", prefs.getString("iComp7zLevel", null));
    }

    @Test
    public void theFolderDialogBrowsesAndStoresTheFolder() throws Exception {
        File home = tmp.newFolder("home");
        new File(home, "docs").mkdir();
        new File(home, "a.txt").createNewFile();
        prefs.edit().putString("iFMHomePath", home.getPath()).commit();
        Host.clickPreference(openPage(2), "iFMHomePath");
        AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
        FSSelect fs = dlg.findViewById(R.id.fs_select);
        assertEquals(3, fs.getAdapter().getCount()); // "..", docs, a.txt
        assertEquals("docs", fs.getAdapter().getItem(1));
        // Clicking docs enters it: the title shows its name, and the empty view appears because
        // the folder has no entries.
        fs.performItemClick(null, 1, 1);
        assertEquals("docs", ((TextView) dlg.findViewById(R.id.nTitle)).getText().toString());
        assertEquals(View.VISIBLE, dlg.findViewById(R.id.tv_empty_list).getVisibility()); // docs is empty
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String docs = new File(home, "docs").getPath();
        // The positive button stores the folder the user browsed to, not the one the dialog
        // started in.
        assertEquals(docs, prefs.getString("iFMHomePath", null));
        DeviceFlags.load(ctx, false, null);
        // After a reload, DeviceFlags.types[0] holds the home path.
        assertEquals(docs, DeviceFlags.types[0]);
    }

    private static void answerPicker(SettingsDlg a, int menuId, File file) {
        // The menu item starts a picker for a result, and receiveResult answers it with a file
        // URI, as a picker app would.
        shadowOf(a).clickMenuItem(menuId);
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void settingsAreBackedUpToAFileAndRestoredFromIt() throws Exception {
        SettingsDlg a = Robolectric.buildActivity(SettingsDlg.class).setup().get();
        prefs.edit().putBoolean("bFMShowHidden", true).putString("iGUITheme", "768").putInt("iGUIItemSize", 40).commit();
        File backup = tmp.newFile("za_settings.txt");
        answerPicker(a, R.id.backup, backup);
        // The backup runs in the background and ends with one toast, so the toast count serves as
        // the signal that it has finished.
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 1));
        assertTrue(backup.length() > 0);

        // A changed value and a new key are written after the backup, so the restore can be
        // checked for replacing the store rather than merging into it.
        prefs.edit().putBoolean("bFMShowHidden", false).putString("later", "x").commit();
        answerPicker(a, R.id.restore, backup);
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 2));
        assertEquals(ctx.getString(R.string.MES_SUCESSFUL_END), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("bFMShowHidden", false));
        assertEquals("768", prefs.getString("iGUITheme", null));
        assertEquals(40, prefs.getInt("iGUIItemSize", 0));
        // The key added after the backup is gone, which shows the restore replaces the whole
        // store.
        assertFalse(prefs.contains("later"));

        // a file that isn't a backup leaves the settings alone
        File junk = tmp.newFile("junk.txt");
        try (FileOutputStream os = new FileOutputStream(junk)) {
            os.write("not settings".getBytes());
        }
        answerPicker(a, R.id.restore, junk);
        assertTrue(Host.waitFor(() -> ShadowToast.shownToastCount() == 3));
        // The rejected file must leave the values restored earlier untouched.
        assertEquals("Invalid format", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getBoolean("bFMShowHidden", false));
    }
}
