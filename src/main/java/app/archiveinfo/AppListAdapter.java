/*
 * Feeds a list of installed apps, each row showing its label over its package name. Owners swap
 * visibleApps and set filterText from outside; the adapter doesn't filter itself and only bolds
 * the first case-insensitive match of filterText in both lines.
 */
package app.archiveinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The installed apps (label over package name) that AppFolderDialog offers as folder names.
 * visibleApps is allApps or the part of it matching filterText, which is shown in bold.
 */
public final class AppListAdapter extends BaseAdapter
{
	public static final class AppEntry implements Comparable<AppEntry>
	{
		public final PackageInfo info;
		public final String label;

		public AppEntry(PackageInfo info, PackageManager pm)
		{
			this.info = info;
			CharSequence l = info.applicationInfo != null ? info.applicationInfo.loadLabel(pm) : null;
			// Falls back to the package name when there is no application info or no label, so
			// label is never null.
			this.label = l != null ? l.toString() : info.packageName;
		}

		@Override
		public int compareTo(AppEntry o)
		{
			int c = label.compareToIgnoreCase(o.label);
			// Labels compare ignoring case, and equal labels fall back to the package name so the
			// order is fixed; two apps labelled "Camera" sort by package.
			return c != 0 ? c : info.packageName.compareTo(o.info.packageName);
		}
	}

	public final LayoutInflater inflater;
	public final ArrayList<AppEntry> allApps;
	public ArrayList<AppEntry> visibleApps;
	public String filterText;

	public AppListAdapter(Context context, ArrayList<AppEntry> apps)
	{
		this.inflater = LayoutInflater.from(context);
		this.allApps = apps;
		this.visibleApps = apps;
	}

	@Override
	public int getCount()
	{
		return visibleApps.size();
	}

	@Override
	public AppEntry getItem(int position)
	{
		return visibleApps.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions in visibleApps, so they change whenever the visible list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View v, ViewGroup parent)
	{
		if (v == null)
			v = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		AppEntry entry = visibleApps.get(position);
		((TextView)v.findViewById(android.R.id.text1)).setText(highlight(entry.label));
		((TextView)v.findViewById(android.R.id.text2)).setText(highlight(entry.info.packageName));
		return v;
	}

	public CharSequence highlight(String text)
	{
		if (filterText == null)
			return text;
		// The match is searched in lower-cased copies; filter "cam" in "Camera" gives at 0 and
		// bold over 0..3. An empty filter matches at 0 and gives an empty span.
		int at = text.toLowerCase().indexOf(filterText.toLowerCase());
		if (at < 0)
			return text;
		SpannableString s = new SpannableString(text);
		// Math.min keeps the span end inside text, as lower-casing can change a string's length
		// and at comes from the lower-cased copy.
		s.setSpan(new StyleSpan(Typeface.BOLD), at, Math.min(text.length(), at + filterText.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return s;
	}
}
