package app.apk;

import android.media.ExifInterface;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Keeps the source stream so getThumbnail() can read the thumbnail bytes directly.
 */
public final class StreamExifInterface extends ExifInterface {
    public final InputStream stream;
    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
    }

    public StreamExifInterface(String filename) throws IOException {
        super(filename);
        stream = null;
    }

    public StreamExifInterface(FileDescriptor descriptor) throws IOException {
        super(descriptor);
        stream = null;
    }

    public StreamExifInterface(InputStream in) throws IOException {
        super(in);
        this.stream = in;
    }

    @Override
    public byte[] getThumbnail() {
        // getThumbnailRange() needs API 24, and the direct read needs a stream.
        if (stream == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            // Fall back to the platform implementation
            return super.getThumbnail();
        }
        // If the thumbnail data doesn't exist, return null.
        if (!hasThumbnail()) {
            return null;
        }
        try {
            long[] thumbnailRange = getThumbnailRange();

            // Return null if we couldn't get the thumbnail data range from the start of exif data
            // block.
            if (thumbnailRange == null) {
                return null;
            }

            long thumbnailOffset = thumbnailRange[0];
            long thumbnailLength = thumbnailRange[1];

            // A FileInputStream can seek directly on its file descriptor; other streams
            // must be reset to their mark and skipped forward.
            if (stream instanceof FileInputStream) {
                FileInputStream fs = (FileInputStream) stream;
                // lseek moves the descriptor position that the FileInputStream reads from.
                if (Os.lseek(fs.getFD(), thumbnailOffset, OsConstants.SEEK_SET) !=
                        thumbnailOffset) {
                    return null;
                }
            } else if (stream.markSupported()) {
                // The offset counts from the mark, so the stream must have been marked at its
                // start before being passed in.
                stream.reset();
                if (stream.skip(thumbnailOffset) != thumbnailOffset) {
                    return null;
                }
            } else {
                return null;
            }

            final byte buffer[] = new byte[(int)thumbnailLength];
            // A single read must fill the buffer; a short read gives null rather than a partial
            // thumbnail.
            if (stream.read(buffer) != buffer.length) {
                return null;
            }
            return buffer;
        } catch (final Exception e) {
            // unparseable or something else...
        }
        return null;
    }

}
