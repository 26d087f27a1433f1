package app.resources;

import app.model.PackedPos;

import java.util.HashMap;
import java.util.List;

/**
 * A package of resources.arsc (chunk type 0x0200). typeStrings and keyStrings are the offsets of
 * the type-name and key-name pools from the chunk start; typeSpecs and types are keyed by type id.
 */
public class PackageChunk extends PackedPos
{
	public int id;
	public int typeStrings;
	public int keyStrings;
	public final HashMap<Short, TypeSpec> typeSpecs = new HashMap<>();
	public final HashMap<Short, List<ResourceType>> types = new HashMap<>();

	public PackageChunk(final int headerSize, final long totalSize)
	{
		super(0x0200, headerSize, totalSize);
	}
}
