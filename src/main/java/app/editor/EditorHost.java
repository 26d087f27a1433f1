package app.editor;

import ru.dornezo.zarchiver.ui.editor.EditableText;

/**
 * Access to the view that hosts the editable text.
 */
public interface EditorHost {
	int getLineHeight();
	int getSelectionStart();
	int getSelectionEnd();

	EditableText getEditable();
	/**
	 * The connection whose batchDepth tracks IME batch edits.
	 */
	EditorInputConnection getInputConnection();

	void setCursorBlink(boolean enable);
	void invalidate();
	void postInvalidate();
}
