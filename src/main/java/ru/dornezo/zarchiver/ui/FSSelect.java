/*
 * Lists one local folder at a time into names, folders first, and counts them in folderCount; the
 * click handler and the adapter both use that count to tell folders from files.
 */
package ru.dornezo.zarchiver.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.icons.FileIconCache;
import app.icons.ThemeUtils;
import app.task.BitFlags;

/**
 * The small local-folder browser of FileSelectPreference's dialog: ".." first, then the folders,
 * then the files, each sorted by name (hidden ones only with "show hidden files"). A folder click
 * opens it and reports the new path; a file click is handed to the file listener. It lists only
 * between start() and stop() (the dialog's life).
 */
public class FSSelect extends ListView implements AdapterView.OnItemClickListener
{
	public interface OnFileClickListener
	{
		void onFileSelect(String dir, String fileName, int fileType);
	}

	public interface OnPathChangeListener
	{
		void onPathChange(ArchivePath path);
	}

	private static final String UP = "..";

	/**
	 * Folders, ".." included, fill the indexes below folderCount and files fill the rest.
	 */
	private final ArrayList<String> names = new ArrayList<>();
	/** How many of names are folders (".." included); they come first. */
	private int folderCount;
	private ArchivePath path;
	private boolean started;
	private TextView emptyText;
	private OnFileClickListener fileListener;
	private OnPathChangeListener pathListener;

	public FSSelect(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setAdapter(new EntryAdapter());
		setOnItemClickListener(this);
	}

	public void setOnFileClickListener(OnFileClickListener listener)
	{
		fileListener = listener;
	}

	public void setOnPathChangeListener(OnPathChangeListener listener)
	{
		pathListener = listener;
	}

	/** Shown when the folder has nothing but "..". */
	public void setEmptyText(TextView view)
	{
		emptyText = view;
	}

	public ArchivePath getPath()
	{
		return path;
	}

	public void setPath(ArchivePath newPath)
	{
		// The list is reloaded only while started; otherwise start() lists the new path.
		path = new ArchivePath(newPath);
		if (started)
			load();
	}

	public void start()
	{
		started = true;
		if (path != null)
			load();
	}

	public void stop()
	{
		started = false;
		// The view shows nothing until the next start.
		names.clear();
		folderCount = 0;
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}

	private void load()
	{
		names.clear();
		ArrayList<String> files = new ArrayList<>();
		ArchivePath parent = new ArchivePath(path);
		// moveToParent is tried on a copy, so path itself is unchanged; ".." appears only when a
		// parent exists.
		if (parent.moveToParent())
			names.add(UP);
		// listFiles gives null for a folder that is missing or unreadable, which leaves at most
		// "..".
		File[] list = new File(path.getRealPath()).listFiles();
		boolean showHidden = DeviceFlags.hasViewFlag(4);
		if (list != null)
			for (File f : list)
			{
				if (!showHidden && f.getName().startsWith("."))
					continue;
				(f.isDirectory() ? names : files).add(f.getName());
			}
		// first skips "..", so sorting the subList orders the folders in place and leaves ".." at
		// index 0.
		int first = names.isEmpty() || !UP.equals(names.get(0)) ? 0 : 1;
		Collections.sort(names.subList(first, names.size()), BitFlags::compareNames);
		Collections.sort(files, BitFlags::compareNames);
		// Counted before the files are appended.
		folderCount = names.size();
		names.addAll(files);
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
		setSelection(0);
		if (emptyText != null)
			emptyText.setVisibility(names.size() > first ? View.GONE : View.VISIBLE);
		if (pathListener != null)
			pathListener.onPathChange(path);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		if (position < 0 || position >= names.size())
			return;
		String name = names.get(position);
		if (position < folderCount)
		{
			ArchivePath next;
			if (UP.equals(name))
			{
				next = new ArchivePath(path);
				// At a root there is no parent, so the click does nothing.
				if (!next.moveToParent())
					return;
			}
			else
				next = new ArchivePath(name, path);
			setPath(next);
		}
		else if (fileListener != null)
			fileListener.onFileSelect(path.getRealPath(), name, BitFlags.getFileType(name));
	}

	private final class EntryAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return names.size();
		}

		@Override
		public Object getItem(int position)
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
			if (view == null)
				view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
			TextView text = view.findViewById(android.R.id.text1);
			text.setText(names.get(position));
			Drawable icon = null;
			// Only folders get a 24dp icon; files pass null, which also clears the icon a recycled
			// row may still carry.
			if (position < folderCount)
			{
				int size = ThemeUtils.dpToPx(24);
				icon = ThemeUtils.getDrawableCompat(getContext(),
						FileIconCache.getFolderIconRes(DeviceFlags.getDisplayType(), Integer.MAX_VALUE));
				if (icon != null)
					icon.setBounds(0, 0, size, size);
			}
			text.setCompoundDrawablesRelative(icon, null, null, null);
			text.setCompoundDrawablePadding(ThemeUtils.dpToPx(8));
			return view;
		}
	}
}
