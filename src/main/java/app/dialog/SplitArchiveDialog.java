package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;

import core.ArchivePaths;
import ru.dornezo.zarchiver.TaskManager;

import xx.helldevs.hellarchiver.R;

/**
 * The options of a new archive (Compress): its name, its type (spn_type, which sets the name's
 * extension), the volume size (spn_split; its last entry asks for a size of the user's own), a
 * password and whether the files are deleted after. OK leaves them in name, volume, password and
 * deleteAfter for the validator, and the dialog stays open while the validator refuses them.
 */
public final class SplitArchiveDialog extends BaseDialog implements DialogInterface.OnCancelListener,
        DialogInterface.OnClickListener, DialogInterface.OnShowListener, View.OnClickListener {
    /** The archive types the engine writes, as name extensions. */
    public static final String[] TYPES = {"zip", "7z", "tar", "tar.gz", "tar.bz2", "tar.xz"};

    public AlertDialog dialog;
    public final EditText nameField;
    public final ArrayAdapter<String> sizes;
    /** Position of the entry of spn_split that asks for a size. */
    public int customSizeIndex;
    public String name;
    public int type;
    /** The volume size picked, e.g. "100MB"; null for one file. */
    public String volume;
    public String password = "";
    public boolean deleteAfter;

    public SplitArchiveDialog(TaskManager manager, Context context, String name) {
        this.manager = manager;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.MENU_COMPRESS_TO);
        View view = LayoutInflater.from(context).inflate(R.layout.dlg_split_archive, null, false);
        builder.setView(view);
        nameField = (EditText) view.findViewById(R.id.edt_text);
        Spinner typeSpinner = (Spinner) view.findViewById(R.id.spn_type);
        typeSpinner.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, TYPES));
        typeSpinner.setOnItemSelectedListener(new SplitTypeSpinnerListener(this));
        sizes = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item,
                new ArrayList<>(Arrays.asList("-", "100MB", "700MB", "4092MB", context.getString(R.string.TXT_SPLIT_SIZE))));
        customSizeIndex = 4;
        Spinner splitSpinner = (Spinner) view.findViewById(R.id.spn_split);
        splitSpinner.setAdapter(sizes);
        splitSpinner.setOnItemSelectedListener(new SplitSizeSpinnerListener(this));
        selectType(name, 0);

        builder.setPositiveButton(R.string.BTN_OK, null);
        builder.setNegativeButton(R.string.BTN_CANCEL, this);
        builder.setOnCancelListener(this);
        dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnShowListener(this);
        register();
    }

    /** The type at position; the archive name (name, else the one typed) takes its extension. */
    public final void selectType(String name, int position) {
        type = position;
        String base = ArchivePaths.getBaseName(name != null ? name : nameField.getText().toString().trim());
        nameField.setText(base + "." + TYPES[position]);
    }

    /** A size of the user's own ("100MB") joins the sizes before the asking entry and is picked. */
    public final void startSplit(Context context, String size) {
        sizes.insert(size, customSizeIndex);
        ((Spinner) dialog.findViewById(R.id.spn_split)).setSelection(customSizeIndex++);
    }

    public final void saveInput() {
        if (dialog == null)
            return;
        name = nameField.getText().toString().trim();
        int split = ((Spinner) dialog.findViewById(R.id.spn_split)).getSelectedItemPosition();
        volume = split > 0 && split < customSizeIndex ? sizes.getItem(split) : null;
        password = ((EditText) dialog.findViewById(R.id.edt_password)).getText().toString();
        deleteAfter = ((CheckBox) dialog.findViewById(R.id.cb_delete)).isChecked();
    }

    @Override
    public int getType() {
        return 18;
    }

    @Override
    public void close() {
        saveInput();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        unregister();
    }

    @Override
    public void onShow(DialogInterface d) {
        applyLegacyTitleStyle(dialog);
        // OK closes only once the validator takes the options.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        saveInput();
        if (validator == null || validator.validate(this))
            close();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        if (which == DialogInterface.BUTTON_NEGATIVE && cancelListener != null)
            cancelListener.onCancelled(this);
        close();
    }

    @Override
    public void onCancel(DialogInterface d) {
        if (cancelListener != null)
            cancelListener.onCancelled(this);
        close();
    }
}
