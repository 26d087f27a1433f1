/*
 * Popup for choosing the file list's view mode, sort key, sort direction and hidden-file
 * visibility. The constructor splits the packed sort options into a key and a descending bit,
 * checks the toggle buttons that match the current values and wires their click listeners. Each
 * click updates the matching field and marks the popup changed. On dismiss, a registered listener
 * receives the layout id, the repacked sort options and the hidden flag, but only if something
 * changed.
 */
package app.menu;

import android.content.Context;
import android.view.View;

import app.task.BitFlags;

import ru.dornezo.zarchiver.ui.ctrl.MenuToggleButton;

import xx.helldevs.hellarchiver.R;

public final class ViewOptionsPopup extends BasePopup {
	/**
	 * Parallel to viewModeLayouts: the button at index i selects the layout at the same index.
	 */
	public final static int[] viewModeIds = new int[] {
		R.id.viewListDetail, R.id.viewList, R.id.viewGrid };
	public final static int[] viewModeLayouts = new int[] {
		R.layout.item_file_detail, R.layout.item_file_compact, R.layout.item_file_grid };
	/**
	 * Parallel to sortValues: button i sets the key at index i, while the descending bit 8 is kept
	 * separately.
	 */
	public final static int[] sortIds = new int[] {
		R.id.sortByName, R.id.sortByType, R.id.sortBySize, R.id.sortByDate };
	public final static int[] sortValues = new int[] {
		0, 16, 32, 48 };

	/**
	 * Holds a layout resource id taken from viewModeLayouts, not an index.
	 */
	public int viewMode;
	public int sortBy;
	public boolean sortDesc;
	public boolean showHidden;

	public boolean changed = false;
	public OnOptionsChangeListener optionsListener;

	public ViewOptionsPopup(Context context, int viewMode, boolean showHidden, int sortOptions) {
		this(context, viewMode, showHidden, sortOptions, 0);
	}

	public ViewOptionsPopup(Context context,
		int viewMode, boolean showHidden, int sortOptions, int showOptions)
	{
		super(context);

		this.viewMode = viewMode;
		this.showHidden = showHidden;
		// Keeps the high nibble as the sort key and bit value 8 as the direction; for example,
		// options 40 give sortBy 32, which is the sortBySize button, with sortDesc true.
		this.sortBy = sortOptions & 0xf0;
		this.sortDesc = BitFlags.hasFlag(sortOptions, 8);

		View view = this.popup.getContentView();
		for (int i = 0; i < 3; i++) {
			View listFormat = view.findViewById(ViewOptionsPopup.viewModeIds[i]);
			listFormat.setOnClickListener(viewModeClickListener);
			// A viewMode that matches none of the layouts leaves every mode button unchecked.
			if (ViewOptionsPopup.viewModeLayouts[i] == this.viewMode)
				((MenuToggleButton)listFormat).setChecked(true);
		}
		// Bit 1 of showOptions hides the grid mode
		if (BitFlags.hasFlag(showOptions, 1)) {
			// INVISIBLE instead of GONE keeps the grid row's space in the layout.
			view.findViewById(R.id.viewGrid).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.showGridLabel).setVisibility(View.INVISIBLE);
		}

		for (int i = 0; i < 4; i++) {
			View order = view.findViewById(sortIds[i]);
			order.setOnClickListener(sortClickListener);
			if (ViewOptionsPopup.sortValues[i] == this.sortBy)
				((MenuToggleButton)order).setChecked(true);
		}
		View sortDesc = view.findViewById(R.id.sortDesc);
		if (this.sortDesc) ((MenuToggleButton)sortDesc).setChecked(true);
		sortDesc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewOptionsPopup.this.sortDesc = ((MenuToggleButton)v).isChecked();
				ViewOptionsPopup.this.changed = true;
			}
		});

		View showHiddenView = view.findViewById(R.id.showHidden);
		if (this.showHidden)
			((MenuToggleButton)showHiddenView).setChecked(true);
		showHiddenView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewOptionsPopup.this.showHidden = ((MenuToggleButton)v).isChecked();
				ViewOptionsPopup.this.changed = true;
			}
		});
	}

	public final View.OnClickListener viewModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View view = popup.getContentView();
			// Radio-style: the clicked button is checked and the other two are cleared, so a
			// single mode stays selected.
			for (int i = 0; i < 3; i++) {
				int listId = viewModeIds[i];
				if (listId == v.getId()) {
					((MenuToggleButton)v).setChecked(true);
					viewMode = viewModeLayouts[i];
				} else {
					((MenuToggleButton)view.findViewById(listId)).setChecked(false);
				}
			}
			ViewOptionsPopup.this.changed = true;
		}
	};

	public final View.OnClickListener sortClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			View view = ViewOptionsPopup.this.popup.getContentView();

			// Same radio-style handling over the four sort buttons; the direction toggle is not
			// affected.
			for (int i = 0; i < 4; i++) {
				int sortId = sortIds[i];
				if (sortId == v.getId()) {
					((MenuToggleButton)v).setChecked(true);
					sortBy = sortValues[i];
				} else {
					((MenuToggleButton)view.findViewById(sortId)).setChecked(false);
				}
			}
			ViewOptionsPopup.this.changed = true;
		}
	};

	public interface OnOptionsChangeListener {
		void onOptionsChanged(int listFormat, int sortOptions, boolean showHidden);
	}

	@Override
	public final void onDismiss() {
		// Repacks the sort options the same way the constructor unpacked them; for example, sortBy
		// 16 with sortDesc set gives 24.
		if (changed && optionsListener != null)
			optionsListener.onOptionsChanged(
					viewMode, (sortDesc ? 8 : 0) | sortBy, showHidden);
	}
}
