/*
 * Copies one entry to a file of the same name under IoUtils.getBasePath() with
 * FileTransfer.copyStreamLegacy, reports progress in percent and then asks the service to open the
 * result. A cancelled copy has its partial output deleted. Entries under 5 MiB are handed on as
 * the source path with its scheme set to plglocal; larger ones pass null.
 */
package app.archive.task;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.archive.TaskRegistry;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.fileops.FileTransfer;
import io.norvania.IoUtils;

import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.service.ZArchiverService;

public final class OpenEntryTask extends ArchiveTask {

    /**
     * Byte total from onSize calls, compared with totalSize to get the percent.
     */
    public long doneSize;
    public ArchivePath file;
    public long totalSize;

    public OpenEntryTask(ZArchiverService service, int taskId) {
        super(service, (byte) 13, taskId);
    }

    @Override
    public final void onSize(long size) {
        // An entry of length 0 sends no progress, which also avoids dividing by zero.
        if (totalSize == 0) return;
        doneSize += size;
        // For example, 3 MB of 12 MB gives 25; the update is sent only when that differs from the
        // stored percent.
        int percent = (int)((doneSize * 100) / totalSize);
        if (percent != C2JBridge.progress[taskId]) {
            C2JBridge.progress[taskId] = percent;
            try {
                service.updateProgress(taskId, percent);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void execute() {
        String extractPath = IoUtils.getBasePath() + "/" + file.getDisplayName();
        ArchivePath extractLocation = new ArchivePath(extractPath);

        ArchiveFile sourceEntry = ArchiveFile.fileFor(file);
        totalSize = sourceEntry.length();
        ArchiveFile destFile = ArchiveFile.fileFor(extractLocation);

        boolean destExisted = false;
        OutputStream outStream = null;
        InputStream inStream = null;
        boolean success = false;

        try {
            destExisted = destFile.exists();
            // A null stream skips the copy, leaving success false.
            outStream = destFile.openOutputStream(-1);
            if (outStream != null) {
                inStream = sourceEntry.openInputStream();
                success = FileTransfer.copyStreamLegacy(this, inStream, sourceEntry.length(), outStream, destExisted);
            }
        } catch (Exception e) {
            FileTransfer.reportError(this, sourceEntry.getDisplayName(), e);
        } finally {
            IoUtils.closeQuietly(inStream);
            IoUtils.closeQuietly(outStream);
            // Runs after both streams are closed, so a cancelled copy leaves no partial file.
            if (isCancelled()) {
                FileTransfer.deleteEntry(destFile);
            }
        }

        // Reported before opening, so the result is sent even when nothing is opened.
        updateStatus(success ? 0x120000 : 0x110000);
        ArrayList<TaskRegistry.Task> messageList = messages;
        service.reportResult(this, success, messageList, null);

        ArchivePath openLocation = null;
        // 5242880 bytes is 5 MiB. openLocation is the same object as file, so setScheme changes
        // the field itself.
        if (totalSize < 5242880L) {
            openLocation = file;
            openLocation.setScheme("plglocal");
        }
        // Only bit 8 of flags is passed on to openExtracted.
        int recursiveFlag = flags & 8;
        service.openExtracted(taskId, openLocation, recursiveFlag);
    }
}
