/*
 * Parses one chunk at a time from a little-endian byte buffer, choosing a model object by the
 * chunk's 16-bit type and filling it from the fields that follow the 8-byte header. After each
 * chunk, readChunk leaves the position at the chunk start plus the second header field, so
 * repeated calls walk the chunks in order. A second mode holds a tag name and an optional
 * namespace instead of a buffer, which start-tag listeners such as ManifestHandler read. The
 * buffer and payload fields are shared by both modes and are cast according to mode.
 */
package app.axml;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.errors.ChunkFormatException;
import app.model.PackedPos;
import app.model.SectionHeader;
import app.resources.ChunkBody;
import app.resources.ChunkHeader;
import app.resources.ChunkHeaderSpec;
import app.resources.GenericChunk;
import app.resources.PackageChunk;
import app.resources.ValueChunk;

import static app.util.BufferUtils.getString;
import static app.util.BufferUtils.readUByte;
import static app.util.BufferUtils.readUInt;
import static app.util.BufferUtils.readUShort;
import static app.util.BufferUtils.seek;

@SuppressWarnings("MagicConstant")
public final class ChunkReader {
	// 0: reads chunks from a buffer, 1: holds a tag name in buffer
	public final int mode;
	/**
	 * Holds a ByteBuffer in mode 0 and a tag name String in mode 1; readChunk and toString cast it
	 * to match.
	 */
	public Comparable buffer;
	public Object payload, namespace;

	public ChunkReader(ByteBuffer buf) {
		mode = 0;
		// The duplicate has its own position and byte order, so switching to little-endian and
		// advancing never moves the caller's buffer.
		ByteBuffer tmp = buf.duplicate();
		buffer = tmp;
		tmp.order(ByteOrder.LITTLE_ENDIAN);
	}

	public ChunkReader() {
		mode = 1;
	}

	/**
	 * The header is type (u16), an offset (u16) and a size (u32); for example, a chunk at position
	 * 100 whose second field is 16 leaves the position at 116 on return, whatever the case body
	 * consumed.
	 */
	public final PackedPos readChunk() {
		ByteBuffer buf = (ByteBuffer)buffer;
		long base_off = buf.position();
		int type = readUShort(buf);
		int xml_off = readUShort(buf);
		int size = (int)readUInt(buf);
		PackedPos chunk = null;

		switch (type) {
		// These types read nothing past the header and fall through to the GenericChunk made after
		// the switch.
		case 0x0000:
		case 0x0204:
		case 0x0205:
		case 0x0206:
			break;

		case 0x0001: {
			SectionHeader header = new SectionHeader(xml_off, size);
			chunk = header;
			// Every u32 handed to getString is consumed even when the result is discarded, which
			// keeps later reads aligned.
			header.count = getString(readUInt(buf));
			getString(readUInt(buf));
			header.flags = readUInt(buf);
			header.offset = readUInt(buf);
			readUInt(buf);
		} break;

		case 0x0002:
			ValueChunk val = new ValueChunk(xml_off, size);
			chunk = val;
			val.value = (int)readUInt(buf);
			break;

		case 0x0200: {
			PackageChunk pkg = new PackageChunk(xml_off, size);
			chunk = pkg;
			pkg.id = (int)readUInt(buf);
			// fixed-size name of 128 UTF-16 chars, read and skipped
			StringBuilder nameBuilder = new StringBuilder(128);
			for (int i = 0; i < 128; i++) {
				nameBuilder.append(buf.getChar());
			}
			String name = nameBuilder.toString();
			for (int i = 0; i < name.length(); i++) {
				if (name.charAt(i) == '\0') {
					name.substring(0, i);
					break;
				}
			}
			pkg.typeStrings = getString(readUInt(buf));
			getString(readUInt(buf));
			pkg.keyStrings = getString(readUInt(buf));
			getString(readUInt(buf));
		} break;

		case 0x0201: {
			ChunkHeader ch = new ChunkHeader(xml_off, size);
			chunk = ch;
			ch.flags = (byte)readUByte(buf);
			readUByte(buf);
			readUShort(buf);
			ch.prefix = getString(readUInt(buf));
			ch.uri = getString(readUInt(buf));

			// Marks where the body starts so that the bytes consumed below can be measured.
			int pos = buf.position();
			
			ChunkBody body = new ChunkBody();
			long bodySize = readUInt(buf);
			buf.getShort();
			buf.getShort();
			byte[] tmpBuffer = new byte[2];
			buf.get(tmpBuffer);
			// The two bytes are decoded with the platform default charset and stripped of NULs;
			// neither tag nor format is stored.
			String tag = new String(tmpBuffer).replace("\0", "");
			buf.get(tmpBuffer);
			String format = new String(tmpBuffer).replace("\0", "");
			
			{
				readUByte(buf);
				readUByte(buf);
				body.size = (short)readUShort(buf);
			}
			
			// The fixed reads above take 16 bytes (4+2+2+2+2+1+1+2); a declared body size of 20
			// then skips 4 more.
			int bodyParsedSize = buf.position() - pos;
			
			// skip the rest of the body as declared by its size
			int skip = (int)(bodySize - bodyParsedSize);
			buf.position(buf.position() + skip);
			ch.body = body;
		} break;

		case 0x0202: {
			ChunkHeaderSpec ch = new ChunkHeaderSpec(xml_off, size);
			chunk = ch;
			ch.flags = (byte)readUByte(buf);
			readUByte(buf);
			readUShort(buf);
			ch.name = getString(readUInt(buf));
		} break;

		case 0x0203: {
			GenericChunk gen = new GenericChunk(xml_off, (long)size);
			chunk = gen;
			getString(readUInt(buf));
		} break;

		// Any type not listed, for example 0x300, throws with the message "Unexpected chunk Type:
		// 0x300".
		default: {
			String msg = "Unexpected chunk Type: 0x"+Integer.toHexString(type);
			throw new ChunkFormatException(msg);
		}
		}

		if (chunk == null) chunk = new GenericChunk(xml_off, size);
		seek(buf, base_off + xml_off);
		return chunk;
	}


	/**
	 * In mode 1 this renders "<ns:name>", or "<name>" when no namespace is set; mode 0 falls back
	 * to Object.toString.
	 */
	@Override public String toString() {
		switch (mode) {
		case 1: {
			StringBuilder sb = new StringBuilder();
			sb.append('<');
			if (namespace != null) sb.append((String)namespace).append(':');
			sb.append((String)buffer).append('>');
			return sb.toString();
		}
		}
		return super.toString();
	}
}
