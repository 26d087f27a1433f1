package app.util;

import app.errors.ChunkFormatException;

import java.nio.ByteBuffer;

/**
 * Unsigned reads in the buffer's byte order.
 */
public final class BufferUtils {
    public static int readUByte(ByteBuffer buffer) {
        return buffer.get() & 0xff;
    }

    public static int readUShort(ByteBuffer buffer) {
        return buffer.getShort() & 0xffff;
    }

    public static long readUInt(ByteBuffer buffer) {
        return buffer.getInt() & 0xffffffffL;
    }

    /**
     * An unsigned 32-bit count or offset as int; values above Integer.MAX_VALUE are rejected.
     */
    public static int getString(long value) {
        if (value < 0 || value > Integer.MAX_VALUE) {
            throw new ChunkFormatException("Unsigned value out of range: " + value);
        }
        return (int) value;
    }

    public static void seek(ByteBuffer buffer, long position) {
        buffer.position((int) position);
    }
}
