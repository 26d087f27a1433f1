package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import app.browse.ArchivePath;
import app.device.DeviceFlags;
import ru.dornezo.zarchiver.Host;
import ru.dornezo.zarchiver.ProxyFdShadow;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.Stores;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.activity.SettingsDlg;
import rikka.shizuku.Shizuku;
import storage.VolumeTable;
import xx.helldevs.hellarchiver.R;

/**
 * Root mode through the device stand-ins on PATH (stubs/bin: su, mount, ls) and the app's own view
 * of the files (stubs/app_process/bin/java), which hides other apps' data that su's shell sees.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProxyFdShadow.class)
public class RootShellTest {
    /** The device's mount table that the mount stand-in reads and writes. */
    private final File mounts = new File("target/mounts");
    private final File mountLog = new File("target/mounts.log");
    private Context ctx;
    private File sd;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        sd = Host.setUpStorage();
        SuShellSession.rootState = 0;
        SuShellSession.rootGranted = false;
        ShizukuShellSession.shizukuState = 0;
        VolumeTable.level = 0;
    }

    @After
    public void tearDown() {
        mounts.delete();
        mountLog.delete();
        VolumeTable.level = 0;
        // Shizuku stops: the client library hears of its binder's death
        ((IBinder.DeathRecipient) ReflectionHelpers.getStaticField(Shizuku.class, "DEATH_RECIPIENT")).binderDied();
        ZApp.shizukuAvailable = false;
    }

    /** Root switched on in the settings, with root type 0 (su) or 1 (Shizuku). */
    private void root(String type) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear()
                .putBoolean("bRoot", true).putString("iRootType", type).commit();
        DeviceFlags.load(ctx, true, null);
    }

    /** Settings → Root with root type "Shizuku / SUI": ticks root; true when it stays on. */
    private boolean tickShizukuRoot() {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("iRootType", "1").commit();
        Host.clickPreference(Host.settingsPage(new Intent(ctx, SettingsDlg.class), 4), "bRoot");
        return PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("bRoot", false);
    }

    /** Another app's data folder with one file: the device has it, the app's own file calls don't see it. */
    private static File otherAppsData() throws Exception {
        File other = new File("target/device/data/com.other.app").getAbsoluteFile();
        assertEquals(0, new ProcessBuilder("su", "-c", "mkdir -p '" + other + "' && echo top secret > '"
                + other + "/secret.txt'").start().waitFor());
        assertFalse(other.exists());
        return other;
    }

    /** Starts the main screen in root mode and passes its root warning. */
    private static ZArchiver startMain() {
        ZArchiver za = Host.startMain();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        return za;
    }

    /** Copies the entry from its long-press menu, opens the folder in the panel and pastes there. */
    private static void copyInto(ZArchiver za, String name, File folder) {
        Host.longPress(za, name);
        Host.pick(za.getString(R.string.MENU_COPY));
        za.reloadFolder(null, new ArchivePath(folder.getPath()), false);
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.equals(folder.getPath())));
        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_PAST));
    }

    @Test
    public void rootShellListsAFolderHiddenFromTheAppAndCopiesAFileOut() throws Exception {
        File other = otherAppsData();
        root("0");
        assertTrue(ShellSession.isAvailable(1)); // "su -v" answered
        ZArchiver za = startMain();
        za.reloadFolder(null, new ArchivePath(other.getPath()), false);
        assertTrue(Host.waitFor(() -> Host.names(za).contains("secret.txt")));
        assertEquals("root", za.currentState().currentPath.scheme); // listed by the root shell

        // opened with another app: FileProvider serves it through the root shell (proxy descriptor)
        Host.click(za, "secret.txt");
        Uri uri = Host.startedActivity().getData();
        assertEquals("ru.dornezo.zarchiver.external", uri.getAuthority());
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            assertEquals("top secret\n", new String(in.readAllBytes()));
        }

        copyInto(za, "secret.txt", sd);
        assertTrue(Host.waitFor(() -> new File(sd, "secret.txt").isFile() && Host.names(za).contains("secret.txt")));
        assertEquals("top secret\n", new String(Files.readAllBytes(new File(sd, "secret.txt").toPath())));
    }

    /** The mode digits that su's shell reads with stat. */
    private static String stat(File file) {
        try {
            Process p = new ProcessBuilder("su", "-c", "stat -c %a '" + file + "'").start();
            return new String(p.getInputStream().readAllBytes()).trim();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Permissions from the file's long-press menu, once its dialog shows: types digits and taps OK. */
    private static void setPermissions(ZArchiver za, String name, String digits, String shown) {
        Host.longPress(za, name);
        Host.pick(za.getString(R.string.MENU_PERMISSIONS));
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.edt_text) != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(za.getString(R.string.MENU_PERMISSIONS), shadowOf(dialog).getTitle().toString());
        EditText field = dialog.findViewById(R.id.edt_text);
        assertEquals(shown, field.getText().toString());
        field.setText(digits);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void permissionsOfAFileOnlyTheRootShellSeesAreShownAndSetWithChmod() throws Exception {
        File secret = new File(otherAppsData(), "secret.txt");
        String before = stat(secret);
        root("0");
        ZArchiver za = startMain();
        za.reloadFolder(null, new ArchivePath(secret.getParent()), false);
        assertTrue(Host.waitFor(() -> Host.names(za).contains("secret.txt")));

        setPermissions(za, "secret.txt", "600", before);
        assertTrue(Host.waitFor(() -> "600".equals(stat(secret))));
        setPermissions(za, "secret.txt", "9x", "600");
        assertTrue(Host.waitFor(() -> ctx.getString(R.string.MES_END_WITH_ERROR).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("600", stat(secret));
    }

    @Test
    public void pasteIntoAReadOnlyPartitionRemountsItReadWriteAndBack() throws Exception {
        File system = Files.createTempDirectory("system").toFile(); // on no storage volume
        Files.write(new File(sd, "a.txt").toPath(), "alpha".getBytes());
        mounts.getParentFile().mkdirs();
        Files.write(mounts.toPath(), ("/dev/block/za_sys " + system + " ext4 ro,relatime 0 0\n").getBytes());
        root("0");
        ZArchiver za = startMain();
        copyInto(za, "a.txt", system);

        assertTrue(Host.waitFor(() -> Host.names(za).contains("a.txt")));
        assertEquals("alpha", new String(Files.readAllBytes(new File(system, "a.txt").toPath())));
        // the root shell's copy ran between a remount read-write and one back to read-only
        assertEquals("rw " + system + "\nro " + system + "\n", new String(Files.readAllBytes(mountLog.toPath())));
        assertTrue(new String(Files.readAllBytes(mounts.toPath())).contains(" ext4 ro,relatime"));
    }

    @Test
    public void shizukuShellListsAFolderHiddenFromTheAppAndCopiesAFileOut() throws Exception {
        File other = otherAppsData();
        Host.startShizuku();
        assertTrue(tickShizukuRoot());
        ZArchiver za = startMain();
        assertEquals(2, DeviceFlags.shellMode);
        za.reloadFolder(null, new ArchivePath(other.getPath()), false);
        assertTrue(Host.waitFor(() -> Host.names(za).contains("secret.txt")));
        assertEquals("root", za.currentState().currentPath.scheme); // listed by Shizuku's shell

        copyInto(za, "secret.txt", sd);
        assertTrue(Host.waitFor(() -> new File(sd, "secret.txt").isFile() && Host.names(za).contains("secret.txt")));
        assertEquals("top secret\n", new String(Files.readAllBytes(new File(sd, "secret.txt").toPath())));
    }

    @Test
    public void shizukuRootIsNotFoundWhenNoBinderWasHandedOver() {
        assertFalse(tickShizukuRoot());
        assertEquals("Shizuku v11+ / SUI not found!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rootCopyOntoTheCardKeepsTheFileTimeWhenTickedInSettings() throws Exception {
        // The card's folder is seen by su's shell alone, so the copy goes through it.
        File card = new File("target/device/data/card" + System.nanoTime()).getAbsoluteFile();
        assertEquals(0, new ProcessBuilder("su", "-c", "mkdir -p '" + card + "'").start().waitFor());
        Stores.mountCard(card, card);
        File a = new File(sd, "a.txt");
        Files.write(a.toPath(), "alpha".getBytes());
        assertTrue(a.setLastModified(1000000000000L));
        root("0");
        ZArchiver za = startMain();
        Host.changeSetting(za, 4, "bRootKeepTime", -1);
        copyInto(za, "a.txt", card);
        assertTrue(Host.waitFor(() -> Host.names(za).contains("a.txt")));
        Process stat = new ProcessBuilder("su", "-c", "stat -c %Y '" + card + "/a.txt'").start();
        assertEquals("1000000000", new String(stat.getInputStream().readAllBytes()).trim());
    }

    /** No Shizuku app here: its client library has no binder, so the session reports it not running. */
    @Test
    public void shizukuChosenShowsThatItIsNotRunning() throws Exception {
        File other = otherAppsData();
        root("1");
        assertEquals(2, DeviceFlags.shellMode);
        ZArchiver za = startMain();
        za.reloadFolder(null, new ArchivePath(other.getPath()), false);
        assertTrue(Host.waitFor(() -> ctx.getString(R.string.MES_SHIZUKU_IS_NOT_RUNNING).equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(Host.names(za).contains("secret.txt"));
    }

    @Test
    public void rootWarningShowsUntilDontShowAgainIsTicked() throws Exception {
        root("0");
        Host.startMain();
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(warning);
        assertTrue(warning.isShowing());
        assertEquals(ctx.getString(R.string.RTW_TTL_WARNING), shadowOf(warning).getTitle().toString());
        ((CheckBox) warning.findViewById(R.id.cbDontShow)).setChecked(true);
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(warning.isShowing());

        ShadowAlertDialog.reset();
        Host.startMain(); // started again: no warning
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
