/*
 * Maps navigation key presses to cursor and selection moves on an EditableText whose selection is
 * a two-int array. Index 0 is the anchor or cursor, index 1 is the moving end, and -1 at index 0
 * means no cursor. handleKey filters the meta state and picks a helper by key code. Each helper
 * works out a target offset from the line info and passes it through updateSelection, which either
 * moves the end of an active range or collapses both ends. In every helper, forward set to true,
 * as passed for Left, Up and Page Up, moves toward smaller offsets.
 */
package ru.dornezo.zarchiver.ui.editor;

import android.os.Build;
import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;

public final class SelectionKeyHandler {
    /**
     * With an active range, only the end moves, and a target before the anchor is refused. For
     * example, with [10,15] the target 12 gives [10,12], while 8 returns false and leaves the
     * range unchanged. Without a range, both ends collapse onto the target.
     */
    public static boolean updateSelection(boolean selectionTouchMode, int[] selection, int cursorTo) {
        if (selectionTouchMode) {
            if (cursorTo < selection[0]) {
                return false;
            }
            selection[1] = cursorTo;
        } else {
            selection[1] = selection[0] = cursorTo;
        }
        return true;
    }

    public static boolean moveByChar(EditableText editable, boolean forward) {
        final int[] selection = editable.selection;
        if (selection[0] == -1) {
            return false;
        }
        // selection[1] equal to -1 or equal to selection[0] counts as a plain cursor.
        boolean hasSelection = selection[1] != -1 && selection[0] != selection[1];
        if (forward) {
            // A range only ever changes its end here. [5,9] with forward becomes [5,8], and [5,6]
            // becomes [5,5], which is a collapsed cursor. An end already before the anchor returns
            // false.
            if (hasSelection) {
                if (selection[1] > selection[0]) {
                    selection[1]--;
                    return true;
                }
            } else if (selection[0] > 0) {
                // The cursor moves one step toward offset 0 and both ends are collapsed onto it.
                // At offset 0 the method falls through and returns false.
                selection[0] = selection[0] - 1;
                selection[1] = selection[0];
                return true;
            }
        } else {
            if (hasSelection) {
                // The end grows by one up to textLength. A cursor already at textLength returns
                // false.
                if (selection[1] < editable.textLength) {
                    selection[1]++;
                    return true;
                }
            } else if (selection[0] < editable.textLength) {
                selection[0] = selection[0] + 1;
                selection[1] = selection[0];
                return true;
            }
        }
        return false;
    }

    /**
     * Jumps to the start (forward) or the end (backward) of the line that holds the end of the
     * range, or the cursor when there is no range. The end position excludes the last character
     * when the line's low flag bit is set. For example, a line at 40 with length 8 and that bit
     * set gives 40 + 7 = 47.
     */
    public static boolean moveByWord(EditableText editable, boolean forward) {
        final int[] selection = editable.selection;
        if (selection[0] == -1) {
            return false;
        }
        boolean hasSelection = selection[1] != -1 && selection[0] != selection[1];
        final int from = selection[hasSelection ? 1 : 0];
        final EditableText.LineInfo lineInfo = editable.getLine(editable.getLineForOffset(from));
        if (lineInfo != null) {
            int moveTo = lineInfo.start;
            int shift = 0;
            if (!forward) {
                shift = lineInfo.length - ((lineInfo.flags & 1) != 0 ? 1 : 0);
            }
            return updateSelection(hasSelection, selection, moveTo + shift);
        }
        return false;
    }

    public static boolean moveByLine(EditableView ev, EditableText editable, boolean forward) {
        final int[] selection = editable.selection;
        if (selection[0] == -1) {
            return false;
        }
        final float lineHeight = ev.getLineHeight();
        // Skipping a zero or negative line height avoids dividing by it on the next line.
        if (lineHeight <= 0) {
            return false;
        }
        final int numLines = (int) ((float) ev.getHeight() / lineHeight);
        boolean hasSelection = selection[1] != -1 && selection[0] != selection[1];
        int selIndex = editable.getLineForOffset(selection[hasSelection ? 1 : 0]);
        int goLine = selIndex + (forward ? -numLines : numLines);
        if (goLine < 0) {
            goLine = 0;
        }
        // Going past the last line clamps to lines.size() - 1.
        if (goLine >= editable.lines.size()) {
            goLine = editable.lines.size() - 1;
        }
        final EditableText.LineInfo lineInfo = editable.getLine(goLine);
        if (lineInfo != null) {
            return updateSelection(hasSelection, selection, lineInfo.start);
        }
        return false;
    }

    /**
     * Moves one line up (forward) or down and keeps the column.
     */
    public static boolean moveByLayoutLine(EditableText editable, boolean forward) {
        final int[] selection = editable.selection;
        if (selection[0] == -1) {
            return false;
        }
        boolean hasSelection = selection[1] != -1 && selection[0] != selection[1];
        final int from = selection[hasSelection ? 1 : 0];
        int lineIndex = editable.getLineForOffset(from);
        final EditableText.LineInfo fromInfo = editable.getLine(lineIndex);
        final EditableText.LineInfo toInfo = editable.getLine(lineIndex + (forward ? -1 : 1));
        if (fromInfo != null && toInfo != null) {
            // keep the column, clamped to the length of the target line
            int moveTo = toInfo.start + Math.min(from - fromInfo.start, toInfo.length -
                    ((toInfo.flags & 1) != 0 ? 1 : 0));
            // For example, with from 25 and fromInfo.start 20 the column is 5. If toInfo starts at
            // 40 with length 3 and the flag bit is set, the column is capped at 2, giving 42. A
            // missing neighbouring line returns false.
            return updateSelection(hasSelection, selection, moveTo);
        }
        return false;
    }

    public static boolean handleKey(EditableView ev, EditableText editable, int keyCode, KeyEvent event) {
        // The meta state comes from the sticky meta spans held in the editable on KitKat and
        // newer, and from the event before that. Bits 0x600 and the Shift bits are then masked
        // off, so Shift plus an arrow takes the same branch as the bare arrow.
        int metaState = KeyEvent.normalizeMetaState((Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? event.getMetaState() :
                MetaKeyKeyListener.getMetaState(editable, event))
                & ~0x600)
                & ~KeyEvent.META_SHIFT_MASK;
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (KeyEvent.metaStateHasNoModifiers(metaState)) {
                    handled = moveByChar(editable, true);
                } else if (!KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_CTRL_ON) &&
                        KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_ALT_ON)) {
                    // metaStateHasModifiers is true only when exactly the given modifiers are on,
                    // so this branch needs Alt with no other modifier.
                    handled = moveByWord(editable, true);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (KeyEvent.metaStateHasNoModifiers(metaState)) {
                    handled = moveByChar(editable, false);
                } else if (!KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_CTRL_ON) &&
                        KeyEvent.metaStateHasModifiers(metaState, KeyEvent.META_ALT_ON)) {
                    handled = moveByWord(editable, false);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                if (KeyEvent.metaStateHasNoModifiers(metaState)) {
                    handled = moveByLayoutLine(editable, true);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (KeyEvent.metaStateHasNoModifiers(metaState)) {
                    handled = moveByLayoutLine(editable, false);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // Acts only on the first press, not on repeats or releases.
                if (KeyEvent.metaStateHasNoModifiers(metaState) && event.getAction() == KeyEvent.ACTION_DOWN &&
                        event.getRepeatCount() == 0) {
                    final int[] selection = editable.selection;
                    // An equal anchor and end counts as no range, so the context menu opens only
                    // for a non-empty selection.
                    int selectionEnd = selection[1] == selection[0] ? -1 : selection[1];
                    if (selectionEnd != -1) {
                        handled = ev.showContextMenu();
                    }
                }
                break;
            case KeyEvent.KEYCODE_MOVE_HOME:
                if (KeyEvent.metaStateHasNoModifiers(metaState)) {
                    final int[] selection = editable.selection;
                    if (selection[0] != -1) {
                        boolean hasSelection = selection[1] != -1 && selection[0] != selection[1];
                        // Home and End go to offset 0 or textLength. With an active range they
                        // move its end, and otherwise the cursor.
                        handled = updateSelection(hasSelection, selection, 0);
                    }
                }
                break;
            case KeyEvent.KEYCODE_MOVE_END:
                if (KeyEvent.metaStateHasNoModifiers(metaState)) {
                    final int[] selection = editable.selection;
                    if (selection[0] != -1) {
                        boolean hasSelection = selection[1] != -1 && selection[0] != selection[1];
                        handled = updateSelection(hasSelection, selection, editable.textLength);
                    }
                }
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                if (KeyEvent.metaStateHasNoModifiers(metaState)) {
                    handled = moveByLine(ev, editable, true);
                }
                break;
            case KeyEvent.KEYCODE_PAGE_DOWN:
                if (KeyEvent.metaStateHasNoModifiers(metaState)) {
                    handled = moveByLine(ev, editable, false);
                }
                break;
        }
        if (handled) {
            // After a handled key, the sticky meta state kept in the editable is adjusted, as
            // MetaKeyKeyListener does after a key press.
            MetaKeyKeyListener.adjustMetaAfterKeypress(editable);
        }
        return handled;
    }
}
