package app.task;

import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.fs.ShellFileSystem;
import app.shell.ShellSession;
import task.BackgroundTask;
import task.LifecycleHelper;

/**
 * Lists one archive path (or the named entries in it) in the background and reports its size and
 * file count under the given index.
 */
public final class ActionTask extends BackgroundTask {
    public final int index;
    public final ArchivePath state;
    /** Entries of the folder state to sum instead of the whole folder (Properties), or null. */
    public String[] names;

    public ActionTask(ArchivePath path, int index) {
        this.index = index;
        state = path;
    }

    @Override
    public final int getGroup() {
        return index;
    }

    @Override
    public final void cancel() {
        // On cancel at the root, sends the cancel label ("$C") to the shell file system's running
        // session, as OperationTracker.cancelTask does, then cancels as usual.
        if (state.isRoot()) {
            ArchiveProvider[] accessors = Archives.providers;
            ArchiveProvider provider = accessors[accessors.length - 1];
            if (provider instanceof ShellFileSystem) {
                ShellSession session = ((ShellFileSystem) provider).shell;
                if (session != null) {
                    String workDir = session.label;
                    if (workDir != null) {
                        session.writeLine(workDir);
                    }
                }
            }
        }
        super.cancel();
    }

    @Override
    public final int getTaskId() {
        return 3;
    }

    @Override
    public final LifecycleHelper.TaskResult doInBackground() {
        Archives.FileInfo info = names == null ? Archives.getInfo(state, this) : Archives.sumEntries(state, names, this);
        // -1 marks that the listing returned no info.
        return info == null ? new DirectoryResult(index, -1L, 0) : new DirectoryResult(index, info.size, info.fileCount);
    }

}
