/*
 * When a dialog is cancelled, calls C2JBridge.cSetStatus(0, 15), but only if C2JBridge reports it
 * is loaded.
 */
package ru.dornezo.zarchiver;

import app.dialog.BaseDialog;

import ru.dornezo.zarchiver.archiver.C2JBridge;

public final class StatusResetListener implements BaseDialog.CancelListener {
    @Override
    public final void onCancelled(BaseDialog baseDialog) {
        if (C2JBridge.loaded) {
            C2JBridge.cSetStatus(0, 15);
        }
    }
}
