/*
 * Nested batch edits from the input method are counted so that the text change they collect is
 * reported to the host view once, when the outermost batch ends. batchDepth is the counter, and
 * editable.batchEdit and editable.pendingChange are the flags it drives, so begin and end calls
 * must pair up. Text lookups around the cursor go to the editable's textAt with a signed length.
 */
package app.editor;

import android.text.method.KeyListener;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.SurroundingText;

import ru.dornezo.zarchiver.ui.editor.EditableText;
import ru.dornezo.zarchiver.ui.editor.EditableView;

/**
 * The {@code InputConnection} between the IME and {@link EditableView}. It
 * tracks the batch-edit depth and forwards menu actions, meta states and
 * text lookups to the view and its {@link EditableText}.
 */
public final class EditorInputConnection extends BaseInputConnection {
	public final EditableText editable;
	public final EditableView view;
	public int batchDepth;

	public EditorInputConnection(EditableView view, EditableText edit) {
		super(view, true);
		this.editable = edit;
		this.view = view;
		this.batchDepth = 0;
	}

	@Override
	public boolean beginBatchEdit() {
		synchronized (this) {
			if (batchDepth >= 0) {
				editable.batchEdit = true;
				// Only the outermost begin clears the pending change, so a change collected by an
				// enclosing batch is not dropped.
				if (batchDepth == 0)
					editable.pendingChange = 0;
				++batchDepth;
				return true;
			}
			return false;
		}
	}

	@Override
	public boolean endBatchEdit() {
		synchronized (this) {
			if (batchDepth > 0) {
				// Trace after two begins: at depth 2 batchEdit stays true and the call returns
				// true; the next end clears batchEdit, reports any pending change, drops depth to
				// 0 and returns false.
				editable.batchEdit = batchDepth > 1;
				int pending = editable.pendingChange;
				if (pending != 0 && batchDepth == 1) {
					// Report the change collected during the batch edit
					((EditableView) editable.host).notifyTextChanged(pending);
					editable.pendingChange = 0;
				}
				--batchDepth;
				return batchDepth > 0;
			}
			return false;
		}
	}

	@Override
	public boolean clearMetaKeyStates(int states) {
		// A key listener that lacks clearMetaKeyState raises AbstractMethodError, which is
		// swallowed, and true is returned either way.
		try {
			KeyListener k = view.getKeyListener();
			k.clearMetaKeyState(view, editable, states);
		} catch (AbstractMethodError e) {
			// Ignore
		}
		return true;
	}

	@Override
	public android.text.Editable getEditable() {
		return editable;
	}

	@Override
	public CharSequence getSelectedText(int flags) {
		// Styled text is always requested, whatever flags the input method passed.
		return super.getSelectedText(flags | InputConnection.GET_TEXT_WITH_STYLES);
	}

	@Override
	public SurroundingText getSurroundingText(int beforeLength, int afterLength,
			int flags) {
		return super.getSurroundingText(beforeLength, afterLength, flags
				| InputConnection.GET_TEXT_WITH_STYLES);
	}

	@Override
	public CharSequence getTextAfterCursor(int n, int flags) {
		if (n < 0)
			return null;
		// A positive length asks textAt for text after the cursor, while getTextBeforeCursor
		// passes the negated length for text before it; negative requests return null.
		return editable.textAt(n);
	}

	@Override
	public CharSequence getTextBeforeCursor(int n, int flags) {
		if (n < 0)
			return null;
		return editable.textAt(-n);
	}

	@Override
	public boolean performContextMenuAction(int id) {
		return view.performMenuAction(id);
	}

	@Override
	public boolean reportFullscreenMode(boolean enabled) {
		// Reports success only when fullscreen mode is off.
		return !enabled;
	}
}
