package app.task;

import app.browse.ArchivePath;
import app.browse.ArchiveProvider;
import app.browse.Archives;
import app.fs.ShellFileSystem;
import app.shell.ShellSession;
import task.BackgroundTask;
import task.LifecycleHelper;

/**
 * Lists one archive path in the background and reports its size under the given index.
 */
public final class ActionTask extends BackgroundTask {
    public final int index;
    public final ArchivePath state;

    public ActionTask(ArchivePath path, int index) {
        this.index = index;
        state = path;
    }

    @Override
    public final int getPriority() {
        // The index also serves as the scheduling priority.
        return index;
    }

    @Override
    public final void cancel() {
        // On cancel at the root, re-applies the session's current work dir if the last provider is
        // a shell filesystem, then cancels as usual.
        if (state.isRoot()) {
            ArchiveProvider[] accessors = Archives.providers;
            ArchiveProvider provider = accessors[accessors.length - 1];
            if (provider instanceof ShellFileSystem) {
                ShellSession session = ((ShellFileSystem) provider).session;
                if (session != null) {
                    String workDir = session.workDir;
                    if (workDir != null) {
                        session.setWorkDir(workDir);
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
        Archives.FileInfo info = Archives.listArchive(state, this);
        // -1 marks that the listing returned no info.
        return info == null ? new DirectoryResult(index, -1L) : new DirectoryResult(index, info.size);
    }

}
