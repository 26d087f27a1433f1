package app.archive.task;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import app.archive.ArchiveInfo;
import app.archive.ArchiveState;
import app.archive.ArgFormatter;
import app.archive.TaskRegistry;
import app.browse.ArchivePath;
import app.task.BitFlags;
import app.util2.TextHelper;
import ru.dornezo.zarchiver.archiver.C2JBridge;
import ru.dornezo.zarchiver.service.ZArchiverService;

import xx.helldevs.hellarchiver.R;

/**
 * Extracts archives into folders, or tests them (type 2) when there are no folders. The lists go
 * by index as ArchiveExtractMulti hands them over. A path inside an archive stands for that entry,
 * which lands in the folder without its parent folders; entries of one archive picked together go
 * in one engine run. Entries the engine can't read for want of the right password are asked for
 * (PasswordDialog, titled with the error once a password failed) and tried again; the password
 * that worked is kept in ArchiveState.
 */
public final class ArchiveExtractTask extends ArchiveTask {
    public List<ArchivePath> archives;
    public List<String> options;
    /** Entry names per archive, each after a backslash; null or "" for the whole archive. */
    public List<String> files;
    /** Null, or null items, for a test. */
    public List<ArchivePath> dests;
    /** The extracted entry that opens when the task ends well, or null. */
    public ArchivePath opened;

    public ArchiveExtractTask(ZArchiverService service, int taskId, boolean test) {
        super(service, (byte) (test ? 2 : 1), taskId);
    }

    private ArchivePath destOf(int i) {
        return dests == null ? null : dests.get(i);
    }

    private static String innerPath(ArchivePath archive) {
        return archive.isArchive() ? BitFlags.relativePath(archive.fragment) : "";
    }

    private String entriesOf(int i) {
        String inner = innerPath(archives.get(i));
        String list = files == null || files.get(i) == null ? "" : files.get(i);
        return inner.isEmpty() ? list : list + "\\" + inner;
    }

    /** The engine options of item i: its own, the kept password, -z for an entry in a folder. */
    private String optionOf(int i) {
        ArchivePath archive = archives.get(i);
        String option = options == null || options.get(i) == null ? "" : options.get(i);
        if (!option.contains("\\-p") && ArchiveState.getInstance().hasValueFor(archive.path))
            option += "\\-p" + ArchiveState.getInstance().getValue(true);
        String inner = innerPath(archive);
        if (inner.indexOf('/') > 0)
            option += "\\-z" + BitFlags.getParentPath(inner);
        return option;
    }

    /**
     * The entries (each after a backslash) of the last run that failed with a wrong or missing
     * password (code 2), or null; the archive itself named means the whole run. With take they
     * leave the run's messages.
     */
    private String passwordFailures(String path, String entries, boolean take) {
        String failed = null;
        synchronized (TaskRegistry.class) {
            TaskRegistry.Task task = TaskRegistry.tasks == null ? null : TaskRegistry.tasks.get(taskId);
            if (task == null)
                return null;
            for (Iterator<TaskRegistry.TaskMessage> it = task.messages.iterator(); it.hasNext(); ) {
                TaskRegistry.TaskMessage message = it.next();
                if (message.code != 2)
                    continue;
                failed = (failed == null ? "" : failed) + (path.equals(message.text) ? entries : "\\" + message.text);
                if (take)
                    it.remove();
            }
        }
        return failed;
    }

    @Override
    public final void execute() {
        if (!initLibrary()) {
            updateStatus(0x110000);
            return;
        }
        boolean test = type == 2;
        boolean all = true;
        ArrayList<ArchiveInfo> infos = new ArrayList<>();
        int count = archives.size();
        for (int i = 0, next; i < count && !isCancelled(); i = next) {
            ArchivePath archive = archives.get(i);
            ArchivePath dest = destOf(i);
            String option = optionOf(i);
            StringBuilder list = new StringBuilder(entriesOf(i));
            for (next = i + 1; next < count && !list.toString().isEmpty() && archives.get(next).path.equals(archive.path)
                    && option.equals(optionOf(next)) && Objects.equals(dest, destOf(next)); next++)
                list.append(entriesOf(next));
            if (!checkOrLock(1, 1, null, new ArchivePath(archive.path)) || dest != null && !checkOrLock(3, 1, null, dest)) {
                all = false;
                continue;
            }
            String path = archive.path, entries = list.toString(), password = null;
            boolean ok;
            C2JBridge.archiveInfo[taskId] = null;
            while (true) {
                TaskRegistry.createTask(taskId, test, path);
                ok = test ? C2JBridge.cTest(taskId, path, option, entries)
                        : C2JBridge.cExtract(taskId, path, option, entries, dest.getRealPath());
                String failed = isCancelled() ? null : passwordFailures(path, entries, false);
                if (failed == null)
                    break;
                String typed = ArgFormatter.formatPassword(option.contains("\\-p") ? service.getString(R.string.ERROR_WRONG_PASSWORD) : null);
                // Cancel in the prompt ends the task as cancelled, without the password's error lines.
                if (typed == null) {
                    passwordFailures(path, entries, true);
                    service.cancelTask(taskId);
                }
                if (TextHelper.isNullOrEmpty(typed))
                    break;
                passwordFailures(path, entries, true);
                finishProgress();
                option = option.replaceAll("\\\\-p[^\\\\]*", "") + "\\-p" + typed;
                entries = failed;
                password = typed;
            }
            if (ok && password != null)
                ArchiveState.getInstance().set(path, password);
            if (ok && test && C2JBridge.archiveInfo[taskId] != null) {
                C2JBridge.archiveInfo[taskId].name = path;
                infos.add(C2JBridge.archiveInfo[taskId]);
            } else if (!ok && !isCancelled()) {
                // A failure the engine gave no reason for still gets a line.
                TaskRegistry.reportError(taskId, false);
            }
            finishProgress();
            all = all && ok;
        }
        all = all && !isCancelled() && !hasMessages();
        updateStatus(all ? 0x120000 : 0x110000);
        service.reportResult(this, all, messages, test ? infos.toArray(new ArchiveInfo[0]) : null);
        if (opened != null && all)
            service.openExtracted(taskId, opened, flags & 8);
        else if (!test)
            service.notifyPathChanged(taskId, 1, null);
    }
}
