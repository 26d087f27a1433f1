/*
 * Drives the main screen against the native archive engine. It covers opening and browsing
 * archives by tap and back key, extracting through long-press and tool menus, answering password
 * and overwrite prompts, and testing archives. setUp writes t.zip into fresh storage, turns on
 * bFMExtractMenu with a DeviceFlags reload and resets ArchiveState. archive() makes further
 * archives through C2JBridge.cCompress. Prompts are found by dialog(), which polls
 * taskManager.findListener for a listener of a given type. Each job is awaited with Host.idle
 * before the extracted bytes are compared on disk.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dornezo.zarchiver.Host.idle;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.archive.ArchiveState;
import app.device.DeviceFlags;
import app.dialog.ErrorsDialog;
import app.dialog.OverwriteDialog;
import app.dialog.PasswordDialog;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.archiver.NArc;
import standin.PipeShareProvider;

import xx.helldevs.hellarchiver.R;

/** The archive jobs of the main screen: open and browse, password, extract, test. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveJobsTest {
    private File sd;
    /**
     * The three contents differ and have different lengths, so bytes() fails on any swap between
     * files.
     */
    private static final byte[] A = "alpha bytes".getBytes(), B = "bravo bytes, longer".getBytes(), C = "charlie".getBytes();

    @Before
    public void setUp() throws Exception {
        sd = Host.setUpStorage();
        // the setting that puts extract and test into an archive's long-press menu
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("bFMExtractMenu", true).commit();
        DeviceFlags.load(Host.app(), true, null);
        // ArchiveState keeps a password across jobs, as the first encrypted test checks. The reset
        // keeps one test's password out of the next.
        ArchiveState.getInstance().reset();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(sd, "t.zip")))) {
            // Each row pairs an entry name with its content. The folder entry has null content, so
            // only its header is written. a.txt comes last in the zip, yet the panel lists "dir"
            // first.
            for (Object[] e : new Object[][]{{"dir/", null}, {"dir/b.txt", B}, {"dir/c.txt", C}, {"a.txt", A}}) {
                out.putNextEntry(new ZipEntry((String) e[0]));
                if (e[1] != null)
                    out.write((byte[]) e[1]);
                out.closeEntry();
            }
        }
    }

    /** An archive of a.txt and b.txt made by the engine (the options as the compress dialog gives them). */
    private File archive(String name, String options) throws Exception {
        // Each call uses a new temporary source folder holding a.txt and b.txt with contents A and
        // B.
        File src = Files.createTempDirectory("src").toFile();
        Files.write(new File(src, "a.txt").toPath(), A);
        Files.write(new File(src, "b.txt").toPath(), B);
        assertTrue(C2JBridge.load());
        // The engine must load before compressing. The names string lists both files, each after a
        // backslash, relative to src. Only the target name differs between the .7z and .tar.gz
        // archives made with empty options.
        assertTrue(C2JBridge.cCompress(1, new File(sd, name).getPath(), options, "\\a.txt\\b.txt", src.getPath()));
        return new File(sd, name);
    }

    private static void open(ZArchiver za, String name, String fragment) {
        Host.click(za, name);
        // fragment is the path inside the open archive: "/" at its root and "/dir" one level in.
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.fragment.equals(fragment)));
    }

    /** Selects the entries by their icons, then picks the item starting with the label in the last one's long-press menu. */
    private static void menu(ZArchiver za, int label, String... names) {
        Host.longPress(za, names);
        Host.pickStartingWith(za.getString(label));
    }

    private static <T> T dialog(ZArchiver za, int type, Object other) {
        Object[] found = new Object[1];
        // Waits for a listener of the given type that is not other. Passing the earlier dialog
        // tells a second prompt of the same type from the first. The result is cast unchecked to
        // whatever the caller assigns, such as type 12 to PasswordDialog.
        assertTrue(Host.waitFor(() -> (found[0] = za.taskManager.findListener(-1, type, -1)) != null && found[0] != other));
        @SuppressWarnings("unchecked") T t = (T) found[0];
        return t;
    }

    private static List<String> lines(ErrorsDialog errors) {
        // Reads the dialog's errors list and trims each item's text.
        ListAdapter list = ((ListView) errors.alert.findViewById(R.id.lvErrors)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++)
            out.add(list.getItem(i).toString().trim());
        return out;
    }

    private static void bytes(byte[] expected, File file) throws Exception {
        assertArrayEquals(file.getPath(), expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void opensZipAndBrowsesInAndOut() {
        ZArchiver za = Host.startMain();
        open(za, "t.zip", "/");
        assertEquals("arch", za.currentState().currentPath.scheme);
        // Folders come first: "dir" is listed before "a.txt".
        assertEquals(List.of("dir", "a.txt"), Host.names(za));
        open(za, "dir", "/dir");
        assertEquals(List.of("b.txt", "c.txt"), Host.names(za));
        // The first back key leaves dir for the archive root; the second leaves the archive for
        // sd, where t.zip is listed again.
        za.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.fragment.equals("/")));
        assertEquals(List.of("dir", "a.txt"), Host.names(za));
        za.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(Host.waitFor(() -> !za.currentState().currentPath.isArchive()));
        assertEquals(sd.getPath(), za.currentState().currentPath.path);
        assertTrue(Host.names(za).contains("t.zip"));
    }

    @Test
    @Config(shadows = {ProxyFdShadow.class, MediaShadows.Os.class})
    public void zipInsideAZipOpensThroughTheUriTheAppHandsItselfAndExtracts() throws Exception {
        File out = new File(sd, "out");
        out.mkdir();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sd, "outer.zip")))) {
            zip.putNextEntry(new ZipEntry("inner.zip"));
            zip.write(Files.readAllBytes(new File(sd, "t.zip").toPath()));
        }
        // With t.zip deleted, only outer.zip lies in sd beside out.
        new File(sd, "t.zip").delete();
        ZArchiver za = Host.startMain();
        open(za, "outer.zip", "/");
        Host.click(za, "inner.zip");
        // Tapping the nested zip starts an activity. Its intent goes back to the main controller,
        // which opens inner.zip through the Uri the app made for itself.
        Host.mainController.newIntent(Host.startedActivity());
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.endsWith("/inner.zip") && Host.names(za).equals(List.of("dir", "a.txt"))));
        assertTrue(za.currentState().currentPath.isUri());

        // Extract-to is picked on a.txt, the panel moves to out, and the tool menu's extract-here
        // item finishes the job there.
        menu(za, R.string.MENU_EXTRACT_TO, "a.txt");
        za.reloadFolder(null, new app.browse.ArchivePath(out.getPath()), false);
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.equals(out.getPath())));
        za.onMenuAction(R.id.bMenuTool);
        Host.pickStartingWith(za.getString(R.string.MENU_EXTRACT_TO_CURRENT_DIR));
        assertTrue(idle(za));
        bytes(A, new File(out, "a.txt"));
    }

    @Test
    public void zipThatAnotherAppSharesThroughAPipeIsListed() throws Exception {
        File shared = Files.createTempDirectory("mail").toFile();
        Files.copy(new File(sd, "t.zip").toPath(), new File(shared, "att.zip").toPath());
        // The provider shares the folder and is registered at its authority. An ACTION_VIEW intent
        // with the zip type is then given to the running screen.
        PipeShareProvider.share(shared);
        Robolectric.setupContentProvider(PipeShareProvider.class, PipeShareProvider.AUTHORITY);
        ZArchiver za = Host.startMain();
        Host.mainController.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(PipeShareProvider.uriOf("att.zip"), "application/zip"));
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.endsWith("/att.zip") && Host.names(za).equals(List.of("dir", "a.txt"))));
    }

    @Test
    public void encryptedZipAsksAgainAfterWrongPasswordAndKeepsTheRightOne() throws Exception {
        // With these options the engine writes an encrypted archive whose password, "secret", the
        // later steps enter.
        File enc = archive("enc.zip", "\\-psecret\\-mem=AES256");
        ZArchiver za = Host.startMain();
        menu(za, R.string.MENU_EXTRACT_TO_DIR, "enc.zip");
        PasswordDialog ask = dialog(za, 12, null);
        // The neutral button shows the help popup without closing the prompt, so the password is
        // still typed into the same dialog.
        ask.alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue("the help tooltip", ask.helpPopup != null && ask.helpPopup.popup.isShowing());
        ((EditText) ask.alert.findViewById(R.id.edt_text)).setText("wrong");
        ask.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A wrong password raises a new prompt, told apart from ask, with ERROR_WRONG_PASSWORD as
        // its title.
        PasswordDialog again = dialog(za, 12, ask);
        assertEquals(za.getString(R.string.ERROR_WRONG_PASSWORD), shadowOf(again.alert).getTitle().toString());
        ((EditText) again.alert.findViewById(R.id.edt_text)).setText("secret");
        again.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idle(za));
        // Extracting into a folder names the folder after the archive without its extension, here
        // sd/enc.
        bytes(A, new File(sd, "enc/a.txt"));
        bytes(B, new File(sd, "enc/b.txt"));
        assertTrue(ArchiveState.getInstance().hasValueFor(enc.getPath()));
        // The right password stays kept for the archive's path.
        assertEquals("secret", ArchiveState.getInstance().getValue(false));
        assertTrue("the panel shows the new folder", Host.waitFor(() -> Host.names(za).contains("enc")));
    }

    @Test
    public void encryptedZipEntryBehindTheReadPositionReopensWithItsPassword() throws Exception {
        NArc arc = NArc.open(archive("enc.zip", "\\-psecret\\-mem=AES256").getPath(), "zip", "secret");
        // Entry 1 (b.txt) is read before entry 0 (a.txt), so the second read goes back behind the
        // read position. Both reads must give the right bytes with the password given at open.
        try (InputStream b = arc.getStream(1, null)) {
            assertArrayEquals(B, new BufferedInputStream(b).readAllBytes());
        }
        try (InputStream a = arc.getStream(0, null)) {
            assertArrayEquals(A, new BufferedInputStream(a).readAllBytes());
        } finally {
            // close runs in finally, so the archive is closed whether or not an assertion fails.
            arc.close();
        }
    }

    @Test
    public void cancelInThePasswordPromptEndsTheExtractionAsCancelled() throws Exception {
        archive("enc.zip", "\\-psecret\\-mem=AES256");
        ZArchiver za = Host.startMain();
        menu(za, R.string.MENU_EXTRACT_TO_DIR, "enc.zip");
        PasswordDialog ask = dialog(za, 12, null);
        // Cancel in the prompt must end the job with the cancel toast, with no dialog of type 4
        // and no files in sd/enc.
        ask.alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.waitFor(() -> za.getString(R.string.MES_CANCEL_PROCES).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(idle(za));
        assertNull("no errors dialog", za.taskManager.findListener(-1, 4, -1));
        String[] out = new File(sd, "enc").list();
        assertTrue("nothing extracted", out == null || out.length == 0);
    }

    @Test
    public void sevenZipWithHiddenNamesListsAndExtractsAfterItsPassword() throws Exception {
        File src = Files.createTempDirectory("src").toFile();
        Files.write(new File(src, "a.txt").toPath(), A);
        Files.write(new File(src, "b.txt").toPath(), B);
        // The 7z command with -mhe=on also encrypts the names. Its output is discarded, and only
        // exit code 0 is required.
        assertEquals(0, new ProcessBuilder("7z", "a", "-ps3cret", "-mhe=on", new File(sd, "hid.7z").getPath(), "a.txt", "b.txt")
                .directory(src).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        ZArchiver za = Host.startMain();
        open(za, "hid.7z", "/");
        // Without the password the archive opens but lists no names.
        assertEquals("no names without the password", List.of(), Host.names(za));
        za.goUp();
        assertTrue(Host.waitFor(() -> Host.names(za).contains("hid.7z")));

        menu(za, R.string.MENU_EXTRACT_TO_DIR, "hid.7z");
        PasswordDialog ask = dialog(za, 12, null);
        ((EditText) ask.alert.findViewById(R.id.edt_text)).setText("wrong");
        ask.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PasswordDialog again = dialog(za, 12, ask);
        assertEquals(za.getString(R.string.ERROR_WRONG_PASSWORD), shadowOf(again.alert).getTitle().toString());
        ((EditText) again.alert.findViewById(R.id.edt_text)).setText("s3cret");
        again.alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(idle(za));
        bytes(A, new File(sd, "hid/a.txt"));
        bytes(B, new File(sd, "hid/b.txt"));

        // After the extraction, the archive reopens and lists both names with no prompt in
        // between.
        open(za, "hid.7z", "/");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("a.txt", "b.txt"))));
    }

    @Test
    public void extractsWholeArchiveAndTwoSelectedEntries() throws Exception {
        // An older a.txt in sd makes the whole-archive extraction ask through an OverwriteDialog;
        // Replace writes A over it.
        Files.write(new File(sd, "a.txt").toPath(), "old".getBytes());
        ZArchiver za = Host.startMain();
        menu(za, R.string.MENU_EXTRACT_TO_CURRENT_DIR, "t.zip");
        OverwriteDialog ask = dialog(za, 9, null);
        ask.dialog.findViewById(R.id.btn_replace).performClick();
        assertTrue(idle(za));
        bytes(A, new File(sd, "a.txt"));
        bytes(B, new File(sd, "dir/b.txt"));
        bytes(C, new File(sd, "dir/c.txt"));

        File out = new File(sd, "out");
        out.mkdir();
        open(za, "t.zip", "/");
        open(za, "dir", "/dir");
        // b.txt and c.txt are selected inside /dir, and out must end up with exactly those two
        // files.
        menu(za, R.string.MENU_EXTRACT_TO, "b.txt", "c.txt");
        za.reloadFolder(null, new app.browse.ArchivePath(out.getPath()), false);
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.equals(out.getPath())));
        za.onMenuAction(R.id.bMenuTool);
        Host.pickStartingWith(za.getString(R.string.MENU_EXTRACT_TO_CURRENT_DIR));
        assertTrue(idle(za));
        assertEquals(List.of("b.txt", "c.txt"), Arrays.stream(out.list()).sorted().toList());
        bytes(B, new File(out, "b.txt"));
        bytes(C, new File(out, "c.txt"));
    }

    @Test
    public void testShowsWhatItFoundOrTheFaults() throws Exception {
        archive("good.7z", "");
        byte[] whole = Files.readAllBytes(archive("bad.tar.gz", "").toPath());
        // bad.tar.gz is cut to its first half, so testing it meets an unexpected end.
        Files.write(new File(sd, "bad.tar.gz").toPath(), Arrays.copyOf(whole, whole.length / 2));
        ZArchiver za = Host.startMain();

        menu(za, R.string.MENU_TEST, "good.7z");
        ErrorsDialog good = dialog(za, 4, null);
        assertEquals(za.getString(R.string.MES_SUCESSFUL_TEST), shadowOf(good.alert).getTitle().toString());
        assertEquals("good.7z", lines(good).get(0));
        // The first line names the archive. The second must name the format and hold " 2", the
        // archive having two files.
        assertTrue(lines(good).get(1), lines(good).get(1).contains("7z") && lines(good).get(1).contains(" 2"));
        // Closing the first dialog lets dialog() below wait for a new one, told apart by passing
        // good.
        good.close();

        menu(za, R.string.MENU_TEST, "bad.tar.gz");
        ErrorsDialog bad = dialog(za, 4, good);
        assertEquals(za.getString(R.string.MES_END_WITH_ERROR), shadowOf(bad.alert).getTitle().toString());
        assertTrue(lines(bad).toString(), lines(bad).toString().contains(za.getString(R.string.ERROR_UNEXPECTED_END)));
    }
}
