/*
 * Runs one background operation on its own thread and keeps the task's shared state in static
 * arrays indexed by taskId: BitFlags.types, states and labels, and C2JBridge.progress and
 * fileNames. The constructor publishes type and status there and resets the engine slot. run()
 * then takes a wake lock, marks the task running, calls the subclass execute() and reports a
 * failed result when none was produced. It finally closes the session, releases the wake lock,
 * drops every lock entry held under taskId and frees the engine slot. Subclasses claim paths
 * through checkOrLock, canProcessAll or canProcessNames, which on conflict add a readable entry to
 * messages instead of locking.
 */
package app.archive.task;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import app.archive.TaskRegistry;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.shell.ShellSession;
import app.task.BitFlags;
import app.util2.TextHelper;

import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.service.ZArchiverService;

import xx.helldevs.hellarchiver.R;

/**
 * Base class for background file and archive tasks; run() is the task entry point.
 */
public abstract class ArchiveTask extends Thread implements ArchiveCallback {

    /**
     * Index into the shared BitFlags and C2JBridge arrays; the lock registry stores it too, and
     * run() removes registry entries by this value.
     */
    public final int taskId;
    /**
     * Copied into BitFlags.states once by the constructor; later changes made by updateStatus go
     * to that array, not to this field.
     */
    public int status;
    /**
     * Mirrored in BitFlags.types[taskId], where checkLock reads other tasks' types, so change it
     * through setType to keep both in step.
     */
    public byte type;
    /**
     * Bit set tested with hasFlag; with bit 1 set, run() requires a ready shell session before
     * calling execute().
     */
    public int flags;
    public final ZArchiverService service;
    /**
     * Per-item error entries handed to reportResult. Created on first use; the add methods stop
     * appending once it holds more than 100 entries, so it never exceeds 101.
     */
    public ArrayList<TaskRegistry.Task> messages;
    public long startTime;
    /**
     * Created lazily by getSession and closed by run() after execute() returns.
     */
    public ShellSession session;

    public ArchiveTask(ZArchiverService service, byte type, int taskId) {
        // No thread group and no Runnable, so the overridden run() is what executes; the stack
        // size requested is 0x200000 bytes (2 MiB).
        super(null, null, "za_task" + type, 0x200000);
        this.service = service;
        this.type = type;
        this.taskId = taskId;
        this.flags = 0;
        this.status = 0;
        this.session = null;

        // Publishes the task so other threads can read its type and state by id, for example
        // checkLock naming the operation of a conflicting task.
        BitFlags.types[taskId] = this.type;
        BitFlags.states[taskId] = this.status;

        // Resets whatever the engine holds for this id, since ids are reused by later tasks; run()
        // does the same at the end.
        C2JBridge.clearTask(taskId);
    }

    /**
     * Asks the registry for an entry that conflicts with this operation on the key of archivePath.
     * With none it returns true without locking anything. Otherwise it appends a message naming
     * the conflicting operation and returns false.
     */
    public final boolean checkLock(int operation, int sessionId, String displayName, ArchivePath archivePath) {
        ru.dornezo.zarchiver.service.TaskRegistry.TaskEntry conflictEntry = service.locks.find(operation, type, sessionId, ru.dornezo.zarchiver.service.TaskRegistry.keyOf(archivePath));
        if (conflictEntry == null) return true;

        String opName;
        // The low 7 bits of the conflicting task's type pick the label. For example, a conflict
        // with a copy task (type 4) gives MENU_COPY, and unlisted types show "-".
        switch (BitFlags.types[conflictEntry.id] & 0x7F) {
            case 1: case 5: opName = service.getString(R.string.MENU_EXTRACT_TO); break;
            case 3: opName = service.getString(R.string.MENU_COMPRESS_TO);       break;
            case 4: opName = service.getString(R.string.MENU_COPY);              break;
            case 6: case 8: opName = service.getString(R.string.MENU_DELETE);    break;
            case 7: opName = service.getString(R.string.MENU_ADD_FILES);         break;
            case 9: opName = service.getString(R.string.MENU_RENAME);            break;
            case 10: opName = service.getString(R.string.MENU_CUT);              break;
            case 12: opName = service.getString(R.string.MENU_NEW_FOLDER);       break;
            case 14: opName = service.getString(R.string.MENU_INSTALL);          break;
            default:  opName = "-";                                               break;
        }

        String errMsg;
        // When both the held entry and the requested operation are kind 1 or 2 (processSingle uses
        // 1 for extract and 2 otherwise), the archive-locked text is used. Any other pairing gets
        // the file-system text, which also shows the conflicting key.
        if ((conflictEntry.type == 2 || conflictEntry.type == 1)
                && (operation == 2 || operation == 1)) {
            errMsg = service.getString(R.string.MES_BACKGROUND_ARCHIVE_LOCKED, opName);
        } else {
            errMsg = service.getString(R.string.MES_BACKGROUND_FS_LOCKED, opName, conflictEntry.key);
        }

        // Without a caller-supplied name, the message is labelled with the last path element.
        if (displayName == null) displayName = BitFlags.getFileName(archivePath.path);
        addMessage(displayName, errMsg);
        return false;
    }

    /**
     * Locks first and only looks up the conflict when add refuses. If find then reports no
     * conflict, checkLock returns true although nothing was added.
     */
    public final boolean checkOrLock(int operation, int sessionId, String displayName, ArchivePath archivePath) {
        ru.dornezo.zarchiver.service.TaskRegistry locks = service.locks;
        if (locks.add(archivePath, operation, taskId, sessionId)) return true;
        return checkLock(operation, sessionId, displayName, archivePath);
    }

    /**
     * Fewer than 100 items are locked one by one and checking stops at the first conflict. Items
     * locked before it stay in the registry until run() clears this taskId.
     */
    public final boolean canProcessAll(String displayName, List<ArchivePath> items, int operation) {
        if (items.size() < 100) {
            for (ArchivePath item : items) {
                if (!checkOrLock(operation, 0, displayName, item)) return false;
            }
            return true;
        }
        // Large list — collapse to a single lock on the parent dir
        ArchivePath parent = items.get(0).getParent();
        // When the first item has no parent, nothing is checked or locked and the call returns
        // true.
        if (parent != null) {
            for (ArchivePath item : items) {
                // Items are only looked up here, with -1 in place of the task type, and never
                // locked individually. The single lock on the first item's parent stands for the
                // whole list.
                if (service.locks.find(operation, -1, 0, ru.dornezo.zarchiver.service.TaskRegistry.keyOf(item)) != null) {
                    checkLock(operation, 0, displayName, item);
                    return false;
                }
            }
            // The whole list is represented by one entry for the first item's parent, stored under
            // this taskId.
            service.locks.add(parent, operation, taskId, 0);
        }
        return true;
    }

    /**
     * Same two-tier scheme as canProcessAll for names under parentDir. The large-list lock goes on
     * parentDir itself, and sessionId is passed into each lock and message.
     */
    public final boolean canProcessNames(ArchivePath parentDir, List<String> names, int operation, int sessionId) {
        if (names.size() < 100) {
            for (String name : names) {
                if (!checkOrLock(operation, sessionId, name, new ArchivePath(name, parentDir))) return false;
            }
            return true;
        }
        for (String name : names) {
            ArchivePath child = new ArchivePath(name, parentDir);
            if (service.locks.find(operation, -1, 0, ru.dornezo.zarchiver.service.TaskRegistry.keyOf(child)) != null) {
                // Null makes checkLock label the message with the child's file name.
                checkLock(operation, sessionId, null, child);
                return false;
            }
        }
        service.locks.add(parentDir, operation, taskId, sessionId);
        return true;
    }

    /**
     * Loads the native library only when it is not yet loaded, but sets options 1 and 4 on every
     * successful call. On failure it reports a failed result itself: the ERROR_7Z_LIB message is
     * added to the registry task for taskId, which is then taken out and sent. Callers should stop
     * when it returns false.
     */
    public final boolean initLibrary() {
        if (C2JBridge.loaded || C2JBridge.load()) {
            C2JBridge.cSetOption(1, ZArchiverService.libraryOption);
            C2JBridge.cSetOption(4, ZArchiverService.hasOption(2) ? 1 : 0);
            return true;
        }
        String errorMsg = service.getString(R.string.ERROR_7Z_LIB);
        TaskRegistry.addMessage(taskId, 0, errorMsg);
        ArrayList<TaskRegistry.Task> resultList = new ArrayList<>(1);
        resultList.add(TaskRegistry.takeTask(taskId));
        service.reportResult(this, false, resultList, null);
        return false;
    }

    /**
     * Forwards both files' names, lengths and modification times to the engine and returns its
     * choice. Times go in whole seconds (milliseconds / 1000, cast to int). Any exception,
     * including a failed stat, yields 0.
     */
    public final int askOverwrite(ArchiveFile existing, ArchiveFile incoming) {
        try {
            return C2JBridge.jAskOverwrite(
                    taskId,
                    incoming.getDisplayName(), incoming.length(), (int) (incoming.lastModified() / 1000),
                    existing.getDisplayName(), existing.length(), (int) (existing.lastModified() / 1000));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Synchronized so that threads calling at the same time share one session. The top byte of the
     * settings word (settings >> 24) selects the session kind.
     */
    public final synchronized ShellSession getSession() {
        if (session == null) {
            session = ShellSession.create(ZArchiverService.settings >> 24);
            session.mode = taskId;
            session.label = "$C";
        }
        return session;
    }

    public final void addMessage(String displayName, String suberr) {
        if (messages == null) {
            messages = new ArrayList<>(1);
        } else if (messages.size() > 100) {
            return;
        }
        TaskRegistry.Task task = new TaskRegistry.Task(displayName);
        task.addMessage(0, suberr);
        messages.add(task);
    }

    public final void addResultMessage() {
        // Moves the registry's message task for this id into messages; when the registry has none,
        // nothing changes.
        TaskRegistry.Task task = TaskRegistry.takeTask(taskId);
        if (task == null) return;
        if (messages == null) {
            messages = new ArrayList<>(1);
        } else if (messages.size() > 100) {
            return;
        }
        messages.add(task);
    }

    /**
     * Turns the session's error output into one entry, one message per non-empty line. Nothing is
     * added when there is no session, no output or only blank lines.
     */
    public final void addSessionMessage(String displayName) {
        if (session == null) return;
        String errMsg = session.errorOutput;
        if (errMsg == null) return;
        if (messages == null) {
            messages = new ArrayList<>(1);
        } else if (messages.size() > 100) {
            return;
        }
        TaskRegistry.Task task = new TaskRegistry.Task(displayName);
        String[] parts = TextHelper.splitByChar(errMsg, '\n');
        for (String part : parts) {
            if (!part.isEmpty()) task.addMessage(0, part);
        }
        if (!task.messages.isEmpty()) messages.add(task);
    }

    /** Subclasses implement actual operation logic. */
    public abstract void execute();

    /** May be overridden — default is no-op. */
    @Override
    public void onFileName(String fileName) {
    }

    @Override
    public void onSize(long totalSize) {
    }

    @Override
    public final boolean isCancelled() {
        // Reads the shared state array on each call, so a state change made on another thread
        // stops loops that poll this.
        return BitFlags.hasFlag(BitFlags.states[taskId], 0xF);
    }

    public final boolean processSingle(ArchivePath archivePath, boolean isExtract) {
        return checkOrLock(isExtract ? 1 : 2, 0, null, archivePath);
    }

    public final boolean hasFlag(int flag) {
        // Every bit of flag must be set. For example, with flags 9, hasFlag(8) is true and
        // hasFlag(12) is false.
        return (flags & flag) == flag;
    }

    public final void setType(byte type) {
        this.type = type;
        BitFlags.types[taskId] = this.type;
    }

    public final boolean hasMessages() {
        return messages != null && !messages.isEmpty();
    }

    @Override
    public final void run() {
        updateStatus(0);
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock;
        if (pm != null) {
            // Before API 23 the permission is taken as present; from 23 on it is checked, and
            // without it the task runs with no wake lock.
            boolean hasPermission = Build.VERSION.SDK_INT < 23
                    || service.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED;
            if (hasPermission) {
                String tag = "ZArchiverTask[" + type + "]";
                // On devices whose lower-cased manufacturer string matches, the wake lock gets a
                // different tag; elsewhere the tag carries the task type.
                if (Build.VERSION.SDK_INT >= 23 && Build.MANUFACTURER != null && TextHelper.toLowerAscii(Build.MANUFACTURER).contains("huawei")) {
                    tag = "android.media.MediaPlayer";
                }
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
            } else {
                wakeLock = null;
            }
        } else {
            wakeLock = null;
        }

        // Timed at 18,000,000 ms (5 hours), so the lock lapses even if release is never reached.
        if (wakeLock != null) wakeLock.acquire(18000000L);
        String displayName = BitFlags.labels[taskId];
        updateStatus(0);
        service.setTaskState(taskId, 3);
        startTime = System.currentTimeMillis();

        // With flag 1 the task needs a ready session. Without one, execute() is skipped and the
        // task fails with a message.
        if (hasFlag(1) && !getSession().isReady()) {
            service.postMessage(taskId, 0, "Can't get root access");
            updateStatus(0x110000);
        } else {
            execute();
            // A 0x200000 state bit left by execute() is turned into 0x210000.
            if (BitFlags.hasFlag(BitFlags.states[taskId], 0x200000)) {
                updateStatus(0x210000);
            }
            // Covers execute() returning without a result, for example after a lock conflict:
            // failure is reported with whatever messages were collected.
            if (BitFlags.hasNoResult(taskId)) {
                service.reportResult(this, false, messages, null);
                updateStatus(0x110000);
            }
        }

        // Cleanup runs on every path through the branch above: the session is closed first, then
        // the wake lock is released.
        if (session != null) session.close();
        if (wakeLock != null) {
            try {
                // An exception from release is ignored, so the remaining cleanup still runs.
                wakeLock.release();
            } catch (RuntimeException e) {
            }
        }

        ru.dornezo.zarchiver.service.TaskRegistry locks = service.locks;
        int completedId = taskId;
        // Held on the registry so no lock check runs while this task's entries are removed. This
        // includes the parent-directory entries added by canProcessAll and canProcessNames.
        synchronized (locks) {
            ListIterator<ru.dornezo.zarchiver.service.TaskRegistry.TaskEntry> iterator = locks.tasks.listIterator();
            while (iterator.hasNext()) {
                ru.dornezo.zarchiver.service.TaskRegistry.TaskEntry entry = iterator.next();
                if (entry.id == completedId) {
                    iterator.remove();
                }
            }
        }

        C2JBridge.clearTask(taskId);
        // Done only after locks and engine state are freed, so the service sees a fully released
        // task before checkIdle.
        service.onTaskDone(taskId, 0);
        service.checkIdle();
    }

    /**
     * Ends one engine or shell run: the bar shows 100 before the next item, and the messages of
     * its TaskRegistry task go to the result.
     */
    public final void finishProgress() {
        addResultMessage();
        // Skips the update when the bar already shows 100.
        if (C2JBridge.progress[taskId] != 100) {
            C2JBridge.progress[taskId] = 100;
            service.updateProgress(taskId, 100);
        }
    }

    public final void updateStatus(int newStatus) {
        // Routes through BitFlags.setState with the service, which holds the state read by
        // isCancelled and run().
        BitFlags.setState(service, taskId, newStatus);
    }
}
