/*
 * EditText base for the other fields here, adding keyboard handling. Enter on a Done field drops
 * focus and hides the soft keyboard, and a Previous action on a Done field that navigates
 * backwards is routed into the same Enter path. Setting pendingFocus makes the next layout pass
 * request focus and show the keyboard after a short delay. Its editor-action callback forwards
 * actions to actionListener, filtered by actionId.
 */
package ru.dornezo.zarchiver.ui.text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class ExEditText extends EditText implements TextView.OnEditorActionListener {
    /**
     * When actionId equals this value, every editor action is accepted.
     */
    public static final int DEFAULT_ACTION = 0;

    public boolean pendingFocus;
    public int actionId;
    public View.OnClickListener actionListener;

    public ExEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onEditorAction(int actionCode) {
        // "Previous" on a Done field that navigates backwards is handled like Enter
        if (getImeOptions() == (EditorInfo.IME_FLAG_NAVIGATE_PREVIOUS | EditorInfo.IME_ACTION_DONE) && actionCode == EditorInfo.IME_ACTION_PREVIOUS) {
            // Builds an Enter key-down event so the Done handling in onKeyDown runs.
            onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
            return;
        }
        super.onEditorAction(actionCode);
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        // The check uses exact equality, so a Done option combined with any flag does not match
        // here and falls through to the default Enter handling.
        if ((keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) && getImeOptions() == EditorInfo.IME_ACTION_DONE) {
            clearFocus();
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindowToken(), 0);
            // Returning true consumes the key, so the superclass never sees it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The request waits 300 ms after layout. pendingFocus is cleared only when the delayed
        // task runs, so each layout inside that window posts another request.
        if (pendingFocus) {
            postDelayed(new Runnable() {
                @Override
                public final void run() {
                    // The keyboard is shown only if focus was actually granted.
                    if (requestFocus()) {
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(ExEditText.this, InputMethodManager.SHOW_IMPLICIT);
                    }
                    pendingFocus = false;
                }
            }, 300);
        }
    }

    @Override
    public final boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // Returns true to mark the action consumed. With no listener or a mismatched id it returns
        // false and leaves the default handling in place.
        if (actionListener != null && (this.actionId == DEFAULT_ACTION || this.actionId == actionId)) {
            actionListener.onClick(this);
            return true;
        }
        return false;
    }
}
