package app.axml;

/**
 * One string pool entry: its index and the absolute position of its data.
 */
public final class FileRange {
	public final int index;
	public final long offset;

	public FileRange(int index, long offset) {
		this.index = index;
		this.offset = offset;
	}
}
