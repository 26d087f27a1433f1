/*
 * Decodes fixed-size typed values and a length-prefixed string table from a ByteBuffer.
 * readStringTable builds a TypedAttributes whose data array holds the decoded strings, and
 * readValue takes that table to build string values. Both methods move the buffer's position:
 * readValue by exactly eight bytes, and readStringTable to the end of its section.
 */
package archive.format;

import app.attr.TypedAttributes;
import app.axml.FileRange;
import app.model.Property;
import app.model.SectionHeader;
import app.task.BitFlags;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class ValueReader {
    /**
     * Decodes the string bytes when the table header has its 0x100 flag set.
     */
    public static final Charset charset = Charset.forName("UTF-8");

    /**
     * Each value is a 2-byte field, a 1-byte field, a type byte, then a 4-byte payload; the first
     * two fields are skipped.
     */
    public static Property readValue(ByteBuffer buffer, TypedAttributes tableProperties) {
        buffer.getShort();
        buffer.get();
        short valueType = (short)(buffer.get() & 0xff);
        // Every branch reads the 4-byte payload, including the null result for a negative string
        // index, so each call advances the buffer by exactly 8 bytes.
        switch (valueType) {
            case 0:
                // The 4-byte payload of type 0 is consumed too, so the next value stays aligned.
                buffer.getInt();
                return Property.NullValue.INSTANCE;
            case 1:
            {
                int valueIndex = buffer.getInt();
                return new Property.ReferenceValue(valueIndex);
            }
            case 3:
            {
                int stringIndex = buffer.getInt();
                // A negative string index yields null.
                if (stringIndex < 0) return null;
                return new Property.StringValue(stringIndex, tableProperties);
            }
            case 5:
            {
                int value = buffer.getInt();
                return new Property.DimensionValue(value);
            }
            case 6:
            {
                int value = buffer.getInt();
                return new Property.FractionValue(value);
            }
            case 16:
            {
                int value = buffer.getInt();
                return new Property.IntValue(value);
            }
            case 17:
            {
                int value = buffer.getInt();
                return new Property.UIntValue(value);
            }
            case 18:
            {
                int value = buffer.getInt();
                return new Property.LongValue(value);
            }
            case 28:
            case 30:
            case 29:
            case 31:
            {
                int value = buffer.getInt();
                // Types 28 and 30 pass 8, and types 29 and 31 pass 6, as FixedValue's second
                // argument.
                return new Property.FixedValue(value, (valueType == 28 || valueType == 30) ? 8:6);
            }
            // Unknown types keep their type code in a RawValue instead of failing.
            default:
            {
                int value = buffer.getInt();
                return new Property.RawValue(value, valueType);
            }
        }
    }

    /**
     * Expects the buffer positioned at the offset array. It reads header.count unsigned offsets,
     * then decodes each string at dataOffset plus its offset. The buffer finally ends at start +
     * hash - minor.
     */
    public static TypedAttributes readStringTable(ByteBuffer buffer, SectionHeader header) {
        long start = buffer.position();

        int[] offsets = new int[header.count];

        if (header.count > 0) {
            for (int i = 0; i < header.count; i++) {
                int offset = (int) BitFlags.readUInt32(buffer);
                offsets[i] = offset;
            }
        }

        boolean isUTF8 = (header.flags & 0x100L) != 0L;
        // Example: start 28, header.offset 60 and header.minor 28 give dataOffset 60.
        long dataOffset = header.offset + start - header.minor;

        FileRange[] ranges = new FileRange[header.count];

        BitFlags.seek(buffer, dataOffset);

        for (int i = 0; i < ranges.length; i++) {
            // Offsets are widened as unsigned 32-bit values before they are added.
            ranges[i] = new FileRange(i, dataOffset + (offsets[i] & 0xffffffffL));
        }

        TypedAttributes tableProperties = new TypedAttributes(header.count, 1);
        String[] strings = (String[]) tableProperties.data;
        long lastOffset = -1;
        String lastString = null;

        for (int i = 0; i < ranges.length; i++) {
            FileRange range = ranges[i];
            // Only an offset equal to the previous entry's reuses that string; equal offsets that
            // are further apart are decoded again.
            if (range.offset == lastOffset) {
                strings[range.index] = lastString;
                continue;
            }

            BitFlags.seek(buffer, range.offset);

            if (isUTF8) {
                // In UTF-8 mode the first length is read only to skip its second byte when its
                // high bit is set; the byte count follows it. Example: bytes 0x81 0x2C give strLen
                // (1 << 8) + 44 = 300.
                short utf16Len = (short)(buffer.get() & 0xff);

                if ((utf16Len & 0x80) != 0) {
                    buffer.get();
                }

                int strLen = (short)(buffer.get() & 0xff);

                if ((strLen & 0x80) != 0) {
                    strLen = (((strLen & 0x7f) << 8) | 0);
                    short l = (short)(buffer.get() & 0xff);
                    strLen += l;
                }

                byte[] data = new byte[strLen];
                buffer.get(data);
                lastString = new String(data, charset);
                // Skips the one-byte terminator after the string bytes.
                buffer.get();
            } else {
                int utf16Len = buffer.getShort() & 0xffff;

                // A high bit on the 16-bit count makes it the upper half of a 31-bit length.
                // Example: 0x8001 followed by 0x0002 gives (1 << 16) + 2 = 65538 characters.
                if ((utf16Len & 0x8000) != 0) {
                    utf16Len = (((utf16Len & 0x7fff) << 16) | 0);
                    int l = buffer.getShort() & 0xffff;
                    utf16Len += l;
                }

                StringBuilder str = new StringBuilder(utf16Len);

                for (int j = 0; j < utf16Len; j++) {
                    // getChar follows the buffer's byte order.
                    str.append(buffer.getChar());
                }
                lastString = str.toString();
                // Skips the two-byte terminator.
                buffer.getShort();
            }
            strings[range.index] = lastString;
            lastOffset = range.offset;
        }

        // Leaves the buffer after the whole section, wherever string decoding stopped.
        BitFlags.seek(buffer, start + (header.hash - header.minor));
        return tableProperties;
    }
}
