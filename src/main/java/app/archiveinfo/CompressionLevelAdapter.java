package app.archiveinfo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The compression levels of a single-choice dialog; a level that the device has too little memory
 * for is greyed out and can't be picked.
 */
public final class CompressionLevelAdapter extends BaseAdapter
{
	public final ArrayList<String> names = new ArrayList<>();
	public final ArrayList<Boolean> enabled = new ArrayList<>();
	public final LayoutInflater inflater;

	public CompressionLevelAdapter(Context context)
	{
		inflater = LayoutInflater.from(context);
	}

	public void disableLevel(int index)
	{
		if (index >= 0 && index < enabled.size())
			enabled.set(index, false);
		notifyDataSetChanged();
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return !enabled.contains(false);
	}

	@Override
	public boolean isEnabled(int position)
	{
		return enabled.get(position);
	}

	@Override
	public int getCount()
	{
		return names.size();
	}

	@Override
	public String getItem(int position)
	{
		return names.get(position);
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
		// The dialog's list is in single-choice mode, so its rows are checkable.
		if (view == null)
			view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		TextView text = view.findViewById(android.R.id.text1);
		text.setText(names.get(position));
		view.setEnabled(isEnabled(position));
		return view;
	}
}
