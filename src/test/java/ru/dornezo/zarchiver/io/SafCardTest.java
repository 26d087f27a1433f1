package ru.dornezo.zarchiver.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.DocumentsContract;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import ru.dornezo.zarchiver.DocumentsQueryShadow;
import ru.dornezo.zarchiver.Host;
import ru.dornezo.zarchiver.MediaShadows;
import ru.dornezo.zarchiver.Stores;
import ru.dornezo.zarchiver.ZArchiver;
import app.dialog.SplitArchiveDialog;
import standin.FolderDocumentsProvider;
import xx.helldevs.hellarchiver.R;

/** A removable card that can't be read as files, reached through its SAF tree (stand-in documents provider). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DocumentsQueryShadow.class, MediaShadows.Os.class})
public class SafCardTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Copies the entry from the long-press menu, goes to the place and pastes there. */
    private static void copyTo(ZArchiver za, String name, String place, String... folder) {
        Host.longPress(za, name);
        Host.pick(za.getString(R.string.MENU_COPY));
        String from = za.currentState().currentPath.toString();
        Host.openPlace(za, place);
        assertTrue(Host.waitFor(() -> !za.currentState().currentPath.toString().equals(from)));
        for (String f : folder) {
            assertTrue(Host.waitFor(() -> Host.indexOf(za, f) >= 0));
            Host.click(za, f);
            assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.endsWith("/" + f)));
        }
        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_PAST));
    }

    /** Opens the card's place; with no grant yet, the "fix storage" dialog asks for the card's tree, which the picker hands back. */
    private static void openCard(ZArchiver za) {
        Host.openPlace(za, "SD card");
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        ShadowActivity.IntentForResult picker = shadowOf(za).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        // the system's picker hands back the card's root
        shadowOf(za).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(
                DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, Stores.CARD_ID + ":")));
    }

    @Test
    public void fixDialogGetsTheGrantThenTheCardIsBrowsedAndCopiedThroughSaf() throws Exception {
        File sd = Host.setUpStorage();
        File card = tmp.newFolder("card");
        new File(card, "Docs").mkdir();
        Files.write(new File(card, "Docs/a.txt").toPath(), "on the card".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(sd, "b.txt").toPath(), "to the card".getBytes(StandardCharsets.UTF_8));
        Stores.mountCard(card, new File(tmp.getRoot(), "mnt/card"));
        ZArchiver za = Host.startMain();

        openCard(za);
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("Docs"))));
        assertEquals("/SAF/1234-ABCD%3A", za.currentState().currentPath.path);
        assertEquals("titled as in the places", "SD card", ((TextView) za.navigateView.findViewById(R.id.nTitle)).getText().toString());

        Host.click(za, "Docs");
        assertTrue(Host.waitFor(() -> Host.names(za).equals(List.of("a.txt"))));
        copyTo(za, "a.txt", "Internal storage");
        assertTrue(Host.waitFor(() -> new File(sd, "a.txt").isFile() && Host.names(za).contains("a.txt")));
        assertEquals("on the card", read(new File(sd, "a.txt")));

        // the place now opens the card through its grant
        copyTo(za, "b.txt", "SD card", "Docs");
        assertTrue(Host.waitFor(() -> new File(card, "Docs/b.txt").isFile() && Host.names(za).contains("b.txt")));
        assertEquals("to the card", read(new File(card, "Docs/b.txt")));
    }

    @Test
    public void zipOnTheCardOpensAndExtractsOntoItAndTwoFilesCompressOntoIt() throws Exception {
        Host.setUpStorage();
        File card = tmp.newFolder("card");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(card, "t.zip")))) {
            zip.putNextEntry(new ZipEntry("in/a.txt"));
            zip.write("from the zip".getBytes(StandardCharsets.UTF_8));
        }
        Files.write(new File(card, "x.txt").toPath(), "ex".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(card, "y.txt").toPath(), "why".getBytes(StandardCharsets.UTF_8));
        Stores.mountCard(card, new File(tmp.getRoot(), "mnt/card"));
        ZArchiver za = Host.startMain();
        openCard(za);
        assertTrue(Host.waitFor(() -> Host.names(za).contains("t.zip")));

        Host.click(za, "t.zip");
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.isArchive() && Host.names(za).equals(List.of("in"))));
        Host.longPress(za, "in");
        Host.pickStartingWith(za.getString(R.string.MENU_EXTRACT_TO));
        za.goUp();
        assertTrue(Host.waitFor(() -> !za.currentState().currentPath.isArchive() && Host.names(za).contains("t.zip")));
        za.onMenuAction(R.id.bMenuTool);
        Host.pickStartingWith(za.getString(R.string.MENU_EXTRACT_TO_CURRENT_DIR));
        assertTrue(Host.waitFor(() -> new File(card, "in/a.txt").isFile() && Host.names(za).contains("in")));
        assertEquals("from the zip", read(new File(card, "in/a.txt")));

        Host.longPress(za, "x.txt", "y.txt");
        Host.pick(za.getString(R.string.MENU_COMPRESS_TO));
        SplitArchiveDialog dialog = (SplitArchiveDialog) za.taskManager.findListener(-1, 18, -1);
        dialog.nameField.setText("two.zip");
        dialog.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.waitFor(() -> Host.names(za).contains("two.zip")));
        Host.click(za, "two.zip");
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.isArchive() && Host.names(za).equals(List.of("x.txt", "y.txt"))));
    }
}
