/*
 * Robolectric shadows that stand in for native media code and for descriptor calls. Os reads and
 * moves the offset of the descriptor itself through throwaway channels, so positions carry over
 * between lseek, read and dup. Retriever keeps the path passed to setDataSource and scans that
 * file for an ID3v2 picture frame. Renderer parses the PDF once in its constructor, and the Page
 * shadow reads that renderer's stored size, so a page works only once its renderer has been built.
 */
package ru.dornezo.zarchiver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowOs;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Host stand-ins (test side) for the platform's native media decoders, which Robolectric does not
 * run: the embedded picture of an audio file (read from its ID3v2 APIC frame; Robolectric's own
 * ShadowMediaMetadataRetriever has no setter for it) and PdfRenderer (page count and MediaBox read
 * from the file; a page "renders" grey content over its top half), and file descriptors that seek
 * and dup as on a device (Robolectric's Os.lseek only records SEEK_SET/SEEK_CUR offsets, Os.dup gives
 * null). Use with @Config(shadows = {...}).
 */
public final class MediaShadows {
    /**
     * Holds only the nested shadows; it is never instantiated.
     */
    private MediaShadows() {
    }

    @Implements(android.system.Os.class)
    public static class Os {
        /**
         * Each call wraps the same descriptor, so the channel's position is the descriptor's own
         * offset and it stays shared between calls.
         */
        private static FileChannel channel(FileDescriptor fd) {
            // Not closed: closing would close fd itself.
            return new FileInputStream(fd).getChannel();
        }

        @Implementation
        protected static long lseek(FileDescriptor fd, long offset, int whence) throws Exception {
            FileChannel c = channel(fd);
            // Any whence other than SEEK_SET or SEEK_CUR is taken as SEEK_END: a 1000-byte file
            // with offset -10 moves to 990.
            long to = whence == android.system.OsConstants.SEEK_SET ? offset
                    : whence == android.system.OsConstants.SEEK_CUR ? c.position() + offset : c.size() + offset;
            c.position(to);
            return to;
        }

        @Implementation
        protected static int read(FileDescriptor fd, byte[] bytes, int offset, int count) throws Exception {
            // FileChannel.read gives -1 at end of file, which Math.max turns into 0, the value
            // Os.read returns at end of file.
            return Math.max(0, channel(fd).read(ByteBuffer.wrap(bytes, offset, count)));
        }

        /** A new descriptor of the same open file (Linux /proc/self/fd). */
        @Implementation
        protected static FileDescriptor dup(FileDescriptor fd) throws Exception {
            int n = ReflectionHelpers.getField(fd, "fd");
            // Opening /proc/self/fd/n gives a new open file with its own offset, so it is moved to
            // the original's position.
            FileInputStream copy = new FileInputStream("/proc/self/fd/" + n);
            copy.getChannel().position(channel(fd).position());
            return copy.getFD();
        }

        @Implementation
        protected static long sysconf(int name) {
            // Passes the call on to Robolectric's own ShadowOs, since this class replaces that
            // shadow for Os.
            return ReflectionHelpers.callStaticMethod(ShadowOs.class, "sysconf", ClassParameter.from(int.class, name));
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private String path;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Kept because getEmbeddedPicture reads the file itself.
            this.path = path;
            super.setDataSource(path);
        }

        @Implementation
        protected byte[] getEmbeddedPicture() throws Exception {
            byte[] f = Files.readAllBytes(Paths.get(path));
            // Files that do not start with an ID3v2 tag have no picture.
            if (f.length < 10 || f[0] != 'I' || f[1] != 'D' || f[2] != '3') {
                return null;
            }
            int version = f[3];
            // The tag size in bytes 6 to 9 is syncsafe and does not count the 10-byte header.
            int end = 10 + syncsafe(f, 6);
            // Frames are walked header by header; a zero byte where an id should be marks the
            // padding.
            for (int pos = 10; pos + 10 <= end && f[pos] != 0; ) {
                // Frame sizes are syncsafe from version 4 on and plain big-endian integers in
                // version 3.
                int len = version >= 4 ? syncsafe(f, pos + 4) : java.nio.ByteBuffer.wrap(f, pos + 4, 4).getInt();
                if ("APIC".equals(new String(f, pos, 4, StandardCharsets.ISO_8859_1))) {
                    int p = pos + 10;
                    int encoding = f[p++];
                    while (f[p] != 0) p++;       // MIME type
                    p += 2;                      // its end and the picture type
                    // Encodings 0 and 3 end the description with one zero byte, while the UTF-16
                    // ones end it with two.
                    if (encoding == 0 || encoding == 3) {
                        while (f[p] != 0) p++;
                        p++;
                    } else {
                        while (f[p] != 0 || f[p + 1] != 0) p += 2;
                        p += 2;
                    }
                    // The picture runs from after the description to the end of the frame, pos +
                    // 10 + len.
                    return Arrays.copyOfRange(f, p, pos + 10 + len);
                }
                pos += 10 + len;
            }
            return null;
        }

        private static int syncsafe(byte[] b, int at) {
            // Each byte carries seven bits: bytes 00 00 02 01 give 2 << 7 | 1 = 257.
            return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
        }
    }

    @Implements(PdfRenderer.class)
    public static class Renderer {
        @RealObject
        PdfRenderer real;
        /**
         * Set by the constructor and read by the Page shadow.
         */
        int pages;
        int width;
        int height;

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws Exception {
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            if (!pdf.startsWith("%PDF")) {
                throw new java.io.IOException("not a PDF");
            }
            // The \b keeps "/Pages" from counting, so only page objects add to the count.
            Matcher page = Pattern.compile("/Type\\s*/Page\\b").matcher(pdf);
            while (page.find()) pages++;
            // Only the first MediaBox starting at 0 0 is read, and its size is used for every
            // page; without one, width and height stay 0.
            Matcher box = Pattern.compile("/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)\\s*\\]").matcher(pdf);
            if (box.find()) {
                width = Integer.parseInt(box.group(1));
                height = Integer.parseInt(box.group(2));
            }
        }

        @Implementation
        protected int getPageCount() {
            return pages;
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // Builds a real Page, whose constructor the Page shadow takes over.
            return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class Page {
        Renderer doc;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            // The renderer's shadow supplies the page size.
            doc = Shadow.extract(renderer);
        }

        @Implementation
        protected int getWidth() {
            return doc.width;
        }

        @Implementation
        protected int getHeight() {
            return doc.height;
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) {
            // Content over the top half; the rest stays transparent, as the platform leaves it.
            RectF sheet = new RectF(0, 0, doc.width, doc.height / 2f);
            // The transform scales the sheet: a 600 x 800 box at scale 0.5 covers 0,0 to 300,200
            // of the bitmap.
            transform.mapRect(sheet);
            Paint grey = new Paint();
            grey.setColor(Color.LTGRAY);
            new Canvas(destination).drawRect(sheet, grey);
        }

        @Implementation
        protected void close() {
        }

        @Implementation
        protected void finalize() {
        }
    }
}
