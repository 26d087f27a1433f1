package app.resources;

import app.model.PackedPos;

/**
 * Type spec chunk header (0x0202): flags holds the type id and name the entry count.
 */
public class ChunkHeaderSpec extends PackedPos
{
	public byte flags;
	public int name;

	public ChunkHeaderSpec(final int headerSize, final long totalSize)
	{
		super(0x0202, headerSize, totalSize);
	}
}
