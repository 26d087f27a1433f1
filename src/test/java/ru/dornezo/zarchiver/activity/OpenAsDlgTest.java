/*
 * Robolectric tests for choosing which app opens a file. setUp registers two fake activities that
 * accept a view intent for any MIME type, and starts the main screen with notes.xyz listed.
 * openWith walks from a tap on that file through its menu to the chooser activity, pick selects an
 * app and presses a button, and assertOpensTheFile checks the started component and reads the file
 * back through the intent's URI. Started intents are collected with nextStarted, which polls
 * because they may be sent from a background thread. An "always" choice is stored, and later taps
 * and a later chooser are checked against it.
 */
package ru.dornezo.zarchiver.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import app.db.ActivityTarget;
import app.device.DeviceFlags;
import app.task.BitFlags;
import ru.dornezo.zarchiver.Host;
import ru.dornezo.zarchiver.ZArchiver;

import xx.helldevs.hellarchiver.R;

/**
 * "Open with": the main screen's Open › shows the sheet (OpenAsDlg) listing the installed apps
 * that take the file; "once" and "always" start the picked app, and after "always" a tap on the
 * file goes straight to it.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenAsDlgTest {
    private static final ComponentName VIEWER = new ComponentName("com.example.viewer", "com.example.viewer.Main");
    private static final ComponentName READER = new ComponentName("org.example.reader", "org.example.reader.Main");
    /**
     * The started app's data must match these bytes exactly.
     */
    private static final byte[] DATA = "notes of the day".getBytes();
    private ZArchiver za;
    private File sd;

    @Before
    public void setUp() throws Exception {
        sd = Host.setUpStorage();
        Files.write(new File(sd, "notes.xyz").toPath(), DATA);
        ShadowPackageManager pm = shadowOf(Host.app().getPackageManager());
        for (ComponentName app : new ComponentName[]{VIEWER, READER}) {
            // addActivityIfNotPresent returns the registered info, whose target SDK is set before
            // the filter is attached.
            ActivityInfo info = pm.addActivityIfNotPresent(app);
            info.applicationInfo.targetSdkVersion = 34;
            IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // A default-category filter for any type lets both apps match a view intent for a file
            // with an unknown extension.
            filter.addDataType("*/*");
            pm.addIntentFilterForActivity(app, filter);
        }
        za = Host.startMain();
        // Waiting for the file here keeps every test from acting before the first listing has
        // loaded.
        assertTrue(Host.waitFor(() -> Host.indexOf(za, "notes.xyz") >= 0));
    }

    private Intent nextStarted(android.app.Activity a) {
        Intent[] started = new Intent[1];
        // Returns null if the wait times out, so callers then fail on the next dereference.
        Host.waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Open › from the main screen: without "archives as folders" a tap on the file shows its menu,
     * and the Open item's arrow asks which app: the sheet comes up.
     */
    private OpenAsDlg openWith() {
        // The option is switched off and DeviceFlags reloaded so that a tap shows the file menu;
        // before returning it is switched back on and reloaded again, so later steps see it on.
        PreferenceManager.getDefaultSharedPreferences(za).edit().putBoolean("bFMArchiveAsFolder", false).commit();
        DeviceFlags.load(za, true, null);
        AbsListView lv = za.filePanel.pages[za.filePanel.currentPage];
        lv.performItemClick(null, Host.indexOf(za, "notes.xyz"), 0);
        Host.idle(50);
        Dialog menu = ShadowDialog.getLatestDialog();
        ListView items = menu.findViewById(android.R.id.list);
        View open = null;
        // Each row is inflated from the dialog's adapter and the last one whose text equals the
        // Open label is kept; the menu must contain such a row for the click below to work.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            View row = items.getAdapter().getView(i, null, items);
            if (za.getString(R.string.MENU_OPEN).equals(((TextView) row.findViewById(R.id.text)).getText().toString()))
                open = row;
        }
        // The arrow beside Open starts the chooser; the test builds that activity itself from the
        // recorded intent.
        open.findViewById(R.id.more).performClick();
        Intent sheet = nextStarted(za);
        assertEquals(OpenAsDlg.class.getName(), sheet.getComponent().getClassName());
        OpenAsDlg dlg = Robolectric.buildActivity(OpenAsDlg.class, sheet).setup().get();
        // The chooser's adapter is filled asynchronously, so rows can be picked only after this
        // wait passes.
        assertTrue(Host.waitFor(() -> dlg.adapter != null));
        PreferenceManager.getDefaultSharedPreferences(za).edit().putBoolean("bFMArchiveAsFolder", true).commit();
        DeviceFlags.load(za, true, null);
        return dlg;
    }

    /** Picks the app's row and presses the button. */
    private static void pick(OpenAsDlg dlg, ComponentName app, int button) {
        ListView lv = dlg.findViewById(android.R.id.list);
        // Each row whose package matches is clicked, with its position also passed as the id; the
        // button then acts on that selection.
        for (int i = 0; i < dlg.adapter.getCount(); i++)
            if (dlg.adapter.items.get(i).info.packageName.equals(app.getPackageName()))
                lv.performItemClick(null, i, i);
        dlg.findViewById(button).performClick();
    }

    private void assertOpensTheFile(Intent started, ComponentName app) throws Exception {
        assertEquals(app, started.getComponent());
        // The data URI is opened through the main activity's resolver, which shows the started app
        // would read the same bytes.
        try (InputStream in = za.getContentResolver().openInputStream(started.getData())) {
            assertArrayEquals(DATA, in.readAllBytes());
        }
    }

    @Test
    public void onceStartsThePickedAppWithTheFile() throws Exception {
        OpenAsDlg dlg = openWith();
        pick(dlg, VIEWER, R.id.btn_once);
        assertOpensTheFile(nextStarted(dlg), VIEWER);
        assertTrue(dlg.isFinishing());
    }

    @Test
    public void alwaysMakesTheNextOpenGoStraightToTheApp() throws Exception {
        OpenAsDlg dlg = openWith();
        pick(dlg, READER, R.id.btn_always);
        assertOpensTheFile(nextStarted(dlg), READER);
        // The association is stored in the background; a non-null lookup for "xyz" shows it has
        // been saved.
        assertTrue(Host.waitFor(() -> BitFlags.findAssociation(0, "xyz") != null));

        AbsListView lv = za.filePanel.pages[za.filePanel.currentPage];
        lv.performItemClick(null, Host.indexOf(za, "notes.xyz"), 0);
        Intent started = nextStarted(za);
        assertOpensTheFile(started, READER);
        // The direct start must leave nothing else queued, in particular no chooser.
        assertNull("no sheet", shadowOf(za).getNextStartedActivity());

        // Asked again, the sheet lists the remembered app first, marked.
        OpenAsDlg again = openWith();
        assertEquals(READER.getPackageName(), again.adapter.items.get(0).info.packageName);
        assertTrue(again.adapter.items.get(0).isDefault);
    }

    @Test
    public void entryOfAZipGoesToItsAlwaysAppAsAFileUriOfTheExtractedCopy() throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(sd, "n.zip")))) {
            zip.putNextEntry(new ZipEntry("day/notes.xyz"));
            zip.write(DATA);
        }
        // READER was picked "always" for .xyz and given a file:// URI then (scheme 0, type 0)
        ActivityTarget always = new ActivityTarget();
        always.packageName = READER.getPackageName();
        always.className = READER.getClassName();
        always.extension = "xyz";
        new SaveAssociationTask(always).run();
        // The folder is reloaded so that the zip written after the first listing shows up.
        za.reloadFolder(null, null, true);
        assertTrue(Host.waitFor(() -> Host.indexOf(za, "n.zip") >= 0));
        // The archive is browsed like a folder, and each click is followed by a wait for the next
        // level's entry.
        Host.click(za, "n.zip");
        assertTrue(Host.waitFor(() -> Host.indexOf(za, "day") >= 0));
        Host.click(za, "day");
        assertTrue(Host.waitFor(() -> Host.indexOf(za, "notes.xyz") >= 0));
        Host.click(za, "notes.xyz");

        Intent started = nextStarted(za);
        assertEquals(READER, started.getComponent());
        // For an archive entry the data is a file URI whose path points at an extracted copy that
        // holds the entry's bytes.
        assertEquals("file", started.getData().getScheme());
        assertArrayEquals(DATA, Files.readAllBytes(new File(started.getData().getPath()).toPath()));
    }

    @Test
    public void closingTheSheetStartsNothing() {
        OpenAsDlg dlg = openWith();
        long now = SystemClock.uptimeMillis();
        // A single down event at (10, 5), near the top-left corner, must be enough to close the
        // sheet.
        dlg.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 5, 0));
        assertTrue(Host.waitFor(dlg::isFinishing));

        OpenAsDlg dragged = openWith();
        SlidingUpPanelLayout panel = dragged.findViewById(R.id.sup_sliding);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertTrue(Host.waitFor(() -> {
            // computeScroll is called on every poll to move the panel's settling forward, and the
            // sheet must finish once it is collapsed.
            panel.computeScroll();
            return dragged.isFinishing();
        }));
        // Neither way of closing may start any app, whether from the two sheets or from the main
        // screen.
        assertNull(shadowOf(dlg).getNextStartedActivity());
        assertNull(shadowOf(dragged).getNextStartedActivity());
        assertNull(shadowOf(za).getNextStartedActivity());
    }
}
