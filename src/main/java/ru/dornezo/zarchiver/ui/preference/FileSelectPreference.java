/*
 * Lets the user pick a folder, or in some modes a file, by browsing with an FSSelect view inside a
 * preference dialog, and stores the result as a string under persistKey. The constructor fixes
 * mode and persistKey from attributes. onCreateDialogView fills paths, selectedIndex, sameForAll,
 * dialogView and fileSelector, which every later callback reads. While browsing, onPathChange
 * writes the current folder into paths[selectedIndex], and the radio tabs switch that index.
 * onDialogClosed then persists one path, or two joined by ";#;", while onFileSelect persists a
 * tapped file and dismisses at once.
 */
package ru.dornezo.zarchiver.ui.preference;

import app.task.BitFlags;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListPopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.archiveinfo.PathItem;

import app.archiveinfo.PathListAdapter;

import app.browse.ArchivePath;

import java.io.File;
import java.util.Locale;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ui.FSSelect;

import app.util2.DeviceUtils;

import app.util2.TextHelper;

import storage.ApkInfoReader;

import xx.helldevs.hellarchiver.R;

public class FileSelectPreference extends DialogPreference implements
		FSSelect.OnFileClickListener, FSSelect.OnPathChangeListener, View.OnClickListener,
		CompoundButton.OnCheckedChangeListener
{
	public View dialogView;
	public final String persistKey;
	public FSSelect fileSelector;
	/**
	 * One entry per tab; it has two entries only in mode 2 with the iTwoTab preference on.
	 */
	public String[] paths;
	public boolean sameForAll;
	public final int mode;
	/**
	 * Index into paths that onPathChange writes to and showPathAt reads.
	 */
	public int selectedIndex;
	/**
	 * Null whenever no navigation popup is showing; the dismiss listener and the close paths reset
	 * it.
	 */
	public ListPopupWindow navPopup = null;

	public FileSelectPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, BitFlags.attrsFileSelect);
		String persistKey = null;
		// Attribute index 1 gives the mode and index 0 the key; mode falls back to 3 when no
		// attributes are read.
		int m = 3;
		if (a != null) {
			m = a.getInteger(1, 3);
			persistKey = a.getString(0);
			a.recycle();
		}
		mode = m;
		// Without a positive button, modes 3 and 0 only store a value through onFileSelect.
		if (mode == 3 || mode == 0)
			setPositiveButtonText(null);
		// The "$SD$" placeholder is swapped for the primary volume path, so the stored key depends
		// on the device.
		if (persistKey != null && persistKey.contains("$SD$"))
			persistKey = persistKey.replace("$SD$", ApkInfoReader.getPrimaryVolume().path);
		this.persistKey = persistKey;
	}

	/**
	 * An existing directory is shown as is and an existing file shows its parent. A missing path
	 * is replaced in paths by the primary volume path before it is shown.
	 */
	public final void showPathAt(int index)
	{
		File f = new File(paths[index]);
		if (f.exists()) {
			if (f.isDirectory())
				fileSelector.setPath(new ArchivePath(f.getAbsolutePath()));
			else
				fileSelector.setPath(new ArchivePath(f.getParentFile().getAbsolutePath()));
		} else {
			paths[index] = ApkInfoReader.getPrimaryVolume().path;
			fileSelector.setPath(new ArchivePath(paths[index]));
		}
	}

	public final void updateTabLabel(RadioGroup rg, int index)
	{
		((RadioButton) rg.getChildAt(index)).setText(
				String.format(Locale.getDefault(), "%d: %s", index + 1, paths[index]));
	}

	@Override
	public final void onBindView(View convertView)
	{
		// Two stored paths appear on separate summary lines because the ";#;" separator becomes a
		// newline.
		String t = getPersistedString(persistKey);
		if (t != null)
			setSummary(t.replace(";#;", "\n"));
		super.onBindView(convertView);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		RadioGroup rg = dialogView.findViewById(R.id.tabSelection);
		if (buttonView.getId() == R.id.samePath) {
			sameForAll = isChecked;
			for (int i = 0; i < rg.getChildCount(); i++) {
				RadioButton rb = (RadioButton) rg.getChildAt(i);
				if (sameForAll)
					rb.setVisibility(View.GONE);
				else {
					// Index 0 keeps its label here; other tabs are refreshed because their paths
					// may have changed while hidden.
					if (i != 0)
						updateTabLabel(rg, i);
					rb.setSelected(i == 0);
					rb.setVisibility(View.VISIBLE);
				}
			}
		} else {
			// Uncheck events are ignored. The checked button becomes selectedIndex and the loop
			// clears every other button itself.
			if (!isChecked)
				return;
			for (int i = 0; i < rg.getChildCount(); i++) {
				RadioButton rb = (RadioButton) rg.getChildAt(i);
				if (rb == buttonView) {
					selectedIndex = i;
					showPathAt(selectedIndex);
				} else
					rb.setChecked(false);
			}
		}
	}

	@Override
	public void onClick(View view)
	{
		RelativeLayout anchor = view.findViewById(R.id.rlNavigation);
		navPopup = new ListPopupWindow(view.getContext());
		navPopup.setAnchorView(anchor);
		navPopup.setAdapter(new PathListAdapter(view.getContext(), true, false));
		// The popup matches the anchor's inner width. A tapped entry moves the selector there and
		// closes the popup.
		navPopup.setContentWidth(anchor.getWidth() - anchor.getPaddingLeft() - anchor.getPaddingRight());
		navPopup.setOnItemClickListener((adapterView, view1, i, l) ->
		{
			if (adapterView == null)
				return;
			PathItem item = (PathItem) adapterView.getItemAtPosition(i);
			if (item == null)
				return;
			fileSelector.setPath(new ArchivePath(item.path));
			if (navPopup != null) {
				navPopup.dismiss();
				navPopup = null;
			}
		});
		navPopup.setOnDismissListener(() -> navPopup = null);
		navPopup.setModal(true);
		navPopup.show();
	}

	@Override
	public final View onCreateDialogView()
	{
		super.onCreateDialogView();
		// Two slots exist only for mode 2 with iTwoTab true; every other case keeps a single path.
		if (mode == 2) {
			if (this.getSharedPreferences().getBoolean("iTwoTab", false))
				paths = new String[2];
			else
				paths = new String[1];
		} else
			paths = new String[1];
		selectedIndex = 0;
		sameForAll = true;
		paths[0] = getPersistedString(persistKey);
		if (paths[0] == null)
			paths[0] = ApkInfoReader.getPrimaryVolume().path;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		dialogView = inflater.inflate(R.layout.dialog_select_file, null, false);
		CheckBox samePath = dialogView.findViewById(R.id.samePath);
		RadioGroup rg = dialogView.findViewById(R.id.tabSelection);
		if (paths.length > 1) {
			// Both paths are stored in one string, separated by ";#;"
			if (paths[0].contains(";#;")) {
				// For example "/a;#;/b" gives paths {"/a","/b"} with separate tabs. If splitting
				// yields other than two records, the whole string stays in paths[0].
				String[] sp = TextHelper.splitRecords(paths[0]);
				if (sp.length == 2) {
					paths[0] = sp[0];
					paths[1] = sp[1];
					sameForAll = false;
				}
			}
			if (paths[1] == null)
				paths[1] = paths[0];
			samePath.setChecked(sameForAll);
			samePath.setOnCheckedChangeListener(this);
			// One radio per path, the first checked, all hidden while sameForAll is set.
			for (int i = 0; i < paths.length; i++) {
				RadioButton rb = new RadioButton(rg.getContext());
				rb.setChecked(i == 0);
				rb.setVisibility(sameForAll ? View.GONE : View.VISIBLE);
				rb.setOnCheckedChangeListener(this);
				rg.addView(rb);
				updateTabLabel(rg, i);
			}
		} else {
			samePath.setVisibility(View.GONE);
			rg.setVisibility(View.GONE);
		}
		RelativeLayout navPath = dialogView.findViewById(R.id.rlNavigation);
		navPath.setOnClickListener(this);

		fileSelector = dialogView.findViewById(R.id.fs_select);
		fileSelector.setOnFileClickListener(this);
		fileSelector.setOnPathChangeListener(this);
		TextView emptyList = dialogView.findViewById(R.id.tv_empty_list);
		fileSelector.setEmptyText(emptyList);

		fileSelector.start();
		// selectedIndex is 0 here, so the dialog opens on the first path.
		showPathAt(selectedIndex);
		return dialogView;
	}

	@Override
	public final void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		// The popup and the selector are closed on any close; only a positive result writes.
		if (navPopup != null) {
			navPopup.dismiss();
			navPopup = null;
		}
		fileSelector.stop();
		if (!positiveResult)
			return;

		String newPath = null;
		// The paths are joined only when two distinct paths exist and sameForAll is off, e.g.
		// {"/a","/b"} becomes "/a;#;/b". Otherwise the selector's current real path is stored
		// alone.
		if (paths.length > 1 && !paths[0].equals(paths[1]) && !sameForAll) {
			for (String path : paths) {
				if (newPath == null)
					newPath = path;
				else
					newPath += ";#;" + path;
			}
		} else {
			paths[0] = newPath = fileSelector.getPath().getRealPath();
		}
		if (shouldPersist())
			persistString(newPath);
		setSummary(newPath);
		notifyChanged();
	}

	@Override
	public void onFileSelect(String path, String file, int fileType)
	{
		String fullPath = BitFlags.joinPath(path, file);
		// Modes 1 and 2 ignore file taps. Mode 0 accepts only fileType 9 that decodes to a
		// Drawable within the size limit. Any other mode accepts every file.
		if (mode == 1 || mode == 2)
			return;
		if (mode == 0) {
			if (fileType != 9) {
				return;
			}
			try {
				Drawable d = Drawable.createFromPath(fullPath);
				if (d == null) {
					ZApp.showMessage("The image is not correct");
					return;
				}
				// Reject images larger than a third of the texture allocation limit
				if (d instanceof BitmapDrawable) {
					BitmapDrawable bd = (BitmapDrawable) d;
					// The limit is the larger of BitFlags.parseInt's result for the property and
					// 104857600, divided by three, so it never falls below 34952533 bytes.
					if (bd.getBitmap().getByteCount() > Math.max(BitFlags.parseInt(
							104857600,
							DeviceUtils.getSystemProperty("ro.hwui.max_texture_allocation_size")),
							104857600)/3) {
						ZApp.showMessage("The image is too big!");
						return;
					}
				}
			} catch (Exception e) {
				ZApp.showMessage("The image is not correct");
				return;
			}
		}
		// The file path replaces paths[0] and is persisted here directly, without waiting for
		// onDialogClosed.
		paths[0] = fullPath;
		if (shouldPersist())
			persistString(paths[0]);
		setSummary(paths[0]);
		notifyChanged();
		getDialog().dismiss();
	}

	@Override
	public void onPathChange(ArchivePath path)
	{
		String real_path = path.getRealPath();
		paths[selectedIndex] = real_path;
		int idx = real_path.lastIndexOf('/');
		String file, dir;
		// "/sdcard/Download" gives file "Download" and dir "/sdcard"; "/sdcard" gives dir "/". "/"
		// has nothing after its slash, so file and dir are both "/".
		if (idx < 0 || real_path.length() <= (idx+1)) {
			file = real_path;
			dir = "/";
		} else {
			file = real_path.substring(idx+1);
			dir = idx > 0 ? real_path.substring(0, idx) : "/";
		}
		TextView nTitle = dialogView.findViewById(R.id.nTitle);
		TextView nSubTitle = dialogView.findViewById(R.id.nSubtitle);
		if (nSubTitle != null) {
			try {
				nSubTitle.setText(dir);
			} catch (ArrayIndexOutOfBoundsException e) {
				// If setText throws, the text is retried without ellipsizing and aligned to the
				// end.
				nSubTitle.setEllipsize(null);
				nSubTitle.setGravity(Gravity.END);
				nSubTitle.setText(dir);
			}
		}
		if (nTitle != null)
			nTitle.setText(file);
		if (paths.length > 1) {
			RadioGroup rg = dialogView.findViewById(R.id.tabSelection);
			// Only an existing tab is relabeled, because a path change can arrive before the
			// radios are added.
			if (selectedIndex < rg.getChildCount())
				updateTabLabel(rg, selectedIndex);
		}
	}
}
