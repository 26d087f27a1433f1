package app.attr;

import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.TypedValue;

import java.util.Arrays;

/**
 * Gives DrawableInflater the attribute values of an element: through the theme or the resources
 * when they are set, otherwise as the AttributeSet's text (see resolve).
 */
public class ThemedResources
{
	public final Resources resources;
	public final Resources.Theme theme;

	public ThemedResources(Resources resources, Resources.Theme theme)
	{
		this.resources = resources;
		this.theme = theme;
	}

	/**
	 * @param attrs attribute ids in ascending order; the values come at the same indexes
	 */
	public AttributeSource obtainAttributes(AttributeSet set, int[] attrs)
	{
		if(theme != null)
			return new TypedAttributes(theme.obtainStyledAttributes(set, attrs, 0, 0));
		if(resources != null)
			return new TypedAttributes(resources.obtainAttributes(set, attrs));
		String[] values = new String[attrs.length];
		for(int i = 0;i < set.getAttributeCount();i++)
		{
			int index = Arrays.binarySearch(attrs, set.getAttributeNameResource(i));
			if(index >= 0)
				values[index] = resolve(set.getAttributeValue(i));
		}
		return new TextAttributes(values);
	}

	/**
	 * Turns an attribute value as text ("@2131034112", "#ff00ff00", "24.0dip") into the value
	 * read; here it stays as it is.
	 */
	public String resolve(String value)
	{
		return value;
	}

	/**
	 * Attribute values as text, parsed on reading; an unreadable value gives the default.
	 */
	public static final class TextAttributes implements AttributeSource
	{
		private static final String[] UNITS = {"px", "dip", "sp", "pt", "in", "mm"};
		public final String[] values;

		public TextAttributes(String[] values)
		{
			this.values = values;
		}

		@Override
		public void recycle()
		{
		}

		@Override
		public float getFloat(float defaultValue, int index)
		{
			try
			{
				return Float.parseFloat(values[index]);
			}
			catch (Exception ignored)
			{
				return defaultValue;
			}
		}

		@Override
		public float getDimension(float defaultValue, int index)
		{
			String value = values[index];
			if(value == null)
				return defaultValue;
			value = value.replace("dp", "dip");
			for(int unit = 0;unit < UNITS.length;unit++)
			{
				if(value.endsWith(UNITS[unit]))
				{
					try
					{
						float number = Float.parseFloat(value.substring(0, value.length() - UNITS[unit].length()));
						return TypedValue.applyDimension(unit, number, Resources.getSystem().getDisplayMetrics());
					}
					catch (NumberFormatException ignored)
					{
						return defaultValue;
					}
				}
			}
			return getFloat(defaultValue, index);
		}

		@Override
		public int getInt(int index, int defaultValue)
		{
			try
			{
				return Long.decode(values[index]).intValue();
			}
			catch (Exception ignored)
			{
				return defaultValue;
			}
		}

		@Override
		public int getColor(int index, int defaultValue)
		{
			try
			{
				String hex = values[index].startsWith("#") ? values[index].substring(1) : values[index];
				int color = (int) Long.parseLong(hex, 16);
				return hex.length() > 6 ? color : color | 0xff000000;
			}
			catch (Exception ignored)
			{
				return defaultValue;
			}
		}

		@Override
		public String getString(int index)
		{
			return values[index];
		}
	}
}
