/*
 * Modifies an existing archive in one of two modes chosen at construction. Mode 0 adds groups of
 * files, each group a backslash-separated name list relative to its own base path, and with flag 4
 * deletes those sources afterwards. Every other mode renames one entry inside the archive. Both
 * modes use a shell session when flag 1 is set and the native C2JBridge calls otherwise,
 * preferring a temp copy of the archive, and both report the outcome once to the service.
 * setTarget, setNameAndIndex and the public fields must be filled before execute runs.
 */
package app.archive.task;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.apk.FileAttributes;
import app.archive.TaskRegistry;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.fileops.OperationTracker;
import app.fileops.TempDirectory;
import app.fileops.FileTransfer;
import app.shell.ShellSession;
import app.task.BitFlags;
import app.util2.TextHelper;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.service.ZArchiverService;
import storage.StorageUtils;

public final class ArchiveRenameTask extends ArchiveTask {
    public ArchivePath item;
    public String baseName;
    /**
     * In mode 0, a List of backslash-separated name strings parallel to oldNames; otherwise a
     * single String passed as the new entry name.
     */
    public Object newNames;
    /**
     * In mode 0, a List of ArchivePath bases, one per newNames element; otherwise the String
     * stored by setNameAndIndex, passed as the argument string of the rename.
     */
    public Object oldNames;
    public final int mode;

    public ArchiveRenameTask(ZArchiverService service, int taskId, int mode) {
        // Mode 1 gets task type 9 and every other mode gets 7, while execute only separates mode 0
        // from the rest.
        super(service, (byte)(mode == 1 ? 9 : 7), taskId);
        this.mode = mode;
    }

    public final void setTarget(ArchivePath item) {
        this.item = item;
    }

    /**
     * Mode 0 keeps the string as baseName; other modes keep it in oldNames. The index replaces the
     * whole flags field, so later hasFlag checks test its bits.
     */
    public final void setNameAndIndex(int itemIndex, String baseName) {
        if (mode == 0) {
            this.baseName = baseName;
        } else {
            this.oldNames = baseName;
        }
        this.flags = itemIndex;
    }

    @Override
    public final void execute() {
        switch (mode) {
            case 0 -> {
                int cmdc = 3;
                if (hasFlag(4)) {
                    cmdc = 4;
                }
                if (processSingle(item, true)) {
                    {
                        // Every group must pass canProcessNames against its own base before
                        // anything runs; a single rejection returns without a report.
                        int objectCount = ((List)newNames).size();
                        for (int i = 0; i < objectCount; i++) {
                            List objectNames = Arrays.asList(TextHelper.splitByChar((String)((List)newNames).get(i), '\\'));
                            if (!canProcessNames((ArchivePath)((List)oldNames).get(i), objectNames, cmdc, 1)) {
                                return;
                            }
                        }
                    }
                    ArchivePath[] exceptions;
                    ArchivePath archive;
                    TempDirectory tempArchive;
                    findExceptions: {
                        // Native runs use a temp copy when createTempDir provides one; the shell
                        // branch uses neither the copy nor exceptions.
                        if (!hasFlag(1)) {
                            archive = new ArchivePath(item.path);
                            tempArchive = TempDirectory.createTempDir(archive, true);
                            if (tempArchive != null) {
                                BitFlags.taskFlags[taskId] |= 0xFFFFFF80;
                                // If the archive cannot be copied into the temp directory, the
                                // task stops with a message queued and without calling
                                // reportResult.
                                if (!tempArchive.moveIn(this)) {
                                    addMessage(item.getDisplayName(), "Failed to write to archive");
                                    return;
                                }
                            }
                            if (hasFlag(4)) {
                                String externalFileName = item.getRealPath();
                                int objectCount = ((List)newNames).size();
                                for (int i = 0; i < objectCount; ++i) {
                                    // Example: base "/sdcard/src" and name "photos" give the
                                    // prefix "/sdcard/src/photos/". An archive at
                                    // "/sdcard/src/photos/a.zip" then becomes the single
                                    // exception, so it survives the deletion of photos.
                                    String oldName = BitFlags.withTrailingSlash(((ArchivePath)((List)oldNames).get(i)).getRealPath());
                                    for (String name : TextHelper.splitByChar((String)((List)newNames).get(i), '\\')) {
                                        // the archive lies inside an added folder, so it must not be deleted
                                        if (externalFileName.startsWith((name.startsWith("/") ? "" : oldName) + name + "/")) {
                                            exceptions = new ArchivePath[]{item};
                                            break findExceptions;
                                        }
                                    }
                                }
                            }
                            exceptions = null;
                        } else {
                            exceptions = null;
                            archive = null;
                            tempArchive = null;
                        }
                    }
                    // Each group is added in its own call. 'all' tracks whether every group
                    // succeeded, and 'any' whether at least one did.
                    int objectCount = ((List)newNames).size();
                    boolean all = true;
                    boolean any = false;
                    for (int i = 0; i < objectCount; ++i) {
                        String object = (String)((List)newNames).get(i);
                        ArchivePath source = (ArchivePath)((List)oldNames).get(i);
                        TaskRegistry.createTask(taskId, false, item.path);
                        boolean done;
                        if (isCancelled()) {
                            done = false;
                        } else if (hasFlag(1)) {
                            done = OperationTracker.runTracked(getSession(), item.path, this.baseName, object, source.path);
                        } else {
                            // A library failure stops the loop with all set to false and skips the
                            // remaining groups.
                            if (!initLibrary()) {
                                all = false;
                                break;
                            }
                            String archivePath = tempArchive != null ? tempArchive.tempPath : item.path;
                            done = C2JBridge.cAddFiles(taskId, archivePath, this.baseName, object, source.path);
                        }
                        finishProgress();
                        // A cancel after a call breaks out before that call's result is counted.
                        if (isCancelled()) {
                            break;
                        }
                        all = all && done;
                        any = any || done;
                    }
                    // The temp copy is moved back once, after all groups, so every native call
                    // writes the same file.
                    if (tempArchive != null) {
                        tempArchive.moveBack(this);
                    }
                    // Deletion needs the native branch, flag 4, full success and no messages, plus
                    // an archive that exists and is larger than 200 bytes.
                    if (!hasFlag(1) && hasFlag(4) && all && !hasMessages()) {
                        ArchiveFile localFile = ArchiveFile.fileFor(archive);
                        if (localFile.exists() && localFile.length() > 200L) {
                            // copyAttributes is decided once, from the first name of the first
                            // group resolved against the first base, and then applies to every
                            // deleted path.
                            String[] names = TextHelper.splitByChar((String)((List)newNames).get(0), '\\');
                            if (names.length != 0) {
                                ArchivePath localArchive;
                                if (names[0].startsWith("/")) {
                                    localArchive = new ArchivePath(names[0]);
                                } else {
                                    localArchive = new ArchivePath(names[0], (ArchivePath)((List)oldNames).get(0));
                                }
                                boolean copyAttributes = localArchive.isFile() && StorageUtils.getAccessLevel(localArchive) == 1;
                                boolean hasExceptions = exceptions != null && exceptions.length != 0;
                                int objectCount2 = ((List)newNames).size();
                                for (int i = 0; i < objectCount2; ++i) {
                                    ArchivePath base = (ArchivePath)((List)oldNames).get(i);
                                    // Absolute names are used as they are and others resolve
                                    // against their group's base. Paths that do not exist are
                                    // skipped, and the rest are deleted except the archive
                                    // exception.
                                    for (String object : TextHelper.splitByChar((String)((List)newNames).get(i), '\\')) {
                                        if (isCancelled()) break;
                                        ArchivePath objectPath = object.startsWith("/") ? new ArchivePath(object) : new ArchivePath(object, base);
                                        ArchiveFile localFile2 = ArchiveFile.fileFor(objectPath);
                                        if (!localFile2.exists()) continue;
                                        FileTransfer.deleteTreeExcept(this, localFile2, exceptions);
                                        if (copyAttributes) {
                                            FileAttributes.updateAttributes(objectPath.path, localFile2.isDirectory(), hasExceptions);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    updateStatus(all ? 1179648 : 1114112);
                    this.service.reportResult(this, all, this.messages, null);
                    // With flag 256 and success, a single added file is announced. The first name
                    // loses one leading backslash and must contain no other. Example: base
                    // "/sdcard/Pics" and "\cat.jpg" give sFilePath "/sdcard/Pics/cat.jpg".
                    if (hasFlag(256) && all) {
                        ArchivePath localFile = (ArchivePath)((List)oldNames).get(0);
                        if (localFile != null && localFile.isFile()) {
                            String name = (String)((List)newNames).get(0);
                            if (!name.isEmpty()) {
                                if (name.charAt(0) == '\\') {
                                    name = name.substring(1);
                                }
                                if (!name.contains("\\")) {
                                    String filePath = localFile.getRealPath() + "/" + name;
                                    // The broadcast is sent only when the service has listeners,
                                    // and both the check and the send happen while holding the
                                    // service's monitor.
                                    synchronized (this.service) {
                                        if (this.service.hasListeners) {
                                            Intent intent = ZArchiverService.createIntent(taskId, 0);
                                            intent.putExtra("iAction", 20);
                                            intent.putExtra("sFilePath", filePath);
                                            this.service.sendBroadcast(intent);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Partial success is enough to signal a path change.
                    if (any) {
                        this.service.notifyPathChanged(taskId, 1, null);
                    }
                }
            }
            default -> {
                // Rename mode: baseName and newNames are passed as the old and new entry names,
                // with oldNames as the argument string, in one call.
                String externalFileName;
                if (processSingle(item, true)) {
                    boolean isShellRenameOK = false;
                    externalFileName = item.path;
                    int taskId = this.taskId;
                    TaskRegistry.createTask(taskId, false, externalFileName);
                    if (!isCancelled()) {
                        if (hasFlag(1)) {
                            ShellSession session = this.getSession();
                            String archivePath = item.path;
                            String oldName = (String)this.oldNames;
                            String baseName = this.baseName;
                            String newName = (String)this.newNames;
                            ArrayList<ShellSession> sessions = OperationTracker.activeTasks;
                            // An unready session leaves the result false.
                            if (session.isReady()) {
                                OperationTracker.register(session);
                                String path = BitFlags.normalizePath(archivePath);
                                String mountState = OperationTracker.resolvePath(session, path, true);
                                String args = OperationTracker.quotePath(oldName);
                                // The command has the form <binary> rn '<archive>' <args> --
                                // '<baseName>' '<newName>', with embedded quotes rewritten as
                                // '\''. Success needs result code 2.
                                isShellRenameOK = session.run(BitFlags.sevenZipBinary() + " rn '" + path.replace("'", "'\\''") + "' " + args + " -- '"
                                        + baseName.replace("'", "'\\''") + "' '" + newName.replace("'", "'\\''") + "'")
                                        && BitFlags.getResultCode(session) == 2;
                                // A non-null state from resolvePath is handed back with false
                                // after the command, and the session is unregistered in every
                                // case.
                                if (mountState != null) {
                                    OperationTracker.resolvePath(session, mountState, false);
                                }
                                OperationTracker.unregister(session);
                            }
                        } else if (this.initLibrary()) {
                            TempDirectory localFile = TempDirectory.createTempDir(new ArchivePath(item.path), true);
                            if (localFile != null) {
                                BitFlags.taskFlags[taskId] |= 0xFFFFFF80;
                                // A failed copy into the temp directory queues a message, and the
                                // rename then works on item.path directly.
                                if (!localFile.moveIn(this)) {
                                    TaskRegistry.addMessage(taskId, 0, "Failed to write to archive");
                                    localFile = null;
                                }
                            }
                            isShellRenameOK = C2JBridge.cRename(taskId, localFile != null ? localFile.tempPath : item.path, (String)this.oldNames, this.baseName, (String)this.newNames);
                            if (localFile != null) {
                                // The moveBack result is not checked; the reported outcome comes
                                // from cRename alone.
                                localFile.moveBack(this);
                            }
                        }
                    }
                    this.finishProgress();
                    this.updateStatus(isShellRenameOK ? 1179648 : 1114112);
                    ArrayList<TaskRegistry.Task> messages = this.messages;
                    ZArchiverService service = this.service;
                    service.reportResult(this, isShellRenameOK, messages, null);
                    if (isShellRenameOK) {
                        // A successful rename notifies with code 3, where mode 0 uses 1.
                        service.notifyPathChanged(taskId, 3, null);
                    }
                }
            }
        }
    }
}
