/*
 * Sweeps the temp directory in the background, deleting stale cache files and collecting those
 * whose recorded checksum no longer matches. Each data file may have a companion "<name>.hash"
 * whose first line holds either "S:<length>" or a CRC32 value. Files with no companion are deleted
 * once older than MAX_AGE. Companions that are empty, unverifiable or matching are deleted
 * together with their file once the companion is older than MAX_AGE. Mismatching files are
 * returned in an ArchiveListResult, or null if there are none.
 */
package app.task;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import io.norvania.IoUtils;
import task.BackgroundTask;
import task.LifecycleHelper;

import xx.helldevs.hellarchiver.R;

public final class CacheCleanTask extends BackgroundTask {
    private static final long MAX_AGE = 3 * 60 * 60 * 1000L; // 3 hours

    public CacheCleanTask(Context context) {
        context.getString(R.string.MENU_COMPRESS_TO);
    }

    @Override
    public final int getTaskId() {
        return 10;
    }

    /**
     * Keeps companion files out of the listing so that each one is reached only through its data
     * file.
     */
    public static final class HashFileFilter implements FilenameFilter {
        @Override
        public final boolean accept(File file, String name) {
            return !name.endsWith(".hash");
        }
    }

    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        File dir = new File(IoUtils.getTempDir());
        if (!dir.exists())
            return null;
        // A null listing (unreadable directory) ends the run with no result.
        File[] files = dir.listFiles(new HashFileFilter());
        if (files == null)
            return null;

        long oldestAllowed = System.currentTimeMillis() - MAX_AGE;

        ArrayList<File> archiveCaches = null;
        for (File file : files) {
            // Checked once per file, so a cancel takes effect between files; partial deletions
            // stay done.
            if (isCancelled())
                return null;
            // The companion is found by appending ".hash" to the absolute path, e.g. /tmp/a.zip
            // pairs with /tmp/a.zip.hash.
            File hash = new File(file.getAbsolutePath() + ".hash");
            if (!hash.exists()) {
                if (file.lastModified() < oldestAllowed) {
                    file.getAbsolutePath();
                    file.delete();
                }
            } else {
                String s = null;
                try {
                    FileReader fileReader = new FileReader(hash);
                    LineNumberReader in = new LineNumberReader(fileReader);
                    // Only the first line counts; if reading fails s stays null and the file is
                    // left untouched this run.
                    s = in.readLine();
                    in.close();
                    fileReader.close();
                } catch (Exception ignore) {
                    // suppress error
                }
                if (s != null) {
                    String crc = null;
                    // An "S:" line is checked against the current length, e.g. a 2048-byte file
                    // matches "S:2048" and mismatches "S:1000".
                    if (s.startsWith("S:")) {
                        crc = "S:" + file.length();
                    } else {
                        String fileName = file.getAbsolutePath();
                        CheckedInputStream check = null;
                        try {
                            check = new CheckedInputStream(new FileInputStream(fileName), new CRC32());
                            byte[] buff = new byte[128];
                            // An interrupted read leaves the checksum unknown
                            boolean interrupted = false;
                            // The whole file is read in 128-byte chunks to feed the CRC32; an
                            // interrupt stops the read and leaves crc null.
                            while (check.read(buff) >= 0) {
                                if (Thread.interrupted()) {
                                    interrupted = true;
                                    break;
                                }
                            }
                            if (!interrupted)
                                crc = Long.toString(check.getChecksum().getValue());
                        } catch (Exception ignore) {
                        } finally {
                            IoUtils.closeQuietly(check);
                        }
                    }
                    // Empty lines and unknown checksums are handled like a match, so those pairs
                    // become deletable by age as well.
                    if (s.isEmpty() || crc == null || s.equals(crc)) {
                        if (hash.lastModified() < oldestAllowed) {
                            file.getAbsolutePath();
                            hash.delete();
                            file.delete();
                        }
                    } else {
                        // Created lazily with room for one, since most runs find no mismatch.
                        if (archiveCaches == null)
                            archiveCaches = new ArrayList<>(1);
                        archiveCaches.add(file);
                    }
                }
            }
        }
        return archiveCaches != null
                ? new ArchiveListResult(archiveCaches) : null;
    }
}
