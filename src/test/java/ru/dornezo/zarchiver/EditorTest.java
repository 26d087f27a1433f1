/*
 * Drives the text editor the way a user would, reaching it only through the main screen's tap and
 * the system's intent resolution in open. It then types through an input connection, presses keys
 * and dispatches touch events. The tests check the charset a file is read in and that saving
 * writes it back in that charset, keyword colors caught by a recording Canvas, the prompt on
 * leaving with edits, and how selection and caret handles and the floating menu behave. Touch
 * points are built from the width of M and the line height, so column numbers map to text offsets.
 */
package ru.dornezo.zarchiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import app.browse.ArchivePath;
import app.filelist.BaseFileListAdapter;
import ru.dornezo.zarchiver.ui.editor.EditableView;
import ru.dornezo.zarchiver.ui.editor.TextSelectController;

/**
 * The text editor, opened from the main screen: a tap on a text file sends the app's VIEW intent
 * (OpenArchiveTask, IntentHelper.openFile), the system resolves it to ZTextEditor, and the editor
 * shows, edits and saves the file in its own encoding.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorTest {
    /**
     * Cyrillic text with CRLF line ends, written in windows-1251 by setUp; the editor shows it
     * with LF only.
     */
    private static final String RU = "Съешь же ещё этих мягких французских булок, да выпей чаю.\r\nПривет, мир!\r\n";
    /**
     * Accented Latin and CJK characters, written in UTF-8.
     */
    private static final String UTF = "Grüße aus Köln: naïve café, 東京.\n";
    private File sd;

    @Before
    public void setUp() throws Exception {
        sd = Host.setUpStorage();
        Files.write(new File(sd, "ru.txt").toPath(), RU.getBytes("windows-1251"));
        Files.write(new File(sd, "utf.txt").toPath(), UTF.getBytes("UTF-8"));
        Files.write(new File(sd, "Code.java").toPath(), "public class Code {\n    int x;\n}\n".getBytes("UTF-8"));
        Files.write(new File(sd, "notes.txt").toPath(), "alpha beta gamma\nsecond line here\n".getBytes("UTF-8"));
    }

    /** Taps the file on the main screen and starts the editor the system resolves its VIEW intent to. */
    private ZTextEditor open(String name) {
        ZArchiver za = Host.startMain();
        // Reloads only when the panel is elsewhere, then the wait below looks for the entry.
        if (!za.currentState().currentPath.path.equals(sd.getPath()))
            za.reloadFolder(null, new ArchivePath(sd.getPath()), false);
        BaseFileListAdapter a = za.filePanel.getListAdapter();
        // A one-element array lets the lambda store the index it finds; if several rows share the
        // name, the last one wins.
        int[] pos = {-1};
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; i < a.getCount(); i++)
                if (a.getItem(i).name.equals(name))
                    pos[0] = i;
            return pos[0] >= 0;
        }));
        AbsListView lv = za.filePanel.pages[za.filePanel.currentPage];
        // A row view is built from the adapter and the list's click listener is called directly,
        // without dispatching a touch on the list.
        View row = a.getView(pos[0], null, lv);
        lv.getOnItemClickListener().onItemClick(lv, row, pos[0], pos[0]);
        Intent[] started = new Intent[1];
        // The tap does not start the editor itself; it only records a VIEW intent, which is picked
        // up here.
        assertTrue(Host.waitFor(() -> (started[0] = shadowOf(za).getNextStartedActivity()) != null));
        Intent view = started[0];
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        ComponentName editor = null;
        // The package manager resolves the intent, and only the ZTextEditor match is kept; the
        // assertion fails if ZTextEditor is not among the matches.
        for (ResolveInfo ri : za.getPackageManager().queryIntentActivities(view, 0))
            if (ri.activityInfo.name.equals(ZTextEditor.class.getName()))
                editor = new ComponentName(ri.activityInfo.packageName, ri.activityInfo.name);
        assertNotNull("the editor takes " + view, editor);
        // Starts the editor with the tapped intent's data and an explicit component, and takes it
        // through setup.
        return Robolectric.buildActivity(ZTextEditor.class, new Intent(view).setComponent(editor)).setup().get();
    }

    private static void type(ZTextEditor editor, String text) {
        // Commits text through an input connection, as a keyboard would, at the caret; in a
        // freshly opened file that is the start, as the saved bytes below confirm.
        editor.editView.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
        Host.idle(20);
    }

    @Test
    public void editsAndSavesInTheEncodingItWasReadIn() throws Exception {
        // Each case gives the file, the charset it must be detected in, its original text, and the
        // text to type at the start.
        String[][] cases = {{"ru.txt", "windows-1251", RU, "Ж"}, {"utf.txt", "UTF-8", UTF, "ß€"}};
        for (String[] c : cases) {
            ZTextEditor editor = open(c[0]);
            assertEquals(c[1], editor.charsetName);
            assertEquals(c[2].replace("\r\n", "\n"), editor.editView.getEditable().toString());
            type(editor, c[3]);
            assertTrue(editor.getTitle().toString().startsWith("*"));
            // Menu item id 1 clears modified and writes the file. The bytes must be the typed text
            // followed by the original with its CRLF kept, for example Ж then RU, all in
            // windows-1251.
            shadowOf(editor).clickMenuItem(1);
            assertFalse(editor.editView.modified);
            assertArrayEquals(c[0], (c[3] + c[2]).getBytes(Charset.forName(c[1])),
                    Files.readAllBytes(new File(sd, c[0]).toPath()));
        }
    }

    @Test
    public void highlightsJavaKeywords() {
        ZTextEditor editor = open("Code.java");
        Map<String, Integer> colors = new HashMap<>();
        // A Canvas that records each drawn run's text and paint color instead of drawing it, so a
        // word's color can be looked up afterwards.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(char[] text, int index, int count, float x, float y, Paint paint) {
                colors.put(new String(text, index, count), paint.getColor());
            }
        };
        // Laying out first gives the view a size before it is drawn.
        editor.editView.layout(0, 0, 800, 400);
        editor.editView.draw(canvas);
        assertTrue(colors.toString(), colors.containsKey("public"));
        // public must be drawn in a color other than metrics.getColor for 0.
        assertNotEquals(colors.toString(), editor.editView.metrics.getColor((byte) 0), (int) colors.get("public"));
    }

    @Test
    public void leavingWithChangesAsksFirst() throws Exception {
        ZTextEditor editor = open("utf.txt");
        type(editor, "x");
        // The back key is sent as a down and up pair; with unsaved edits a dialog appears and the
        // editor stays open.
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(ask);
        assertTrue(ask.isShowing());
        assertFalse(editor.isFinishing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle(20);
        assertTrue(editor.isFinishing());
        // After the negative button the editor is finishing and the file on disk still holds the
        // original bytes.
        assertArrayEquals(UTF.getBytes("UTF-8"), Files.readAllBytes(new File(sd, "utf.txt").toPath()));
    }

    /**
     * The time of the last ACTION_DOWN, reused by the MOVE and UP events that follow so that they
     * belong to the same gesture.
     */
    private static long downTime;

    /** A finger's event on the editor at view point (x, y). */
    private static void touch(EditableView view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN)
            downTime = now;
        view.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, x, y, 0));
    }

    /** A tap (press true: a long press), time past the double tap's and the long press's timeouts, a frame. */
    private static void tap(EditableView view, float x, float y, boolean press) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        // Holding for 600 ms passes the long-press timeout. The 600 ms after release passes the
        // double-tap timeout, so the next tap is not taken as a second tap.
        if (press)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        touch(view, MotionEvent.ACTION_UP, x, y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The frame is drawn into a bitmap the size of the view; callers read handle hit
        // rectangles only after it.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** "here" on line 2, long pressed; its start handle dragged left along the line by two letters. */
    @Test
    public void selectionHandleDragsAlongItsLineAndTheMenuShowsAfter() {
        EditableView v = open("notes.txt").editView;
        float cw = v.metrics.paint.measureText("M");
        float x = v.padding + 12.25f * cw;
        tap(v, x + cw, v.padding + 1.5f * v.getLineHeight(), true);
        assertTrue(Host.waitFor(() -> v.actionMode != null));
        assertEquals("here", v.getSelectedText());
        // The drag starts on the start handle's row at column 12.25 and moves two widths left to
        // 10.25, onto the e of "line", so the selection becomes "e here".
        float y = ((TextSelectController.RangeHandles) v.controller.touchHandle).leftHitRect.centerY();
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x - 2 * cw, y);
        // The handle is held for 200 ms before release; after release the floating menu must be
        // visible again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        touch(v, MotionEvent.ACTION_UP, x - 2 * cw, y);
        assertEquals("e here", v.getSelectedText());
        // the floating menu, hidden while the handle is held
        assertFalse((boolean) ReflectionHelpers.callInstanceMethod(
                ReflectionHelpers.getField(v.actionMode, "mFloatingToolbar"), "isHidden"));
    }

    /** "beta" selected; the left arrow takes its last letter off the selection. */
    @Test
    public void leftArrowShrinksTheSelection() {
        ZTextEditor editor = open("notes.txt");
        // Offsets 6 to 10 cover "beta" in "alpha beta"; the left arrow moves the end to 9, leaving
        // "bet".
        editor.editView.setSelection(6, 10, 1);
        editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals("bet", editor.editView.getSelectedText());
    }

    /** A tap after "beta" shows the caret handle; a tap on it opens its menu; a tap in "alpha" then. */
    @Test
    public void tapAfterTheCaretHandlesMenuPlacesTheCaret() {
        EditableView v = open("notes.txt").editView;
        float cw = v.metrics.paint.measureText("M"), y = v.padding + v.getLineHeight() / 2f;
        tap(v, v.padding + 10.25f * cw, y, false);
        RectF handle = ((TextSelectController.CursorHandle) v.controller.touchHandle).hitRect;
        tap(v, handle.centerX(), handle.centerY(), false);
        assertNotNull(v.actionMode);
        assertEquals(1, v.actionModeType);
        // A tap at column 2.25, inside "alpha", places a collapsed caret at offset 2 while the
        // handle's menu is open.
        tap(v, v.padding + 2.25f * cw, y, false);
        assertEquals(2, v.getSelectionStart());
        assertEquals(2, v.getSelectionEnd());
    }
}
