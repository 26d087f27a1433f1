package app.archiveinfo;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.icons.FileIconCache;
import app.icons.ThemeUtils;

import device.StorageList;

/**
 * The places list of the navigation popups and the favourites panel, from StorageList.
 * localOnly leaves out places that are not plain local folders (the root of the device); withPath
 * shows each place's folder under its name. setCurrentPath marks the place holding that path.
 */
public final class PathListAdapter extends BaseAdapter
{
	public final ArrayList<PathItem> items;
	public final LayoutInflater inflater;
	public final boolean withPath;
	public final int iconSize;
	public int currentIndex = -1;

	public PathListAdapter(Context context, boolean localOnly, boolean withPath)
	{
		this.items = StorageList.getList(localOnly);
		this.inflater = LayoutInflater.from(context);
		this.withPath = withPath;
		this.iconSize = ThemeUtils.dpToPx(32);
	}

	/** Marks the place whose folder is the longest one holding path (none when path is null). */
	public void setCurrentPath(ArchivePath path)
	{
		currentIndex = -1;
		int best = -1;
		String target = path != null ? path.getNativePath() : null;
		for (int i = 0; target != null && i < items.size(); i++)
		{
			String place = items.get(i).path.getNativePath();
			boolean inside = items.get(i).path.isPlugin() == path.isPlugin() && (target.equals(place)
					|| target.startsWith(place.endsWith("/") ? place : place + "/"));
			if (inside && place.length() > best)
			{
				best = place.length();
				currentIndex = i;
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public PathItem getItem(int position)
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
		View view = convertView;
		if (view == null)
			view = inflater.inflate(withPath ? android.R.layout.simple_list_item_2
					: android.R.layout.simple_list_item_1, parent, false);
		PathItem item = items.get(position);
		TextView title = view.findViewById(android.R.id.text1);
		title.setText(item.name);
		title.setTypeface(null, position == currentIndex ? Typeface.BOLD : Typeface.NORMAL);
		Drawable icon = ThemeUtils.getDrawableCompat(view.getContext(),
				FileIconCache.getFolderIconRes(DeviceFlags.getDisplayType(), item.iconType));
		if (icon != null)
			icon.setBounds(0, 0, iconSize, iconSize);
		title.setCompoundDrawablesRelative(icon, null, null, null);
		title.setCompoundDrawablePadding(iconSize / 3);
		if (withPath)
		{
			TextView sub = view.findViewById(android.R.id.text2);
			sub.setText(item.path.getNativePath());
			// The path lines up with the name, right of the icon.
			sub.setPaddingRelative(iconSize + iconSize / 3, 0, 0, 0);
		}
		return view;
	}
}
