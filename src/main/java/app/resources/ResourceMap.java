package app.resources;

/**
 * One item of a map (complex) resource entry.
 */
public final class ResourceMap
{
}
