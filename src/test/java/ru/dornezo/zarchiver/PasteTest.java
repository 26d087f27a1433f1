/*
 * Drives copy and cut through the main screen and checks the results on disk. setUp gives each
 * test a fresh storage root holding src (with a.txt and b.txt) and an empty dst. copyInto and
 * copyAgain select entries by long press, walk to the target folder and paste from the tool menu;
 * question then polls the activity's task manager until the overwrite dialog exists. The tests
 * click dialog buttons, notification actions or settings, then wait for idle(za) before reading
 * the files. The ZArchiver instance is passed between helpers, and the service's task table in
 * Host is read by the notification tests.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.dornezo.zarchiver.Host.idle;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import app.dialog.ErrorsDialog;
import app.dialog.OverwriteDialog;
import app.dialog.ProgressDialog;
import ru.dornezo.zarchiver.service.ServiceNotification;

import xx.helldevs.hellarchiver.R;

/**
 * Copy, cut and paste from the main screen through the service: the files, the overwrite question,
 * the notification's cancel action and the errors dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class PasteTest {
    /**
     * Reassigned by setUp before every test, so no test sees another's folders or files.
     */
    private File sd, src, dst;
    /**
     * The contents differ in text and length, so comparing bytes shows which source landed where;
     * OLD marks a file that was already in dst, so a skip and a replace can be told apart.
     */
    private static final byte[] A = "alpha bytes".getBytes(), B = "bravo bytes, longer".getBytes(), OLD = "old".getBytes();

    @Before
    public void setUp() throws Exception {
        // src and dst are direct children of this root, so going up from either one lands back on
        // sd.
        sd = Host.setUpStorage();
        src = new File(sd, "src");
        dst = new File(sd, "dst");
        src.mkdirs();
        dst.mkdirs();
        Files.write(new File(src, "a.txt").toPath(), A);
        Files.write(new File(src, "b.txt").toPath(), B);
    }

    /**
     * The folder must be listed in the current panel, because the click finds its row by name; the
     * assert fails the test if the panel never reaches the folder's path.
     */
    private static void open(ZArchiver za, File folder) {
        Host.click(za, folder.getName());
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.equals(folder.getPath())));
    }

    /** Selects the entries by their icons, then picks the menu item of the last one's long press. */
    private static void menu(ZArchiver za, int label, String... names) {
        // With several names, each entry is selected before the menu item is picked.
        Host.longPress(za, names);
        Host.pick(za.getString(label));
    }

    /** Copies (or cuts) the entries of src, goes to the folder and pastes there. */
    private static ZArchiver copyInto(File from, File into, int label, String... names) {
        ZArchiver za = Host.startMain();
        open(za, from);
        menu(za, label, names);
        // The parent listing has to be showing before open clicks the target folder by name, so
        // this waits for the path to change first.
        za.goUp();
        Host.waitFor(() -> za.currentState().currentPath.path.equals(from.getParent()));
        open(za, into);
        // The paste item lives in the tool menu, so that menu is opened before the item is picked.
        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_PAST));
        return za;
    }

    /** From dst, copies the entry of src again and pastes it into dst. */
    private void copyAgain(ZArchiver za, String name) {
        // This expects the panel to sit in a direct child of sd, which is dst after copyInto(src,
        // dst, ...), and it waits on sd's path rather than a parent of the current folder.
        za.goUp();
        Host.waitFor(() -> za.currentState().currentPath.path.equals(sd.getPath()));
        open(za, src);
        menu(za, R.string.MENU_COPY, name);
        za.goUp();
        Host.waitFor(() -> za.currentState().currentPath.path.equals(sd.getPath()));
        open(za, dst);
        // Leaves the panel in dst with the paste started, so the caller can answer a question or
        // wait for idle.
        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_PAST));
    }

    /**
     * Returns the overwrite dialog of the running paste and fails the test if none appears.
     */
    private static OverwriteDialog question(ZArchiver za) {
        // A one-slot array lets the polling lambda store the listener it found, since a lambda can
        // only capture effectively final locals.
        OverwriteDialog[] ask = new OverwriteDialog[1];
        assertTrue(Host.waitFor(() -> (ask[0] = (OverwriteDialog) za.taskManager.findListener(-1, 9, -1)) != null));
        // Checked so that later button clicks act on a dialog that is on screen.
        assertTrue(ask[0].dialog.isShowing());
        return ask[0];
    }

    /**
     * Two files with no conflict in dst should copy without a question.
     */
    @Test
    public void copiesTwoFilesAndPastesThem() throws Exception {
        ZArchiver za = copyInto(src, dst, R.string.MENU_COPY, "a.txt", "b.txt");
        assertTrue(idle(za));
        assertArrayEquals(A, Files.readAllBytes(new File(dst, "a.txt").toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(dst, "b.txt").toPath()));
        // A copy has to leave both sources in place, unlike the cut in the next test.
        assertTrue("the sources stay", new File(src, "a.txt").isFile() && new File(src, "b.txt").isFile());
        assertTrue("the panel shows them", Host.waitFor(() -> Host.names(za).containsAll(List.of("a.txt", "b.txt"))));
    }

    /**
     * Cut of one file: the target gets its bytes, the source is gone, and the file that was not
     * selected stays.
     */
    @Test
    public void cutMovesTheFile() throws Exception {
        ZArchiver za = copyInto(src, dst, R.string.MENU_CUT, "a.txt");
        assertTrue(idle(za));
        assertArrayEquals(A, Files.readAllBytes(new File(dst, "a.txt").toPath()));
        assertFalse(new File(src, "a.txt").exists());
        assertTrue(new File(src, "b.txt").exists());
    }

    /**
     * The same conflict is met twice. Skip keeps OLD in dst, then a second paste answered with
     * replace overwrites it with A.
     */
    @Test
    public void overwriteQuestionSkipsThenReplaces() throws Exception {
        File target = new File(dst, "a.txt");
        Files.write(target.toPath(), OLD);
        ZArchiver za = copyInto(src, dst, R.string.MENU_COPY, "a.txt");
        question(za).dialog.findViewById(R.id.btn_skip).performClick();
        assertTrue(idle(za));
        assertArrayEquals("skipped", OLD, Files.readAllBytes(target.toPath()));

        copyAgain(za, "a.txt");
        question(za).dialog.findViewById(R.id.btn_replace).performClick();
        assertTrue(idle(za));
        assertArrayEquals("replaced", A, Files.readAllBytes(target.toPath()));
    }

    /**
     * The incoming file is 300 bytes and the existing one 20 bytes, one day older (86400000 ms),
     * so the two info lines of the question have to differ.
     */
    @Test
    public void overwriteQuestionShowsTheIncomingFileAboveTheExisting() throws Exception {
        File incoming = new File(src, "a.txt"), existing = new File(dst, "a.txt");
        Files.write(incoming.toPath(), new byte[300]);
        Files.write(existing.toPath(), new byte[20]);
        existing.setLastModified(incoming.lastModified() - 86400000L);
        ZArchiver za = copyInto(src, dst, R.string.MENU_COPY, "a.txt");
        OverwriteDialog ask = question(za);
        // formatFileInfo takes the time in seconds, so the expected text is built from
        // lastModified divided by 1000 and cast to int.
        assertEquals(OverwriteDialog.formatFileInfo(za, 300, (int) (incoming.lastModified() / 1000)),
                ((TextView) ask.dialog.findViewById(R.id.tv_src)).getText().toString());
        assertEquals(OverwriteDialog.formatFileInfo(za, 20, (int) (existing.lastModified() / 1000)),
                ((TextView) ask.dialog.findViewById(R.id.tv_dest)).getText().toString());
    }

    /**
     * With notifications denied, the first tap on the progress dialog's positive button only
     * requests the permission and leaves the dialog up. After the grant, a second tap hides it,
     * and the copy still finishes once the question is answered.
     */
    @Test
    public void hideAsksForNotificationsFirstThenHidesTheProgress() throws Exception {
        // The copy waits at its question, its progress dialog behind.
        Files.write(new File(dst, "a.txt").toPath(), OLD);
        shadowOf(Host.app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ZArchiver za = copyInto(src, dst, R.string.MENU_COPY, "a.txt");
        OverwriteDialog ask = question(za);
        // The progress dialog of the same paste sits behind the question and is looked up the same
        // way, through the task manager.
        ProgressDialog progress = (ProgressDialog) za.taskManager.findListener(-1, 2, -1);
        progress.dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue("kept while it asks", progress.dialog.isShowing());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS}, shadowOf(za).getLastRequestedPermission().requestedPermissions);

        shadowOf(Host.app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The dialog object is kept so the visibility check after the click looks at the same
        // window that was tapped.
        AlertDialog window = progress.dialog;
        window.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(window.isShowing());
        ask.dialog.findViewById(R.id.btn_replace).performClick();
        assertTrue(idle(za));
        assertArrayEquals(A, Files.readAllBytes(new File(dst, "a.txt").toPath()));
    }

    /**
     * Toggles bAskOverwrite twice through the settings screen and checks that the service follows
     * each change: the first change replaces without a question, the second brings the question
     * back.
     */
    @Test
    public void askBeforeOverwritingReachesTheServiceWhenChangedInSettings() throws Exception {
        File target = new File(dst, "a.txt");
        Files.write(target.toPath(), OLD);
        // b.txt has no conflict; copying it first leaves the panel in dst, where copyAgain expects
        // to start.
        ZArchiver za = copyInto(src, dst, R.string.MENU_COPY, "b.txt");
        assertTrue(idle(za));
        Host.changeSetting(za, 0, "bAskOverwrite", -1);
        copyAgain(za, "a.txt");
        assertTrue(idle(za));
        assertArrayEquals("replaced without asking", A, Files.readAllBytes(target.toPath()));

        // OLD is put back so the next paste meets the conflict again.
        Files.write(target.toPath(), OLD);
        Host.changeSetting(za, 0, "bAskOverwrite", -1);
        copyAgain(za, "a.txt");
        question(za);
    }

    /**
     * With the to-all box ticked, a single rename answer covers both conflicts; each copy gets a
     * "(1)" before its extension (a.txt becomes a(1).txt) and the old files keep OLD.
     */
    @Test
    public void renameForAllAsksOnceAndKeepsBoth() throws Exception {
        Files.write(new File(dst, "a.txt").toPath(), OLD);
        Files.write(new File(dst, "b.txt").toPath(), OLD);
        ZArchiver za = copyInto(src, dst, R.string.MENU_COPY, "a.txt", "b.txt");
        OverwriteDialog ask = question(za);
        ((CheckBox) ask.dialog.findViewById(R.id.cb_to_all)).setChecked(true);
        ask.dialog.findViewById(R.id.btn_rename).performClick();
        // A second question would keep the task waiting.
        assertTrue(idle(za));
        assertArrayEquals(OLD, Files.readAllBytes(new File(dst, "a.txt").toPath()));
        assertArrayEquals(OLD, Files.readAllBytes(new File(dst, "b.txt").toPath()));
        assertArrayEquals(A, Files.readAllBytes(new File(dst, "a(1).txt").toPath()));
        assertArrayEquals(B, Files.readAllBytes(new File(dst, "b(1).txt").toPath()));
    }

    /**
     * The copy of a.txt and b.txt stops at a.txt's conflict, and the notification's cancel action
     * is sent straight to the service.
     */
    @Test
    public void notificationCancelStopsTheCopy() throws Exception {
        // The copy waits at its first file's question while the notification cancels it.
        Files.write(new File(dst, "a.txt").toPath(), OLD);
        ZArchiver za = copyInto(src, dst, R.string.MENU_COPY, "a.txt", "b.txt");
        OverwriteDialog ask = question(za);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification progress = null;
        // The progress notification is picked out as the one with exactly two actions; the second
        // of them must be titled Cancel.
        for (Notification n : shadowOf(nm).getAllNotifications())
            if (n.actions != null && n.actions.length == 2)
                progress = n;
        assertNotNull("the task's progress notification", progress);
        assertEquals(za.getString(R.string.BTN_CANCEL), progress.actions[1].title.toString());
        Host.sendToService(progress.actions[1].actionIntent);

        assertTrue(idle(za));
        // After the cancel the dialog field may be null, so a missing dialog also counts as gone.
        assertFalse("the question is gone", ask.dialog != null && ask.dialog.isShowing());
        // b.txt comes after the conflict, so its absence shows the task ended without going on,
        // and a.txt keeps OLD because the question was never answered.
        assertFalse("the copy stopped", new File(dst, "b.txt").exists());
        assertArrayEquals(OLD, Files.readAllBytes(new File(dst, "a.txt").toPath()));
        assertEquals(za.getString(R.string.MES_CANCEL_PROCES), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Both copies stop at a conflict, one on a.txt and one on b.txt, so both tasks stay alive when
     * the second one's Cancel is sent.
     */
    @Test
    public void eachTasksNotificationCancelsThatTask() throws Exception {
        // Two copies (service tasks 1 and 2) wait at their questions; the second's Cancel stops it alone.
        Files.write(new File(dst, "a.txt").toPath(), OLD);
        Files.write(new File(dst, "b.txt").toPath(), OLD);
        ZArchiver za = copyInto(src, dst, R.string.MENU_COPY, "a.txt");
        question(za);
        copyAgain(za, "b.txt");
        // The second task's notification entry can appear after the paste returns, so this polls
        // for it before reading its id.
        assertTrue(Host.waitFor(() -> ServiceNotification.notifications.get(2) != null));
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Host.sendToService(shadowOf(nm).getNotification(ServiceNotification.notifications.get(2).id).actions[1].actionIntent);
        // Only slot 2 of the service's task table is expected to clear; slot 1 must still hold the
        // first copy.
        assertTrue("the second copy stopped", Host.waitFor(() -> Host.service.tasks[2] == null));
        assertNotNull("the first copy still waits", Host.service.tasks[1]);
    }

    /**
     * The copy is pasted into /sys, which takes no new files, and the errors dialog has to list
     * the failed name.
     */
    @Test
    public void copyIntoUnwritableFolderShowsErrors() throws Exception {
        // sysfs takes no new files, not even from root (who may write to any chmod-ed folder).
        File locked = new File("/sys");
        ZArchiver za = Host.startMain();
        open(za, src);
        menu(za, R.string.MENU_COPY, "a.txt");
        // /sys is not reachable by clicking from the storage root, so the panel is reloaded
        // straight at that path.
        za.reloadFolder(null, new app.browse.ArchivePath(locked.getPath()), false);
        assertTrue(Host.waitFor(() -> za.currentState().currentPath.path.equals(locked.getPath())));
        za.onMenuAction(R.id.bMenuTool);
        Host.pick(za.getString(R.string.MENU_PAST));
        ErrorsDialog[] errors = new ErrorsDialog[1];
        // As in question, the array slot carries the found listener, here cast to ErrorsDialog,
        // out of the polling lambda.
        assertTrue(Host.waitFor(() -> (errors[0] = (ErrorsDialog) za.taskManager.findListener(-1, 4, -1)) != null));
        assertTrue(errors[0].alert.isShowing());
        ListAdapter list = ((ListView) errors[0].alert.findViewById(R.id.lvErrors)).getAdapter();
        StringBuilder text = new StringBuilder();
        // The adapter's items are joined as text so one contains check covers every row, whatever
        // the number of errors.
        for (int i = 0; i < list.getCount(); i++)
            text.append(list.getItem(i));
        assertTrue(text.toString(), text.toString().contains("a.txt"));
        assertFalse(new File(locked, "a.txt").exists());
    }
}
