package app.model;

/**
 * The common 8-byte chunk header: type (major), header size (minor) and total size (hash).
 */
public class ChunkHeader extends PackedPos {
    public ChunkHeader(int type, int headerSize, long totalSize) {
        super(type, headerSize, totalSize);
    }
}
