package app.resources;

import app.model.PackedPos;

/**
 * The resources.arsc table header (chunk type 0x0002); value is the package count.
 */
public class ValueChunk extends PackedPos
{
	public int value;

	public ValueChunk(final int headerSize, final long totalSize)
	{
		super(0x0002, headerSize, totalSize);
	}
}
