/*
 * Turns an array of archive descriptions into a flat list for an Android list view. Each non-null
 * entry becomes a bold header row with its file name, followed by one detail row with type, file
 * count, formatted size and, for some flag values, a solid marker. The rows are built once in the
 * constructor and kept in items, which getView, getCount and getItem read by position. Row views
 * are recycled through a holder stored in the view tag.
 */
package app.archiveinfo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.archive.ArchiveInfo;
import app.task.BitFlags;
import app.util2.TextHelper;

import ru.dornezo.zarchiver.ZArchiver;

import xx.helldevs.hellarchiver.R;

public final class ArchiveInfoAdapter extends BaseAdapter 
{
	public static final class ArchiveItem
	{
		public final String text;
		// -1 for an archive name header, 0 for its details
		public final int type;
		
		public ArchiveItem(int type, String text)
		{
			this.type = type;
			this.text = text;
		}

		@Override
		public final String toString()
		{
			// A header is wrapped in blank lines, while a detail row gets a tab before every line,
			// so "a\nb" turns into "\ta\n\tb\n".
			if (type == -1)
				return '\n' + text + '\n';
			return '\t' + text.replace("\n", "\n\t") + '\n';
		}
	}

	public static final class ViewHolder
	{
		public TextView titleView;
		public TextView textView;
	}

	public final ArrayList<ArchiveItem> items;
	public final LayoutInflater inflater;

	public ArchiveInfoAdapter(ZArchiver archiver, ArchiveInfo[] data)										
	{
		super();
		inflater = (LayoutInflater) archiver.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<>();
		// Null entries are skipped, so the row count is twice the number of non-null entries.
		for (ArchiveInfo aItem : data)
		{
			if (aItem != null)
			{
				items.add(new ArchiveItem(-1, BitFlags.getFileName(aItem.name)));
				// The solid line is added only when hasAnyFlag matches mask 3, and it shows + when
				// mask 1 matches and - otherwise.
				items.add(new ArchiveItem(0, archiver.getString(R.string.FINFO_ARCHIVE_TYPE) + ' ' + aItem.type + "\n" +
						archiver.getString(R.string.FINFO_ARCHIVE_FILE_COUNT) + ' ' + aItem.fileCount + "\n" +
						archiver.getString(R.string.FINFO_ARCHIVE_SIZE) + ' ' + TextHelper.formatSize(aItem.size, 2, null) +
						(BitFlags.hasAnyFlag(aItem.flags, 3) ? "\n" + archiver.getString(R.string.FINFO_ARCHIVE_SOLID) + ' ' + (BitFlags.hasAnyFlag(aItem.flags, 1) ? "+" : "-") : "")
				));
			}
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) 
	{
		ArchiveItem aItem = items.get(position);
		View v = convertView;
		// A row is inflated and its two text views cached in a ViewHolder only when no recycled
		// view is given; recycled views reuse the holder from their tag.
		if (v == null)
		{
			v = inflater.inflate(R.layout.item_error, parent, false);
			ViewHolder h = new ViewHolder();
			h.titleView = (TextView) v.findViewById(R.id.n);
			h.textView = (TextView) v.findViewById(R.id.text);
			v.setTag(h);
		}
		ViewHolder h = (ViewHolder) v.getTag();
		// Both row kinds hide the title view and differ only in typeface, so the typeface is set
		// every time to undo a previous use of a recycled view.
		if (aItem.type == -1)
		{
			h.titleView.setVisibility(View.GONE);
			h.textView.setTypeface(null,Typeface.BOLD);		
		}
		else 
		{
			h.titleView.setVisibility(View.GONE);
			h.textView.setTypeface(null,Typeface.NORMAL);		
		}
		h.textView.setText(aItem.text);
		return v;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}
}
