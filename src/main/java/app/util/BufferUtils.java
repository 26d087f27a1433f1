package app.util;

import java.nio.ByteBuffer;

import app.task.BitFlags;

/**
 * Unsigned reads in the buffer's byte order, by the names ChunkReader uses; BitFlags holds the
 * reads themselves.
 */
public final class BufferUtils {
    public static int readUByte(ByteBuffer buffer) {
        return buffer.get() & 0xff;
    }

    public static int readUShort(ByteBuffer buffer) {
        return BitFlags.readUnsignedShort(buffer);
    }

    public static long readUInt(ByteBuffer buffer) {
        return BitFlags.readUInt32(buffer);
    }

    /** An unsigned 32-bit count or offset as int; values above Integer.MAX_VALUE are rejected. */
    public static int getString(long value) {
        return BitFlags.toInt(value);
    }

    public static void seek(ByteBuffer buffer, long position) {
        BitFlags.seek(buffer, position);
    }
}
