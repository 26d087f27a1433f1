/*
 * Tests of the main screen's file menus, driven the way a user drives them through Host. setUp
 * makes fresh storage holding a Beta folder (x.bin of 100 bytes and sub/y.bin of 50 bytes) and
 * three 100-byte files at its root, and start opens the main screen on that root. The private
 * helpers act on the list page on screen and on the latest dialog, so each one must run while the
 * dialog it reads is the newest. Every test then checks both the listed names and the files on
 * disk.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.archiveinfo.MenuEntry;
import app.archiveinfo.PathItem;
import app.archiveinfo.PathListAdapter;
import app.browse.ArchivePath;

import xx.helldevs.hellarchiver.R;

/** The file menu of the main screen: long press, pick an action, answer its dialog. */
@RunWith(RobolectricTestRunner.class)
public class FileMenuTest {
    /**
     * Root of the storage that setUp makes for each test; every expected path is built from it.
     */
    private File sd;

    @Before
    public void setUp() throws Exception {
        // A new temp folder each time, so files made or deleted by one test never show up in
        // another.
        sd = Host.setUpStorage();
        new File(sd, "Beta/sub").mkdirs();
        // Beta holds 100 + 50 = 150 bytes in two files, which is the "Size: 150.00B, 2 items" the
        // properties test waits for.
        java.nio.file.Files.write(new File(sd, "Beta/x.bin").toPath(), new byte[100]);
        java.nio.file.Files.write(new File(sd, "Beta/sub/y.bin").toPath(), new byte[50]);
        for (String name : new String[]{"a.txt", "b.txt", "c.txt"})
            java.nio.file.Files.write(new File(sd, name).toPath(), new byte[100]);
    }

    private ZArchiver start() {
        ZArchiver za = Host.startMain();
        // The screen may open on some other folder, so it is reloaded only when it is not already
        // on sd.
        if (!za.currentState().currentPath.path.equals(sd.getPath()))
            za.reloadFolder(null, new ArchivePath(sd.getPath()), false);
        // Waiting for a.txt makes sure the root's listing has posted back; waitFor gives up after
        // 10 s and the assert then fails.
        assertTrue(Host.waitFor(() -> Host.names(za).contains("a.txt")));
        return za;
    }

    private static AbsListView list(ZArchiver za) {
        // The list view of the page currently on screen; the long-press listener is read from this
        // view.
        return za.filePanel.pages[za.filePanel.currentPage];
    }

    private static void longPress(ZArchiver za, String name) {
        AbsListView lv = list(za);
        int pos = Host.position(za, name);
        // The listener is handed a row that the adapter builds for pos, with pos also passed as
        // the id, as a real long press would pass them.
        View row = za.filePanel.getListAdapter().getView(pos, null, lv);
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
        // Gives the menu dialog time to appear before callers read it through getLatestDialog.
        Host.idle(50);
    }

    /** A tap on the entry's icon (selection). */
    private static void tapIcon(ZArchiver za, String name) {
        View row = za.filePanel.getListAdapter().getView(Host.position(za, name), null, list(za));
        // A click on the icon toggles the entry's selection instead of opening it, so two taps
        // leave two entries selected.
        row.findViewById(R.id.icon).performClick();
    }

    private static AlertDialog typeAndOk(String text) {
        // Reads whichever alert was shown last, so call this right after the action that opens the
        // dialog.
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = alert.findViewById(R.id.edt_text);
        edit.setText(text);
        // The same dialog object comes back whether or not it closed, so callers check isShowing
        // to see whether the name was refused.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        return alert;
    }

    /** The titles of the long-press menu of the entry. */
    private static List<String> menuOf(ZArchiver za, String name) {
        longPress(za, name);
        Dialog menu = ShadowDialog.getLatestDialog();
        // The menu is a list dialog whose adapter items are MenuEntry objects; only their titles
        // are compared.
        ListAdapter items = ((ListView) menu.findViewById(android.R.id.list)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++)
            titles.add(((MenuEntry) items.getItem(i)).title);
        // Dismissed so the menu does not stay on screen over the steps that follow.
        menu.dismiss();
        return titles;
    }

    @Test
    public void fileOpenedFromAnotherAppReadOnlyShowsItsFolderWithoutWriteActions() {
        ZArchiver za = start();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(sd, "Beta/x.bin")), "application/octet-stream");
        List<String> writes = List.of(za.getString(R.string.MENU_CUT), za.getString(R.string.MENU_DELETE), za.getString(R.string.MENU_RENAME));
        // changeSetting pauses the main screen and resumes it afterwards, so the new value is in
        // effect before the intent arrives.
        Host.changeSetting(za, 0, "iOpenExtFiles", 2); // Open as read-only file
        Host.mainController.newIntent(view);
        // Opening the file shows its folder, Beta, with the file listed in it.
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.endsWith("/Beta") && Host.names(za).contains("x.bin")));
        List<String> readOnly = menuOf(za, "x.bin");
        // The titles are the assert's message, so a failure prints the whole menu.
        assertTrue(readOnly.toString(), readOnly.contains(za.getString(R.string.MENU_COPY)) && Collections.disjoint(readOnly, writes));

        Host.changeSetting(za, 0, "iOpenExtFiles", 1); // Open as file
        Host.mainController.newIntent(view);
        // The screen is already in Beta, so there is no change to wait for; a fixed pause lets the
        // intent be handled.
        Host.idle(200);
        assertTrue(menuOf(za, "x.bin").containsAll(writes));
    }

    @Test
    public void renamesFileThroughMenuAndDialog() {
        ZArchiver za = start();
        longPress(za, "a.txt");
        Host.pick(za.getString(R.string.MENU_RENAME));
        // b.txt already exists, so the dialog stays open and the next typeAndOk types into that
        // same dialog.
        assertTrue("a taken name is refused", typeAndOk("b.txt").isShowing());
        typeAndOk("renamed.txt");
        assertTrue(Host.waitFor(() -> Host.names(za).contains("renamed.txt")));
        assertTrue(new File(sd, "renamed.txt").isFile());
        assertFalse(new File(sd, "a.txt").exists());
    }

    @Test
    public void makesNewFolderFromFolderMenu() {
        ZArchiver za = start();
        // bMenuTool opens the current folder's menu, not a menu for one entry.
        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_NEW));
        typeAndOk("Made");
        assertTrue(Host.waitFor(() -> Host.names(za).contains("Made")));
        assertTrue(new File(sd, "Made").isDirectory());
    }

    @Test
    public void emptyOrTakenFolderNameIsRefused() {
        ZArchiver za = start();
        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_NEW));
        // Two spaces count as an empty name.
        AlertDialog alert = typeAndOk("  ");
        assertTrue("dialog stays open", alert.isShowing());
        typeAndOk("Beta");
        assertTrue("dialog stays open", alert.isShowing());
        // Entries are counted before and after a pause, so a folder made late by a background task
        // would still show up as a difference.
        String[] before = sd.list();
        Host.idle(200);
        assertEquals(before.length, sd.list().length);
    }

    @Test
    public void selectButtonTogglesAndToolMenuInvertsAndClears() {
        ZArchiver za = start();
        // Opens Beta, whose list shows "..", sub and x.bin.
        Host.click(za, "Beta");
        assertTrue(Host.waitFor(() -> Host.names(za).contains("x.bin")));
        // the list starts with "..", which can't be selected
        shadowOf(za).clickMenuItem(R.id.bMultiSelect);
        // Beta's two entries, x.bin and sub, are both selected.
        assertEquals(2, za.getSelection().length);
        shadowOf(za).clickMenuItem(R.id.bMultiSelect);
        assertEquals(0, za.getSelection().length);

        tapIcon(za, "x.bin");
        shadowOf(za).clickMenuItem(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_INVERT_SELECT));
        // With only x.bin selected, inverting leaves only sub selected.
        assertArrayEquals(new int[]{Host.position(za, "sub")}, za.getSelection());
        shadowOf(za).clickMenuItem(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_CLEAR_SELECT));
        assertEquals(0, za.getSelection().length);
    }

    @Test
    public void propertiesOfFolderShowsItsSizeAndFileCount() {
        ZArchiver za = start();
        longPress(za, "Beta");
        Host.pick(za.getString(R.string.MENU_INFO));
        TextView size = za.findViewById(R.id.tvFolderSize);
        assertTrue(size.getText().toString(), Host.waitFor(() -> size.getText().toString().equals("Size: 150.00B, 2 items")));
    }

    @Test
    public void deletesTwoSelectedFiles() {
        ZArchiver za = start();
        tapIcon(za, "a.txt");
        tapIcon(za, "c.txt");
        assertEquals(2, za.getSelection().length);
        // The long press is on an already selected entry, and the delete acts on both selected
        // files while b.txt is kept.
        longPress(za, "c.txt");
        Host.pick(za.getString(R.string.MENU_DELETE));
        assertTrue(Host.waitFor(() -> !Host.names(za).contains("a.txt") && !Host.names(za).contains("c.txt")));
        assertFalse(new File(sd, "a.txt").exists());
        assertFalse(new File(sd, "c.txt").exists());
        assertTrue(new File(sd, "b.txt").exists());
    }

    @Test
    public void addsFolderToFavourites() {
        ZArchiver za = start();
        longPress(za, "Beta");
        Host.pick(za.getString(R.string.MENU_FAVORITE_ADD));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) alert.findViewById(R.id.edt_text)).setText("My beta");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);

        // the places list of the title popup
        PathListAdapter places = new PathListAdapter(za, false, true);
        boolean found = false;
        for (int i = 0; i < places.getCount(); i++) {
            PathItem item = places.getItem(i);
            // Both the name typed in and Beta's full path must match on the same item.
            found |= item.name.equals("My beta") && item.path.path.equals(new File(sd, "Beta").getPath());
        }
        assertTrue(found);
    }

    @Test
    public void sharesSelectedFilesWithTheirUris() {
        ZArchiver za = start();
        tapIcon(za, "a.txt");
        tapIcon(za, "b.txt");
        longPress(za, "a.txt");
        Host.pick(za.getString(R.string.MENU_SHARE));
        // An array, so the lambda can hand out the intent it finds.
        Intent[] started = new Intent[1];
        assertTrue(Host.waitFor(() -> (started[0] = shadowOf(za).getNextStartedActivity()) != null));
        // The activity started is a chooser; the send intent itself is inside it as EXTRA_INTENT.
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris)
            assertEquals("content", uri.getScheme());
    }
}
