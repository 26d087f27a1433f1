/*
 * Holds one parsed resource entry and renders its value through resolveValue, giving the text
 * "null" when no value was read.
 */
package app.resources;

import app.model.Property;

import java.util.Locale;

/**
 * A single resource entry.
 */
public class ResourceEntry
{
	public int size;

	/**
	 * When bit 1 is set, ResourceType.getEntry builds a map entry instead.
	 */
	public int flags;

	/**
	 * The name of the resource entry.
	 */
	public String key;

	public Property value;

	public String resolveValue(final ResourceTable table, final Locale loc)
	{
		return value != null? value.resolve(table, loc): "null";
	}

	@Override
	public String toString()
	{
		return "ResourceEntry{" + "size=" + size + ", flags=" + flags + ", key='" + key + "'" + ", value=" + value + '}';
	}
}
