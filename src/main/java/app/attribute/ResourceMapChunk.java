package app.attribute;

import app.model.ChunkHeader;

/**
 * Binary XML resource-id map header (chunk type 0x0180).
 */
public class ResourceMapChunk extends ChunkHeader {
    public ResourceMapChunk(int type, int headerSize, long totalSize) {
        super(type, headerSize, totalSize);
    }
}
