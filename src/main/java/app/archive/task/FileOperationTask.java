/*
 * Copies (type 4) or moves (type 10) items into the directory held in archive. Sources are either
 * full paths in files or names under the directory in destination. execute() refuses a source
 * nested with the target, then locks the sources and the target. It then works through a root
 * shell via OperationTracker when flag 1 is set, or in-process through ArchiveFile and
 * FileTransfer otherwise, where a plugin-to-plugin pair with equal fragments is handled by the
 * files themselves. The in-process path feeds onFileName and onSize, which drive the name and
 * percent shown. A sessionId threads through each per-item call, and a negative value ends the
 * loop and marks the task failed.
 */
package app.archive.task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.browse.Archives;
import app.fileops.FileTransfer;
import app.fileops.OperationTracker;
import app.apk.FileAttributes;
import app.archive2.RemovableVolumes;
import app.task.BitFlags;
import app.task.NullSafeLog;
import app.util2.TextHelper;
import storage.StorageUtils;

import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.service.ZArchiverService;

public final class FileOperationTask extends ArchiveTask {

    /**
     * Target directory. It is locked with operation 3 and always notified as changed at the end.
     */
    public ArchivePath archive;
    /**
     * Parent directory of the entries in names; when it is null, the sources are the full paths in
     * files instead.
     */
    public ArchivePath destination;
    public List<ArchivePath> files;
    public List<String> names;
    /**
     * Running sum of the byte counts passed to onSize; set against totalBytes to give the percent.
     */
    public long bytesDone = 0;
    /**
     * Filled by execute() before the in-process transfer starts; while it is 0, onSize reports
     * nothing.
     */
    public long totalBytes = 0;
    /**
     * Time and byte count of the last speed sample; 0 means no sample has been taken yet.
     */
    public long lastTime = 0;
    public long lastBytes = 0;
    /**
     * Smoothed rate in bytes per millisecond times 100, sent with each progress message.
     */
    public int speed;

    public FileOperationTask(ZArchiverService service, boolean isMove, int taskId) {
        // The flag picks the operation code: 10 for move, 4 for copy.
        super(service, isMove ? (byte) 10 : (byte) 4, taskId);
    }

    @Override
    public final void onFileName(String fileName) {
        // Saved in the shared array before notifying, so the name is kept even if the UI update
        // throws.
        C2JBridge.fileNames[taskId] = fileName;
        try {
            service.updateFileName(taskId, fileName);
        } catch (Exception e) {
        }
    }

    @Override
    public final void onSize(long size) {
        // totalBytes stays 0 until execute() sums the sources, and the shell path never sets it,
        // so no progress is sent then.
        if (totalBytes == 0) return; // avoid division by zero
        bytesDone += size;
        long now = System.currentTimeMillis();
        // For example, 50 MB done of 200 MB gives 25. The clamp holds 100 when more bytes arrive
        // than were summed up front.
        int pct = (int) (bytesDone * 100 / totalBytes);
        if (pct > 100) pct = 100;

        // A message is sent when the percent changes, or at least every 2 s so the speed keeps
        // refreshing.
        if (pct != C2JBridge.progress[taskId] || now > lastTime + 2000) {
            C2JBridge.progress[taskId] = pct;
            // The speed sample is refreshed at most every 500 ms; between samples the old speed is
            // resent.
            if (now > lastTime + 500) {
                // No earlier sample on the first tick, so the speed starts at zero
                if (lastTime == 0) {
                    speed = 0;
                } else {
                    // 1,000,000 bytes over 1000 ms gives 1000 bytes/ms, times 100 is 100000. With
                    // elapsed 1000 the new speed moves halfway, 1000/2000, from the old value
                    // toward it: from 0 that gives 50000. A gap of 2 s or more takes the current
                    // value as is.
                    int currentSpeed = (int)(((float)(bytesDone - lastBytes) / (float)(now - lastTime)) * 100);
                    long elapsed = now - lastTime;
                    speed = elapsed < 2000
                            ? (int)(elapsed * (currentSpeed - speed) / 2000 + speed)
                            : currentSpeed;
                }
                lastBytes = bytesDone;
                lastTime = now;
            }
            try {
                // Synchronized on the service so progress messages from concurrent tasks are
                // posted one at a time.
                synchronized (service) {
                    // Sent as what=taskId, arg1=MSG_PROGRESS, arg2=percent, obj=speed.
                    service.handler.obtainMessage(taskId, ZArchiverService.MSG_PROGRESS, pct, Integer.valueOf(speed)).sendToTarget();
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public final void execute() {
        int sessionId;
        byte opType = type;
        ZArchiverService svc = service;

        // A move whose source directory equals the target counts as success with nothing done.
        if (opType == 10 && archive.equals(destination)) {
            updateStatus(0x120000);
            svc.reportResult(this, true, null, null);
        } else if (names != null || files != null) {
            // Label for lock-conflict messages: the first file's name when files is used,
            // otherwise the first name, or "" when names is null.
            String errEntryName = destination == null ? BitFlags.getFileName(files.get(0).path)
                    : (names != null ? names.get(0) : "");

            ArrayList<ArchivePath> deleteList = null;
            boolean updateMediaStore = false;
            // Lock operation for the sources: 3 for copy, 4 for move.
            int requiredType = 3;

            if (type == 10) {
                if (destination == null) {
                    // Only moves out of, or from within, shared storage at access level 1 collect
                    // the moved sources. The list is handed to FileAttributes.InstallTask after
                    // the transfer.
                    updateMediaStore = files.size() > 0
                            && StorageUtils.getAccessLevel(files.get(0)) == 1
                            && FileAttributes.isOnSharedStorage(files.get(0));
                    if (updateMediaStore) deleteList = new ArrayList<>(files.size());
                } else {
                    updateMediaStore = StorageUtils.getAccessLevel(destination) == 1
                            && FileAttributes.isOnSharedStorage(destination);
                    if (updateMediaStore) deleteList = new ArrayList<>(names.size());
                }
                requiredType = 4;
            }

            if (destination == null) {
                for (ArchivePath srcFile : files) {
                    String archivePath = archive.getNativePath();
                    // Any source that isChildPath relates to the target ends the task before
                    // anything is locked, with the subdirectory message.
                    if (BitFlags.isChildPath(srcFile.getNativePath(), archivePath)) {
                        reportSubdirError(srcFile.getDisplayName());
                        return;
                    }
                }
                if (!canProcessAll(null, files, requiredType)) return;
            } else if (names != null) {
                for (String name : names) {
                    ArchivePath archivePath = archive;
                    ArchivePath child = new ArchivePath(name, destination);
                    String archivePathStr = archivePath.getNativePath();
                    if (BitFlags.isChildPath(child.getNativePath(), archivePathStr)) {
                        reportSubdirError(name);
                        return;
                    }
                }
                if (!canProcessNames(destination, names, requiredType, 0)) return;
            }

            // The target is locked after the sources, so a conflict on either stops the task
            // before any transfer.
            if (!checkOrLock(3, 0, errEntryName, archive)) return;

            // Starting value for the sessionId carried through every per-item call, chosen by
            // option 1.
            if (!ZArchiverService.hasOption(1)) {
                sessionId = 0x11;
            } else {
                sessionId = 0;
            }

            if (hasFlag(1)) {
                // Removable volumes get each item's timestamp copied back; paths under Android
                // data get ownership fixed instead. At most one of the two runs per item.
                boolean onRemovableVolume = ZArchiverService.hasOption(4)
                        && RemovableVolumes.contains(archive);
                boolean needsOwnership = !onRemovableVolume
                        && StorageUtils.isAndroidDataPath(archive.path);

                String nativeSourcePath = null;
                if (hasFlag(1)) {
                    // Paired with the call at the end of the branch that passes false and the
                    // returned path; both are needed around the loop.
                    nativeSourcePath = OperationTracker.resolvePath(getSession(), archive.path, true);
                }

                if (destination == null) {
                    for (ArchivePath srcFile : files) {
                        if (isCancelled()) {
                            break;
                        }
                        if (type == 4) {
                            // Each call receives the previous item's return value, so state flows
                            // from one item to the next.
                            sessionId = OperationTracker.copy(getSession(), srcFile, archive, sessionId);
                        } else if (type == 10) {
                            sessionId = OperationTracker.move(getSession(), srcFile, archive, sessionId);
                            if (sessionId >= 0 && deleteList != null) {
                                deleteList.add(srcFile);
                            }
                        }
                        // A negative return attaches the shell's error output to this item and
                        // stops the remaining items.
                        if (sessionId < 0) {
                            addSessionMessage(srcFile.getDisplayName());
                            break;
                        }
                        if (onRemovableVolume) {
                            BitFlags.setTimestamp(getSession(), archive, srcFile.getDisplayName(), srcFile);
                        } else if (needsOwnership) {
                            BitFlags.setOwner(getSession(), archive, srcFile.getDisplayName());
                        }
                    }
                } else {
                    for (String name : names) {
                        if (isCancelled()) {
                            break;
                        }
                        ArchivePath srcFile = new ArchivePath(name, destination);
                        if (type == 4) {
                            sessionId = OperationTracker.copy(getSession(), srcFile, archive, sessionId);
                        } else if (type == 10) {
                            sessionId = OperationTracker.move(getSession(), srcFile, archive, sessionId);
                            if (sessionId >= 0 && deleteList != null) {
                                deleteList.add(srcFile);
                            }
                        }
                        if (sessionId < 0) {
                            addSessionMessage(name);
                            break;
                        }
                        if (onRemovableVolume) {
                            BitFlags.setTimestamp(getSession(), archive, name, srcFile);
                        } else if (needsOwnership) {
                            BitFlags.setOwner(getSession(), archive, name);
                        }
                    }
                }
                if (nativeSourcePath != null) {
                    OperationTracker.resolvePath(getSession(), nativeSourcePath, false);
                }
            } else {
                if (destination == null) {
                    // Sizes of all sources are summed first so onSize can turn each byte count
                    // into a percent.
                    for (ArchivePath srcFile : files) {
                        Archives.FileInfo info = Archives.getInfo(srcFile, this);
                        if (info != null) totalBytes += info.size;
                    }
                    boolean destIsPlugin = archive.isPlugin();
                    for (ArchivePath srcFile : files) {
                        if (isCancelled()) {
                            break;
                        }
                        // When both sides are plugin paths with equal fragments, the transfer is
                        // done by the ArchiveFile itself. Success is mapped to 0 and failure to
                        // -1, so the shared break check applies.
                        if (destIsPlugin && srcFile.isPlugin()
                                && TextHelper.equalsNullSafe(srcFile.fragment, archive.fragment)) {
                            onFileName(srcFile.getDisplayName());
                            ArchiveFile srcArchiveFile = ArchiveFile.fileFor(srcFile);
                            if (type == 10 ? srcArchiveFile.moveTo(archive) : srcArchiveFile.copyFrom(archive)) {
                                sessionId = 0;
                            } else {
                                sessionId = -1;
                            }
                        } else if (type == 4) {
                            NullSafeLog.logPath(srcFile);
                            NullSafeLog.logPath(archive);
                            // Prefix length 1 here; the names branch below passes the source
                            // directory's length instead.
                            sessionId = FileTransfer.copyTree(this, ArchiveFile.fileFor(srcFile), archive, sessionId, 1, 0);
                        } else if (type == 10) {
                            sessionId = FileTransfer.move(this, srcFile, archive, sessionId, 1);
                            if (sessionId >= 0 && deleteList != null) {
                                deleteList.add(srcFile);
                            }
                        }
                        if (sessionId < 0) {
                            break;
                        }
                    }
                } else {
                    // totalBytes is replaced, not added to, by the sum over all names under
                    // destination.
                    Archives.FileInfo info = Archives.sumEntries(destination, names.toArray(new String[0]), this);
                    if (info != null) totalBytes = info.size;
                    if (destination.isPlugin() && archive.isPlugin()
                            && TextHelper.equalsNullSafe(destination.fragment, archive.fragment)) {
                        for (String name : names) {
                            if (isCancelled()) {
                                break;
                            }
                            onFileName(name);
                            ArchiveFile srcArchiveFile = ArchiveFile.fileFor(new ArchivePath(name, destination));
                            if (type == 10 ? srcArchiveFile.moveTo(archive) : srcArchiveFile.copyFrom(archive)) {
                                sessionId = 0;
                            } else {
                                sessionId = -1;
                            }
                            if (sessionId < 0) {
                                break;
                            }
                        }
                    } else {
                        // Length of the source directory path plus one for the separator, for
                        // example 10 for "/sdcard/a".
                        int pathLen = destination.path.length() + 1;
                        for (String name : names) {
                            if (isCancelled()) {
                                break;
                            }
                            ArchivePath srcFile = new ArchivePath(name, destination);
                            if (type == 4) {
                                sessionId = FileTransfer.copyTree(this, ArchiveFile.fileFor(srcFile), archive, sessionId, pathLen, 0);
                            } else if (type == 10) {
                                sessionId = FileTransfer.move(this, srcFile, archive, sessionId, pathLen);
                                if (sessionId >= 0 && deleteList != null) {
                                    deleteList.add(srcFile);
                                }
                            }
                            if (sessionId < 0) {
                                break;
                            }
                        }
                    }
                }
            }

            if (deleteList != null) {
                try {
                    // Runs on a new single-thread executor so the task can report without waiting.
                    // Anything thrown while submitting is ignored.
                    Executors.newSingleThreadExecutor().execute(new FileAttributes.InstallTask(deleteList));
                } catch (Throwable tr) {
                }
            }

            // Refreshes the target's attributes when it lies on shared storage at access level 1,
            // whether or not the transfer succeeded.
            if (StorageUtils.getAccessLevel(archive) == 1 && FileAttributes.isOnSharedStorage(archive)) {
                FileAttributes.setAttributes(archive.path, true);
            }

            // -2 sets the state value that isCancelled tests before the final success or failure
            // state is written.
            if (sessionId == -2) {
                updateStatus(0xf);
            }
            updateStatus(sessionId >= 0 ? 0x120000 : 0x110000);
            svc.reportResult(this, sessionId >= 0, messages, null);

            // A move changes the source directory too: destination, or the parent of the first
            // file.
            if (type == 10) {
                ZArchiverService service = svc;
                if (destination != null) {
                    service.notifyPathChanged(taskId, 2, destination);
                } else if (files != null) {
                    service.notifyPathChanged(taskId, 2, files.get(0).getParent());
                }
            }
            service.notifyPathChanged(taskId, 1, archive);
        } else {
            updateStatus(0x120000);
            svc.reportResult(this, true, null, null);
        }
    }

    /**
     * Appends an entry whose text names the operation, "move" for type 10 and "copy" otherwise.
     */
    public final void reportSubdirError(String displayName) {
        String errorMessage;
        String label;
        if (type == 10) {
            label = "move";
        } else {
            label = "copy";
        }
        errorMessage = new StringBuilder().append("Can't ").append(label).append(" a directory to its own subdirectory!").toString();
        addMessage(displayName, errorMessage);
    }
}
