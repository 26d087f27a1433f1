package app.resources;

/**
 * A chunk header with no fields of its own; chunks read without a type get type 0.
 */
public class GenericChunk extends app.model.ChunkHeader
{
	public GenericChunk(final int headerSize, final long totalSize)
	{
		super(0, headerSize, totalSize);
	}

	public GenericChunk(final int type, final int headerSize, final long totalSize)
	{
		super(type, headerSize, totalSize);
	}
}
