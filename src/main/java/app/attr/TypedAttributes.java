/*
 * Wraps either a TypedArray or a plain array of strings or Attribute entries behind one set of
 * lookups. The constructor chosen fixes the type of data, and each method casts data to the type
 * it needs, so calling a TypedArray method on an array-backed instance, or the reverse, throws
 * ClassCastException. Typed getters fall back to the supplied default when reading fails. Key
 * lookups scan the Attribute array for the first matching name.
 */
package app.attr;

import android.content.res.TypedArray;

import app.attribute.Attribute;

public final class TypedAttributes implements AttributeSource
{
	public final Object data;

	public TypedAttributes(TypedArray data)
	{
		this.data = data;
	}

	public TypedAttributes(int size, int style)
	{
		// Style 2 creates Attribute slots and any other style creates string slots; all start as
		// null.
		this.data = (style != 2) ? new String[size] : new Attribute[size];
	}

	public String getArrayItem(int index)
	{
		return ((String[])data)[index];
	}

	@Override
	public void recycle() {
		((TypedArray)data).recycle();
	}

	@Override
	public float getFloat(float defaultValue, int index)
	{
		try
		{
			defaultValue = ((TypedArray)data).getFloat(index, defaultValue);
		}
		catch (NumberFormatException ignored)
		{
		}

		return defaultValue;
	}

	@Override
	public float getDimension(float defaultValue, int index)
	{
		try
		{
			defaultValue = ((TypedArray)data).getDimension(index, defaultValue);
		}
		catch (Exception ignored)
		{
		}

		return defaultValue;
	}

	@Override
	public int getInt(int index, int defaultValue)
	{
		try
		{
			return ((TypedArray)data).getInt(index, defaultValue);
		}
		catch (NumberFormatException ignored)
		{
			return defaultValue;
		}
	}

	@Override
	public int getColor(int index, int defaultValue)
	{
		try
		{
			return ((TypedArray)data).getColor(index, defaultValue);
		}
		catch (Exception ignored)
		{
			return defaultValue;
		}
	}

	@Override
	public String getString(int index)
	{
		return ((TypedArray)data).getString(index);
	}

	public boolean getBoolean(String key)
	{
		String value = findValue(key);
		// A missing key gives false; Boolean.parseBoolean accepts true in any letter case.
		return value != null && Boolean.parseBoolean(value);
	}
	
	public Long getLong(String key) {
		// A missing key gives null. A value starting with 0x is parsed as hex, so 0x1F gives 31;
		// anything else is parsed as decimal, and a malformed value throws NumberFormatException.
		String value = findValue(key);
		if (value == null)
			return null;
		if (value.startsWith("0x")) {
			return Long.valueOf(value.substring(2),16);
		}
		return Long.valueOf(value);
	}


	/**
	 * Every slot up to the first match must hold an Attribute with a non-null name, because the
	 * loop dereferences each one.
	 */
	public String findValue(String key)
	{
		Attribute name = null;
		for (Attribute attr : (Attribute[])data)
		{
			if (attr.name.equals(key))
			{
				name = attr;
				break;
			}
		}

		return (name == null) ? null : name.extra;
	}
}
