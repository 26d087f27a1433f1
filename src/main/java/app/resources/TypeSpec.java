/*
 * Holds a type spec id from the low byte of the header flags, plus its name and offsets;
 * ResourceTable bounds entry ids by the length of offsets.
 */
package app.resources;

public final class TypeSpec
{
	public final short id;
	public       String name;
	public long[] offsets;

	public TypeSpec(final ChunkHeaderSpec header)
	{
		this.id = (short) (header.flags & 0xff);
	}

	public final @Override String toString()
	{
		return "TypeSpec{" + "name='" + this.name + "', id=" + this.id + "}";
	}
}
