package app.resources;

import java.util.Arrays;
import java.util.Locale;

/**
 * A {@link ResourceEntry} that holds a sequence of {@link ResourceMap} items.
 */
public final class ResourceMapEntry extends ResourceEntry
{
	public long parent;

	/**
	 * The number of map items.
	 */
	public long count;

	public ResourceMap[] resourceTableMaps;

	/**
	 * Copies only size, flags and key; value stays null, and parent, count and the map array are
	 * filled in by the reader.
	 */
	public ResourceMapEntry(final ResourceEntry other)
	{
		this.size = other.size;
		this.flags = other.flags;
		this.key = other.key;
	}

	public final @Override String resolveValue(final ResourceTable table, final Locale loc)
	{
		if(resourceTableMaps.length > 0)
		{
			final ResourceMap map = resourceTableMaps[0];
		}
		return null;
	}

	public final @Override String toString()
	{
		return "ResourceMapEntry{" + "parent=" + parent + ", count=" + count + ", " + "resourceTableMaps=" + Arrays.toString(resourceTableMaps) + '}';
	}
}
