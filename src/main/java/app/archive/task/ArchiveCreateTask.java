/*
 * Builds one or more archives from entries named relative to a destination directory. execute
 * checks the request and lets processSingle and canProcessNames stop it. For each target archive
 * it compresses, either with a shell archiver command or with the native C2JBridge compressor,
 * optionally writing to a temp directory or a sibling .tN name and then swapping the result into
 * place. With flag 4, a successful native run then deletes the named sources, sparing any item
 * that lies inside them. Progress, messages and cancellation come from ArchiveTask, and the
 * outcome is reported to the service once, after the loop.
 */
package app.archive.task;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.apk.FileAttributes;
import app.archive.NameLists;
import app.archive.TaskRegistry;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.archive2.ArchiveMover;
import app.archive2.FileRemover;
import app.archive2.ShellLister;
import app.fileops.OperationTracker;
import app.fileops.TempDirectory;
import app.fileops.FileTransfer;
import app.shell.ShellSession;
import app.task.BitFlags;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.service.ZArchiverService;
import storage.StorageUtils;

public final class ArchiveCreateTask extends ArchiveTask {
    /**
     * Archives to create; each element's path is the output file. With several items, item i
     * receives only names[i].
     */
    public List<ArchivePath> items;
    /**
     * Entries to add. A name starting with "/" is absolute; any other name is relative to dest.
     * With flag 4, the same paths are the trees deleted after compression.
     */
    public List<String> names;
    /**
     * Option string passed unchanged to the native compressor. The shell branch first strips the
     * "\-m0=FLZMA2" token. A "\-v" token makes the deletion check look at the ".001" file.
     */
    public String options;
    /**
     * Working directory: the shell branch cds into it and the native branch receives its path, so
     * relative names resolve against it.
     */
    public ArchivePath dest;

    public ArchiveCreateTask(ZArchiverService service, int taskId) {
        super(service, (byte) 3, taskId);
    }

    @Override
    public final void execute() {
        List<ArchivePath> items = this.items;
        ZArchiverService service = this.service;
        // More than one item needs exactly one name per item; a single item may take any number of
        // names, which all go into that one archive. A failed check falls to the else branch,
        // which reports success with no messages.
        if (items != null && !items.isEmpty() && this.names != null && this.dest != null
            && (this.items.size() <= 1 || this.items.size() == this.names.size())) {
            // cmdc is only forwarded to canProcessNames; it becomes 4 when sources will be
            // deleted.
            int cmdc = hasFlag(4) ? 4 : 3;
            for (ArchivePath item : this.items) {
                // An item rejected by processSingle ends execute at once, without reporting a
                // result or processing later items.
                if (this.processSingle(item, true)) {
                    continue;
                }
                return;
            }
            if (!this.canProcessNames(this.dest, this.names, cmdc, 1)) {
                return;
            }
            ArchivePath[] exceptions;
            // Items collected here are passed to deleteTreeExcept, so an archive written inside a
            // source folder survives the deletion of that folder.
            if (hasFlag(4)) {
                ArrayList<ArchivePath> list = new ArrayList<>(this.items.size());
                String dest = BitFlags.withTrailingSlash(this.dest.getRealPath());
                for (ArchivePath item : this.items) {
                    String src = item.getRealPath();
                    // Example: dest "/sdcard/work" becomes "/sdcard/work/" and name "docs" gives
                    // the prefix "/sdcard/work/docs/". That prefix matches an item at
                    // "/sdcard/work/docs/a.zip" but, because of the trailing slash, not one at
                    // "/sdcard/work/docs2/a.zip".
                    for (String string : this.names) {
                        // the source contains the new archive, so it must not be deleted
                        if (!src.startsWith((string.startsWith("/") ? "" : dest) + string + "/")) continue;
                        list.add(item);
                        break;
                    }
                }
                if (list.size() > 0) {
                    // An empty match list becomes null, so hasExcepts later evaluates to false.
                    exceptions = list.toArray(new ArchivePath[0]);
                } else {
                    exceptions = null;
                }
            } else {
                exceptions = null;
            }
            boolean all = true;
            int taskId = this.taskId;
            int objectCount = this.items.size();
            // Each pass builds one archive. 'all' can only turn false, so one failed item marks
            // the whole task failed while later items still run. Cancellation and a library load
            // failure are the cases that stop the loop.
            for (int i = 0; i < objectCount; ++i) {
                ArchivePath item = this.items.get(i);
                String path = item.path;
                String resolvedName;
                if (this.items.size() > 1) {
                    // The title gets a counter such as "b.zip (2/3)" and is stored in
                    // C2JBridge.taskTitles as well as sent to the service.
                    service.setTaskTitle(taskId, C2JBridge.taskTitles[taskId] = item.getDisplayName() + " (" + (i + 1) + "/" + this.items.size() + ")");
                    // In a multi-item run each archive takes only its own name, prefixed with a
                    // backslash; a single archive takes every name through NameLists.join.
                    resolvedName = "\\" + this.names.get(i);
                } else {
                    resolvedName = NameLists.join(this.names);
                }
                TaskRegistry.createTask(taskId, false, path);
                if (this.isCancelled()) {
                    all = false;
                } else if (this.hasFlag(1)) {
                    String zipPath;
                    findTempName: {
                        // With flag 2, the archive is written to the first free sibling name from
                        // path.t0 to path.t99, where free means the listing fails or comes back
                        // empty. If all 100 are taken, or flag 2 is off, it is written straight to
                        // path. Example: with a.zip.t0 present and a.zip.t1 absent, a.zip.t1 is
                        // used.
                        if (this.hasFlag(2)) {
                            ShellSession session = this.getSession();
                            ArrayList list = new ArrayList();
                            for (int t = 0; t < 100; t++) {
                                zipPath = path + ".t" + t;
                                list.clear();
                                if (!ShellLister.listFiles(session, list, zipPath, 5, true) || list.isEmpty()) {
                                    break findTempName;
                                }
                            }
                        }
                        zipPath = path;
                    }
                    ShellSession session = this.getSession();
                    String options = this.options;
                    String destPath = this.dest.path;
                    ArrayList<ShellSession> sessions = OperationTracker.activeTasks;
                    boolean isCompressOK;
                    // A session that is not ready fails this item without registering or running
                    // anything.
                    if (!session.isReady()) {
                        isCompressOK = false;
                    } else {
                        OperationTracker.register(session);
                        String archivePath = BitFlags.normalizePath(zipPath);
                        String workDir = BitFlags.normalizePath(destPath);
                        String shellOptions = options.replace("\\-m0=FLZMA2", "");
                        // When resolvePath returns a non-null state, that state is handed back
                        // with false after the command. register and unregister bracket the run
                        // the same way.
                        String mountState = OperationTracker.resolvePath(session, archivePath, true);
                        String args = OperationTracker.quotePath(shellOptions);
                        String files = OperationTracker.quotePath(resolvedName);
                        // Each embedded single quote is rewritten as '\'' so every path stays one
                        // single-quoted shell word. The cd runs first so the relative names in
                        // files resolve against the destination, and one readLine follows it
                        // before the archive command.
                        if (session.run("cd '" + workDir.replace("'", "'\\''") + "'")) {
                            session.readLine(false);
                            // The item counts as compressed only if the command ran and
                            // BitFlags.getResultCode reports 2.
                            isCompressOK = session.run(BitFlags.sevenZipBinary() + " a '" + archivePath.replace("'", "'\\''") + "' " + args + " -- " + files)
                                    && BitFlags.getResultCode(session) == 2;
                        } else {
                            isCompressOK = false;
                        }
                        if (mountState != null) {
                            OperationTracker.resolvePath(session, mountState, false);
                        }
                        OperationTracker.unregister(session);
                    }
                    all = isCompressOK && all;
                    // When a temporary name was used, success copies or moves it onto path, and
                    // any return of -1 or higher counts as success. Failure removes the temporary
                    // file.
                    if (!zipPath.equals(path)) {
                        if (all) {
                            all = ArchiveMover.copyOrMove(this.getSession(), true, 17, true, zipPath, path) >= -1;
                        } else {
                            FileRemover.removePath(this.getSession(), zipPath, false);
                        }
                    }
                } else {
                    // If the native library cannot be loaded, the loop stops, the remaining items
                    // are skipped, and the result is reported as failed below.
                    if (!this.initLibrary()) {
                        all = false;
                        break;
                    }
                    // A temp directory, when one is created, takes priority over the .tN sibling
                    // names, and its copy is moved back after compression.
                    TempDirectory tempDir = TempDirectory.createTempDir(item, true);
                    String zipPath;
                    findTempName: {
                        if (tempDir != null) {
                            BitFlags.taskFlags[taskId] |= 0xFFFFFF80;
                            zipPath = tempDir.tempPath;
                        } else {
                            // Same .t0 to .t99 search as the shell branch, but each name is probed
                            // with childExists on the normalized path.
                            if (this.hasFlag(2)) {
                                String basePath = BitFlags.normalizePath(path);
                                ArchiveFile baseFile = ArchiveFile.fileFor(new ArchivePath(BitFlags.normalizePath(path)));
                                for (int t = 0; t < 100; t++) {
                                    if (!baseFile.childExists(basePath + ".t" + t)) {
                                        zipPath = path + ".t" + t;
                                        break findTempName;
                                    }
                                }
                            }
                            zipPath = path;
                        }
                    }
                    all = C2JBridge.cCompress(taskId, zipPath, this.options, resolvedName, this.dest.path) && all;
                    // Source deletion runs only after a successful native run that queued no
                    // messages.
                    if (this.hasFlag(4) && all && !this.hasMessages()) {
                        ArchivePath archive = tempDir == null ? item : tempDir.tempHandle;
                        // For a split archive (options containing "\-v") the check looks at the
                        // first volume, item.path + ".001".
                        if (this.options.contains("\\-v")) {
                            archive = new ArchivePath(item.scheme, item.path + ".001");
                        }
                        ArchiveFile localFile = ArchiveFile.fileFor(archive);
                        // The output must exist and be larger than 200 bytes before any source is
                        // deleted; a missing or tiny output leaves the sources alone.
                        boolean isArchiveChanged = localFile.exists() && localFile.length() > 200L;
                        if (isArchiveChanged) {
                            ArchivePath[] excepts;
                            // When a .tN name is in use and exceptions already exist, the
                            // temporary file is added to them so the deletion cannot remove it
                            // before it is renamed.
                            if (exceptions != null && this.hasFlag(2) && tempDir == null) {
                                excepts = Arrays.copyOf(exceptions, exceptions.length + 1);
                                excepts[excepts.length - 1] = new ArchivePath(zipPath);
                            } else {
                                excepts = exceptions;
                            }
                            int end;
                            // A single archive deletes every name; in a multi-item run item i
                            // deletes only names[i]. Example: with 3 items, i = 1 gives the range
                            // [1, 2).
                            if (i == 0 && this.items.size() == 1) {
                                end = this.names.size();
                            } else {
                                end = i + 1;
                            }
                            // Attributes are refreshed after each deletion only when dest is a
                            // file and StorageUtils.getAccessLevel returns 1.
                            boolean tmpl = this.dest.isFile() && StorageUtils.getAccessLevel(this.dest) == 1;
                            boolean hasExcepts = excepts != null && excepts.length != 0;
                            for (int idx = i; idx < end && !isCancelled(); ++idx) {
                                String name = this.names.get(idx);
                                ArchivePath source = name.startsWith("/") ? new ArchivePath(name) : new ArchivePath(name, this.dest);
                                ArchiveFile localFile2 = ArchiveFile.fileFor(source);
                                if (localFile2.exists()) {
                                    FileTransfer.deleteTreeExcept(this, localFile2, excepts);
                                    if (tmpl) {
                                        FileAttributes.updateAttributes(source.path, localFile2.isDirectory(), hasExcepts);
                                    }
                                }
                            }
                        }
                    }
                    if (tempDir != null) {
                        // A failed moveBack logs a message but does not change the result.
                        if (!tempDir.moveBack(this)) {
                            TaskRegistry.addMessage(taskId, 0, "Failed to move archive to destination");
                        }
                    } else if (!zipPath.equals(path)) {
                        ArchivePath tempFile = new ArchivePath(zipPath);
                        try {
                            // On success the original item is deleted and the temp file is renamed
                            // to the item's display name; on failure only the temp file is
                            // removed. An IOException queues a message but leaves 'all' unchanged.
                            if (all) {
                                ArchiveFile.fileFor(item).delete();
                                ArchiveFile.fileFor(tempFile).rename(item.getDisplayName());
                            } else {
                                ArchiveFile.fileFor(tempFile).delete();
                            }
                        }
                        catch (IOException e) {
                            TaskRegistry.addMessage(taskId, 0, "Failed to rename output file to original");
                        }
                    }
                }
                // Progress is closed for every item, including a cancelled or failed one, before
                // the cancel check ends the loop.
                this.finishProgress();
                if (this.isCancelled()) break;
                // Items with access level 1 that are on shared storage get setAttributes(path,
                // false).
                if (StorageUtils.getAccessLevel(this.items.get(i)) == 1) {
                    ArchivePath lockedItem = this.items.get(i);
                    if (FileAttributes.isOnSharedStorage(lockedItem)) {
                        FileAttributes.setAttributes(lockedItem.path, false);
                    }
                }
            }
            // The status code depends only on 'all'. Messages gathered across all items go with
            // the report, and notifyPathChanged is sent even when some items failed.
            this.updateStatus(all ? 1179648 : 1114112);
            service.reportResult(this, all, this.messages, null);
            service.notifyPathChanged(taskId, 1, null);
        } else {
            this.updateStatus(1179648);
            service.reportResult(this, true, null, null);
        }
    }

    /**
     * Size and file-name callbacks are accepted and ignored by this task.
     */
    @Override
    public final void onSize(long contentSize) {
    }

    @Override
    public final void onFileName(String contentFileName) {
    }
}
