/*
 * Drives the main screen under Robolectric to write archives, then checks the results outside the
 * UI. Before each test, setUp builds a working folder w holding three known files, and every test
 * opens it with startIn. A test reaches an action by long-pressing entries through menu or through
 * the tool menu, fills the dialog, confirms it and waits for the task with idle. Results are read
 * back by java.util.zip, by the native engine through extract and, in one test, by an external 7z
 * process, and are compared with A, B and C byte for byte.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.dornezo.zarchiver.Host.idle;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import app.archive.ArchiveState;
import app.dialog.SplitArchiveDialog;
import ru.dornezo.zarchiver.archiver.C2JBridge;

import xx.helldevs.hellarchiver.R;

/** Writing archives from the main screen: compress, add, rename, new folder, delete entries, comment. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveWriteTest {
    /**
     * sd is the storage root that Host.setUpStorage returns; w is the folder under it that holds
     * a.txt, b.txt and dir/c.txt, and every test starts there.
     */
    private File sd, w;
    /**
     * The three contents have different lengths, so a swapped or truncated entry fails the byte
     * comparisons.
     */
    private static final byte[] A = "alpha bytes".getBytes(), B = "bravo bytes, longer".getBytes(), C = "charlie".getBytes();

    @Before
    public void setUp() throws Exception {
        sd = Host.setUpStorage();
        // ArchiveState is a singleton, so it is reset here; otherwise a password stored by one
        // test could be seen by the next.
        ArchiveState.getInstance().reset();
        w = new File(sd, "w");
        // The folder must exist before dir/c.txt is written, because Files.write does not create
        // parent folders.
        new File(w, "dir").mkdirs();
        Files.write(new File(w, "a.txt").toPath(), A);
        Files.write(new File(w, "b.txt").toPath(), B);
        Files.write(new File(w, "dir/c.txt").toPath(), C);
    }

    /**
     * Loads the folder into the panel, then blocks until the current path matches and the listing
     * is non-empty, so callers can find entries by name straight away. An empty folder would make
     * this wait fail.
     */
    private ZArchiver startIn(File folder) {
        ZArchiver za = Host.startMain();
        za.reloadFolder(null, new app.browse.ArchivePath(folder.getPath()), false);
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.equals(folder.getPath()) && !Host.names(za).isEmpty()));
        return za;
    }

    /** Selects the entries by their icons, long-presses the last one and picks the labelled item. */
    private static void menu(ZArchiver za, String label, String... names) {
        Host.longPress(za, names);
        Host.pick(label);
    }

    private static void typeAndOk(String text) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) alert.findViewById(R.id.edt_text)).setText(text);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
    }

    private static SplitArchiveDialog compressDialog(ZArchiver za, String... names) {
        menu(za, za.getString(R.string.MENU_COMPRESS_TO), names);
        // The compress dialog is looked up through the task manager, not as a shown dialog; a null
        // result means the menu item did not open it.
        SplitArchiveDialog dialog = (SplitArchiveDialog) za.taskManager.findListener(-1, 18, -1);
        assertNotNull(dialog);
        return dialog;
    }

    private static void ok(SplitArchiveDialog dialog) {
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
    }

    /** The files of an archive as the engine extracts them: inner path to bytes. */
    private static Map<String, byte[]> extract(File archive, String options) throws Exception {
        // Extracts into a fresh temp folder so that only this archive's files are walked; options
        // goes to the engine unchanged, for example a password option.
        Path dest = Files.createTempDirectory("x");
        assertTrue(C2JBridge.cExtract(0, archive.getPath(), options, null, dest.toString()));
        // A TreeMap sorts its keys, so assertFiles can compare them as the fixed list a.txt,
        // b.txt, dir/c.txt.
        Map<String, byte[]> out = new TreeMap<>();
        try (var files = Files.walk(dest)) {
            // Only regular files are kept, so folders never appear as keys; each key is the path
            // relative to dest.
            for (Path p : (Iterable<Path>) files::iterator)
                if (Files.isRegularFile(p))
                    out.put(dest.relativize(p).toString(), Files.readAllBytes(p));
        }
        return out;
    }

    private static void assertFiles(Map<String, byte[]> files) {
        // The key list must match exactly, so an extra or missing entry fails here before any
        // content is compared.
        assertEquals(List.of("a.txt", "b.txt", "dir/c.txt"), new ArrayList<>(files.keySet()));
        assertArrayEquals(A, files.get("a.txt"));
        assertArrayEquals(B, files.get("b.txt"));
        assertArrayEquals(C, files.get("dir/c.txt"));
    }

    @Test
    public void compressesTwoFilesAndFolderToZipAnd7z() throws Exception {
        ZArchiver za = startIn(w);
        SplitArchiveDialog dialog = compressDialog(za, "a.txt", "b.txt", "dir");
        // With several entries selected, the suggested name is the current folder's name, w, plus
        // the zip extension.
        assertEquals("w.zip", dialog.nameField.getText().toString());
        // A name made only of spaces must be refused: the dialog is still showing after OK.
        dialog.nameField.setText("  ");
        ok(dialog);
        assertTrue("an empty name is refused", dialog.dialog != null && dialog.dialog.isShowing());
        dialog.nameField.setText("w.zip");
        ok(dialog);
        assertTrue(idle(za));
        assertTrue(Host.waitFor(() -> Host.names(za).contains("w.zip")));
        // The archive is read with java.util.zip first, which shows it is a standard zip, and then
        // through the engine.
        try (ZipFile zip = new ZipFile(new File(w, "w.zip"))) {
            assertArrayEquals(C, zip.getInputStream(zip.getEntry("dir/c.txt")).readAllBytes());
        }
        assertFiles(extract(new File(w, "w.zip"), ""));

        dialog = compressDialog(za, "a.txt", "b.txt", "dir");
        ((Spinner) dialog.dialog.findViewById(R.id.spn_type)).setSelection(1);
        // Moving the type spinner to index 1 also rewrites the extension in the name field to 7z,
        // which is checked next.
        Host.idle(50);
        assertEquals("w.7z", dialog.nameField.getText().toString());
        ok(dialog);
        assertTrue(idle(za));
        assertTrue(Host.waitFor(() -> Host.names(za).contains("w.7z")));
        // Inside an archive the panel lists folders before files, hence dir comes ahead of a.txt
        // and b.txt.
        Host.click(za, "w.7z");
        assertTrue("the panel lists the 7z", Host.waitFor(() -> Host.names(za).equals(List.of("dir", "a.txt", "b.txt"))));
        assertFiles(extract(new File(w, "w.7z"), ""));

        // "Add to <name>.zip" of one folder: the folder's name
        za.goUp();
        assertTrue(Host.waitFor(() -> !za.currentState().currentPath.isArchive() && Host.names(za).contains("w.7z")));
        // The menu label is the compress-as text followed by the extension pattern. The archive is
        // created beside the folder as dir.zip and keeps dir/ as the inner prefix.
        menu(za, za.getString(R.string.MENU_COMPRESS_AS) + " *.zip", "dir");
        assertTrue(idle(za));
        try (ZipFile zip = new ZipFile(new File(w, "dir.zip"))) {
            assertArrayEquals(C, zip.getInputStream(zip.getEntry("dir/c.txt")).readAllBytes());
        }
    }

    @Test
    public void compressesToVolumesAndDeletesTheSources() throws Exception {
        // 5000 random bytes barely compress, so the zip is a little over 5000 bytes. In 2048-byte
        // volumes that makes 2048 + 2048 + the rest: three volumes, .001 to .003, and no .004.
        byte[] big = new byte[5000];
        // The fixed seed keeps the data, and so the volume count, the same on every run.
        new java.util.Random(1).nextBytes(big);
        Files.write(new File(w, "big.bin").toPath(), big);
        ZArchiver za = startIn(w);
        SplitArchiveDialog dialog = compressDialog(za, "big.bin");
        Spinner split = dialog.dialog.findViewById(R.id.spn_split);
        // Selecting the custom-size entry opens a separate size prompt, which is then fetched as
        // the latest alert dialog.
        split.setSelection(dialog.customSizeIndex);
        Host.idle(50);
        // the size prompt: 2 KB
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) prompt.findViewById(R.id.etSplitSize)).setText("2");
        ((Spinner) prompt.findViewById(R.id.spSplitSize)).setSelection(1);
        // Entering 2 with the unit spinner at index 1 makes the split spinner show 2KB, as
        // asserted next.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        assertEquals("2KB", split.getSelectedItem());
        ((CheckBox) dialog.dialog.findViewById(R.id.cb_delete)).setChecked(true);
        ok(dialog);
        assertTrue(idle(za));
        assertTrue(new File(w, "big.zip.001").length() == 2048 && new File(w, "big.zip.003").exists());
        assertFalse(new File(w, "big.zip.004").exists());
        assertFalse("the source is deleted", new File(w, "big.bin").exists());
        // Joining the volumes in order rebuilds a single zip, which the engine must extract back
        // to the original bytes.
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        for (int i = 1; i <= 3; i++)
            whole.write(Files.readAllBytes(new File(w, "big.zip.00" + i).toPath()));
        File joined = new File(sd, "joined.zip");
        Files.write(joined.toPath(), whole.toByteArray());
        assertArrayEquals(big, extract(joined, "").get("big.bin"));
    }

    @Test
    public void compressesWithPasswordAndOpeningAsksForIt() throws Exception {
        ZArchiver za = startIn(w);
        SplitArchiveDialog dialog = compressDialog(za, "a.txt");
        ((EditText) dialog.dialog.findViewById(R.id.edt_password)).setText("secret");
        ok(dialog);
        assertTrue(idle(za));
        // A single selected file gives the archive its own name, so the output is a.zip.
        File zip = new File(w, "a.zip");
        // java.util.zip cannot decrypt entries and throws ZipException. If the read succeeds, the
        // AssertionError is not a ZipException, so it escapes the catch and fails the test.
        try (ZipFile z = new ZipFile(zip)) {
            z.getInputStream(z.getEntry("a.txt")).readAllBytes();
            throw new AssertionError("the entry is not encrypted");
        } catch (java.util.zip.ZipException expected) {
        }
        // Without the password option the engine must fail; with the option it returns the entry
        // as A.
        assertFalse(C2JBridge.cExtract(0, zip.getPath(), "", null, Files.createTempDirectory("x").toString()));
        assertArrayEquals(A, extract(zip, "\\-psecret").get("a.txt"));

        assertTrue(Host.waitFor(() -> Host.names(za).contains("a.zip")));
        Host.click(za, "a.zip");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("a.txt"))));
        Host.click(za, "a.txt");
        // Opening an entry of the encrypted archive must register the listener the task manager
        // holds under 12, which the message calls the password prompt.
        assertTrue("the password is asked", Host.waitFor(() -> za.taskManager.findListener(-1, 12, -1) != null));
    }

    @Test
    public void compresses7zWithPasswordThat7ZipTestsAndItsEntryAsksForIt() throws Exception {
        ZArchiver za = startIn(w);
        SplitArchiveDialog dialog = compressDialog(za, "a.txt", "b.txt");
        ((Spinner) dialog.dialog.findViewById(R.id.spn_type)).setSelection(1);
        Host.idle(50);
        ((EditText) dialog.dialog.findViewById(R.id.edt_password)).setText("s3cret");
        ok(dialog);
        assertTrue(idle(za));
        File arc = new File(w, "w.7z");
        // Runs the 7z program found on the host's PATH with the t command and the password, so an
        // independent tool checks the archive; exit code 0 means it passed, and the output is
        // discarded.
        assertEquals("7-Zip tests it", 0, new ProcessBuilder("7z", "t", "-ps3cret", arc.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
        assertFalse(C2JBridge.cExtract(0, arc.getPath(), "", null, Files.createTempDirectory("x").toString()));
        Map<String, byte[]> files = extract(arc, "\\-ps3cret");
        assertArrayEquals(A, files.get("a.txt"));
        assertArrayEquals(B, files.get("b.txt"));

        assertTrue(Host.waitFor(() -> Host.names(za).contains("w.7z")));
        Host.click(za, "w.7z");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("a.txt", "b.txt"))));
        // The wrong password goes first: the prompt closes and a wrong-password toast appears.
        // Then the right one is typed, after which ArchiveState holds a value for this archive's
        // path.
        for (String typed : new String[]{"wrong", "s3cret"}) {
            Host.click(za, "a.txt");
            assertTrue("the password is asked", Host.waitFor(() -> za.taskManager.findListener(-1, 12, -1) != null));
            typeAndOk(typed);
            assertTrue(Host.waitFor(() -> za.taskManager.findListener(-1, 12, -1) == null));
            assertTrue(Host.waitFor(() -> typed.equals("wrong") ? za.getString(R.string.ERROR_WRONG_PASSWORD).equals(ShadowToast.getTextOfLatestToast())
                    : ArchiveState.getInstance().hasValueFor(arc.getPath())));
        }
        // The accepted password is the one kept, not the wrong one typed before it.
        assertEquals("s3cret", ArchiveState.getInstance().getValue(false));
    }

    @Test
    public void addsRenamesMakesFolderAndDeletesInZip() throws Exception {
        // A zip written by hand in sd rather than w: old.txt is there to be renamed, and
        // gone/x.txt has its folder deleted later. No gone/ directory entry is written.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(sd, "t.zip")))) {
            out.putNextEntry(new ZipEntry("old.txt"));
            out.write(B);
            out.putNextEntry(new ZipEntry("gone/x.txt"));
            out.write(C);
        }
        ZArchiver za = startIn(w);
        // Copies a.txt from w; the paste below adds it into t.zip.
        menu(za, za.getString(R.string.MENU_COPY), "a.txt");
        // t.zip lies in sd, the parent of w, so the panel goes up to reach it.
        za.goUp();
        assertTrue(Host.waitFor(() -> Host.names(za).contains("t.zip")));
        Host.click(za, "t.zip");
        assertTrue(Host.waitFor(() -> Host.names(za).contains("old.txt")));
        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_PAST));
        assertTrue(idle(za));
        assertTrue("added", Host.waitFor(() -> Host.names(za).contains("a.txt")));

        menu(za, za.getString(R.string.MENU_RENAME), "old.txt");
        typeAndOk("new.txt");
        assertTrue(idle(za));
        assertTrue("renamed", Host.waitFor(() -> Host.names(za).contains("new.txt") && !Host.names(za).contains("old.txt")));

        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_NEW));
        typeAndOk("made");
        assertTrue(idle(za));
        assertTrue("new folder", Host.waitFor(() -> Host.names(za).contains("made")));

        menu(za, za.getString(R.string.MENU_DELETE), "gone");
        assertTrue(idle(za));
        // Folders are listed first and then files by name; gone disappears together with its only
        // entry.
        assertTrue("deleted", Host.waitFor(() -> Host.names(za).equals(List.of("made", "a.txt", "new.txt"))));

        try (ZipFile zip = new ZipFile(new File(sd, "t.zip"))) {
            assertArrayEquals(A, zip.getInputStream(zip.getEntry("a.txt")).readAllBytes());
            assertArrayEquals(B, zip.getInputStream(zip.getEntry("new.txt")).readAllBytes());
            assertTrue(zip.getEntry("made/").isDirectory());
            // Three entries remain: a.txt, new.txt and made/. gone/x.txt went with its folder.
            assertEquals(3, zip.size());
        }
    }

    @Test
    public void zipNamesFollowTheCodePageAndUtf8NamesSettings() throws Exception {
        // A Cyrillic name whose bytes differ between IBM866 and UTF-8, so reading it with the
        // wrong code page shows other characters.
        String name = "\u041f\u0440\u0438\u0432\u0435\u0442.txt";
        // Because the charset is not UTF-8, ZipOutputStream writes the names without the UTF-8
        // flag, and the reader must choose a code page.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(w, "cp.zip")), Charset.forName("IBM866"))) {
            out.putNextEntry(new ZipEntry(name));
            out.closeEntry();
        }
        Files.write(new File(w, name).toPath(), A);
        ZArchiver za = startIn(w);
        Host.click(za, "cp.zip");
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.isArchive() && Host.names(za).size() == 1));
        assertFalse("Automatic: garbled", Host.names(za).contains(name));
        za.goUp();
        assertTrue(Host.waitFor(() -> Host.names(za).contains("cp.zip")));
        Host.changeSetting(za, 3, "iArcCodepage", 3); // 866 (DOS Cyrillic)
        Host.click(za, "cp.zip");
        // The wait's result is not asserted; the assertEquals after it reports the actual listing
        // if the names differ.
        Host.waitFor(() -> Host.names(za).equals(List.of(name)));
        assertEquals(List.of(name), Host.names(za));

        za.goUp();
        assertTrue(Host.waitFor(() -> Host.names(za).contains("cp.zip")));
        Host.changeSetting(za, 3, "bCompUTF8", -1);
        // After bCompUTF8 is changed, the same-named text file is compressed beside itself, giving
        // its name with .zip in place of .txt.
        menu(za, za.getString(R.string.MENU_COMPRESS_AS) + " *.zip", name);
        assertTrue(idle(za));
        byte[] zip = Files.readAllBytes(new File(w, name.replace(".txt", ".zip")).toPath());
        // Bytes 6 and 7 of the first local file header hold the general-purpose flags in
        // little-endian order, so bit 11 is bit 3 of byte 7, mask 0x08.
        assertEquals("the entry's UTF-8 flag (bit 11)", 0x08, zip[7] & 0x08);
    }

    @Test
    public void setsZipCommentAndShowsIt() throws Exception {
        // t.zip starts with a.txt only and no comment.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(w, "t.zip")))) {
            out.putNextEntry(new ZipEntry("a.txt"));
            out.write(A);
        }
        ZArchiver za = startIn(w);
        Host.click(za, "t.zip");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("a.txt"))));
        za.onMenuAction(R.id.bArchiveComment);
        Host.idle(50);
        // The non-ASCII letters test the encoding round trip, since ZipFile decodes the comment as
        // UTF-8 by default.
        typeAndOk("a comment, äö");
        try (ZipFile zip = new ZipFile(new File(w, "t.zip"))) {
            assertEquals("a comment, äö", zip.getComment());
            // Setting the comment must leave the entry's data intact.
            assertArrayEquals(A, zip.getInputStream(zip.getEntry("a.txt")).readAllBytes());
        }
        // Reopening the comment dialog must show the saved text in its field.
        za.onMenuAction(R.id.bArchiveComment);
        Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shown.isShowing());
        assertEquals("a comment, äö", ((EditText) shown.findViewById(R.id.edt_text)).getText().toString());
    }
}
