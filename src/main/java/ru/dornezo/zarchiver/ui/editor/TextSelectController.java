/*
 * Turns touch gestures on the editor view into scrolling, cursor placement and selection changes.
 * The scroll position lives in an OverScroller, and onScroll, onFling and scrollToClamped keep it
 * between 0 and maxScrollX/maxScrollY. A single tap puts a collapsed cursor at the touched offset,
 * and a double tap or long press selects the word there. touchHandle holds the current on-screen
 * handle: a cursor handle or a pair of range handles, chosen by setHandleMode. That handle draws
 * itself, records hit rectangles, and on touch moves the ends of the selection. Every path casts
 * editor to EditableView, so the host passed in must be one.
 */
package ru.dornezo.zarchiver.ui.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.OverScroller;

import app.editor.EditorHost;
import app.editor.TextMetrics;
import app.icons.ThemeUtils;

import xx.helldevs.hellarchiver.R;

public final class TextSelectController implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    public final EditorHost editor;
    public final Drawable cursorDrawable;
    public final Drawable[] handleDrawables;
    public final OverScroller scroller;
    public final GestureDetector gestureDetector;
    /**
     * Upper scroll limits used by clamping and flinging. reset() sets them to 0, and until they
     * are raised, every scroll stays at 0.
     */
    public int maxScrollX;
    public int maxScrollY;
    /**
     * null means no handle is shown. Both handle classes clear it on leaving touch mode, and
     * CursorHandle also clears it once its timeout has passed.
     */
    public SelectionHandle touchHandle;
    public boolean touchDown;

    public TextSelectController(Context context, EditorHost editorHost, TextMetrics textMetrics) {
        editor = editorHost;
        touchHandle = null;
        touchDown = false;

        cursorDrawable = ThemeUtils.loadContextDrawable(context, R.drawable.text_select_handle_middle);
        cursorDrawable.setBounds(0, 0, cursorDrawable.getIntrinsicWidth(),
                cursorDrawable.getIntrinsicHeight());
        handleDrawables = new Drawable[2];
        handleDrawables[0] = ThemeUtils.loadContextDrawable(context, R.drawable.text_select_handle_left);
        handleDrawables[0].setBounds(0, 0, handleDrawables[0].getIntrinsicWidth(),
                handleDrawables[0].getIntrinsicHeight());
        handleDrawables[1] = ThemeUtils.loadContextDrawable(context, R.drawable.text_select_handle_right);
        handleDrawables[1].setBounds(0, 0, handleDrawables[1].getIntrinsicWidth(),
                handleDrawables[1].getIntrinsicHeight());
        // setTint exists only from Lollipop, so older versions draw the handles in their own
        // colours.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cursorDrawable.setTint(textMetrics.getColor((byte) 10));
            handleDrawables[0].setTint(textMetrics.getColor((byte) 10));
            handleDrawables[1].setTint(textMetrics.getColor((byte) 10));
        }

        scroller = new OverScroller(context);
        // A zero-length scroll at the origin leaves the scroller reporting (0,0) until the first
        // gesture.
        scroller.startScroll(0, 0, 0, 0, 0);

        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setOnDoubleTapListener(this);
    }

    /**
     * Reports whatever the OverScroller currently holds. During an animated scroll or fling this
     * value advances only as computeScrollOffset is called on it.
     */
    public int currentScrollX() {
        return scroller.getCurrX();
    }

    public int currentScrollY() {
        return scroller.getCurrY();
    }

    // Text offset under a dragged handle; the handle is drawn below the line it belongs to.
    public int getOffsetForEvent(MotionEvent event) {
        int scrollX = currentScrollX();
        int scrollY = currentScrollY();

        float handleHeight = cursorDrawable.getIntrinsicHeight();
        float x = event.getX() + scrollX;
        // Shifting up by one line height plus the handle height maps a finger on the handle to the
        // text line above it. For example, touch y 300, scrollY 100, line height 40 and handle
        // height 60 give y 300.
        float y = event.getY() + scrollY - editor.getLineHeight() - handleHeight;
        int offset = ((EditableView) editor).getOffsetAt(x, y);
        return offset;
    }

    /**
     * Selects the word under the touch, unless the touch already lies in the current selection.
     * sticky, which a long press passes, then also opens action mode 2.
     */
    public void placeCursorAt(MotionEvent event, boolean sticky) {
        float x = scroller.getCurrX() + event.getX();
        float y = scroller.getCurrY() + event.getY();
        final EditableView view = (EditableView) editor;
        int offset = view.getOffsetAt(x, y);

        final EditableText editable = editor.getEditable();
        final int[] selection = editable.selection;
        // Both ends count as inside. So touching exactly on a collapsed cursor keeps it rather
        // than selecting a word, and a selection[1] of -1 never matches.
        if (selection[0] != -1 && selection[0] <= offset && offset <= selection[1]) {
            if (sticky) {
                view.showActionMode(2);
            }
            return;
        }
        final int[] wordBounds = editable.getWordBounds(offset);
        // If plain requestFocus does not take focus, requestFocusFromTouch is tried. On the
        // platform this call also leaves touch mode before focusing.
        if (!view.hasFocus()) {
            view.requestFocus();
            if (!view.hasFocus()) {
                view.requestFocusFromTouch();
            }
        }
        final InputMethodManager imm = view.inputMethodManager;
        imm.viewClicked(view);
        imm.showSoftInput(view, 0);
        // The selection change and the change notice are grouped inside one batch edit on the
        // input connection.
        editor.getInputConnection().beginBatchEdit();
        view.setSelection(wordBounds[0], wordBounds[1], -1);
        editable.notifyChanged(16);
        editor.getInputConnection().endBatchEdit();
    }

    public void reset() {
        scroller.forceFinished(true);
        scroller.startScroll(0, 0, 0, 0, 0);
        maxScrollX = 0;
        maxScrollY = 0;
    }

    /**
     * Each coordinate is clamped to 0..max before scrolling. With maxScrollY 500, a request of 620
     * becomes 500, and one of -20 becomes 0.
     */
    public void scrollToClamped(int scrollX, int scrollY, boolean smoothScroll) {
        if (scrollX < 0) scrollX = 0;
        else if (scrollX > maxScrollX) scrollX = maxScrollX;
        if (scrollY < 0) scrollY = 0;
        else if (scrollY > maxScrollY) scrollY = maxScrollY;

        ((EditableView) editor).notifyUserAction(800);
        ((EditableView) editor).notifyUserAction(-3);
        smoothScrollTo(scrollX, scrollY, smoothScroll);
    }

    // 0 removes the handles, 1 and 3 show the cursor handle (3 hides it after a timeout), others show the range handles.
    public void setHandleMode(int mode) {
        if (mode == 0) {
            touchHandle = null;
        } else if (mode != 1 && mode != 3) {
            touchHandle = new RangeHandles();
        } else {
            // Mode 1 passes a timeout of 0, meaning the handle never expires. Mode 3 passes 5000
            // ms.
            touchHandle = new CursorHandle(mode == 1 ? 0 : 5000);
        }
    }

    public void smoothScrollTo(int scrollX, int scrollY, boolean smoothScroll) {
        scroller.forceFinished(true);
        // Smooth scrolls take 100 ms. The 250 ms of a non-smooth scroll never plays, because
        // abortAnimation below jumps straight to the target.
        int durationMs = smoothScroll ? 100 : 250;
        scroller.startScroll(scroller.getCurrX(), scroller.getCurrY(),
                scrollX - scroller.getCurrX(), scrollY - scroller.getCurrY(), durationMs);
        // abortAnimation sets the current position to the final one. For example, a non-smooth
        // scroll from 0 to 300 reads 300 right away.
        if (!smoothScroll) {
            scroller.abortAnimation();
        }
    }

    @Override
    public boolean onDown(MotionEvent event) {
        // A touch stops any running scroll or fling where it is and redraws at that position.
        if (!scroller.isFinished()) {
            scroller.forceFinished(true);
            editor.postInvalidate();
        }
        touchDown = true;
        return true;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Taps are handled in onSingleTapConfirmed instead, which fires only once the double-tap
        // window has passed.
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        ((EditableView) editor).notifyUserAction(1000);

        // The fling starts from the current position, which may be mid-animation, before
        // forceFinished stops the old one.
        int startX = scroller.getCurrX();
        int startY = scroller.getCurrY();
        // Velocities are negated: a finger moving right or down scrolls toward smaller offsets.
        // For example, velocityX 2000 flings with -2000 toward 0.
        float velX = -velocityX;
        float velY = -velocityY;

        scroller.forceFinished(true);
        // The fling is bounded to 0..max on both axes with no overscroll.
        scroller.fling(startX, startY, (int) velX, (int) velY, 0, maxScrollX, 0, maxScrollY, 0, 0);
        editor.postInvalidate();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
        placeCursorAt(event, true);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        ((EditableView) editor).notifyUserAction(600);
        // Any running animation is stopped first, so the drag continues from where it left off.
        scroller.forceFinished(true);

        int startX = scroller.getCurrX();
        // An overshoot past the end is trimmed to land exactly on the max. A step that would go
        // below 0 is trimmed to land exactly on 0. Example: startX 90, max 100, distanceX 25
        // gives 10.
        if (startX + distanceX > maxScrollX) distanceX = maxScrollX - startX;
        else if (startX + distanceX < 0) distanceX = -startX;

        int startY = scroller.getCurrY();
        if (startY + distanceY > maxScrollY) distanceY = maxScrollY - startY;
        else if (startY + distanceY < 0) distanceY = -startY;

        // When both deltas are clipped to 0 (already at the edges in the drag direction), nothing
        // moves and false is returned.
        if (distanceX != 0 || distanceY != 0) {
            // A zero duration jumps straight to the new position. The int cast drops fractions, so
            // a delta of 2.7 moves by 2.
            scroller.startScroll(startX, startY, (int) distanceX, (int) distanceY, 0);
            editor.postInvalidate();
            return true;
        }
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // Type 1 action mode is always closed on a tap. Type 0 is closed below, and it swallows
        // the tap when the tap falls inside the selection.
        final EditableView view = (EditableView) editor;
        if (view.actionMode != null && view.actionModeType == 1) {
            view.finishActionMode();
        }
        final EditableText editable = editor.getEditable();
        float x = scroller.getCurrX() + event.getX();
        float y = scroller.getCurrY() + event.getY();
        final int offset = view.getOffsetAt(x, y);

        if (view.actionMode != null && view.actionModeType == 0) {
            final int[] selection = editable.selection;
            view.finishActionMode();
            // a tap inside the selection only closes the action mode
            if (offset >= selection[0] && offset < selection[1]) {
                // The range is half-open. With a selection of 10..20, a tap at 20 falls through
                // and moves the cursor to 20.
                return true;
            }
        }
        if (!view.hasFocus()) {
            view.requestFocus();
            if (!view.hasFocus()) {
                view.requestFocusFromTouch();
            }
        }
        final InputMethodManager imm = view.inputMethodManager;
        imm.viewClicked(view);
        imm.showSoftInput(view, 0);
        editor.getInputConnection().beginBatchEdit();
        // The cursor is placed collapsed at the tapped offset, with focus and the soft keyboard
        // requested as in placeCursorAt.
        view.setSelection(offset, offset, -1);
        editable.notifyChanged(64);
        editor.getInputConnection().endBatchEdit();
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // Non-sticky: a double tap selects the word but opens no action mode.
        placeCursorAt(event, false);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    /**
     * Drawn with the on-screen start and end positions. A negative coordinate means that end is
     * not drawn. onTouchEvent returns true when the handle takes the touch.
     */
    public interface SelectionHandle extends ViewTreeObserver.OnTouchModeChangeListener {
        void draw(Canvas canvas, int startX, int startY, int endX, int endY);

        boolean onTouchEvent(MotionEvent event);
    }

    /**
     * Two handles, one for each end of a range. Their hit rectangles are rebuilt on every draw and
     * tested against raw event coordinates, so the draw positions must be in view coordinates.
     */
    public final class RangeHandles implements SelectionHandle {
        public final RectF rightHitRect;
        public final RectF leftHitRect;
        // 0 = none, 1 = start handle, 2 = end handle
        public int dragSide;

        public RangeHandles() {
            rightHitRect = new RectF();
            leftHitRect = new RectF();
            dragSide = 0;

            // A (-1,-1,-1,-1) rect is empty, and RectF.contains is false for an empty rect, so no
            // touch hits a handle until it has been drawn.
            leftHitRect.set(-1f, -1f, -1f, -1f);
            rightHitRect.set(-1f, -1f, -1f, -1f);
        }

        @Override
        public void draw(Canvas canvas, int startX, int startY, int endX, int endY) {
            leftHitRect.set(-1f, -1f, -1f, -1f);
            rightHitRect.set(-1f, -1f, -1f, -1f);
            if (startX >= 0 && startY >= 0) {
                // The left handle is shifted left by three quarters of its width. A 44 px drawable
                // gives 22 + 11 = 33, so it is drawn from startX - 33.
                int basePos = handleDrawables[0].getIntrinsicWidth() / 2 +
                        handleDrawables[0].getIntrinsicWidth() / 4;
                float handleX = startX - basePos;
                float handleY = startY;
                canvas.translate(handleX, handleY);
                handleDrawables[0].draw(canvas);
                canvas.translate(-handleX, -handleY);
                // The hit area is the drawable's full box at its drawn position. The translate
                // pair before this restores the canvas for the next handle.
                leftHitRect.set(handleX, handleY,
                        handleX + handleDrawables[0].getIntrinsicWidth(),
                        handleY + handleDrawables[0].getIntrinsicHeight());
            }

            if (endX >= 0 && endY >= 0) {
                // The right handle is shifted left by a quarter of its width, so 11 px for a 44 px
                // drawable.
                int basePos = handleDrawables[1].getIntrinsicWidth() / 4;
                float handleX = endX - basePos;
                float handleY = endY;
                canvas.translate(handleX, handleY);
                handleDrawables[1].draw(canvas);
                canvas.translate(-handleX, -handleY);
                rightHitRect.set(handleX, handleY,
                        handleX + handleDrawables[1].getIntrinsicWidth(),
                        handleY + handleDrawables[1].getIntrinsicHeight());
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    final float x = event.getX();
                    final float y = event.getY();
                    // When both rectangles contain the touch, the start handle wins.
                    if (leftHitRect.contains(x, y)) {
                        dragSide = 1;
                    } else if (rightHitRect.contains(x, y)) {
                        dragSide = 2;
                    } else {
                        return false;
                    }
                    ((EditableView) editor).notifyUserAction(-2);
                    ((EditableView) editor).setHandleDragging(dragSide, true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (dragSide == 0) {
                        return false;
                    }
                    final int offset = getOffsetForEvent(event);
                    switch (dragSide) {
                        case 1:
                            final int selionStop = editor.getSelectionEnd();
                            // The start is held below the end. With an end of 15 and the finger at
                            // offset 18, the selection becomes 14..15, so the range never becomes
                            // empty.
                            final int start2 = offset < selionStop ? offset : selionStop - 1;
                            ((EditableView) editor).setSelection(start2, selionStop, -1);
                            break;
                        case 2:
                            final int selionStart = editor.getSelectionStart();
                            // The end is held above the start. With a start of 10 and the finger
                            // at offset 7, the selection becomes 10..11.
                            final int stop = offset > selionStart ? offset : selionStart + 1;
                            ((EditableView) editor).setSelection(selionStart, stop, 1);
                            break;
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (dragSide == 0) {
                        return false;
                    }
                    // dragSide is cleared before reporting, so setHandleDragging gets side 0.
                    dragSide = 0;
                    ((EditableView) editor).setHandleDragging(dragSide, false);
                    ((EditableView) editor).notifyUserAction(-1);
                    return true;
            }

            // Other actions, such as extra pointers, are taken only while a drag is in progress.
            return dragSide != 0;
        }

        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            // Leaving touch mode removes the handles.
            if (!isInTouchMode) {
                touchHandle = null;
            }
        }
    }

    /**
     * Single handle under a collapsed cursor. Dragging it moves the cursor, and a tap without
     * movement opens action mode 1.
     */
    public final class CursorHandle implements SelectionHandle {
        public final int timeoutMillis;
        public final RectF hitRect;
        /**
         * An absolute wall-clock time in ms, where 0 means no expiry. It is held at 0 while a drag
         * is active.
         */
        public long expiryTime;
        /**
         * True from a down on the handle until the first move, so it marks a tap without movement.
         */
        public boolean pressed;
        public boolean active;

        public CursorHandle(int timeoutMillis) {
            pressed = false;
            active = false;
            hitRect = new RectF();
            this.timeoutMillis = timeoutMillis;
            expiryTime = timeoutMillis == 0 ? 0 : (System.currentTimeMillis() + timeoutMillis);
            hitRect.set(-1f, -1f, -1f, -1f);
        }

        @Override
        public void draw(Canvas canvas, int startX, int startY, int endX, int endY) {
            // Expiry is checked only when drawing. The first draw after the deadline removes the
            // handle through setHandleMode(0) instead of drawing it. For example, a handle created
            // at T with 5000 ms is gone on the first draw after T + 5000.
            if (expiryTime != 0 && expiryTime < System.currentTimeMillis()) {
                setHandleMode(0);
                return;
            }
            hitRect.set(-1f, -1f, -1f, -1f);
            if (startX >= 0 && startY >= 0) {
                // The handle is centred on the cursor. A 40 px drawable at startX 100 is drawn
                // from 80.
                int handleLeft = startX - cursorDrawable.getIntrinsicWidth() / 2;
                float handleX = handleLeft;
                float handleY = startY;
                canvas.translate(handleX, handleY);
                cursorDrawable.draw(canvas);
                canvas.translate(-handleX, -handleY);
                hitRect.set(handleX, handleY,
                        handleX + cursorDrawable.getIntrinsicWidth(),
                        handleY + cursorDrawable.getIntrinsicHeight());
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (!hitRect.contains(event.getX(), event.getY())) {
                        return false;
                    }
                    pressed = true;
                    active = true;
                    // While held, the handle cannot expire and the cursor stops blinking.
                    expiryTime = 0;
                    editor.setCursorBlink(false);

                    ((EditableView) editor).notifyUserAction(-2);
                    ((EditableView) editor).setHandleDragging(0, true);
                    return true;
                case MotionEvent.ACTION_MOVE:
                    if (!active) {
                        return false;
                    }
                    // Any move, however small, clears pressed, so the release will not open the
                    // action mode.
                    pressed = false;
                    final int offset = getOffsetForEvent(event);
                    ((EditableView) editor).setSelection(offset, offset, -1);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (!active) {
                        return false;
                    }
                    ((EditableView) editor).setHandleDragging(0, false);

                    final EditableView view = (EditableView) editor;
                    // With action mode 1 open, a release only notifies the view and then restarts
                    // the timeout below.
                    if (view.actionMode != null && view.actionModeType == 1) {
                        view.notifyUserAction(-1);
                    } else if (pressed) {
                        // a tap on the handle without dragging opens the action mode
                        view.showActionMode(1);
                        // Returning here skips the reset below, so expiryTime stays 0 and active
                        // stays true.
                        return true;
                    }

                    // The timeout counts from release. In mode 3 the handle then disappears 5000
                    // ms after the finger lifts.
                    int timeout = timeoutMillis;
                    expiryTime = timeout != 0 ? (System.currentTimeMillis() + timeout) : 0;
                    active = false;
                    editor.setCursorBlink(true);
                    return true;
            }

            // Other actions are taken only while the handle is active.
            return active;
        }

        @Override
        public void onTouchModeChanged(boolean isInTouchMode) {
            if (!isInTouchMode) {
                touchHandle = null;
            }
        }
    }
}
