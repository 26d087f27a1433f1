/*
 * Builds an alert dialog that asks for a favorite's display name and lets the user pick one of
 * sixteen folder icons, then keeps the chosen name and icon in public fields. The constructor
 * fills the icon spinner, clamps the starting icon index, puts the path into the message text and
 * registers the dialog. A button press copies the widget state into input and iconIndex through
 * saveInput before the validator or cancel listener runs. A back-key cancel notifies the cancel
 * listener first, and the state is only copied afterwards inside close.
 */
package app.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ru.dornezo.zarchiver.TaskManager;

import app.archiveinfo.IconAdapter;
import app.archiveinfo.MenuEntry;
import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.icons.FileIconCache;
import app.icons.ThemeUtils;
import app.util2.TextHelper;

import xx.helldevs.hellarchiver.R;

public final class AddFavoriteDialog
extends BaseDialog
implements DialogInterface.OnCancelListener,
DialogInterface.OnClickListener {
	/**
	 * Path shown in the message text. It is final and never changed by the dialog.
	 */
	public final ArchivePath favorite;
	public final String title;
	/**
	 * Starts as the passed display name and is overwritten by saveInput with the edit box text.
	 */
	public String input;
	/**
	 * Valid range is -2..13, and spinner position is iconIndex + 2, so -2 maps to position 0 and
	 * 13 to position 15.
	 */
	public int iconIndex;
	public AlertDialog dialog;

	public AddFavoriteDialog(TaskManager manager, Context context, int iconIdx, String display_name, ArchivePath path) {
		super();

		this.manager = manager;
		// A null or empty name only replaces the title. The edit box still receives the name as
		// given.
		if(TextHelper.isNullOrEmpty(display_name))
			this.title = context.getString(R.string.ADDF_TTL_ADD_FAVORITE);
		else
			this.title = display_name;
		this.input = display_name;
		this.favorite = path;
		this.iconIndex = iconIdx;

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(this.title);

		LayoutInflater factory = LayoutInflater.from(context);
		View view = factory.inflate(R.layout.dlg_add_to_favotite, null, false);
		builder.setView(view);

		IconAdapter adapter = new IconAdapter(context);
		Resources res = context.getResources();
		// A fresh theme with DeviceFlags.themeStyle forced on, used to resolve the themed icon
		// drawables.
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(DeviceFlags.themeStyle, true);
		// favorite icon indices run from -2 to 13, spinner positions are shifted by 2
		for(int i = -2; i <= 13; i++) {
			// Display type 4096 loads the raw drawable, and any other value goes through
			// ThemeUtils with the theme built above.
			int flags = DeviceFlags.getDisplayType();
			int resId = FileIconCache.getFolderIconRes(flags, i);
			Drawable icon_resource = flags != 4096
				? ThemeUtils.loadThemedDrawable(res, theme, resId)
				: res.getDrawable(resId);
			MenuEntry item = new MenuEntry(icon_resource);
			adapter.items.add(item);
		}
		// Indices whose spinner position would fall below 0 or above 15 are replaced by 13, which
		// selects position 15.
		if(this.iconIndex + 2 < 0
		|| this.iconIndex + 2 > 15)
			this.iconIndex = 13;

		TextView tvText = (TextView)view.findViewById(R.id.tv_text);
		// Every "%1" in the layout's message text is replaced with the native path.
		tvText.setText(tvText.getText().toString().replace("%1", this.favorite.getNativePath()));

		EditText edText = (EditText)view.findViewById(R.id.edt_text);
		edText.setText(this.input);

		Spinner iconSpinner = (Spinner)view.findViewById(R.id.spn_icon);
		iconSpinner.setAdapter(adapter);
		// For example, iconIndex 0 selects position 2, the third icon added by the loop.
		iconSpinner.setSelection(this.iconIndex + 2);

		builder.setPositiveButton(R.string.BTN_OK, this);
		builder.setNegativeButton(R.string.BTN_CANCEL, this);
		builder.setOnCancelListener(this);

		this.dialog = builder.create();
		applyLegacyStyleOnShow(this.dialog);

		// register dialog
		this.register();
	}

	@Override
	public void close() {
		// Saving must come before dismissal, because the dialog field is nulled below and
		// saveInput then returns without reading anything.
		this.saveInput();

		if(this.dialog != null) {
			this.dialog.dismiss();

			// With the field null, a repeated close skips dismiss, and saveInput leaves the last
			// saved values in place.
			this.dialog = null;
		}
		this.unregister();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		if(cancelListener != null)
			cancelListener.onCancelled(this);

		this.close();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Copied first so the validator reads the current text and icon.
		this.saveInput();

		if(which == DialogInterface.BUTTON_POSITIVE
		&& validator != null)
			validator.validate(this);

		if(which == DialogInterface.BUTTON_NEGATIVE
		&& cancelListener != null)
			cancelListener.onCancelled(this);

		this.close();
	}

	public void saveInput() {
		// After close there are no widgets to read, so input and iconIndex keep their last values.
		if(this.dialog == null)
			return;

		// update input
		EditText edText = (EditText)this.dialog.findViewById(R.id.edt_text);
		this.input = edText.getText().toString();

		Spinner iconSpinner = (Spinner)this.dialog.findViewById(R.id.spn_icon);
		// Undoes the +2 spinner shift, so position 0 gives -2 and position 15 gives 13.
		this.iconIndex = iconSpinner.getSelectedItemPosition() - 2;
	}

	@Override
	public int getType() {
		return 11;
	}
}
