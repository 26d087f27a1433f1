package ru.dornezo.zarchiver;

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

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.archiveinfo.MenuItem2;
import app.archiveinfo.PathItem;
import app.archiveinfo.PathListAdapter;
import app.browse.ArchivePath;
import app.filelist.FileListAdapter2;

import xx.helldevs.hellarchiver.R;

/** The file menu of the main screen: long press, pick an action, answer its dialog. */
@RunWith(RobolectricTestRunner.class)
public class FileMenuTest {
    private File sd;

    @Before
    public void setUp() throws Exception {
        sd = Host.setUpStorage();
        new File(sd, "Beta").mkdirs();
        for (String name : new String[]{"a.txt", "b.txt", "c.txt"})
            java.nio.file.Files.write(new File(sd, name).toPath(), new byte[100]);
    }

    private ZArchiver start() {
        ZArchiver za = Host.startMain();
        if (!za.currentState().currentPath.path.equals(sd.getPath()))
            za.reloadFolder(null, new ArchivePath(sd.getPath()), false);
        assertTrue(Host.waitFor(() -> names(za).contains("a.txt")));
        return za;
    }

    private static List<String> names(ZArchiver za) {
        FileListAdapter2 a = za.filePanel.getListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.getCount(); i++)
            out.add(a.getItem(i).name);
        return out;
    }

    private static int position(ZArchiver za, String name) {
        FileListAdapter2 a = za.filePanel.getListAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).name.equals(name))
                return i;
        throw new AssertionError("no entry " + name + " in " + names(za));
    }

    private static AbsListView list(ZArchiver za) {
        return za.filePanel.pages[za.filePanel.currentPage];
    }

    private static void longPress(ZArchiver za, String name) {
        AbsListView lv = list(za);
        int pos = position(za, name);
        View row = za.filePanel.getListAdapter().getView(pos, null, lv);
        lv.getOnItemLongClickListener().onItemLongClick(lv, row, pos, pos);
        Host.idle(50);
    }

    /** A tap on the entry's icon (selection). */
    private static void tapIcon(ZArchiver za, String name) {
        View row = za.filePanel.getListAdapter().getView(position(za, name), null, list(za));
        row.findViewById(R.id.icon).performClick();
    }

    /** Picks the item labelled with the string in the menu dialog on screen. */
    private static void pick(ZArchiver za, int label) {
        Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListView lv = menu.findViewById(android.R.id.list);
        ListAdapter adapter = lv.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            MenuItem2 item = (MenuItem2) adapter.getItem(i);
            titles.add(item.title);
            if (item.title.equals(za.getString(label))) {
                lv.performItemClick(adapter.getView(i, null, lv), i, adapter.getItemId(i));
                Host.idle(50);
                return;
            }
        }
        throw new AssertionError("no " + za.getString(label) + " in " + titles);
    }

    private static AlertDialog typeAndOk(String text) {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = alert.findViewById(R.id.edt_text);
        edit.setText(text);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);
        return alert;
    }

    @Test
    public void renamesFileThroughMenuAndDialog() {
        ZArchiver za = start();
        longPress(za, "a.txt");
        pick(za, R.string.MENU_RENAME);
        typeAndOk("renamed.txt");
        assertTrue(Host.waitFor(() -> names(za).contains("renamed.txt")));
        assertTrue(new File(sd, "renamed.txt").isFile());
        assertFalse(new File(sd, "a.txt").exists());
    }

    @Test
    public void makesNewFolderFromFolderMenu() {
        ZArchiver za = start();
        za.onMenuAction(R.id.bMenuTool);
        pick(za, R.string.MENU_NEW);
        typeAndOk("Made");
        assertTrue(Host.waitFor(() -> names(za).contains("Made")));
        assertTrue(new File(sd, "Made").isDirectory());
    }

    @Test
    public void emptyOrTakenFolderNameIsRefused() {
        ZArchiver za = start();
        za.onMenuAction(R.id.bMenuTool);
        pick(za, R.string.MENU_NEW);
        AlertDialog alert = typeAndOk("  ");
        assertTrue("dialog stays open", alert.isShowing());
        typeAndOk("Beta");
        assertTrue("dialog stays open", alert.isShowing());
        String[] before = sd.list();
        Host.idle(200);
        assertEquals(before.length, sd.list().length);
    }

    @Test
    public void deletesTwoSelectedFiles() {
        ZArchiver za = start();
        tapIcon(za, "a.txt");
        tapIcon(za, "c.txt");
        assertEquals(2, za.getSelection().length);
        longPress(za, "c.txt");
        pick(za, R.string.MENU_DELETE);
        assertTrue(Host.waitFor(() -> !names(za).contains("a.txt") && !names(za).contains("c.txt")));
        assertFalse(new File(sd, "a.txt").exists());
        assertFalse(new File(sd, "c.txt").exists());
        assertTrue(new File(sd, "b.txt").exists());
    }

    @Test
    public void addsFolderToFavourites() {
        ZArchiver za = start();
        longPress(za, "Beta");
        pick(za, R.string.MENU_FAVORITE_ADD);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) alert.findViewById(R.id.edt_text)).setText("My beta");
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle(50);

        // the places list of the title popup
        PathListAdapter places = new PathListAdapter(za, false, true);
        boolean found = false;
        for (int i = 0; i < places.getCount(); i++) {
            PathItem item = places.getItem(i);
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
        pick(za, R.string.MENU_SHARE);
        Intent[] started = new Intent[1];
        assertTrue(Host.waitFor(() -> (started[0] = shadowOf(za).getNextStartedActivity()) != null));
        Intent send = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        for (Uri uri : uris)
            assertEquals("content", uri.getScheme());
    }
}
