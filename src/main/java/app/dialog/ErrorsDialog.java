/*
 * Shows a list of failures with OK, Copy and, when available, a help button. Each constructor
 * wraps its input in a list adapter, lets showErrorList build the alert, then registers with the
 * task manager. OK runs the validator and closes. Copy puts the list's text on the clipboard and
 * leaves the dialog open. The alert is built here; showing it is left to whoever holds alert.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;

import app.archive.ArchiveInfo;
import app.archive.TaskRegistry;
import app.archiveinfo.ArchiveInfoAdapter;
import app.archiveinfo.ErrorListAdapter;
import app.icons.ThemeUtils;
import app.util2.IntentHelper;

import xx.helldevs.hellarchiver.R;

public final class ErrorsDialog extends BaseDialog implements DialogInterface.OnClickListener,
        View.OnClickListener {

    public AlertDialog alert;

    /**
     * For archive results the title uses the plural message when there is more than one entry; for
     * example, two entries give MES_SUCESSFUL_TESTS.
     */
    public ErrorsDialog(TaskManager manager, ZArchiver context, ArchiveInfo[] errors) {

        this.manager = manager;
        ArchiveInfoAdapter adapter = new ArchiveInfoAdapter(context, errors);
        showErrorList(context, errors.length > 1 ? R.string.MES_SUCESSFUL_TESTS : R.string.MES_SUCESSFUL_TEST, adapter);
        register();
    }

    public ErrorsDialog(TaskManager manager, Context context, TaskRegistry.Task[] errors) {

        this.manager = manager;
        ErrorListAdapter adapter = new ErrorListAdapter(context, errors);
        showErrorList(context, R.string.MES_END_WITH_ERROR, adapter);
        register();
    }

    @Override
    public int getType() {
        return 4;
    }

    @Override
    public void close() {
        if (alert != null) {
            alert.dismiss();
            alert = null;
        }
        unregister();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Only the positive button runs the validator, whose result is ignored; close() follows
        // either way.
        if (which == DialogInterface.BUTTON_POSITIVE && validator != null)
            validator.validate(this);
        close();
    }

    public final void showErrorList(Context ctx, int id, BaseAdapter adapter) {


        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);

        ad.setTitle(id);
        View continer = LayoutInflater.from(ctx).inflate(R.layout.dlg_errors, null, false);

        ad.setView(continer);

        ListView errors = (ListView) continer.findViewById(R.id.lvErrors);
        errors.setAdapter(adapter);
        ThemeUtils.styleListView(errors);

        ad.setPositiveButton(R.string.BTN_OK, this);
        ad.setNegativeButton(R.string.BTN_COPY, this);
        // The help button appears only on API 21+ and when the adapter is an ErrorListAdapter with
        // hasHelp set; archive results never get one.
        final boolean notHelp = !(adapter instanceof ErrorListAdapter) || !((ErrorListAdapter) adapter).hasHelp;

        if (Build.VERSION.SDK_INT >= 21 && !notHelp) {
            // Its click action is supplied in the show listener below.
            ad.setNeutralButton("help", null);
        }
        alert = ad.create();
        alert.setCanceledOnTouchOutside(false);

        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                BaseDialog.applyLegacyTitleStyle(alert);
                // Replacing the Copy button's click listener after show bypasses the builder
                // listener, so copying does not dismiss the dialog.
                View btn = (((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE));
                if (btn != null) btn.setOnClickListener(ErrorsDialog.this);

                ThemeUtils.tintHelpButton((AlertDialog) dialog, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the error description page only while a main activity instance
                        // exists; failures are printed, not rethrown.
                        try {
                            ZArchiver archiver = ZArchiver.getInstance();
                            if (archiver != null)
                                IntentHelper.startActivitySafely(archiver, new Intent(Intent.ACTION_VIEW, Uri.parse("http://archiver.example/errors_desc.html")));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onClick(View v) {
        // Does nothing once the dialog is closed or when there is no clipboard service.
        if (alert == null)
            return;
        ClipboardManager clipboard = (ClipboardManager) alert.getContext().getSystemService(
                Context.CLIPBOARD_SERVICE);
        if (clipboard == null)
            return;
        ListView errorList = (ListView) alert.findViewById(R.id.lvErrors);
        Adapter adapter = (BaseAdapter) errorList.getAdapter();

        // Items' toString texts are joined back to back, with no separator added.
        StringBuilder buffer = new StringBuilder();
        final int size = adapter.getCount();
        for (int i = 0; i < size; ++i) {
            buffer.append(adapter.getItem(i).toString());
        }
        try {
            clipboard.setPrimaryClip(ClipData.newPlainText("ZA Errors",
                    buffer.length() > 1 ? buffer.substring(1) : ""));
            // From API 33 the system shows its own copy confirmation, so the toast is limited to
            // older versions. A SecurityException from the clipboard is reported as a message
            // instead.
            if (Build.VERSION.SDK_INT < 33)
                ZApp.showMessage(R.string.MES_COPIED);
        } catch (java.lang.SecurityException e) {
            ZApp.showMessage("SecurityException");
        }
    }
}
