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
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.device.DeviceFlags;
import app.fileops.OperationTracker;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.fs.ShellFileSystem;
import app.task.MountResult;
import app.task.MountTask2;
import ru.dornezo.zarchiver.Host;
import storage.VolumeTable;
import task.LifecycleHelper;
import xx.helldevs.hellarchiver.R;

/**
 * Root mode through the device stand-ins on PATH (stubs/bin: su, mount, ls). The tests run as root
 * in this sandbox, so no permission keeps the app's own Java file calls out of a folder while the
 * root shell gets in: the tests drive the app's root provider (ShellFileSystem, the last of
 * Archives.getProviders(), which the listing reaches when the Java providers give up) directly.
 */
@RunWith(RobolectricTestRunner.class)
public class RootShellTest {
    /** The device's mount table that the mount stand-in reads and writes. */
    private final File mounts = new File("target/mounts");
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
        VolumeTable.level = 0;
    }

    /** Root switched on in the settings, with root type 0 (su) or 1 (Shizuku). */
    private void root(String type) {
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear()
                .putBoolean("bRoot", true).putString("iRootType", type).commit();
        DeviceFlags.load(ctx, true, null);
    }

    private File folder() throws Exception {
        File dir = new File(sd, "system_data");
        dir.mkdirs();
        Files.write(new File(dir, "secret.txt").toPath(), "top secret".getBytes());
        return dir;
    }

    /** Lists the folder as DirectoryListTask does, through the root provider. */
    private static ItemList listAsRoot(ArchivePath path) {
        ArchiveProvider[] providers = Archives.getProviders();
        ArchiveProvider shell = providers[providers.length - 1];
        assertTrue(shell instanceof ShellFileSystem);
        ItemList list = new ItemList(0);
        assertTrue(shell.sortEntries(path, list, 4 | 32));
        return list;
    }

    @Test
    public void rootShellListsAFolderAndCopiesAFileOut() throws Exception {
        File dir = folder();
        root("0");
        assertTrue(ShellSession.isAvailable(1)); // "su -v" answered
        ArchivePath path = new ArchivePath(dir.getPath());
        ArrayList<String> names = new ArrayList<>();
        for (FileItem item : listAsRoot(path))
            names.add(item.name);
        assertEquals("root", path.scheme); // listed by the root shell (su), not a plain one
        assertTrue(names.contains(".."));
        assertTrue(names.contains("secret.txt"));

        // copy it out through the same root shell
        File out = new File(sd, "out");
        out.mkdirs();
        ShellSession su = ShellSession.create(DeviceFlags.shellMode);
        assertEquals(1, su.getShellType());
        assertEquals(0, OperationTracker.copy(su, new ArchivePath(new File(dir, "secret.txt").getPath()),
                new ArchivePath(out.getPath()), 0));
        su.close();
        assertEquals("top secret", new String(Files.readAllBytes(new File(out, "secret.txt").toPath())));
    }

    private LifecycleHelper.TaskResult run(MountTask2 task) {
        ArrayList<LifecycleHelper.TaskResult> got = new ArrayList<>();
        LifecycleHelper helper = new LifecycleHelper();
        helper.attach(this, got::add);
        task.start(ctx, helper);
        assertTrue(Host.waitFor(() -> !got.isEmpty()));
        return got.get(0);
    }

    @Test
    public void remountsTheStandInPartitionReadWriteAndBack() throws Exception {
        File system = new File(sd, "system");
        system.mkdirs();
        mounts.getParentFile().mkdirs();
        Files.write(mounts.toPath(), ("/dev/block/za_sys " + system + " ext4 ro,relatime 0 0\n").getBytes());
        root("0");

        MountResult rw = (MountResult) run(new MountTask2(new File(system, "app").getPath(), true));
        assertEquals(0, rw.status);
        assertEquals(system.getPath(), rw.mountPoint);
        assertTrue(new String(Files.readAllBytes(mounts.toPath())).contains(" ext4 rw,relatime"));

        MountResult ro = (MountResult) run(new MountTask2(system.getPath(), false));
        assertEquals(0, ro.status);
        assertFalse(ro.readWrite);
        assertTrue(new String(Files.readAllBytes(mounts.toPath())).contains(" ext4 ro,relatime"));

        // a path on no mounted partition: the remount fails and the shell's words come back
        MountResult none = (MountResult) run(new MountTask2("/no/such/partition", true));
        assertEquals(-1, none.status);
        assertNotNull(none.errorOutput);
    }

    @Test
    public void shizukuChosenShowsThatItIsNotRunning() throws Exception {
        File dir = folder();
        root("1");
        assertEquals(2, DeviceFlags.shellMode);
        assertFalse(ShellSession.isAvailable(2)); // no Shizuku app installed
        ArchivePath path = new ArchivePath(dir.getPath());
        listAsRoot(path);
        assertEquals(ctx.getString(R.string.MES_SHIZUKU_IS_NOT_RUNNING), ShadowToast.getTextOfLatestToast());
        assertEquals("file", path.scheme); // listed by a plain shell instead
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
