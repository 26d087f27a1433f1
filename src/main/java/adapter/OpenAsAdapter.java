/*
 * Lists the apps that can open a file as rows with an icon and a label, the default app in bold.
 * Item holds one resolved activity; its natural order puts the default first, then sorts by label.
 * getView reuses recycled rows and calls updateScore so a row whose icon was not yet loaded
 * elsewhere loads it there.
 */
package adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import xx.helldevs.hellarchiver.R;

/**
 * Rows of OpenAsDlg: one app that can open the file, with its label and icon; the stored
 * association's app is drawn bold and sorted first.
 */
public final class OpenAsAdapter extends BaseAdapter
{
	/**
	 * Sorts default items before all others, then by label ignoring case, so a default "Zip" still
	 * precedes "Apps".
	 */
	public static final class Item implements Comparable<Item>
	{
		public final Intent intent;
		public final ResolveInfo resolveInfo;
		public final ActivityInfo info;
		public final PackageManager packageManager;
		public final String label;
		/**
		 * Volatile so an icon loaded on a background thread is seen by getView on the UI thread.
		 */
		public volatile Drawable icon;
		public boolean isDefault;

		public Item(Intent intent, ResolveInfo resolveInfo, PackageManager packageManager) {
			this.intent = intent;
			this.resolveInfo = resolveInfo;
			this.info = resolveInfo.activityInfo;
			this.packageManager = packageManager;
			final CharSequence l = resolveInfo.loadLabel(packageManager);
			// Falls back to the activity's class name when loadLabel yields null.
			this.label = l != null ? l.toString() : info.name;
		}

		/** Loads the icon, the slow part of a row; OpenAsDlg does it off the UI thread. */
		public void updateScore() {
			// Only the first call loads the icon; later calls, including those from getView, reuse
			// it.
			if (icon == null)
				icon = resolveInfo.loadIcon(packageManager);
		}

		@Override
		public int compareTo(Item o) {
			// Two items with the same isDefault fall through to label order.
			if (isDefault != o.isDefault)
				return isDefault ? -1 : 1;
			return label.compareToIgnoreCase(o.label);
		}
	}

	public final ArrayList<Item> items;
	private final LayoutInflater inflater;
	private final int activatedBackground;

	public OpenAsAdapter(Context context, ArrayList<Item> items) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		final TypedValue tv = new TypedValue();
		// Holds the theme's activated-background resource, or 0 when the attribute doesn't
		// resolve, in which case rows keep the layout's own background.
		this.activatedBackground = context.getTheme().resolveAttribute(android.R.attr.activatedBackgroundIndicator, tv, true) ? tv.resourceId : 0;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Item getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so it no longer matches the same app once items are reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = inflater.inflate(R.layout.item_bottom_menu, parent, false);
			// Only newly inflated rows get the background; recycled rows already carry it.
			if (activatedBackground != 0)
				v.setBackgroundResource(activatedBackground);
		}
		final Item item = items.get(position);
		// Loads the icon on the UI thread if the background load has not reached this item yet.
		item.updateScore();
		((ImageView) v.findViewById(R.id.icon)).setImageDrawable(item.icon);
		final TextView text = (TextView) v.findViewById(R.id.text);
		text.setText(item.label);
		// Set both ways because a recycled row may still be bold from a default item.
		text.setTypeface(null, item.isDefault ? Typeface.BOLD : Typeface.NORMAL);
		return v;
	}
}
