/*
 * Adapts a java.io.File to the ArchiveFile interface. Write operations first try the plain File
 * call. When that fails, they retry through KitKatExtSD or SAF, chosen by FeatureFlags.useKitKat.
 * createFile, rename and moveTo fall back to SAF only, and setLastModified falls back to a native
 * call on the stream's descriptor. Failures of mkdirs and moveTo store a message in error, which
 * getErrorMessage returns; no later success clears it.
 */
package app.fs;

import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.system.Os;

import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.task.BitFlags;

import io.norvania.FeatureFlags;
import io.norvania.IoUtils;
import io.norvania.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.InvalidPropertiesFormatException;

import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.io.KitKatExtSD;
import ru.dornezo.zarchiver.io.SAF;

public final class DiskFile extends ArchiveFile {
    public final File file;
    /**
     * Holds the latest failure text from mkdirs or moveTo. It stays null until one of them fails.
     */
    public String error;

    public DiskFile(ArchivePath path) {
        super(path);
        this.file = new File(path.path);
    }

    /**
     * Wraps an existing File under the "file" scheme, keeping its path as given rather than making
     * it absolute.
     */
    public DiskFile(File file) {
        super(new ArchivePath("file", file.getPath()));
        this.file = file;
        this.error = null;
    }

    @Override
    public boolean isSymlink() {
        // Any failure of the symlink check counts as not a symlink.
        try {
            return Logger.isSymlink(this.file);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public long lastModified() {
        return this.file.lastModified();
    }

    @Override
    public long length() {
        return this.file.length();
    }

    @Override
    public ParcelFileDescriptor openFileDescriptor(int mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(this.file, mode);
    }

    @Override
    public OutputStream openOutputStream(long size) throws FileNotFoundException {
        // Keeps the direct open's FileNotFoundException, which is thrown again when the fallback
        // yields no stream.
        FileNotFoundException e;
        File file = this.file;
        try {
            FileOutputStream outputStream = new FileOutputStream(file);
            return outputStream;
        } catch (FileNotFoundException openError) {
            e = openError;
            OutputStream outputStream2 = null;
            try {
                String filePath = file.getAbsolutePath();
                if (FeatureFlags.useKitKat) {
                    outputStream2 = KitKatExtSD.openOutputStream(filePath);
                } else {
                    OutputStream openOutputStream = SAF.openOutputStream(filePath, false);
                    // A null stream from SAF leaves outputStream2 null, so the original error is
                    // thrown.
                    if (openOutputStream != null) {
                        outputStream2 = openOutputStream;
                    }
                }
            } catch (Exception fallbackError) {
                // an invalid properties format falls back to the original error
                if (!(fallbackError instanceof InvalidPropertiesFormatException)) {
                    throw fallbackError;
                }
            }
            if (outputStream2 == null) {
                throw e;
            }
            return outputStream2;
        }
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(this.file);
    }

    @Override
    public ArchiveFile[] listFiles() {
        // listFiles returns null for a non-directory or an I/O error, and both cases give an empty
        // array.
        File[] files = this.file.listFiles();
        if (files == null) {
            return new ArchiveFile[0];
        }
        ArchiveFile[] children = new ArchiveFile[files.length];
        for (int i = 0; i < files.length; i++) {
            children[i] = new DiskFile(files[i]);
        }
        return children;
    }

    @Override
    public String getPath() {
        return this.file.getAbsolutePath();
    }

    @Override
    public String getErrorMessage() {
        return this.error;
    }

    @Override
    public ArchivePath createFile(String name) {
        try {
            File file = new File(this.file, name);
            ArchivePath path = new ArchivePath("file", file.getAbsolutePath());
            IOException createError;
            try {
                // A false result from createNewFile, as for a name that already exists, is not an
                // error by itself; the SAF lookup below decides.
                if (file.createNewFile()) {
                    return path;
                }
                createError = null;
            } catch (IOException ioError) {
                createError = ioError;
            }
            try {
                // If the SAF lookup succeeds, the same absolute path is returned.
                SAF.resolveUri(2, path.path);
                return path;
            } catch (Exception safError) {
                // a missing document reports the first creation error, if any
                if (safError instanceof FileNotFoundException) {
                    throw createError == null ? safError : createError;
                }
                throw safError;
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions escape even though the method declares none.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public boolean childExists(String name) {
        return IoUtils.exists(BitFlags.joinPath(this.file.getPath(), name));
    }

    @Override
    public boolean mkdirs(String name) {
        // A null name targets this file itself.
        File dir = name != null ? new File(this.file, name) : this.file;

        if (dir.exists()) {
            // An existing non-directory gives false, and no creation is tried.
            return dir.isDirectory();
        } else if (dir.mkdirs()) {
            return true;
        } else {
            int stateId;
            if (FeatureFlags.useKitKat) {
                // The KitKat result maps to 0 or -1, so its failure records strerror(1). SAF's
                // result is treated as a negated errno.
                stateId = KitKatExtSD.mkdirs(dir) ? 0 : -1;
            } else {
                stateId = SAF.mkdirs(dir.getAbsolutePath(), 0);
            }
            if (stateId != 0) {
                if (Build.VERSION.SDK_INT >= 21) {
                    this.error = Os.strerror(-stateId);
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mkdir(String name) {
        File file = new File(this.file, name);
        if (file.exists()) {
            return file.isDirectory();
        }
        if (file.mkdir()) {
            return true;
        }
        // The KitKat path uses mkdirs, so missing parents are created too. No error text is
        // recorded on failure.
        if (FeatureFlags.useKitKat ? KitKatExtSD.mkdirs(file) : SAF.mkdir(file.getAbsolutePath()) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public boolean delete() {
        File file = this.file;
        return file.delete() || (FeatureFlags.useKitKat ? KitKatExtSD.delete(file) : SAF.remove(file.getAbsolutePath()) == 0);
    }

    @Override
    public boolean rename(String name) throws FileNotFoundException {
        File file = this.file;
        // The target stays in the same parent directory. An existing target gives false before any
        // rename is tried.
        File target = new File(file.getParent(), name);
        if (target.exists()) {
            return false;
        }
        if (file.renameTo(target)) {
            return true;
        }
        ArchivePath path = this.path;
        // The SAF fallback takes the parent path, the current display name and the new name.
        return SAF.renameDocument(BitFlags.getParentPath(path.path), path.getDisplayName(), name);
    }

    @Override
    public boolean moveTo(ArchivePath folder) {
        File file = this.file;
        ArchivePath path = this.path;
        // The file keeps its name inside the destination folder.
        File archive = new File(folder.path, file.getName());
        if (file.renameTo(archive)) {
            return true;
        }
        try {
            return SAF.moveDocument(BitFlags.getParentPath(path.path), path.getDisplayName(), folder.path);
        } catch (IOException e) {
            this.error = e.getMessage();
            return false;
        }
    }

    @Override
    public boolean setLastModified(long time, OutputStream out) {
        File entry = this.file;
        if (!entry.setLastModified(time)) {
            // fall back to setting the time on the stream's descriptor natively
            int fd = BitFlags.getFd(out);
            // A missing descriptor gives false. The native bridge is loaded on first use, and a
            // failed load counts as a failed call. The time is passed in whole seconds, so 1500 ms
            // becomes 1.
            if (fd <= 0 || (!C2JBridge.loaded && !C2JBridge.load() ? -1 : C2JBridge.cSetMTime(fd, (int) (time / 1000L))) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean exists() {
        return this.file.exists();
    }

    @Override
    public boolean isFile() {
        return this.file.isFile();
    }

    @Override
    public boolean isDirectory() {
        return this.file.isDirectory();
    }

    /**
     * The cast is unchecked after erasure, so any Throwable is rethrown unchanged. The declared
     * return type only lets callers write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
