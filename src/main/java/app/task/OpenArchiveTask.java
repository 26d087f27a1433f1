/*
 * Either shares the selected archive entries with other apps or opens a single path. With a
 * FileSelection, it tries to share entry URIs right away and only goes through the archive checks
 * when a protected entry blocks that. With a path, it branches on the path kind. Archives are
 * validated, and optionally a password is asked for and checked by a trial open. Plugins may be
 * handled in-app. Non-local paths are rejected. Unreadable root paths switch to the root scheme.
 * Unless a branch handled the path through notifyOpened, an open or chooser intent is launched.
 * Only errors produce a result; every other outcome returns null.
 */
package app.task;

import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;

import ru.dornezo.zarchiver.ZArchiver;
import ru.dornezo.zarchiver.archiver.NArc;

import app.archive.ArchiveEntryStream;
import app.archive.ArchiveState;
import app.archive.ArgFormatter;
import app.browse.ArchivePath;
import app.browse.Archives;
import app.db.ActivityTarget;
import app.device.DeviceFlags;
import app.filelist.FileItem;
import app.util2.IntentHelper;
import app.util2.TextHelper;
import archive.cache.ArchiveCacheManager;
import task.BackgroundTask;
import task.LifecycleHelper.TaskResult;

import xx.helldevs.hellarchiver.R;

public final class OpenArchiveTask extends BackgroundTask {
    public final ArchivePath path;
    public final boolean askPassword;
    public final int flags;
    public final int sortType;
    public final FileSelection archive;
    public final long offset;
    public final byte mode;

    /**
     * The selection form starts with offset 0, no password prompt, no flags and mode 1, taking its
     * path from the selection's root.
     */
    public OpenArchiveTask(FileSelection selection) {
        this.archive = selection;
        this.path = selection.getRoot();
        this.offset = 0L;
        this.askPassword = false;
        this.flags = 0;
        this.sortType = 0;
        this.mode = 1;
    }

    public OpenArchiveTask(ArchivePath path, long offset,
                           boolean askPassword, int flags, int sortType, byte mode) {
        this.archive = null;
        this.path = path;
        this.offset = offset;
        this.askPassword = askPassword;
        this.flags = flags;
        this.sortType = sortType;
        this.mode = mode;
    }

    @Override
    public final int getTaskId() {
        return 111;
    }

    @Override
    public final TaskResult doInBackground() {
        if (this.archive != null) {
            // sendUris(null) returns false only when a protected entry blocks sharing; the task
            // then carries on to the archive checks.
            if (this.sendUris(null)) {
                return null;
            }
        }
        String password = null;
        boolean skipIntent = false;
        final ArchivePath target = this.path;
        if (target.isArchive()) {
            // Rarch paths and archives that fail validation at this offset skip the intent.
            // notifyOpened(null) opens them in-app, or shares a selection with an empty password.
            if (target.isRarch() || !ArgFormatter.isValidArchive(target, this.offset)) {
                this.notifyOpened(null);
                skipIntent = true;
            } else {
                final String archivePath = target.path;
                boolean passwordFailed = false;
                // A password is asked for only on request and only when none is already stored for
                // this archive path.
                if (this.askPassword
                    && !ArchiveState.getInstance().hasValueFor(archivePath)) {
                    String formatId = null;
                    if (ArchiveCacheManager.getInstance().matchesName(archivePath)) {
                        formatId = ArchiveCacheManager.getInstance().getArchiveType();
                    }
                    // A null or empty answer ends the task with no result and no error.
                    password = ArgFormatter.formatPassword(null);
                    if (TextHelper.isNullOrEmpty(password)) {
                        return null;
                    }
                    // open the archive once to check the password
                    NArc arc = null;
                    ArchiveEntryStream entryStream = null;
                    try {
                        // The format id is reused from the cache only when the cache matches this
                        // archive's name. The entry index comes from the suffix, defaulting to -1.
                        arc = NArc.open(target.path, formatId, password);
                        if (arc != null) {
                            final int selectedIndex = BitFlags.parseInt(-1, target.suffix);
                            entryStream = arc.getStream(selectedIndex, target.fragment);
                        }
                    } catch (NArc.NArcPasswordException ignored2) {
                        passwordFailed = true;
                    } catch (Exception ignored) {
                        // Any Exception counts as a wrong password. Other Throwables close the
                        // archive and are rethrown, so it is not left open.
                        passwordFailed = true;
                    } catch (Throwable t) {
                        if (arc != null) {
                            arc.closeWith(null);
                        }
                        throw t;
                    }
                    // On the normal and exception paths the archive is closed here, together with
                    // any stream that was opened.
                    if (arc != null) {
                        arc.closeWith(entryStream);
                    }
                }
                if (passwordFailed) {
                    return new OpenResult(R.string.ERROR_WRONG_PASSWORD);
                }
                // the checked password is kept for the archive's next jobs
                if (password != null) {
                    ArchiveState.getInstance().set(archivePath, password);
                }
                // For a selection, the verified password goes straight to sharing and no intent is
                // launched.
                if (this.archive != null) {
                    this.notifyOpened(password);
                    skipIntent = true;
                }
            }
        } else if (target.isPlugin()) {
            // Only plglocal plugins or plugins with capability flag 1 fall through to the intent.
            if (!"plglocal".equals(target.scheme) && !BitFlags.hasFlag(Archives.getCapabilities(target), 1)) {
                this.notifyOpened(null);
                skipIntent = true;
            }
        } else if (!target.isLocal()) {
            final String message = "Unsupported path " + target;
            return new OpenResult(message);
        } else if (this.mode != 1 && target.isFile()) {
            // This changes the scheme of the task's own path object, so the intent below opens it
            // as a root path.
            if (!target.isRoot()
                && DeviceFlags.isRootPath(target.path)
                && !new File(target.path).canRead()) {
                target.setScheme("root");
            }
        }
        if (!skipIntent && this.archive == null) {
            final Bundle data = new Bundle(1);
            data.putInt("zaSortType", this.sortType);
            // Flag 8 shows a chooser. Otherwise the file is opened directly, on Lollipop and later
            // with an association looked up from its extension.
            if (BitFlags.hasFlag(this.flags, 8)) {
                final ZArchiver archiver = ZArchiver.getInstance();
                if (archiver != null) {
                    IntentHelper.showOpenChooser(archiver, this.path, null, this.offset, password, data);
                }
            } else {
                ActivityTarget target2 = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    final String title = BitFlags.getExtension(target.getDisplayName());
                    if (!title.isEmpty()) {
                        target2 = BitFlags.findAssociation(0, title);
                    }
                }
                try {
                    final ZArchiver archiver = ZArchiver.getInstance();
                    if (archiver != null) {
                        IntentHelper.openFile(archiver, this.path, this.offset, password, target2, data);
                    }
                } catch (IntentHelper.FileUriException ignored3) {
                    // When the path cannot be handed over as a file URI, it is opened in-app
                    // instead.
                    this.notifyOpened(null);
                }
            }
        }
        return null;
    }

    /**
     * Routes a handled path to the app: a selection is shared, while a plain path is opened with
     * the task's flags. It does nothing when getInstance returns null.
     */
    public final void notifyOpened(String password) {
        final ZArchiver archiver = ZArchiver.getInstance();
        if (archiver == null) {
            return;
        }
        if (this.archive != null) {
            if (password == null) {
                // An empty string rather than null makes sendUris skip its protected-entry check.
                password = "";
            }
            this.sendUris(password);
        } else {
            final ArchivePath target = this.path;
            archiver.open(target, this.flags);
        }
    }

    /**
     * Returns false only when the archive has no password given or stored and some entry has flags
     * 28. It returns true otherwise, even when there is no instance and nothing was shared.
     */
    public final boolean sendUris(final String password) {
        final FileSelection archive = this.archive;
        final int count = archive.size();
        final ArchivePath target = this.path;
        if (target.isArchive() && password == null
            && !ArchiveState.getInstance().hasValueFor(target.path)) {
            for (int i = 0; i < count; ++i) {
                final FileItem entry = archive.entries.get(i);
                final boolean protectedEntry = (entry.flags == 28);
                if (protectedEntry) {
                    return false;
                }
            }
        }
        final ZArchiver archiver = ZArchiver.getInstance();
        if (archiver == null) {
            return true;
        }
        // With several entries, every URI that builds non-null is shared at once. A single entry
        // is shared with its name.
        if (count > 1) {
            final ArrayList<Uri> uris = new ArrayList<>(count);
            for (int i = 0; i < count; ++i) {
                final ArchivePath destination = archive.getEntry(i);
                final FileItem entry = archive.entries.get(i);
                final Uri uri = IntentHelper.buildUri(archiver, destination, entry.size, password);
                if (uri != null) {
                    uris.add(uri);
                }
            }
            IntentHelper.shareFiles(archiver, uris);
        } else {
            final ArchivePath destination = archive.getEntry(0);
            final FileItem entry = archive.entries.get(0);
            final Uri uri = IntentHelper.buildUri(archiver, destination, entry.size, password);
            if (uri != null) {
                IntentHelper.shareFile(archiver, uri, archive.getName(0));
            }
        }
        return true;
    }
}
