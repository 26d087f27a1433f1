/*
 * Robolectric tests that drive the main activity against a small storage tree and check the listed
 * names, the current path and the list's layout. Each test starts the activity through Host and
 * acts as a user would, with a tap, the back key, the view popup or a setting change. Each test
 * then polls with Host.waitFor, because the listing is refreshed asynchronously, and reads the
 * names back.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.filelist.BaseFileListAdapter;

import xx.helldevs.hellarchiver.R;

/** The main screen: start on the storage folder, browse folders, view options. */
@RunWith(RobolectricTestRunner.class)
public class ZArchiverTest {
    private File sd;

    @Before
    public void setUp() throws Exception {
        // The tree holds two top-level folders, one nested folder, two visible files and one dot
        // file; the sizes of 10 and 5000 bytes give the sort-by-size test a clear order.
        sd = Host.setUpStorage();
        new File(sd, "Alpha/Inner").mkdirs();
        new File(sd, "Beta").mkdirs();
        write(new File(sd, "big.txt"), 5000);
        write(new File(sd, "small.txt"), 10);
        write(new File(sd, ".hidden"), 1);
    }

    private static void write(File f, int size) throws Exception {
        // Writes size zero bytes, so the files differ only in length.
        java.nio.file.Files.write(f.toPath(), new byte[size]);
    }

    @Test
    public void startsOnStorageAndListsItsFiles() {
        ZArchiver za = Host.startMain();
        assertEquals(sd.getAbsolutePath(), za.currentState().currentPath.path);
        List<String> names = Host.names(za);
        assertTrue(names.toString(), names.containsAll(List.of("Alpha", "Beta", "big.txt", "small.txt")));
        assertFalse("hidden files stay hidden by default", names.contains(".hidden"));
    }

    @Test
    public void opensFolderAndGoesBackUp() {
        ZArchiver za = Host.startMain();
        Host.click(za, "Alpha");
        Host.waitFor(() -> za.currentState().currentPath.path.endsWith("/Alpha"));
        assertEquals(List.of("Inner"), Host.names(za));

        // Only a key-up event is sent, and the test expects it to take the screen up one folder to
        // the storage root.
        za.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.waitFor(() -> za.currentState().currentPath.path.equals(sd.getAbsolutePath()));
        assertTrue(Host.names(za).contains("Alpha"));
    }

    @Test
    public void viewOptionsChangeLayoutOrderAndHiddenFiles() {
        ZArchiver za = Host.startMain();
        za.onMenuAction(R.id.bMenuViewMode);
        PopupWindow popup = org.robolectric.Shadows.shadowOf(za.getApplication()).getLatestPopupWindow();
        View content = popup.getContentView();
        content.findViewById(R.id.viewGrid).performClick();
        content.findViewById(R.id.sortBySize).performClick();
        content.findViewById(R.id.showHidden).performClick();
        popup.dismiss();
        // The three clicks change the list asynchronously; waiting until the dot file appears
        // makes sure the reload has happened before layout and order are checked.
        Host.waitFor(() -> Host.names(za).contains(".hidden"));

        assertEquals(R.layout.item_file_grid, za.filePanel.getListAdapter().getLayoutId());
        List<String> names = Host.names(za);
        // Ascending size puts small.txt (10 bytes) before big.txt (5000 bytes), so its index must
        // be lower.
        assertTrue(names.toString(), names.indexOf("small.txt") < names.indexOf("big.txt"));
    }

    @Test
    public void openingAFolderAnimatesTheListOnlyWithAnimationOn() {
        ZArchiver za = Host.startMain();
        Host.click(za, "Alpha");
        Host.waitFor(() -> Host.names(za).contains("Inner"));
        // The check is made on the panel's visible page; with default settings no layout animation
        // is set on it.
        assertNull("Animation off", za.filePanel.pages[za.filePanel.currentPage].getLayoutAnimation());

        za.goUp();
        Host.waitFor(() -> Host.names(za).contains("Beta"));
        // The list goes up first so Beta can be tapped, and the next folder opened after the
        // setting change must get a layout animation.
        Host.changeSetting(za, 1, "bGUIAnimation", -1);
        Host.click(za, "Beta");
        Host.waitFor(() -> za.currentState().currentPath.path.endsWith("/Beta"));
        assertNotNull("Animation on", za.filePanel.pages[za.filePanel.currentPage].getLayoutAnimation());
    }
}
