/*
 * Opens the APK as a ZipFile and parses it at once, serving each entry's bytes from the archive
 * when asked instead of buffering them.
 */
package apkfile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A PackageSource for an APK file, whose entries are read on demand.
 */
public class FileSource extends PackageSource {
    private final ZipFile zip;

    public FileSource(String path) throws IOException {
        zip = new ZipFile(path);
        // If parsing fails, the zip is closed before the exception is rethrown, so a failed
        // constructor leaves no open file.
        try {
            parse();
        } catch (IOException | RuntimeException e) {
            zip.close();
            throw e;
        }
    }

    @Override
    public byte[] readEntry(String path) throws IOException {
        // A null path and a missing entry both give null, as in the base class.
        ZipEntry entry = path == null ? null : zip.getEntry(path);
        if (entry == null) {
            return null;
        }
        try (InputStream in = zip.getInputStream(entry)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16384];
            int n;
            // Copies until read reports no more bytes.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
