/*
 * Robolectric tests for the picker activity that answers other apps' content requests. Each test
 * builds the activity from a request intent through start, then taps or selects rows by name. It
 * then inspects the result code and result intent the activity set. The returned content URIs are
 * read back through the application's content resolver to prove they carry the file's bytes, and a
 * request with any other action must end the activity cancelled.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.AbsListView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.filelist.BaseFileListAdapter;

/** The file picker for other apps: one file, several files, a wrong start. */
@RunWith(RobolectricTestRunner.class)
public class ZSelectFileTest {
    private File sd;

    @Before
    public void setUp() throws Exception {
        sd = Host.setUpStorage();
        // Distinct contents let each returned URI be matched to the file it came from.
        Files.write(new File(sd, "a.txt").toPath(), "first file".getBytes());
        Files.write(new File(sd, "b.txt").toPath(), "second".getBytes());
    }

    private ZSelectFile start(Intent intent) {
        ZSelectFile picker = Robolectric.buildActivity(ZSelectFile.class, intent).setup().get();
        // Stops waiting either when the activity is already finishing, as for an unsupported
        // action, or when the list has more than two rows. Because && binds tighter than ||, a
        // finishing picker short-circuits before its adapter is touched.
        Host.waitFor(() -> picker.isFinishing() || picker.filePanel.getListAdapter() != null
                && picker.filePanel.getListAdapter().getCount() > 2);
        return picker;
    }

    private static int position(ZSelectFile picker, String name) {
        // Linear search by display name; the AssertionError makes a missing file fail the test
        // with its name.
        BaseFileListAdapter a = picker.filePanel.getListAdapter();
        for (int i = 0; i < a.getCount(); i++)
            if (a.getItem(i).name.equals(name))
                return i;
        throw new AssertionError("no " + name);
    }

    private static String read(Uri uri) throws Exception {
        ContentResolver cr = Host.app().getContentResolver();
        // The stream is closed by try-with-resources, and the bytes are decoded with the
        // platform's default charset.
        try (InputStream in = cr.openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void picksOneFileAndItsBytesComeBackThroughTheUri() throws Exception {
        ZSelectFile picker = start(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"));
        AbsListView list = (AbsListView) picker.filePanel.pages[0];
        // A single tap on a row is enough to return the file; no confirm button is pressed in this
        // mode.
        list.performItemClick(null, position(picker, "a.txt"), 0);

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Uri uri = shadowOf(picker).getResultIntent().getData();
        assertEquals("content", uri.getScheme());
        assertEquals("first file", read(uri));
        // Querying the URI must give back the original name in the standard openable display-name
        // column.
        try (Cursor c = Host.app().getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a.txt", c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
        }
    }

    @Test
    public void picksTwoFilesWithMultipleSelection() throws Exception {
        ZSelectFile picker = start(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        BaseFileListAdapter adapter = picker.filePanel.getListAdapter();
        // Both rows are selected through the adapter directly rather than by tapping, and the menu
        // button then confirms the selection.
        adapter.selectRange(position(picker, "a.txt"), 2);
        adapter.selectRange(position(picker, "b.txt"), 2);
        picker.actionMenu.menuButton.performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ClipData clip = shadowOf(picker).getResultIntent().getClipData();
        // The items come back in list order, a.txt first and then b.txt, each readable through its
        // own URI.
        assertEquals(2, clip.getItemCount());
        assertEquals("first file", read(clip.getItemAt(0).getUri()));
        assertEquals("second", read(clip.getItemAt(1).getUri()));
    }

    @Test
    public void anotherActionIsCancelled() {
        // start returns at once here because its finishing check short-circuits the wait.
        ZSelectFile picker = start(new Intent(Intent.ACTION_VIEW));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }
}
