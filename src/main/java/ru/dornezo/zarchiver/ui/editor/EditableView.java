/*
 * Edits the text of an EditableText that it owns. It draws only the visible lines, translated by
 * the controller's scroll position, and colours each line from a lexer start state cached per
 * line. Keys, menu actions and the IME all change the text or its Selection spans. EditableText
 * reports each change back through notifyTextChanged, which sets the dirty flag, drops stale lexer
 * states, updates scroll limits, handle modes and the floating menu, scrolls the moved end into
 * view and tells the IME. lineBuf and colorBuf hold one line at a time and are refilled by every
 * loadLine call. A caller must therefore finish with one line before it measures another.
 */
package ru.dornezo.zarchiver.ui.editor;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputType;
import android.text.Selection;
import android.text.method.KeyListener;
import android.text.method.TextKeyListener;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.textclassifier.TextClassification;

import app.editor.EditorHost;
import app.editor.EditorInputConnection;
import app.editor.MagnifierHelper;
import app.editor.TextClassifyTask;
import app.editor.TextMetrics;
import syntax.TokenScheme;

/**
 * The text editor view: draws the lines of its {@link EditableText} with the colours of a
 * {@link TokenScheme}, scrolls through {@link TextSelectController}, takes keys through
 * {@link SelectionKeyHandler} and a KeyListener, and the IME through {@link EditorInputConnection}.
 * Lines are not wrapped; the view scrolls both ways.
 */
public class EditableView extends View implements EditorHost, FastScroller.ScrollMetrics, ThemeColors {
    public final TextMetrics metrics;
    public final TextSelectController controller;
    public final FastScroller fastScroller;
    public final EditableText editable;
    public final EditorInputConnection inputConnection;
    public final InputMethodManager inputMethodManager;
    /**
     * Built with no auto-text and no capitalization. It gets only the keys that
     * SelectionKeyHandler and the Ctrl shortcuts leave, in onKeyDown and onKeyUp.
     */
    public final KeyListener keyListener = TextKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE);
    /**
     * The floating or primary menu now shown, or null. finishActionMode clears it before
     * finishing, so onDestroyActionMode of that mode leaves a newer one alone.
     */
    public ActionMode actionMode;
    /** 0 selection menu, 1 caret menu. */
    public int actionModeType;
    /**
     * With null, every character gets colour index 0, and ensureStates keeps no lexer states.
     */
    public TokenScheme scheme;
    /** Set by text changes, cleared by the owner after a save. */
    public boolean modified;
    /** Posted after each text change. */
    public Runnable onTextChanged;
    /**
     * Created on the first handle drag on API 29 and later, then reused. It stays null on older
     * releases.
     */
    public MagnifierHelper magnifier;
    /** Handle being dragged: 0 cursor, 1 start, 2 end; -1 none. */
    public int dragSide = -1;
    /** Which end the last setSelection moved: -1 start, 1 end. */
    public int movedEnd = 1;
    /**
     * Flipped by blinkRunnable. The caret is drawn only while this is set and the view has focus.
     */
    public boolean cursorVisible = true;
    public boolean cursorBlink;
    /**
     * 4 dp, applied on every side of the text. caretWidth is half of it and at least 2 px: at 3x
     * density, padding 12 px gives a 6 px caret.
     */
    public final int padding;
    public final int caretWidth;

    /**
     * Flips the caret every 500 ms and reposts itself only while blinking is on and the view has
     * focus. setCursorBlink removes pending copies so that only one chain runs.
     */
    private final Runnable blinkRunnable = new Runnable() {
        @Override
        public void run() {
            cursorVisible = !cursorVisible;
            invalidate();
            if (cursorBlink && hasFocus()) postDelayed(this, 500);
        }
    };
    /**
     * Registered only while the view is attached. It passes touch mode changes on to the current
     * handle.
     */
    private final ViewTreeObserver.OnTouchModeChangeListener touchModeListener = new ViewTreeObserver.OnTouchModeChangeListener() {
        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            if (controller.touchHandle != null) controller.touchHandle.onTouchModeChanged(isInTouchMode);
        }
    };
    private final Rect rect = new Rect();
    /**
     * Scratch buffers for one line. loadLine grows them together so that colorBuf[i] is the colour
     * of lineBuf[i].
     */
    private char[] lineBuf = new char[256];
    private byte[] colorBuf = new byte[256];
    /** Start state of the lexer for each line; the first validStates entries are up to date. */
    private byte[] lineStates = new byte[64];
    /**
     * Zero means no valid state. setText and setTokenScheme set it to zero, and notifyTextChanged
     * lowers it to the first changed line.
     */
    private int validStates;
    /**
     * Widest line in px. Only updateScrollLimits, scrollToOffset and onDraw raise it, and only
     * setText lowers it, back to zero.
     */
    private int maxLineWidth;
    /**
     * True from an ACTION_DOWN on the fast-scroll thumb until ACTION_UP or ACTION_CANCEL.
     */
    private boolean fastDrag;
    /**
     * Whether the current gesture belongs to the selection handle. It is reset on each
     * ACTION_DOWN.
     */
    private boolean handleTouch;

    public EditableView(Context context) {
        this(context, null);
    }

    public EditableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        setFocusableInTouchMode(true);
        // The metrics are built first because the controller receives them.
        metrics = new TextMetrics(context);
        metrics.paint.setTypeface(Typeface.MONOSPACE);
        metrics.paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        caretWidth = Math.max(2, padding / 2);
        controller = new TextSelectController(context, this, metrics);
        fastScroller = new FastScroller(this);
        inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // A new EditableText("") starts with one empty line. getOffsetAt and onDraw read lines
        // from that table.
        editable = new EditableText("");
        // Without the host, EditableText.notifyChanged reaches no view, and text changes would
        // never redraw or update the IME.
        editable.host = this;
        inputConnection = new EditorInputConnection(this, editable);
    }

    /** Replaces the whole text; the caret goes to its start and the view to the top. */
    public void setText(CharSequence text) {
        // The menu and the handles are dropped before the text is swapped, so that none of them
        // points at offsets of the old text.
        finishActionMode();
        controller.setHandleMode(0);
        // This replace goes through notifyTextChanged with flag 1, so a new text also sets
        // modified.
        editable.replace(0, editable.length(), text);
        // The caret span triggers a selection notification, which scrolls offset 0 into view.
        Selection.setSelection(editable, 0);
        controller.reset();
        // Widths measured on the old text must not keep the horizontal scroll range wide.
        maxLineWidth = 0;
        validStates = 0;
        updateScrollLimits();
        // The IME drops what it knew of the old text and its selection.
        if (inputMethodManager != null) inputMethodManager.restartInput(this);
        invalidate();
    }

    public void setTokenScheme(TokenScheme scheme) {
        // States computed with another scheme mean nothing, so all lines are lexed again on the
        // next draw.
        this.scheme = scheme;
        validStates = 0;
        invalidate();
    }

    // ---- EditorHost

    @Override
    public int getLineHeight() {
        return metrics.lineHeight();
    }

    @Override
    public int getSelectionStart() {
        // Selection's start may lie after its end when text is selected backwards, so both getters
        // order the two ends. When there is no selection span, both give -1.
        return Math.min(Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable));
    }

    @Override
    public int getSelectionEnd() {
        return Math.max(Selection.getSelectionStart(editable), Selection.getSelectionEnd(editable));
    }

    @Override
    public EditableText getEditable() {
        return editable;
    }

    @Override
    public EditorInputConnection getInputConnection() {
        return inputConnection;
    }

    @Override
    public void setCursorBlink(boolean enable) {
        // Also called after every text change. The caret then shows solid at once and its 500 ms
        // period starts again.
        cursorBlink = enable;
        cursorVisible = true;
        removeCallbacks(blinkRunnable);
        if (enable && hasFocus()) postDelayed(blinkRunnable, 500);
        invalidate();
    }

    // ---- ScrollMetrics

    @Override
    public int computeHorizontalScrollOffset() {
        // Scrolling lives in the controller, not in View's scrollX. onDraw translates the canvas
        // by these values instead.
        return controller.currentScrollX();
    }

    @Override
    public int computeHorizontalScrollRange() {
        return maxLineWidth + 2 * padding + caretWidth;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return controller.currentScrollY();
    }

    @Override
    public int computeVerticalScrollRange() {
        // Example: 100 lines of 40 px with padding 12 give 4000 + 24 = 4024.
        return editable.lines.size() * getLineHeight() + 2 * padding;
    }

    @Override
    public int getScrollBarThickness() {
        return fastScroller.verticalThumbWidth;
    }

    // ---- selection and changes

    public String getSelectedText() {
        final int a = getSelectionStart(), b = getSelectionEnd();
        // Null for a caret or when there is no selection.
        return a >= 0 && a < b ? editable.subSequence(a, b).toString() : null;
    }

    /** which: the end that moved, -1 start (or caret), 1 end. */
    public void setSelection(int start, int end, int which) {
        // Both ends are clamped into [0, length]: on a 10-character text, (-5, 999) becomes (0,
        // 10).
        final int len = editable.length();
        start = Math.max(0, Math.min(start, len));
        end = Math.max(0, Math.min(end, len));
        // Set before Selection.setSelection, because the span change calls notifyTextChanged,
        // which reads movedEnd to choose the end to scroll to.
        movedEnd = which;
        Selection.setSelection(editable, start, end);
        // While a handle is dragged, the magnifier follows the moved end. Its x and y are in view
        // coordinates, with y at the middle of the line.
        if (dragSide >= 0 && magnifier != null) {
            final int offset = which == 1 ? end : start;
            final int line = editable.getLineForOffset(offset);
            magnifier.moveTo(padding - controller.currentScrollX() + xOf(offset),
                    padding - controller.currentScrollY() + line * getLineHeight() + getLineHeight() / 2f);
        }
    }

    /** Called by EditableText (directly or after a batch edit) with the change flags. */
    public void notifyTextChanged(int what) {
        // Lexer states from the first changed line on are stale. dirtyLine is reset so that the
        // next change is measured afresh.
        if (editable.dirtyLine < validStates) validStates = editable.dirtyLine;
        editable.dirtyLine = Integer.MAX_VALUE;
        final int start = getSelectionStart(), end = getSelectionEnd();
        if ((what & 1) != 0) {
            modified = true;
            updateScrollLimits();
            // Removing the pending runnable first means a burst of changes before it runs posts it
            // only once.
            if (onTextChanged != null) {
                removeCallbacks(onTextChanged);
                post(onTextChanged);
            }
        }
        // A selected word (16) gets range handles and a selection menu, and a tap (64) gets handle
        // mode 3. A selection that shrank to a caret while range handles were shown falls back to
        // mode 0.
        if ((what & 16) != 0) {
            controller.setHandleMode(2);
            showActionMode(2);
        } else if ((what & 64) != 0) {
            controller.setHandleMode(3);
        } else if (start == end && controller.touchHandle instanceof TextSelectController.RangeHandles) {
            controller.setHandleMode(0);
        }
        // After a text or selection change with a caret present, the moved end is scrolled into
        // view. The IME then gets the ordered selection and the composing span, which is -1 when
        // nothing is composed.
        if ((what & 3) != 0 && start >= 0) {
            scrollToOffset(movedEnd == -1 ? start : end);
            if (inputMethodManager != null) {
                inputMethodManager.updateSelection(this, start, end,
                        BaseInputConnection.getComposingSpanStart(editable),
                        BaseInputConnection.getComposingSpanEnd(editable));
            }
        }
        // Restarts the blink with its current setting, so the caret stays visible while typing.
        setCursorBlink(cursorBlink);
    }

    /**
     * Positive codes hide the floating menu for that many ms while scrolling and show the scroll
     * bars; -2 a handle is pressed, -1 released, -3 the content moved.
     */
    public void notifyUserAction(int code) {
        // Any scroll shows the scroll bars, even when no menu is open.
        if (code > 0) fastScroller.setState(1);
        final ActionMode mode = actionMode;
        // ActionMode.hide and invalidateContentRect exist only from API 23.
        if (mode == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        if (code > 0) {
            mode.hide(code);
        } else if (code == -2) {
            mode.hide(3000);
        } else {
            // On release the menu is shown again at once, and its position is asked for anew
            // because the selection may have moved.
            if (code == -1) mode.hide(0);
            mode.invalidateContentRect();
        }
    }

    public void setHandleDragging(int side, boolean dragging) {
        if (dragging) {
            dragSide = side;
            // The magnifier is created once and reused. On releases below API 29 none is made, and
            // the drag goes on without it.
            if (magnifier == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                magnifier = new MagnifierHelper(this, getLineHeight());
            }
        } else {
            dragSide = -1;
            if (magnifier != null) magnifier.dismiss();
        }
    }

    /** Offset of the character nearest to content point (x, y); the scroll is already added. */
    public int getOffsetAt(float x, float y) {
        final int lh = getLineHeight();
        int line = y - padding < 0 ? 0 : (int) ((y - padding) / lh);
        line = Math.min(line, editable.lines.size() - 1);
        final EditableText.LineInfo li = editable.getLine(line);
        final int n = loadLine(li);
        x -= padding;
        // A point in the left padding, or on an empty line, gives the line start.
        if (x <= 0 || n == 0) return li.start;
        // loadLine turned tabs into spaces, so a tab measures as one space here, as it does in
        // drawing.
        final int col = metrics.findBreakOffset(lineBuf, 0, n, 0, n, x);
        // The column is clamped to [0, n], so the result never lands past the line break.
        return li.start + Math.max(0, Math.min(col, n));
    }

    // ---- action modes and menu actions

    public void showActionMode(int type) {
        finishActionMode();
        // A word selection on API 26 and later is handed to TextClassifyTask with this view. Every
        // other case builds its menu here without a classification.
        if (type == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            new TextClassifyTask(getContext(), this).execute();
        } else {
            final ClassifyMenu menu = new ClassifyMenu(type == 2 ? 0 : 1, null);
            // The menu floats on API 23 and later. Below that it is a primary action mode.
            actionMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? startActionMode(menu, ActionMode.TYPE_FLOATING) : startActionMode(menu);
        }
    }

    public void finishActionMode() {
        final ActionMode mode = actionMode;
        actionMode = null;
        if (mode != null) mode.finish();
    }

    /** cut, copy, paste, selectAll and switchInputMethod of android.R.id. */
    public boolean performMenuAction(int id) {
        final ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // A missing selection (-1) is clamped to 0, so paste then inserts at the start of the
        // text.
        final int a = Math.max(0, getSelectionStart()), b = Math.max(0, getSelectionEnd());
        if (id == android.R.id.selectAll) {
            setSelection(0, editable.length(), 1);
            controller.setHandleMode(2);
            return true;
        } else if (id == android.R.id.copy || id == android.R.id.cut) {
            // With no range, copy and cut return false. Ctrl+C or Ctrl+X then ends there, and the
            // menu stays open.
            if (a == b) return false;
            cm.setPrimaryClip(ClipData.newPlainText(null, editable.subSequence(a, b).toString()));
            if (id == android.R.id.cut) {
                // The delete and the caret move run inside a batch edit, so EditableText collects
                // both changes' flags instead of notifying twice.
                inputConnection.beginBatchEdit();
                editable.delete(a, b);
                Selection.setSelection(editable, a);
                inputConnection.endBatchEdit();
            }
            return true;
        } else if (id == android.R.id.paste) {
            final ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) return false;
            // coerceToText also turns URI and intent clip items into text.
            final CharSequence text = clip.getItemAt(0).coerceToText(getContext());
            inputConnection.beginBatchEdit();
            // The pasted text replaces the selection, and the caret goes after it: pasting "abc"
            // at 5 puts the caret at 8.
            editable.replace(a, b, text);
            Selection.setSelection(editable, a + text.length());
            inputConnection.endBatchEdit();
            return true;
        } else if (id == android.R.id.switchInputMethod) {
            inputMethodManager.showInputMethodPicker();
            return true;
        }
        return false;
    }

    public KeyListener getKeyListener() {
        return keyListener;
    }

    /** The floating menu of a selection (type 0, with the classifier's action) or of the caret (1). */
    public final class ClassifyMenu extends ActionMode.Callback2 {
        public final int type;
        public final TextClassification classification;

        public ClassifyMenu(int type, TextClassification classification) {
            this.type = type;
            this.classification = classification;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu is built once. Cut and copy appear only for a range, and paste only when
            // the clipboard holds a clip.
            actionModeType = type;
            final boolean range = getSelectionStart() < getSelectionEnd();
            if (range) {
                menu.add(0, android.R.id.cut, 0, android.R.string.cut);
                menu.add(0, android.R.id.copy, 1, android.R.string.copy);
            }
            final ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm.hasPrimaryClip()) menu.add(0, android.R.id.paste, 2, android.R.string.paste);
            menu.add(0, android.R.id.selectAll, 3, android.R.string.selectAll);
            // On API 28 and later, the classifier's first action, if any, is added under the
            // textAssist id with its own title.
            if (classification != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && !classification.getActions().isEmpty()) {
                menu.add(0, android.R.id.textAssist, 4, classification.getActions().get(0).getTitle());
            }
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false leaves the menu as onCreateActionMode built it.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == android.R.id.textAssist) {
                try {
                    // A target that was cancelled is ignored, and the menu still closes.
                    classification.getActions().get(0).getActionIntent().send();
                } catch (PendingIntent.CanceledException e) {
                    // the target is gone
                }
            } else if (!performMenuAction(item.getItemId())) {
                // An action that did nothing, such as copy with no range, keeps the menu open.
                return false;
            }
            finishActionMode();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // A late destroy of an older mode must not clear a newer mode that showActionMode has
            // started.
            if (actionMode == mode) actionMode = null;
        }

        @Override
        public void onGetContentRect(ActionMode mode, View view, Rect outRect) {
            // The rectangle is in view coordinates, and the floating menu is placed around it. A
            // range on one line spans from its start x to its end x plus the caret. A range over
            // several lines spans the whole width, from the top of its first line to the bottom of
            // its last.
            final int lh = getLineHeight();
            final int a = Math.max(0, getSelectionStart()), b = Math.max(0, getSelectionEnd());
            final int dx = padding - controller.currentScrollX(), dy = padding - controller.currentScrollY();
            final int la = editable.getLineForOffset(a), lb = editable.getLineForOffset(b);
            outRect.set(dx + (int) (la == lb ? xOf(a) : 0), dy + la * lh,
                    dx + (int) (la == lb ? xOf(b) : maxLineWidth) + caretWidth, dy + (lb + 1) * lh);
        }
    }

    // ---- input

    @Override
    public boolean onCheckIsTextEditor() {
        // Returning true lets the IME treat this view as a text field.
        return true;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Multi-line input without suggestions. Having no extract UI and no fullscreen keeps the
        // editor itself visible while the keyboard is up.
        outAttrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        outAttrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN
                | EditorInfo.IME_ACTION_NONE;
        outAttrs.initialSelStart = getSelectionStart();
        outAttrs.initialSelEnd = getSelectionEnd();
        return inputConnection;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Selection keys come first, then the Ctrl shortcuts, then the key listener. A handled
        // selection key is read back from editable.selection and applied with its end as the moved
        // end. An end of -1 becomes a caret at the start.
        if (SelectionKeyHandler.handleKey(this, editable, keyCode, event)) {
            final int[] sel = editable.selection;
            setSelection(sel[0], sel[1] == -1 ? sel[0] : sel[1], 1);
            return true;
        }
        // Ctrl with any key other than A, C, X and V falls through to the key listener.
        if (event.isCtrlPressed()) {
            final int id = keyCode == KeyEvent.KEYCODE_A ? android.R.id.selectAll
                    : keyCode == KeyEvent.KEYCODE_C ? android.R.id.copy
                    : keyCode == KeyEvent.KEYCODE_X ? android.R.id.cut
                    : keyCode == KeyEvent.KEYCODE_V ? android.R.id.paste : 0;
            if (id != 0) return performMenuAction(id);
        }
        if (keyListener.onKeyDown(this, editable, keyCode, event)) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyListener.onKeyUp(this, editable, keyCode, event)) return true;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // a gesture goes to the handle only when the handle took its ACTION_DOWN
        if (action == MotionEvent.ACTION_DOWN) handleTouch = false;
        // The fast-scroll thumb takes the gesture first, then the handle, then the gesture
        // detector.
        if (fastScrollTouch(event)) return true;
        // The handle gets a gesture only if it accepted the ACTION_DOWN. Without this, a scroll
        // gesture could be taken over by the handle midway.
        if (controller.touchHandle != null && (handleTouch || action == MotionEvent.ACTION_DOWN)
                && controller.touchHandle.onTouchEvent(event)) {
            handleTouch = true;
            invalidate();
            return true;
        }
        controller.gestureDetector.onTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) controller.touchDown = false;
        // Always true, so the view keeps receiving the whole gesture.
        return true;
    }

    /** Dragging the vertical fast-scroll thumb scrolls the text proportionally. */
    private boolean fastScrollTouch(MotionEvent event) {
        final Rect thumb = fastScroller.bounds;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The thumb can be hit only while the scroll bar is shown and was laid out by the
                // last draw. Only its left edge and its height are tested, with slop, because it
                // sits at the right edge of the view.
                if (fastScroller.state == 0 || thumb.isEmpty()) return false;
                final int slop = fastScroller.touchSlop;
                fastDrag = event.getX() >= thumb.left - slop && event.getY() >= thumb.top - slop
                        && event.getY() <= thumb.bottom + slop;
                if (fastDrag) fastScroller.setState(2);
                return fastDrag;
            case MotionEvent.ACTION_MOVE:
                if (!fastDrag) return false;
                final int track = getHeight() - thumb.height();
                if (track > 0) {
                    // The thumb centre follows the finger. Example: height 1000 and thumb 100 give
                    // a track of 900, and y 500 gives f 0.5, so the scroll goes to half of
                    // maxScrollY.
                    final float f = (event.getY() - thumb.height() / 2f) / track;
                    controller.smoothScrollTo(controller.currentScrollX(),
                            Math.max(0, Math.min(controller.maxScrollY, (int) (f * controller.maxScrollY))), true);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!fastDrag) return false;
                fastDrag = false;
                // The dragging state (2) returns to the shown state (1) when the finger lifts.
                fastScroller.setState(1);
                return true;
        }
        // Other actions, such as a second pointer, are consumed only while a thumb drag is on.
        return fastDrag;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // The caret blinks only while the view has focus. Losing focus also drops the menu and the
        // handles.
        setCursorBlink(gainFocus);
        if (!gainFocus) {
            finishActionMode();
            controller.setHandleMode(0);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnTouchModeChangeListener(touchModeListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the blink loop and closes the menu and the magnifier, so that none of them keeps
        // working on a detached view.
        getViewTreeObserver().removeOnTouchModeChangeListener(touchModeListener);
        removeCallbacks(blinkRunnable);
        finishActionMode();
        if (magnifier != null) magnifier.dismiss();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Scroll limits depend on the view size. The selection end is then scrolled back into
        // view, for example after the view shrinks.
        updateScrollLimits();
        if (hasFocus() && getSelectionStart() >= 0) scrollToOffset(getSelectionEnd());
    }

    // ---- layout and drawing

    private void updateScrollLimits() {
        int longest = 0;
        // The estimate is the character count times the width of "M". The count includes the line
        // break, so it runs one character wide; drawing raises it later to the measured width.
        for (EditableText.LineInfo li : editable.lines) longest = Math.max(longest, li.length);
        maxLineWidth = Math.max(maxLineWidth, (int) (longest * metrics.paint.measureText("M")));
        // Example: range 830 on a 720 px view gives maxScrollX 110. A view larger than the content
        // gives 0.
        controller.maxScrollX = Math.max(0, computeHorizontalScrollRange() - getWidth());
        controller.maxScrollY = Math.max(0, computeVerticalScrollRange() - getHeight());
    }

    /** Copies a line without its line break into lineBuf (tabs as spaces); returns its length. */
    private int loadLine(EditableText.LineInfo li) {
        // Bit 1 of flags means the line ends with a break, so n leaves that break out.
        final int n = li.length - (li.flags & 1);
        // Index n is written too, so the buffer must be longer than n. A 300-character line on the
        // 256 buffer grows it to 364 without copying, since the line is read in again.
        if (lineBuf.length <= n) {
            lineBuf = new char[n + 64];
            colorBuf = new byte[n + 64];
        }
        editable.getChars(li.start, li.start + n, lineBuf, 0);
        for (int i = 0; i < n; i++) {
            if (lineBuf[i] == '\t') lineBuf[i] = ' ';
        }
        // the lexer looks one character ahead
        lineBuf[n] = 0;
        return n;
    }

    /** X of offset inside its line, from the text's left edge. */
    private float xOf(int offset) {
        final EditableText.LineInfo li = editable.getLine(editable.getLineForOffset(offset));
        final int n = loadLine(li);
        // An offset on the line break is clamped to the end of the text.
        final int col = Math.min(offset - li.start, n);
        return col <= 0 ? 0 : metrics.measureAdvance(0, col, lineBuf, n);
    }

    private void scrollToOffset(int offset) {
        final int lh = getLineHeight();
        final int w = getWidth(), h = getHeight();
        // Before the first layout the view has no size, and nothing is scrolled.
        if (w == 0 || h == 0) return;
        final int x = (int) xOf(offset);
        final int n = loadLine(editable.getLine(editable.getLineForOffset(offset)));
        final int lineWidth = n == 0 ? 0 : (int) metrics.measureAdvance(0, n, lineBuf, n);
        // The caret's line is measured exactly, so that the scroll limit lets the view reach its
        // end.
        if (lineWidth > maxLineWidth) {
            maxLineWidth = lineWidth;
            updateScrollLimits();
        }
        final int y = editable.getLineForOffset(offset) * lh;
        final int sx = controller.currentScrollX(), sy = controller.currentScrollY();
        int nx = sx, ny = sy;
        // Example: x 1000 on a 720 px view with padding 12 and caret 6 needs 1030 > 0 + 720, so
        // the scroll moves to 310.
        if (x < sx) nx = x;
        else if (x + 2 * padding + caretWidth > sx + w) nx = x + 2 * padding + caretWidth - w;
        if (y < sy) ny = y;
        else if (y + lh + 2 * padding > sy + h) ny = y + lh + 2 * padding - h;
        // The scroll moves only when the target falls outside the view, but the view is always
        // redrawn to show the caret.
        if (nx != sx || ny != sy) controller.scrollToClamped(nx, ny, true);
        invalidate();
    }

    /** Lexer start states up to line last. */
    private void ensureStates(int last) {
        if (scheme == null) return;
        // The array keeps the valid states when it grows, with room for 64 more lines.
        if (lineStates.length <= last + 1) {
            final byte[] s = new byte[last + 64];
            System.arraycopy(lineStates, 0, s, 0, validStates);
            lineStates = s;
        }
        if (validStates == 0) {
            lineStates[0] = 0;
            validStates = 1;
        }
        while (validStates <= last) {
            final int i = validStates - 1;
            lineStates[i + 1] = colorize(lineStates[i], loadLine(editable.getLine(i)));
            validStates++;
        }
    }

    /**
     * Colours lineBuf[0, n) into colorBuf (TextMetrics colour indexes: the low nibble of the state,
     * or the class of a word) and returns the state the next line starts with.
     */
    private byte colorize(byte state, int n) {
        final TokenScheme s = scheme;
        final char[] c = lineBuf;
        int i = 0;
        while (i < n) {
            // The scheme may reset the state before each character.
            state = s.resetState(state);
            // the preprocessor state lasts one character
            if (state == 8) state = 0;
            final char ch = c[i];
            // A word starts only in state 0, so words inside other states keep that state's
            // colour, character by character.
            if (state == 0 && (Character.isLetterOrDigit(ch) || ch == '_')) {
                int j = i + 1;
                while (j < n && (Character.isLetterOrDigit(c[j]) || c[j] == '_')) j++;
                // The whole word gets one class from the scheme, and the loop skips past it.
                final byte cls = s.classifyWord(c, i, j);
                while (i < j) colorBuf[i++] = cls;
                continue;
            }
            final byte next = s.getNextState(state, ch, c, i);
            if (next == 64) {
                // the closing character keeps the colour of what it closes
                colorBuf[i] = (byte) (state & 0xF);
                state = 0;
            } else {
                state = next;
                colorBuf[i] = (byte) (state & 0xF);
            }
            i++;
        }
        // The scheme chooses what state the next line begins with.
        return s.getStateAtLineEnd(state);
    }

    @Override
    public void computeScroll() {
        // Keeps redrawing frame by frame while the scroller animates. onDraw reads the scroll
        // position through the controller.
        if (controller.scroller.computeScrollOffset()) postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        computeScroll();
        final Paint paint = metrics.paint;
        final int lh = getLineHeight();
        final int sx = controller.currentScrollX(), sy = controller.currentScrollY();
        final int count = editable.lines.size();
        final int first = Math.max(0, (sy - padding) / lh);
        final int last = Math.min(count - 1, (sy + getHeight()) / lh);
        final int selA = getSelectionStart(), selB = getSelectionEnd();
        final boolean focused = hasFocus();
        // The states are needed before the loop. ensureStates also reuses lineBuf, which the loop
        // then fills again for each line.
        ensureStates(last);

        canvas.save();
        // From here on, drawing uses content coordinates.
        canvas.translate(padding - sx, padding - sy);
        for (int line = first; line <= last; line++) {
            final EditableText.LineInfo li = editable.getLine(line);
            final int n = loadLine(li);
            final int y = line * lh;
            // A selection that overlaps this line is painted with colour index 9. If it goes on
            // past the line's text, the band reaches two caret widths beyond, showing that the
            // line break is selected.
            if (selA >= 0 && selA < selB && selA <= li.start + n && selB > li.start) {
                final float x0 = selA > li.start ? metrics.measureAdvance(0, selA - li.start, lineBuf, n) : 0;
                final float x1 = selB <= li.start + n ? metrics.measureAdvance(0, selB - li.start, lineBuf, n)
                        : metrics.measureAdvance(0, n, lineBuf, n) + caretWidth * 2;
                paint.setColor(metrics.getColor((byte) 9));
                canvas.drawRect(x0, y, x1, y + lh, paint);
            }
            if (n > 0) {
                if (scheme != null) {
                    // Lexes the line again from its cached start state, to fill colorBuf for this
                    // draw.
                    colorize(lineStates[line], n);
                } else {
                    java.util.Arrays.fill(colorBuf, 0, n, (byte) 0);
                }
                final float baseline = y - metrics.ascent;
                int runStart = 0;
                // Each run of equal colour is drawn with one drawText, starting at the advance of
                // the characters before it. Colours 1 1 1 0 0 give the runs [0, 3) and [3, 5).
                for (int i = 1; i <= n; i++) {
                    if (i == n || colorBuf[i] != colorBuf[runStart]) {
                        final float x = runStart == 0 ? 0 : metrics.measureAdvance(0, runStart, lineBuf, n);
                        paint.setColor(metrics.getColor(colorBuf[runStart]));
                        canvas.drawText(lineBuf, runStart, i - runStart, x, baseline, paint);
                        runStart = i;
                    }
                }
                // Measuring the real width corrects the "M"-based estimate of updateScrollLimits
                // and widens the scroll range if needed.
                final int width = (int) metrics.measureAdvance(0, n, lineBuf, n);
                if (width > maxLineWidth) {
                    maxLineWidth = width;
                    updateScrollLimits();
                }
            }
            // A caret is drawn only on the line that getLineForOffset gives for it, and only while
            // focused and in the visible blink phase.
            if (focused && cursorVisible && selA >= 0 && selA == selB && selA >= li.start && selA <= li.start + n
                    && editable.getLineForOffset(selA) == line) {
                final float x = selA > li.start ? metrics.measureAdvance(0, selA - li.start, lineBuf, n) : 0;
                paint.setColor(metrics.getColor((byte) 10));
                canvas.drawRect(x, y, x + caretWidth, y + lh, paint);
            }
        }
        canvas.restore();

        // Handles are drawn in view coordinates after the canvas translation is undone.
        final TextSelectController.SelectionHandle handle = controller.touchHandle;
        if (handle != null && selA >= 0) {
            final int dx = padding - sx, dy = padding - sy;
            int ax = dx + (int) xOf(selA), ay = dy + (editable.getLineForOffset(selA) + 1) * lh;
            int bx = dx + (int) xOf(selB), by = dy + (editable.getLineForOffset(selB) + 1) * lh;
            // An end whose line bottom is off screen, or whose x is outside the view, is passed as
            // -1 so that its handle is not drawn.
            if (ax < 0 || ax > getWidth() || ay < lh || ay > getHeight()) ax = ay = -1;
            if (bx < 0 || bx > getWidth() || by < lh || by > getHeight()) bx = by = -1;
            // getOffsetForEvent reads a touch a line and a handle higher: a handle hangs half a line
            // and half a handle below its line, so that a touch on its middle reads that line
            final int drop = (lh + controller.cursorDrawable.getIntrinsicHeight()) / 2;
            handle.draw(canvas, ax, ay < 0 ? -1 : ay + drop, bx, by < 0 ? -1 : by + drop);
        }
        // Drawn last, so the scroll bars sit above the text and the handles.
        drawScrollBars(canvas);
    }

    private void drawScrollBars(Canvas canvas) {
        final FastScroller fs = fastScroller;
        final int w = getWidth(), h = getHeight();
        final int off = fs.animatedOffset;
        // Bounds stay empty unless the vertical thumb is drawn, so fastScrollTouch ignores a
        // hidden bar.
        fs.bounds.setEmpty();
        // animatedOffset slides the bars out to the right. A bar in state 0 that has slid fully
        // out is not drawn.
        if (fs.state == 0 && off >= fs.verticalThumbWidth) return;
        if (controller.maxScrollY > 0 && h > fs.verticalThumbHeight) {
            final int left = w - fs.verticalThumbWidth + off;
            fs.verticalTrack.setBounds(left, 0, left + fs.verticalThumbWidth, h);
            fs.verticalTrack.draw(canvas);
            // The long arithmetic avoids overflow on very long texts. Example: height 1000, thumb
            // 100 and scroll 2000 of a maximum 4000 give a top of 450.
            final int top = (int) ((long) (h - fs.verticalThumbHeight) * computeVerticalScrollOffset() / controller.maxScrollY);
            fs.bounds.set(left, top, left + fs.verticalThumbWidth, top + fs.verticalThumbHeight);
            fs.verticalThumb.setBounds(fs.bounds);
            fs.verticalThumb.draw(canvas);
        }
        if (controller.maxScrollX > 0 && w > fs.horizontalThumbWidth) {
            // The horizontal bar slides down in step with the vertical bar's offset. It stops
            // short of the vertical bar when both are shown.
            final int top = h - fs.horizontalThumbHeight + off * fs.horizontalThumbHeight / Math.max(1, fs.verticalThumbWidth);
            final int right = w - (controller.maxScrollY > 0 ? fs.verticalThumbWidth : 0);
            fs.horizontalTrack.setBounds(0, top, right, top + fs.horizontalThumbHeight);
            fs.horizontalTrack.draw(canvas);
            final int left = (int) ((long) (right - fs.horizontalThumbWidth) * computeHorizontalScrollOffset() / controller.maxScrollX);
            rect.set(left, top, left + fs.horizontalThumbWidth, top + fs.horizontalThumbHeight);
            fs.horizontalThumb.setBounds(rect);
            fs.horizontalThumb.draw(canvas);
        }
    }
}
