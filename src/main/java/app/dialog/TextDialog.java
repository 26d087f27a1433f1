/*
 * Shows a message with an edit field, OK and an optional Cancel. The flags choose read-only input,
 * the Cancel button and text-input settings. The field starts empty: the text argument fills the
 * message view, not text. syncText copies the field into text and sets changed when it differs,
 * both before the validator or cancel callbacks and again in close(). TextDialogShowListener
 * routes OK to onClick(View), which closes only when no validator is set or it returns true.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ui.text.ExEditText;

import app.task.BitFlags;

import xx.helldevs.hellarchiver.R;

public final class TextDialog extends BaseDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, View.OnClickListener {

    public String text;
    public boolean changed;
    public AlertDialog alert;

    public TextDialog(TaskManager manager, Context context, String title, String text, int flags) {

        this.manager = manager;

        this.text = "";
        changed = false;

        AlertDialog.Builder ad = new AlertDialog.Builder(context);
        ad.setTitle(title);

        LayoutInflater inflater = LayoutInflater.from(context);
        View continer = inflater.inflate(R.layout.dlg_enter_text, null, false);
        ad.setView(continer);

        TextView message = (TextView) continer.findViewById(R.id.text);
        message.setText(text);

        // Create text input control or message dialog
        ad.setPositiveButton(R.string.BTN_OK, null);
        // Only with this flag bit set does the dialog get a Cancel button; the two-resource
        // constructor passes 6.
        if (BitFlags.hasFlag(flags, 2))
            ad.setNegativeButton(R.string.BTN_CANCEL, this);
        ad.setOnCancelListener(this);
        ExEditText editText = (ExEditText) continer.findViewById(R.id.edt_text);

        if (BitFlags.hasFlag(flags, 1)) {
            // A null key listener stops typing into the field, making it read-only.
            editText.setKeyListener(null);
        }

        if (BitFlags.hasFlag(flags, 4)) {
            editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
            editText.setImeOptions(0x04000006); // IME_FLAG_NAVIGATE_PREVIOUS | IME_ACTION_DONE
        }
        editText.setText(this.text);
        // Open keyboard
        InputMethodManager imm = (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // pendingFocus records that focusing or showing the keyboard failed.
        editText.pendingFocus = !(editText.requestFocus() && imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT));
        alert = ad.create();
        alert.setCanceledOnTouchOutside(false);
        alert.setOnShowListener(new TextDialogShowListener(this));
        register();
    }

    public TextDialog(TaskManager manager, Context context, String title, int textId, int flags) {
        this(manager, context, title, context.getString(textId), flags);
    }

    public TextDialog(TaskManager manager, Context context, int titleId, int textId) {
        this(manager, context, context.getString(titleId), context.getString(textId), 6);
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public void close() {
        if (alert != null) {
            syncText((EditText) alert.findViewById(R.id.edt_text));
            alert.dismiss();
            alert = null;
        }
        unregister();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if (cancelListener != null)
            cancelListener.onCancelled(this);
        close();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (alert != null)
            syncText((EditText) alert.findViewById(R.id.edt_text));
        if (which == DialogInterface.BUTTON_POSITIVE && validator != null)
            validator.validate(this);
        // Negative runs the cancel listener; either way close() then syncs again and dismisses.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            if (cancelListener != null)
                cancelListener.onCancelled(this);
        }
        close();
    }

    /**
     * Example: text "a" and field "ab" set text to "ab" and changed to true. An equal field leaves
     * changed untouched, so it stays true once set until setText clears it.
     */
    public final void syncText(EditText editText) {
        if (editText != null) {
            String str = editText.getText().toString();

            if (!text.equals(str)) {
                text = str;
                changed = true;
            }
        }
    }

    /**
     * Resets changed, updates the field if the alert exists, and moves the cursor to the end, for
     * example to position 5 for "hello".
     */
    public void setText(String text) {
        this.text = text;
        changed = false;
        if (alert != null) {
            EditText editText = (EditText) alert.findViewById(R.id.edt_text);
            editText.setText(text);
            editText.setSelection(text.length());
        }
    }

    @Override
    public void onClick(View v) {
        if (alert != null)
            syncText((EditText) alert.findViewById(R.id.edt_text));
        // A false result from the validator keeps the dialog open so the user can correct the
        // input.
        if (validator == null || validator.validate(this))
            close();
    }
}
