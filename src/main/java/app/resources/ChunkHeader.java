package app.resources;

import app.model.PackedPos;

/**
 * Type chunk header (0x0201): flags holds the type id, prefix the entry count, uri the offset of
 * the entries from the chunk start and body the configuration.
 */
public class ChunkHeader extends PackedPos
{
	public byte flags;
	public int prefix;
	public int uri;
	public ChunkBody body;

	public ChunkHeader(final int headerSize, final long totalSize)
	{
		super(0x0201, headerSize, totalSize);
	}
}
