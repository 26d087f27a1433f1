/*
 * Drives the main screen through Host helpers against a file plugin with two accounts over
 * temporary folders: "me@remote", installed with flag 256, and "me@local", mounted without it.
 * install() runs before each test. It writes the folders' files, registers both accounts, then
 * clears PluginProvider.initialized before calling discoverPlugins, so discovery runs again for
 * this test's accounts. The tests open an account as a place on the main screen. They check
 * listing, sharing and opening by tap, and copying out of the read-only account. On the writable
 * account they check renaming, deleting and opening through the click menu, asserting both what
 * the screen lists and what lies on disk.
 */
package plugin.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.archiveinfo.MenuEntry;
import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.util2.IntentHelper;
import io.norvania.IoUtils;
import ru.dornezo.zarchiver.Host;
import ru.dornezo.zarchiver.Stores;
import ru.dornezo.zarchiver.ZArchiver;
import standin.FolderPluginProvider;
import xx.helldevs.hellarchiver.R;

/** A file plugin (another app; stand-in provider over a folder): its account a place of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    static final String PKG = "com.example.files";
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    ContentResolver cr;
    /**
     * sd is the storage root from Host.setUpStorage and is where copies go. writable is the second
     * account's folder, checked directly on disk after rename and delete.
     */
    File sd, writable;

    @Before
    public void install() throws Exception {
        sd = Host.setUpStorage();
        app = RuntimeEnvironment.getApplication();
        cr = app.getContentResolver();
        File dir = tmp.newFolder("remote");
        new File(dir, "docs").mkdir();
        Files.write(new File(dir, "docs/b.txt").toPath(), "from plugin".getBytes(StandardCharsets.UTF_8));
        // The remote account's folder holds docs/b.txt with the 11 bytes "from plugin". The tests
        // expect "docs" as its only listed entry.
        Stores.installPlugin(PKG, "me@remote", 256, dir);
        // a second account of the plugin, without flag 256: writable
        writable = tmp.newFolder("writable");
        Files.write(new File(writable, "w.txt").toPath(), "write me".getBytes(StandardCharsets.UTF_8));
        FolderPluginProvider.mount("me@local", "me@local", 0, writable);
        PluginProvider.initialized = false;
        PluginProvider.discoverPlugins(app);   // as PluginFileProvider.onCreate does at start
    }

    /**
     * Closes the stream through try-with-resources and decodes all of it as UTF-8, so callers can
     * pass openInputStream's result straight in.
     */
    static String read(InputStream in) throws Exception {
        try (InputStream i = in) {
            return new String(i.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void accountIsAPlaceWhoseFilesListAndOpen() throws Exception {
        ZArchiver za = Host.startMain();
        Host.openPlace(za, "me@remote");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("docs"))));
        Host.click(za, "docs");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("b.txt"))));
        // The current path is copied and extended by the file name, giving docs/b.txt under the
        // "plugin" scheme that buildUri receives.
        ArchivePath file = new ArchivePath(za.currentState().currentPath);
        file.appendPath("b.txt");
        assertEquals("plugin", file.scheme);

        // handed to another app as it is, through FileProvider's /u/ paths
        Uri uri = IntentHelper.buildUri(app, file, 0, null);
        assertEquals("ru.dornezo.zarchiver.external", uri.getAuthority());
        assertEquals("from plugin", read(cr.openInputStream(uri)));

        // opened with a tap: the service fetches it into the plugin folder, served as plglocal
        Host.click(za, "b.txt");
        Uri local = Host.startedActivity().getData();
        assertEquals("ru.dornezo.zarchiver.plugin", local.getAuthority());
        assertEquals("from plugin", read(cr.openInputStream(local)));
        assertEquals("from plugin", new String(Files.readAllBytes(new File(IoUtils.getBasePath(), "b.txt").toPath()), StandardCharsets.UTF_8));
        // the remote account (flag 256) is read only for other apps
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> cr.openOutputStream(local));
        assertEquals("ZArchiver: Remote storage is read only", e.getMessage());
    }

    /** The account's folder listed on the main screen. */
    static ZArchiver openAccount(String account, String entry) {
        ZArchiver za = Host.startMain();
        Host.openPlace(za, account);
        // Uses contains rather than equals, so the helper works for any account that holds the
        // entry among others.
        assertTrue(Host.waitFor(() -> Host.names(za).contains(entry)));
        return za;
    }

    static List<String> menuTitles() {
        // Reads the latest dialog's list and collects each item's MenuEntry title. Call it only
        // right after a long press has opened such a menu.
        ListView lv = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            titles.add(((MenuEntry) lv.getAdapter().getItem(i)).title);
        return titles;
    }

    @Test
    public void readOnlyAccountFileMenuCopiesToALocalFolder() throws Exception {
        ZArchiver za = openAccount("me@remote", "docs");
        Host.click(za, "docs");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("b.txt"))));
        Host.longPress(za, "b.txt");
        List<String> titles = menuTitles();
        assertTrue(titles.toString(), titles.contains(za.getString(R.string.MENU_COPY)));
        // The read-only account offers Copy but none of Cut, Delete or Rename. The joined title
        // list serves as the failure message.
        for (int write : new int[]{R.string.MENU_CUT, R.string.MENU_DELETE, R.string.MENU_RENAME})
            assertFalse(titles.toString(), titles.contains(za.getString(write)));
        Host.pick(za.getString(R.string.MENU_COPY));

        File into = new File(sd, "Download");
        into.mkdirs();
        // The panel is moved to sd/Download before the tool menu's paste, which puts the copied
        // file into the current folder.
        za.reloadFolder(null, new ArchivePath(into.getPath()), false);
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.equals(into.getPath())));
        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_PAST));
        File copy = new File(into, "b.txt");
        // 11 is the UTF-8 length of "from plugin", so the wait ends only once the whole file has
        // been written.
        assertTrue(Host.waitFor(() -> copy.length() == 11));
        assertEquals("from plugin", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void writableAccountRenamesAFile() {
        ZArchiver za = openAccount("me@local", "w.txt");
        Host.longPress(za, "w.txt");
        Host.pick(za.getString(R.string.MENU_RENAME));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) alert.findViewById(R.id.edt_text)).setText("v.txt");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the file on disk and the refreshed list must show the new name before the old file
        // is checked to be gone.
        assertTrue(Host.waitFor(() -> new File(writable, "v.txt").isFile() && Host.names(za).contains("v.txt")));
        assertFalse(new File(writable, "w.txt").exists());
    }

    @Test
    public void writableAccountDeletesAFile() {
        ZArchiver za = openAccount("me@local", "w.txt");
        Host.longPress(za, "w.txt");
        Host.pick(za.getString(R.string.MENU_DELETE));
        // The wait starts right after Delete is picked, with no dialog step. It needs the file
        // gone from both disk and list.
        assertTrue(Host.waitFor(() -> !new File(writable, "w.txt").exists() && !Host.names(za).contains("w.txt")));
    }

    @Test
    public void tapWithoutArchivesAsFoldersOpensThroughTheClickMenu() throws Exception {
        // With bFMArchiveAsFolder off and DeviceFlags reloaded after the commit, a tap opens the
        // click menu. idle(50) lets that menu show before Open is picked.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("bFMArchiveAsFolder", false).commit();
        DeviceFlags.load(app, true, null);
        ZArchiver za = openAccount("me@local", "w.txt");
        Host.click(za, "w.txt");
        Host.idle(50);
        Host.pick(za.getString(R.string.MENU_OPEN));
        assertEquals("write me", read(cr.openInputStream(Host.startedActivity().getData())));
    }
}
