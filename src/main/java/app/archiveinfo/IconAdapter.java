/*
 * Shows each MenuEntry's icon as a fixed square ImageView, the same in the closed spinner and its
 * drop-down.
 */
package app.archiveinfo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

/**
 * Spinner of folder icons: one icon per row, position i being the item added i-th.
 */
public final class IconAdapter extends BaseAdapter
{
	public final Context context;
	public final ArrayList<MenuEntry> items = new ArrayList<>();

	public IconAdapter(Context context)
	{
		this.context = context;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled view is reused only when it is an ImageView; anything else is replaced.
		ImageView view = convertView instanceof ImageView ? (ImageView)convertView : new ImageView(context);
		// 48 dp in pixels; at density 2 each icon cell is 96 by 96.
		int size = (int)(48 * context.getResources().getDisplayMetrics().density);
		view.setLayoutParams(new AbsListView.LayoutParams(size, size));
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		view.setImageDrawable(items.get(position).icon);
		return view;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// The drop-down rows are built exactly like the selected row.
		return getView(position, convertView, parent);
	}
}
