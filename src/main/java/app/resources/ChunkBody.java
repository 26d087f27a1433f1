package app.resources;

/**
 * The configuration of a type chunk; only the screen density (size) is kept.
 */
public final class ChunkBody
{
	public short size;
}
