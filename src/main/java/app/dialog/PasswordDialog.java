/*
 * Asks for a password in an alert with OK, Cancel and, on API 21+, a help button. The constructor
 * builds and registers the alert. OK and Cancel copy the field into password before calling the
 * validator or cancel listener. A back-cancel reaches the cancel listener first. Every path ends
 * in close(), which copies the field again, dismisses and unregisters. PasswordHelpShowListener
 * wires the help button and stores its tooltip in helpPopup.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ui.text.EditPassword;

import app.icons.ArrowTooltip;

import xx.helldevs.hellarchiver.R;

public final class PasswordDialog extends BaseDialog
        implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener,
        View.OnClickListener {

    public String password;

    public AlertDialog alert;
    public ArrowTooltip helpPopup;

    public PasswordDialog(TaskManager manager, Context ctx ) {

        // Create dialog
        this.manager = manager;
        helpPopup = null;
        password = "";

        // Create Alert Dialog, with custom layout
        AlertDialog.Builder ad = new AlertDialog.Builder(ctx);
        ad.setTitle(R.string.PWD_TTL_PASSWORD);

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View continer = inflater.inflate(R.layout.dlg_enter_pwd, null, false);
        ad.setView(continer);

        // Set input filters
        EditPassword passwordText = (EditPassword) continer.findViewById(R.id.edt_text);
        passwordText.setFilters(new InputFilter[]{
                new InputFilter.LengthFilter(1024)
        });
        // Open keyboard
        InputMethodManager imm = (InputMethodManager) passwordText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // pendingFocus is set when either taking focus or showing the keyboard fails;
        // showSoftInput is not tried if focus fails.
        passwordText.pendingFocus = !(passwordText.requestFocus() && imm.showSoftInput(passwordText, InputMethodManager.SHOW_IMPLICIT));

        ad.setPositiveButton(R.string.BTN_OK, this);
        ad.setNegativeButton(R.string.BTN_CANCEL, this);
        // The help button gets no listener here; PasswordHelpShowListener gives it an icon and a
        // click action on show.
        if (Build.VERSION.SDK_INT >= 21)
            ad.setNeutralButton("help", null);
        ad.setOnCancelListener(this);

        alert = ad.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setOnShowListener(new PasswordHelpShowListener(this, ctx));
        register();
    }

    @Override
    public int getType() {
        return 12;
    }

    @Override
    public void close() {
        if (alert != null) {
            EditText edit = (EditText) alert.findViewById(R.id.edt_text);
            // Reading the field before dismiss keeps the typed password available after the dialog
            // is gone.
            if (edit != null) password = edit.getText().toString();
            alert.dismiss();
            alert = null;
        }
        unregister();
    }

    @Override
    public void onConfigChanged(Context cxt, Configuration configuration) {

        // Hides and forgets the help tooltip, if any, when the configuration changes.
        if (helpPopup == null) return;
        helpPopup.hideWithAnimation();
        helpPopup = null;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null)
            cancelListener.onCancelled(this);
        close();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (alert != null) {
            EditText edit = (EditText) alert.findViewById(R.id.edt_text);
            if (edit != null) password = edit.getText().toString();
        }
        // Positive goes to the validator, whose result is ignored, and negative goes to the cancel
        // listener; every path then closes.
        if (which == DialogInterface.BUTTON_POSITIVE && validator != null)
            validator.validate(this);
        else if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (cancelListener != null)
                cancelListener.onCancelled(this);
        }
        close();
    }

    @Override
    public void onClick(View v) {
    }
}
