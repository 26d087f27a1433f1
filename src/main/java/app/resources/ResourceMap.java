package app.resources;

import app.model.Property;

/**
 * One item of a map (complex) resource entry.
 */
public final class ResourceMap
{
	public long nameId;
	public Property value;
}
