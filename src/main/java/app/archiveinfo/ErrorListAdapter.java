package app.archiveinfo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.archive.TaskRegistry;

import xx.helldevs.hellarchiver.R;

/**
 * The messages of ended tasks for ErrorsDialog: per task its name as a header row, then one row
 * per message. A message with an engine code (not 0) reads as TaskRegistry.getErrorMessage and the
 * file name; those have a description on the help page, so hasHelp is set.
 */
public final class ErrorListAdapter extends BaseAdapter
{
	public final ArrayList<ArchiveInfoAdapter.ArchiveItem> items;
	public final LayoutInflater inflater;
	public boolean hasHelp;

	public ErrorListAdapter(Context context, TaskRegistry.Task[] tasks)
	{
		inflater = LayoutInflater.from(context);
		items = new ArrayList<>();
		for (TaskRegistry.Task task : tasks)
		{
			if (task == null)
				continue;
			if (task.name != null)
				items.add(new ArchiveInfoAdapter.ArchiveItem(-1, task.name));
			for (TaskRegistry.TaskMessage message : task.messages)
			{
				String text = message.text;
				if (message.code != 0)
				{
					hasHelp = true;
					String error = TaskRegistry.getErrorMessage(message.code, message.text);
					if (error != null)
						text = message.text == null ? error : error + ": " + message.text;
				}
				items.add(new ArchiveInfoAdapter.ArchiveItem(0, text == null ? "" : text));
			}
		}
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent)
	{
		ArchiveInfoAdapter.ArchiveItem item = items.get(position);
		View v = convertView;
		if (v == null)
		{
			v = inflater.inflate(R.layout.item_error, parent, false);
			ArchiveInfoAdapter.ViewHolder h = new ArchiveInfoAdapter.ViewHolder();
			h.titleView = (TextView) v.findViewById(R.id.n);
			h.textView = (TextView) v.findViewById(R.id.text);
			v.setTag(h);
		}
		ArchiveInfoAdapter.ViewHolder h = (ArchiveInfoAdapter.ViewHolder) v.getTag();
		h.titleView.setVisibility(View.GONE);
		h.textView.setTypeface(null, item.type == -1 ? Typeface.BOLD : Typeface.NORMAL);
		h.textView.setText(item.text);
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
		return position;
	}
}
