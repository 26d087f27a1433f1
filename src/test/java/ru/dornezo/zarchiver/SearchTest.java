/*
 * Runs searches from the main screen's search view and checks what the file panel lists. setUp
 * builds a tree with matches at two depths, a non-matching file, an image and t.zip holding one
 * nested entry, resets the shared ArchiveState, then starts the main screen. The search helper
 * sets the chips and the query, submits them the way the enter key does, and waits until the
 * search settles. The tests then read the panel's adapter, its rows and its message and loading
 * views.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.dornezo.zarchiver.ui.text.ExSearchView;

import xx.helldevs.hellarchiver.R;

/** Search from the main screen's search view, in the folder and its subfolders. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * A fresh instance from setUp for each test.
     */
    private ZArchiver za;

    @Before
    public void setUp() throws Exception {
        File sd = Host.setUpStorage();
        new File(sd, "Download/deep").mkdirs();
        Files.write(new File(sd, "Download/notes.txt").toPath(), "a".getBytes());
        Files.write(new File(sd, "Download/deep/note2.md").toPath(), "b".getBytes());
        Files.write(new File(sd, "readme.txt").toPath(), "c".getBytes());
        Files.write(new File(sd, "photo.png").toPath(), "d".getBytes());
        // ArchiveState is a shared instance, so it is reset before the archive is made and the
        // screen starts, which keeps earlier tests' archive state out of this one.
        app.archive.ArchiveState.getInstance().reset();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(sd, "t.zip")))) {
            out.putNextEntry(new ZipEntry("src/deep/note3.txt"));
            out.closeEntry();
        }
        za = Host.startMain();
    }

    private void search(String query, String... chips) {
        // Null rather than an empty array when no chips are given, so a plain query carries no
        // chips left over from an earlier call.
        za.searchView.chips = chips.length == 0 ? null : chips;
        za.searchView.setQuery(query, false);
        // As the search field's enter key does.
        assertTrue(ExSearchView.submitQuery(za.searchView));
        // Three ways the search can settle: it ended, the empty message showed, or rows are listed
        // with no helper task left. The results are not asserted here; the callers check what is
        // listed.
        Host.waitFor(() -> !za.currentState().isSearching() || za.filePanel.messageView.getVisibility() == View.VISIBLE
                || za.filePanel.getListAdapter().getCount() > 0 && za.helper.tasks.isEmpty());
        Host.waitFor(() -> za.helper.tasks.isEmpty());
    }

    @Test
    public void findsMatchingNamesInSubfolders() {
        // Matches come from Download and from Download/deep, so the search reaches subfolders;
        // sorted makes the check independent of list order.
        search("note");
        assertEquals(R.layout.item_file_search, za.filePanel.getListAdapter().getLayoutId());
        List<String> names = Host.names(za);
        assertEquals(List.of("note2.md", "notes.txt"), sorted(names));

        // An empty query with only the "[IMG]" chip must list just photo.png out of the whole
        // tree.
        search("", "[IMG]");
        assertEquals(List.of("photo.png"), Host.names(za));
    }

    @Test
    public void searchButtonOpensAnEmptySearchUntilTheNextListing() {
        // The platform's search button has no id in the app's R class, so its id is looked up by
        // name.
        za.searchView.findViewById(za.getResources().getIdentifier("android:id/search_button", null, null)).performClick();
        Host.idle(50);
        assertTrue(za.currentState().isSearching());
        assertEquals(R.layout.item_file_search, za.filePanel.getListAdapter().getLayoutId());
        assertEquals(0, za.filePanel.getListAdapter().getCount());
        assertTrue("no search before a query", za.helper.tasks.isEmpty());
        assertEquals(View.VISIBLE, za.loadingView.getVisibility());

        // Until a real listing runs, the panel shows an empty search list with the loading view
        // visible and no search task started; opening Download is that listing, and it hides the
        // loading view.
        za.searchView.closeListener.onClose();
        Host.click(za, "Download");
        assertTrue(Host.waitFor(() -> Host.names(za).contains("notes.txt")));
        assertEquals(View.GONE, za.loadingView.getVisibility());
    }

    @Test
    public void hitInsideAnArchiveShowsItsFolder() {
        // The panel has to be inside t.zip, shown by its src folder, so that the search runs
        // inside the archive.
        Host.click(za, "t.zip");
        assertTrue(Host.waitFor(() -> Host.names(za).contains("src")));
        search("note");
        assertEquals(List.of("note3.txt"), Host.names(za));
        View row = za.filePanel.getListAdapter().getView(0, null, za.filePanel.pages[za.filePanel.currentPage]);
        // The row's description gives the hit's folder within the archive, written from "~".
        assertEquals("~/src/deep", ((TextView) row.findViewById(R.id.desc)).getText().toString());
    }

    @Test
    public void closingTheSearchShowsTheFolderAgain() {
        search("note");
        za.searchView.closeListener.onClose();
        Host.waitFor(() -> !za.currentState().isSearching());
        assertFalse(za.currentState().isSearching());
        assertTrue(Host.names(za).contains("readme.txt"));
    }

    @Test
    public void searchWordWithABackslashFindsTheName() throws Exception {
        // The Java literal holds one backslash, so the file name and the query both contain a
        // single backslash.
        File sd = android.os.Environment.getExternalStorageDirectory();
        Files.write(new File(sd, "back\\slash.txt").toPath(), "e".getBytes());
        search("back\\slash");
        assertEquals(List.of("back\\slash.txt"), Host.names(za));
    }

    @Test
    public void noMatchShowsTheEmptyMessage() {
        search("nothing-like-this");
        assertEquals(0, za.filePanel.getListAdapter().getCount());
        assertEquals(View.VISIBLE, za.filePanel.messageView.getVisibility());
        assertEquals(za.getString(R.string.MES_FILE_NOT_FOUND), za.filePanel.messageView.getText().toString());
    }

    /**
     * Copies before sorting so the caller's list is left unchanged; a null comparator sorts in
     * natural String order.
     */
    private static List<String> sorted(List<String> in) {
        List<String> out = new ArrayList<>(in);
        out.sort(null);
        return out;
    }
}
