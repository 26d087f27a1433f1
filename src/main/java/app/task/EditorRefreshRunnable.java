/*
 * Each run calls refresh(false) on the editor given at construction, so it can be queued wherever
 * a Runnable is accepted.
 */
package app.task;

import ru.dornezo.zarchiver.ZTextEditor;

public final class EditorRefreshRunnable implements Runnable {

    public final ZTextEditor editor;

    @Override
    public final void run() {
        final int[] reflectMethods = ZTextEditor.reflectMethods;
        editor.refresh(false);
    }

    public EditorRefreshRunnable(ZTextEditor editor) {
        this.editor = editor;
    }
}
