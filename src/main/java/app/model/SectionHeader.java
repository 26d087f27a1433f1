package app.model;

/**
 * String pool header (chunk type 1): string count, flags (0x100 = UTF-8) and the offset of the
 * string data from the chunk start.
 */
public class SectionHeader extends ChunkHeader {
    public int count;
    public long flags;
    public long offset;

    public SectionHeader(int headerSize, long totalSize) {
        super(1, headerSize, totalSize);
    }
}
