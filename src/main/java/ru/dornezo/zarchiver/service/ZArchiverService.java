/*
 * Binder calls arrive as Stub methods that reserve a slot with newTaskId, fill in a task object
 * and hand it to startTask, which records it and starts its thread. The task threads report only
 * by posting Messages to handler, with the task id in what, the kind in arg1, a number in arg2 and
 * any payload in obj. handleMessage then works on the main thread: it updates the notifications,
 * sends the broadcast while hasListeners is set, frees the slot on MSG_DONE and stops the service
 * on MSG_IDLE. Overwrite questions block the task thread in askOverwrite on the answers monitor
 * until SetAnswer or cancelTask wakes it.
 */
package ru.dornezo.zarchiver.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.archive.FileRecord;
import app.archive.TaskRegistry.Task;
import app.archive.task.ArchiveCreateTask;
import app.archive.task.ArchiveDeleteTask;
import app.archive.task.ArchiveMkdirTask;
import app.archive.task.ArchiveExtractTask;
import app.archive.task.ArchiveRenameTask;
import app.archive.task.ArchiveTask;
import app.archive.task.FileOperationTask;
import app.archive.task.OpenEntryTask;
import app.browse.ArchivePath;
import app.device.DeviceFlags;
import app.fileops.OperationTracker;
import app.task.BitFlags;
import io.norvania.IoUtils;

import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.archiver.C2JBridge;

import xx.helldevs.hellarchiver.R;

/**
 * Runs the long file and archive jobs: each binder request becomes an app.archive.task thread in
 * a task slot (ids 1 to 4; 0 is the panel's archive listing in C2JBridge). What the tasks report
 * goes through handler to the progress notifications and, while a screen is bound, to it as
 * broadcasts of createIntent (AppReceiver).
 */
public class ZArchiverService extends Service implements Handler.Callback {
    /**
     * onStartCommand handles this action, reading the task id from the "iTaskID" extra.
     */
    public static final String ACTION_CANCEL = "ru.dornezo.zarchiver.service.cancel_task";
    public static final String ACTION_TASK = "ru.dornezo.zarchiver.service.task";

    /** handler message kinds (arg1), also the broadcasts' "iAction". */
    public static final int MSG_STATE = 1, MSG_TEXT = 2, MSG_TITLE = 3, MSG_PROGRESS = 4, MSG_ASK = 5,
            MSG_RESULT = 6, MSG_MESSAGE = 7, MSG_REFRESH = 8, MSG_OPEN = 9, MSG_DONE = 10, MSG_IDLE = 11;

    /** DeviceFlags.getFlags() as the screen hands it: the shell type is in the top byte. */
    public static int settings;
    /** DeviceFlags.getServiceOptions(): 1 ask on overwrite, 2 UTF-8 names, 4 keep the file time. */
    public static int options;
    /** The code page of names in archives, handed to the engine as option 1. */
    public static int libraryOption;

    /**
     * IsLock asks this registry; a path counts as locked when find returns a task.
     */
    public final TaskRegistry locks = new TaskRegistry();
    /**
     * Bound to the main looper, so handleMessage runs on the main thread whichever task thread
     * posts.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), this);
    /** True while a screen is bound; the broadcasts are sent only then. */
    public boolean hasListeners;

    /**
     * Indexed by task id. A slot is busy from startTask until the main thread handles that task's
     * MSG_DONE; newTaskId never hands out slot 0.
     */
    public final ArchiveTask[] tasks = new ArchiveTask[BitFlags.types.length];
    /**
     * The pending overwrite question of each task, guarded by the answers monitor; it is non-null
     * only while askOverwrite waits, which lets onBind ask it again and lets SetAnswer ignore
     * stray answers.
     */
    public final FileRecord[] questions = new FileRecord[BitFlags.types.length];
    /**
     * Also the monitor for questions and for the waits in askOverwrite; 0 means no answer yet.
     */
    public final int[] answers = new int[BitFlags.types.length];
    /** Slots handed out by newTaskId whose task has not been started yet. */
    private final boolean[] reserved = new boolean[BitFlags.types.length];
    /**
     * Set in onCreate; handleMessage uses it for every notification update.
     */
    public NotificationManager notificationManager;

    /**
     * Every bit of mask must be set: with options 2, hasOption(2) is true and hasOption(6) is
     * false.
     */
    public static boolean hasOption(int mask) {
        return (options & mask) == mask;
    }

    /** The service's broadcast for a task; AppReceiver reads "iTaskID", "iValue" and "iAction". */
    public static Intent createIntent(int taskId, int value) {
        // setPackage keeps the broadcast inside that package.
        Intent intent = new Intent(ACTION_TASK);
        intent.setPackage("ru.dornezo.zarchiver");
        intent.putExtra("iTaskID", taskId);
        intent.putExtra("iValue", value);
        return intent;
    }

    /** The menu label of a task type, as the lock message names it. */
    public static int getTaskCaption(int type) {
        // The 0x7F mask drops the top bit, so type 0x85 gives 5 and the extract label. Types with
        // no case of their own, such as 11 or 13, fall to the open label.
        switch (type & 0x7F) {
            case 1: case 5: return R.string.MENU_EXTRACT_TO;
            case 2: return R.string.MENU_TEST;
            case 3: return R.string.MENU_COMPRESS_TO;
            case 4: return R.string.MENU_COPY;
            case 6: case 8: return R.string.MENU_DELETE;
            case 7: return R.string.MENU_ADD_FILES;
            case 9: return R.string.MENU_RENAME;
            case 10: return R.string.MENU_CUT;
            case 12: return R.string.MENU_NEW_FOLDER;
            case 14: return R.string.MENU_INSTALL;
            default: return R.string.MENU_OPEN;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Until a screen hands its settings over, the saved ones apply.
        DeviceFlags.load(this, false, null);
        // SetSettings overwrites these three statics once a screen binds.
        settings = DeviceFlags.getFlags();
        options = DeviceFlags.options;
        libraryOption = DeviceFlags.archiveOptions;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // hasListeners is always read and written under the service's own monitor, the one the
        // synchronized methods also use.
        synchronized (this) {
            hasListeners = true;
        }
        // A question asked while no screen listened is asked again now.
        synchronized (answers) {
            // Every slot is checked, slot 0 included; each pending record goes out again as
            // MSG_ASK, and MSG_ASK is broadcast only while hasListeners is set.
            for (int i = 0; i < questions.length; i++)
                if (questions[i] != null)
                    handler.obtainMessage(i, MSG_ASK, 0, questions[i]).sendToTarget();
        }
        // Every bind gets the same Stub instance.
        return binder;
    }

    @Override
    public void onRebind(Intent intent) {
        // The system calls onRebind only because onUnbind returns true.
        onBind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The flag is cleared before checkIdle, so the idle check sees no screen and stops the
        // service if no task is held either.
        synchronized (this) {
            hasListeners = false;
        }
        checkIdle();
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The Cancel action of a progress notification.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
            cancelTask(intent.getIntExtra("iTaskID", -1));
        // Any start command, the cancel one included, ends with an idle check, so a service
        // started with nothing running stops again.
        checkIdle();
        return START_NOT_STICKY;
    }

    /** A free task slot, or -1 when all are busy. */
    public final synchronized int newTaskId() {
        // The scan starts at 1. The reservation marks the slot between this call and startTask, so
        // two binder calls made at the same moment never get the same id.
        for (int i = 1; i < tasks.length; i++)
            if (tasks[i] == null && !reserved[i]) {
                reserved[i] = true;
                return i;
            }
        return -1;
    }

    /**
     * The task's taskId must come from newTaskId. This clears the reservation, resets the task
     * flags and stores the label that the progress notification and the result message use.
     */
    public final synchronized void startTask(ArchiveTask task) {
        int id = task.taskId;
        tasks[id] = task;
        reserved[id] = false;
        BitFlags.taskFlags[id] = 0;
        BitFlags.labels[id] = getString(getTaskCaption(task.type));
        task.start();
    }

    public final void cancelTask(int taskId) {
        // Ids outside the array are ignored, such as the -1 that onStartCommand passes when the
        // intent has no id.
        if (taskId < 0 || taskId >= tasks.length)
            return;
        // 0xF is the value that askOverwrite's loop and the MSG_RESULT case test in
        // BitFlags.states as cancelled; the native engine gets the same 15 only when its library
        // is loaded.
        BitFlags.setState(this, taskId, 0xF);
        BitFlags.taskFlags[taskId] |= 0xF;
        if (C2JBridge.loaded)
            C2JBridge.cSetStatus(taskId, 15);
        // A shell task's session is told too (ArchiveTask.getSession sets its mode to the id).
        OperationTracker.cancelTask(taskId);
        // Wakes a task blocked in askOverwrite; it then sees the cancelled state and returns 8.
        synchronized (answers) {
            answers.notifyAll();
        }
    }

    // ---- called by the task threads

    public final void setTaskState(int taskId, int state) {
        // Only state 3 reaches the screen; handleMessage drops every other state.
        handler.obtainMessage(taskId, MSG_STATE, state).sendToTarget();
    }

    public final void updateProgress(int taskId, int percent) {
        // The percent goes in arg2; the -1 in obj becomes the broadcast's "iSpeed".
        handler.obtainMessage(taskId, MSG_PROGRESS, percent, Integer.valueOf(-1)).sendToTarget();
    }

    public final void updateFileName(int taskId, String text) {
        handler.obtainMessage(taskId, MSG_TEXT, 0, text).sendToTarget();
    }

    public final void setTaskTitle(int taskId, String title) {
        handler.obtainMessage(taskId, MSG_TITLE, 0, title).sendToTarget();
    }

    public final void postMessage(int taskId, int code, String text) {
        handler.obtainMessage(taskId, MSG_MESSAGE, code, text).sendToTarget();
    }

    /** The task's result; messages (may be null) are what the errors dialog lists. */
    public final void reportResult(ArchiveTask task, boolean ok, ArrayList<Task> messages, Object extra) {
        // ok goes into arg2 as 1 or 0; an extra that is not Serializable is dropped.
        Message msg = handler.obtainMessage(task.taskId, MSG_RESULT, ok ? 1 : 0, messages);
        // What the task found out (a test's ArchiveInfo[]) goes along as "aInfo".
        if (extra instanceof Serializable)
            msg.getData().putSerializable("aInfo", (Serializable) extra);
        msg.sendToTarget();
    }

    /** A folder the task changed: kind 1 the target, 2 the source, 3 renamed; null path = the current one. */
    public final void notifyPathChanged(int taskId, int kind, ArchivePath path) {
        // The kind goes into arg2 and so into the broadcast's "iValue".
        handler.obtainMessage(taskId, MSG_REFRESH, kind, path).sendToTarget();
    }

    public final void openExtracted(int taskId, ArchivePath path, int flags) {
        handler.obtainMessage(taskId, MSG_OPEN, flags, path).sendToTarget();
    }

    public final void onTaskDone(int taskId, int code) {
        // The slot is freed only when the main thread handles this message, not when it is posted.
        handler.obtainMessage(taskId, MSG_DONE, code).sendToTarget();
    }

    public final void checkIdle() {
        // Posted with task id 0; handleMessage decides on the main thread whether to stop.
        handler.obtainMessage(0, MSG_IDLE, 0).sendToTarget();
    }

    /**
     * Asks the screen whether an existing file may be replaced and waits for SetAnswer: answer bits
     * of C2JBridge.jAskOverwrite. A cancelled task gets 8 (cancel).
     */
    public final int askOverwrite(int taskId, FileRecord record) {
        // Runs on the task thread and blocks it. The record is stored before the message is
        // posted, so a screen that binds while the thread waits still gets the question from
        // onBind.
        synchronized (answers) {
            questions[taskId] = record;
            answers[taskId] = 0;
            handler.obtainMessage(taskId, MSG_ASK, 0, record).sendToTarget();
            try {
                // The loop guards against wakeups for other tasks, since notifyAll wakes every
                // waiter. An answer of 0 counts as none, so SetAnswer(2, 0) leaves task 2 waiting.
                while (answers[taskId] == 0 && (BitFlags.states[taskId] & 0xF) != 0xF)
                    answers.wait();
            } catch (InterruptedException e) {
                // The interrupt flag is set again and the wait ends; with no answer given the task
                // gets 8.
                Thread.currentThread().interrupt();
            }
            int answer = answers[taskId];
            // Clearing the question makes later SetAnswer calls for this task do nothing and stops
            // onBind from asking it again.
            questions[taskId] = null;
            answers[taskId] = 0;
            return answer == 0 ? 8 : answer;
        }
    }

    // ---- main thread

    private void send(Intent intent) {
        // Only the flag is read under the lock; the broadcast is sent outside it.
        synchronized (this) {
            if (!hasListeners)
                return;
        }
        sendBroadcast(intent);
    }

    private Intent activityIntent() {
        return new Intent(this, ZArchiver.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Each kind starts from the same intent: what is the task id, arg2 becomes "iValue" and
        // arg1 becomes "iAction".
        int taskId = msg.what;
        Intent intent = createIntent(taskId, msg.arg2);
        intent.putExtra("iAction", msg.arg1);
        switch (msg.arg1) {
            case MSG_STATE: {
                // 3: the task runs; it gets its progress notification (the first keeps the
                // service in the foreground) and the screen a progress dialog.
                if (msg.arg2 != 3)
                    return true;
                // newProgress is called for each running task; the result's id decides whether it
                // is shown here.
                ServiceNotification n = ServiceNotification.newProgress(this, taskId, BitFlags.labels[taskId], activityIntent());
                if (n.id != 69)
                    n.show(notificationManager);
                intent.putExtra("iType", (int) BitFlags.types[taskId]);
                break;
            }
            case MSG_PROGRESS: {
                // Tasks with no progress notification still get their broadcast; the percent text
                // is set only on API 24 and later.
                ServiceNotification n = ServiceNotification.notifications.get(taskId);
                if (n != null) {
                    n.builder.setProgress(100, msg.arg2, false);
                    if (Build.VERSION.SDK_INT >= 24)
                        n.builder.setContentText(msg.arg2 + "%");
                    notificationManager.notify(n.id, n.build());
                }
                intent.putExtra("iSpeed", (Integer) msg.obj);
                break;
            }
            case MSG_TEXT:
                // MSG_TEXT updates the notification and the screen, while MSG_TITLE below goes
                // only to the screen.
                ServiceNotification.updateProgressText(notificationManager, taskId, (String) msg.obj);
                intent.putExtra("sText", (String) msg.obj);
                break;
            case MSG_TITLE:
                intent.putExtra("sText", (String) msg.obj);
                break;
            case MSG_MESSAGE:
                // The message is shown directly and nothing is broadcast; the code in arg2 is not
                // used.
                ZApp.showMessage((String) msg.obj);
                return true;
            case MSG_ASK:
                intent.putExtra("record", (FileRecord) msg.obj);
                break;
            case MSG_RESULT: {
                @SuppressWarnings("unchecked")
                ArrayList<Task> messages = (ArrayList<Task>) msg.obj;
                boolean cancelled = (BitFlags.states[taskId] & 0xF) == 0xF;
                boolean listening;
                synchronized (this) {
                    listening = hasListeners;
                }
                // Only when no screen listens: the task failed (ok 0) or left messages. For
                // example, ok 1 with two messages and no cancel gives a notification with the
                // error text; ok 1 with no messages gives none.
                if (!listening && (msg.arg2 == 0 || messages != null && !messages.isEmpty())) {
                    String text = getString(cancelled ? R.string.MES_CANCEL_PROCES : R.string.MES_END_WITH_ERROR);
                    ServiceNotification.newMessage(this, taskId, BitFlags.labels[taskId], text, 0, activityIntent())
                            .show(notificationManager);
                }
                intent.putExtra("bCancel", cancelled);
                // peekData avoids making an empty bundle; when reportResult stored one, it holds
                // "aInfo".
                if (msg.peekData() != null)
                    intent.putExtras(msg.peekData());
                if (messages != null)
                    intent.putParcelableArrayListExtra("aMessages", messages);
                break;
            }
            case MSG_REFRESH:
            case MSG_OPEN:
                intent.putExtra("path", (ArchivePath) msg.obj);
                break;
            case MSG_DONE:
                // The only place a slot is freed; until then newTaskId skips it even though the
                // thread may have ended.
                ServiceNotification.dismiss(notificationManager, this, taskId);
                synchronized (this) {
                    tasks[taskId] = null;
                }
                break;
            case MSG_IDLE:
                synchronized (this) {
                    // The service stays while a screen is bound or any slot holds a task.
                    if (hasListeners)
                        return true;
                    for (ArchiveTask task : tasks)
                        if (task != null)
                            return true;
                }
                stopSelf();
                return true;
        }
        // Every kind that reaches here is broadcast, and send drops it when no screen is bound.
        send(intent);
        return true;
    }

    /**
     * Its methods run on the calling thread for an in-process caller, or on a binder thread
     * otherwise, hence the locking in the methods they call.
     */
    public final ArchiverServiceConnect.Stub binder = new ArchiverServiceConnect.Stub() {
        @Override
        public void SetSettings(int flags, int options, int archiveOptions) {
            // The parameter options shadows the static field, so all three are written through the
            // class name; the new values hold for every task.
            ZArchiverService.settings = flags;
            ZArchiverService.options = options;
            ZArchiverService.libraryOption = archiveOptions;
        }

        @Override
        public void ArchiveAddFiles(String archiveName, ArchivePath archive, String options, String files, ArchivePath source, int flags) {
            // When all slots are busy the request is dropped without any report to the screen; the
            // same holds for every method below.
            int id = newTaskId();
            if (id < 0)
                return;
            // Adding files uses the rename task in mode 0, with the file string and the source
            // folder each wrapped in a one-item list.
            ArchiveRenameTask task = new ArchiveRenameTask(ZArchiverService.this, id, 0);
            task.setTarget(archive);
            // In mode 0 the "name" is the engine's option string.
            task.setNameAndIndex(flags, options);
            ArrayList<String> names = new ArrayList<>(1);
            names.add(files);
            ArrayList<ArchivePath> sources = new ArrayList<>(1);
            sources.add(source);
            task.newNames = names;
            task.oldNames = sources;
            startTask(task);
        }

        @Override
        public void ArchiveCompress(List<ArchivePath> archives, List<String> names, String options, ArchivePath dest, int flags) {
            int id = newTaskId();
            if (id < 0)
                return;
            ArchiveCreateTask task = new ArchiveCreateTask(ZArchiverService.this, id);
            // The lists are copied into new ArrayLists, so the caller's later changes don't reach
            // the running task.
            task.items = new ArrayList<>(archives);
            task.names = new ArrayList<>(names);
            task.options = options;
            task.dest = dest;
            task.flags = flags;
            startTask(task);
        }

        @Override
        public void ArchiveRename(ArchivePath archive, String options, String oldName, String newName, int flags) {
            int id = newTaskId();
            if (id < 0)
                return;
            ArchiveRenameTask task = new ArchiveRenameTask(ZArchiverService.this, id, 1);
            task.setTarget(archive);
            // In mode 1 the "name" is the engine's option string.
            task.setNameAndIndex(flags, options);
            task.baseName = oldName;
            task.newNames = newName;
            startTask(task);
        }

        @Override
        public void ArchiveNewFolder(ArchivePath archive, String options, String name, int flags) {
            int id = newTaskId();
            if (id < 0)
                return;
            ArchiveMkdirTask task = new ArchiveMkdirTask(ZArchiverService.this, id);
            task.item = archive;
            // The engine's option string, with the inner folder.
            task.extractDir = options;
            task.dirName = name;
            task.isDir = true;
            task.flags = flags;
            startTask(task);
        }

        @Override
        public void ArchiveDelete(ArchivePath archive, String options, String files, int flags) {
            int id = newTaskId();
            if (id < 0)
                return;
            ArchiveDeleteTask task = new ArchiveDeleteTask(ZArchiverService.this, id);
            task.item = archive;
            task.options = options;
            task.files = files;
            task.flags = flags;
            startTask(task);
        }

        @Override
        public void ArchiveExtract(String archiveName, ArchivePath archive, String options, String files, ArchivePath dest, int flags) {
            // archiveName is not passed on; archiveNames becomes null and each argument becomes a
            // one-item list.
            ArchiveExtractMulti(null, Collections.singletonList(archive), Collections.singletonList(options),
                    Collections.singletonList(files), Collections.singletonList(dest), flags);
        }

        @Override
        public void ArchiveExtractMulti(List<String> archiveNames, List<ArchivePath> archives, List<String> options, List<String> files, List<ArchivePath> dests, int flags) {
            // An empty request reserves no slot.
            if (archives.isEmpty())
                return;
            int id = newTaskId();
            if (id < 0)
                return;
            // Without destination folders the archives are tested.
            ArchiveExtractTask task = new ArchiveExtractTask(ZArchiverService.this, id, dests == null || dests.get(0) == null);
            task.archives = new ArrayList<>(archives);
            // Lists given as null stay null in the task.
            task.options = options == null ? null : new ArrayList<>(options);
            task.files = files == null ? null : new ArrayList<>(files);
            task.dests = dests == null ? null : new ArrayList<>(dests);
            task.flags = flags;
            startTask(task);
        }

        @Override
        public boolean IsLock(ArchivePath path, int mode) {
            return locks.find(mode, -1, 0, TaskRegistry.keyOf(path)) != null;
        }

        @Override
        public void ArchiveOpenFile(String name, ArchivePath archive, String options, String fragment, int flags) {
            int id = newTaskId();
            if (id < 0)
                return;
            // The entry alone goes into the temp folder, a copy there replaced, and opens from there.
            ArchiveExtractTask task = new ArchiveExtractTask(ZArchiverService.this, id, false);
            task.archives = Collections.singletonList(archive);
            task.options = Collections.singletonList(options + "\\-y");
            task.dests = Collections.singletonList(new ArchivePath(IoUtils.getTempDir()));
            task.flags = flags;
            // The file the entry becomes in the temp folder, built from name, which therefore must
            // be the entry's file name.
            task.opened = new ArchivePath(IoUtils.getTempDir() + "/" + name);
            startTask(task);
        }

        @Override
        public void PluginOpenFile(ArchivePath path, int flags) {
            int id = newTaskId();
            if (id < 0)
                return;
            OpenEntryTask task = new OpenEntryTask(ZArchiverService.this, id);
            task.file = path;
            task.flags = flags;
            startTask(task);
        }

        @Override
        public void FileCopy(List<ArchivePath> files, ArchivePath dest, boolean move, int flags) {
            int id = newTaskId();
            if (id < 0)
                return;
            // The move flag goes to the constructor and the destination folder into the field
            // named archive.
            FileOperationTask task = new FileOperationTask(ZArchiverService.this, move, id);
            task.files = new ArrayList<>(files);
            task.archive = dest;
            task.flags = flags;
            startTask(task);
        }

        @Override
        public void SetAnswer(int taskId, int answer) {
            synchronized (answers) {
                // An answer counts only for a valid id with a question pending; otherwise no
                // waiting thread is woken.
                if (taskId >= 0 && taskId < questions.length && questions[taskId] != null) {
                    answers[taskId] = answer;
                    answers.notifyAll();
                }
            }
        }

        @Override
        public void CancelTask(int taskId) {
            // Same path as the notification's Cancel action.
            cancelTask(taskId);
        }
    };
}
