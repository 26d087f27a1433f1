package ru.dornezo.zarchiver.ui.preference;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.icons.ThemeUtils;

import xx.helldevs.hellarchiver.R;

/**
 * The colours ColorPreference offers: the preference's default colour first, then the palette.
 * A colour with alpha 0 stands for "the theme's own colour".
 */
public final class ColorListAdapter extends BaseAdapter
{
	/** The palette, in the order of R.array.color_names after its first ("Default") name. */
	public static final int[] PALETTE = {
			0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF2196F3,
			0xFF009688, 0xFF4CAF50, 0xFFFF9800, 0xFF795548, 0xFF9E9E9E };

	public static final class ColorItem
	{
		public final int color;
		public final CharSequence name;

		public ColorItem(int color, CharSequence name)
		{
			this.color = color;
			this.name = name;
		}
	}

	public final List items = new ArrayList<ColorItem>();
	public final LayoutInflater inflater;
	public final int swatchSize;

	@SuppressWarnings("unchecked")
	public ColorListAdapter(Context context, int defaultColor)
	{
		inflater = LayoutInflater.from(context);
		swatchSize = ThemeUtils.dpToPx(24);
		items.add(new ColorItem(defaultColor, colorName(context, defaultColor)));
		for (int color : PALETTE)
			items.add(new ColorItem(color, colorName(context, color)));
	}

	/** The name of a palette colour, "Default" for a transparent one, else its #RRGGBB. */
	public static CharSequence colorName(Context context, int color)
	{
		String[] names = context.getResources().getStringArray(R.array.color_names);
		if (Color.alpha(color) == 0)
			return names[0];
		for (int i = 0; i < PALETTE.length; i++)
			if (PALETTE[i] == color)
				return names[i + 1];
		return String.format(Locale.ENGLISH, "#%06X", color & 0xFFFFFF);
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
		View view = convertView;
		if (view == null)
			view = inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		ColorItem item = (ColorItem) items.get(position);
		TextView text = view.findViewById(android.R.id.text1);
		text.setText(item.name);
		// A round swatch; the default colour shows as an empty ring.
		GradientDrawable swatch = new GradientDrawable();
		swatch.setShape(GradientDrawable.OVAL);
		swatch.setColor(item.color);
		swatch.setStroke(Math.max(1, swatchSize / 12), Color.GRAY);
		swatch.setBounds(0, 0, swatchSize, swatchSize);
		text.setCompoundDrawablesRelative(swatch, null, null, null);
		text.setCompoundDrawablePadding(swatchSize / 2);
		return view;
	}
}
