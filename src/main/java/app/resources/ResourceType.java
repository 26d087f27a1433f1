/*
 * Decodes entries of one resource type from a ByteBuffer on demand. getEntry takes the entry's
 * offset, seeks there, reads size, flags and key index, and resolves the key through keyPool. With
 * flag bit 1 set it then reads a parent, a count and that many name/value map items; otherwise it
 * reads a single value. The caller must set entryOffsets, data, keyPool and value first, and each
 * call moves data's position.
 */
package app.resources;

import app.attr.TypedAttributes;
import app.task.BitFlags;
import archive.format.ValueReader;

import java.nio.ByteBuffer;

public final class ResourceType
{
	public final short    id;
	public final int      entryCount;
	public       String   name;
	public       long[]   entryOffsets;
	public       ByteBuffer data;
	public       TypedAttributes keyPool;
	public       TypedAttributes value;

	public ResourceType(final ChunkHeader header)
	{
		this.id = (short) (header.flags & 0xff);
		// The screen density of the configuration, masked to unsigned 16 bits.
		this.entryCount = header.body.size & 0xffff;
	}

	public final ResourceEntry getEntry(int index)
	{
		if(index >= entryOffsets.length)
			return null;
		final long offset = entryOffsets[index];
		// no entry at this index
		if(offset == 4294967295L)
			return null;
		BitFlags.seek(data, offset);
		final long startOffset = data.position();
		ResourceEntry entry = new ResourceEntry();
		entry.size = BitFlags.readUnsignedShort(data);
		entry.flags = BitFlags.readUnsignedShort(data);
		int keyIndex = data.getInt();
		entry.key = keyPool.getArrayItem(keyIndex);
		if((entry.flags & (1)) != 0)
		{
			ResourceMapEntry mapEntry = new ResourceMapEntry(entry);
			mapEntry.parent = BitFlags.readUInt32(data);
			mapEntry.count = BitFlags.readUInt32(data);
			// The size field covers the entry header, so seeking to start plus size lands on the
			// first map item whatever header bytes remain. For example, start 100 with size 16
			// moves to 116.
			BitFlags.seek(data, startOffset + entry.size);
			// every map item starts with a 4-byte name id, so the count cannot exceed the remaining data
			if(mapEntry.count > data.remaining() / 4)
				return null;
			mapEntry.resourceTableMaps = new ResourceMap[(int) mapEntry.count];
			for(int i = 0;i < mapEntry.count;i++)
			{
				final ResourceMap map = new ResourceMap();
				map.nameId = BitFlags.readUInt32(data);
				map.value = ValueReader.readValue(this.data, this.value);
				mapEntry.resourceTableMaps[i] = map;
			}
			entry = mapEntry;
		}
		else
		{
			BitFlags.seek(data, startOffset + entry.size);
			entry.value = ValueReader.readValue(this.data, this.value);
		}
		return entry;
	}

	public final @Override String toString()
	{
		return "Type{" + "name='" + this.name + "', id=" + this.id + "}";
	}
}
