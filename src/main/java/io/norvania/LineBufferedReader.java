package io.norvania;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * A Reader with its own 8192-char buffer. readLine turns "\n", "\r" and "\r\n" into a single '\n'.
 */
public final class LineBufferedReader extends Reader {

    public final Reader reader;
    public final char[] buffer;
    public int bufferLimit;
    public int bufferPos;

    public boolean skipNewline = false;
    public boolean crSeen = false;

    public LineBufferedReader(InputStreamReader in) {
        super(in);
        reader = in;
        buffer = new char[8192];
        bufferLimit = 0;
        bufferPos = 0;
    }

    public int readBuffered(final char[] buffer, final int offset, final int length) throws IOException {
        if (bufferPos >= bufferLimit) {
            fillBuffer();
            if (bufferPos >= bufferLimit) return -1;
        }
        // After a line ended in '\r', a '\n' at the start of the next data is the second half of
        // that break and is dropped here too.
        if (skipNewline) {
            skipNewline = false;
            if (this.buffer[bufferPos] == '\n') {
                if (++bufferPos >= bufferLimit) {
                    fillBuffer();
                    if (bufferPos >= bufferLimit) return -1;
                }
            }
        }
        final int size = Math.min(length, bufferLimit - bufferPos);
        System.arraycopy(this.buffer, bufferPos, buffer, offset, size);
        bufferPos += size;
        return size;
    }

    public void fillBuffer() throws IOException {
        int readChars;
        do {
            // Zero-length reads are retried, so they are never taken as end of stream.
            readChars = reader.read(buffer, 0, buffer.length);
        } while (readChars == 0);
        // on end of stream the buffer state stays unchanged
        if (readChars > 0) {
            bufferLimit = readChars;
            bufferPos = 0;
        }
    }

    @Override
    public int read(char[] buffer, int offset, int length) throws IOException {
        synchronized (lock) {
            if (offset < 0 || offset > buffer.length || length < 0
                    || offset + length > buffer.length
                    || offset + length < 0) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) return 0;
            int read = readBuffered(buffer, offset, length);
            if (read <= 0) return read;
            // Chunks are added only while the source reports ready. Once some chars are returned,
            // the call does not block for more.
            while (read < length && reader.ready()) {
                int next = readBuffered(buffer, offset + read, length - read);
                if (next <= 0) break;
                read += next;
            }
            return read;
        }
    }

    /**
     * Read a line from the reader and append it to the builder, ended by '\n'
     *
     * @param line String builder
     * @return true if anything was appended
     */
    public boolean readLine(StringBuilder line) throws IOException {
        char ch = '\0';
        final int initialLength = line.length();
        synchronized (lock) {
            while (true) {
                // read new buffer if necessary
                while (bufferPos >= bufferLimit) {
                    fillBuffer();
                    if (bufferPos >= bufferLimit) {
                        // At end of stream, an unterminated last line is still reported, without a
                        // trailing '\n'. An empty tail returns false.
                        return line.length() > initialLength;
                    }
                }
                if (skipNewline) {
                    if (buffer[bufferPos] == '\n') {
                        // If this '\n' was the last buffered char, the scan below finds nothing
                        // and the outer loop refills.
                        ++bufferPos;
                    }
                }
                skipNewline = false;
                boolean eol = false;
                int offset = bufferPos, lineEnd = offset;
                while (lineEnd < bufferLimit) {
                    ch = buffer[lineEnd];
                    if (ch == '\n' || ch == '\r') {
                        eol = true;
                        break;
                    }
                    ++lineEnd;
                }
                final int startOffset = bufferPos;
                bufferPos = lineEnd;
                if (eol) {
                    // The break char itself is not copied. A single '\n' stands for it.
                    line.append(buffer, startOffset, lineEnd - startOffset).append('\n');
                    ++bufferPos;
                    if (ch == '\r') {
                        skipNewline = true;
                        // crSeen is only ever set here, never cleared.
                        crSeen = true;
                    }
                    return true;
                }
                // copy buffer and continue with the next one
                line.append(buffer, startOffset, lineEnd - startOffset);
            }
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Closing quietly means close never throws, unlike the declared Reader contract.
            IoUtils.closeQuietly(reader);
        }
    }
}
