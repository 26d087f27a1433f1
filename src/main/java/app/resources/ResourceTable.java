/*
 * Indexes parsed package chunks by package id and looks up every configuration variant of a
 * resource id. findEntries splits the 32-bit id into package, type and entry parts. It then
 * fetches the type spec and the list of types from the chunk and reads the entry from each type.
 */
package app.resources;

import app.model.Property;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public final class ResourceTable
{
	public final HashMap<Short, PackageChunk> typeMap = new HashMap<>();

	public static final class ResourceMatch
	{
		public final TypeSpec typeSpec;
		public final ResourceType type;
		public final ResourceEntry entry;

		public ResourceMatch(final TypeSpec typeSpec, final ResourceType type, final ResourceEntry entry)
		{
			this.typeSpec = typeSpec;
			this.type = type;
			this.entry = entry;
		}
	}

	/**
	 * Finds all entries that match a resource ID, skipping empty entries and
	 * entries that reference the same ID.
	 */
	public final List<ResourceMatch> findEntries(final long id)
	{
		// Get the package ID.
		final short pid = (short) ((id >> 24) & 0xffL);
		// Type is the next byte.
		final short tid = (short) ((id >> 16) & 0xffL);
		// Entry is the last two bytes.
		final int eid = (int) (id & 0xffffL);

		// For example, id 0x01020003 gives package 1, type 2 and entry 3. A missing package, type
		// spec or type list yields an empty list rather than null.
		final PackageChunk chunk = this.typeMap.get(pid);
		if(chunk == null)
		{
			return Collections.emptyList();
		}

		// An entry index past the spec's offsets returns an empty list. A type that lacks the
		// entry returns null from getEntry and is simply skipped.
		final TypeSpec typeSpec = chunk.typeSpecs.get(tid);
		final List<ResourceType> resourceTypes = chunk.types.get(tid);
		if(typeSpec == null || resourceTypes == null)
		{
			return Collections.emptyList();
		}
		else if(eid >= typeSpec.offsets.length)
		{
			return Collections.emptyList();
		}
		else
		{
			final ArrayList<ResourceMatch> resourceMatchList = new ArrayList<>();

			for(final ResourceType type : resourceTypes)
			{
				final ResourceEntry entry = type.getEntry(eid);
				if(entry == null)
				{
					continue;
				}

				// Entries without a value are dropped, and this includes every map entry, because
				// getEntry never sets value on one.
				if(entry.value != null)
				{
					if(!(entry.value instanceof Property.Reference))
					{
						resourceMatchList.add(new ResourceMatch(typeSpec, type, entry));
						continue;
					}

					final Property.Reference reference = (Property.Reference) entry.value;
					// A reference is kept unless it points back to this same id. The mask reads
					// reference.id as an unsigned 32-bit number so that it compares with id.
					if(id != (reference.id & 0xffffffffL))
					{
						resourceMatchList.add(new ResourceMatch(typeSpec, type, entry));
					}
				}
			}

			return resourceMatchList;
		}
	}
}
