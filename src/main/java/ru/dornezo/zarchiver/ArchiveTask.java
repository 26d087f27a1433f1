package ru.dornezo.zarchiver;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.storage.StorageVolume;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipFile;

import app.apk.FileAttributes;
import app.archive2.FileRemover;
import app.archiveinfo.PathListAdapter;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.browse.Archives;
import app.browse.MenuBuilder;
import app.device.DeviceFlags;
import app.dialog.AddFavoriteDialog;
import app.dialog.AppFolderDialog;
import app.dialog.ArchiveView;
import app.dialog.BaseDialog;
import app.dialog.BottomMenuDialog;
import app.dialog.SplitArchiveDialog;
import app.dialog.TextDialog;
import app.filelist.FileItem;
import app.filelist.BaseFileListAdapter;
import app.filelist.ItemList;
import app.shell.ShellSession;
import app.task.ActionTask;
import app.task.ArchiveCheckTask;
import app.task.BitFlags;
import app.task.CreateFileTask;
import app.task.DirectoryResult;
import app.task.FileResult;
import app.task.FileSelection;
import app.task.OpenArchiveTask;
import app.task.OpenResult;
import app.task.RenameResult;
import app.task.RenameTask;
import app.task.ResultCode;
import app.util2.IntentHelper;
import app.util2.TextHelper;
import core.ArchivePaths;
import core.PathResult;
import device.StorageList;
import storage.ApkInfoReader;
import storage.StorageUtils;
import task.BackgroundTask;
import task.LifecycleHelper;

import ru.dornezo.zarchiver.activity.SettingsDlg;
import ru.dornezo.zarchiver.archiver.NArc;

import xx.helldevs.hellarchiver.R;

/**
 * The main screen's file-menu callback (TaskManager.opCallback): carries out the item picked in a
 * BottomMenuDialog on the entries that the menu's selection task (task) collected, takes the
 * names typed into its dialogs, and keeps a pending copy, cut or "extract to" (status 24, 25, 5)
 * until the action button applies it to the folder then shown.
 */
public final class ArchiveTask implements BaseDialog.Validator, BaseDialog.CancelListener,
        ApkInfoReader.Listener, LifecycleHelper.LifecycleListener, ActionMode.Callback {

    /** A document to rename (to name) or delete; path is the folder that holds it. */
    public static final class RenameEntry {
        public final Uri documentId;
        public final String name;
        public final String path;

        public RenameEntry(Uri documentId, String name, String path) {
            this.documentId = documentId;
            this.name = name;
            this.path = path;
        }
    }

    /**
     * Deletes the entries of a selection: local files through their ArchiveFile (folders with
     * their contents), shell paths through FileRemover.
     */
    public static final class RemoveTask extends BackgroundTask {
        public final FileSelection selection;

        public RemoveTask(FileSelection selection) {
            this.selection = selection;
        }

        @Override
        public int getTaskId() {
            return 103;
        }

        @Override
        public LifecycleHelper.TaskResult doInBackground() {
            boolean ok = true;
            ShellSession shell = null;
            for (int i = 0; i < selection.size(); i++) {
                ArchivePath path = selection.getEntry(i);
                boolean isDir = selection.isEntryDir(i);
                if (path.isRoot() || (path.isFile() && DeviceFlags.isRootPath(path.getRealPath()) && !new File(path.getRealPath()).canWrite())) {
                    if (shell == null) {
                        shell = ShellSession.create(DeviceFlags.shellMode);
                        if (!shell.isReady())
                            shell = ShellSession.create(0);
                    }
                    ok &= FileRemover.removePath(shell, path.getRealPath(), isDir);
                } else {
                    ok &= removeFile(ArchiveFile.fileFor(path));
                }
                if (path.isFile() && StorageUtils.getStorageType(path.getRealPath()) == 1)
                    FileAttributes.updateAttributes(path.getRealPath(), isDir, true);
            }
            if (shell != null)
                shell.close();
            return ok ? new ResultCode(0) : new OpenResult(R.string.MES_END_WITH_ERROR);
        }

        /** Deletes file; a folder's entries go first (links are not followed). */
        public static boolean removeFile(ArchiveFile file) {
            boolean ok = true;
            try {
                if (file.isDirectory() && !Files.isSymbolicLink(new File(file.getPath()).toPath()))
                    for (ArchiveFile child : file.listFiles())
                        ok &= removeFile(child);
                return file.delete() && ok;
            } catch (Exception e) {
                return false;
            }
        }
    }

    /**
     * The Permissions item: with digits null, reads the first entry's permission digits through
     * its folder's file system (FileInfo.index), as Properties reads its info, and is then its own
     * result; with digits, sets them on each entry with chmod through the shell.
     */
    public static final class PermissionsTask extends BackgroundTask implements LifecycleHelper.TaskResult {
        public final FileSelection selection;
        public String digits;

        public PermissionsTask(FileSelection selection, String digits) {
            this.selection = selection;
            this.digits = digits;
        }

        @Override
        public int getTaskId() {
            return 105;
        }

        @Override
        public int getType() {
            return 22;
        }

        @Override
        public LifecycleHelper.TaskResult doInBackground() {
            if (digits == null) {
                Archives.FileInfo info = Archives.getInfo(selection.getEntry(0), this);
                digits = info == null || info.index < 0 ? "" : String.format(Locale.ROOT, "%03d", info.index);
                return this;
            }
            ShellSession shell = ShellSession.create(DeviceFlags.shellMode);
            if (!shell.isReady()) {
                shell.close();
                shell = ShellSession.create(0);
            }
            boolean ok = true;
            try {
                for (int i = 0; i < selection.size(); i++) {
                    if (shell.run("chmod '" + digits.replace("'", "'\\''") + "' '" + selection.getEntry(i).getRealPath().replace("'", "'\\''") + "'")) {
                        shell.readLine(false);
                        ok &= shell.exitCode == 0;
                    } else
                        ok = false;
                }
            } finally {
                shell.close();
            }
            return ok ? new ResultCode(0) : new OpenResult(R.string.MES_END_WITH_ERROR);
        }
    }

    public final TaskManager manager;
    /** The menu's selection task (ArchiveActivity.createSelectionTask). */
    public Thread task;
    /** Entries of the pending copy, cut or extract. */
    public FileSelection clip;
    /** The entries of the open rename, compress or permissions dialog. */
    public FileSelection renaming;
    /** The service link for archive work; its serviceRef is set while the service is bound. */
    public final ArchiveServiceClient serviceClient = new ArchiveServiceClient();
    /** The storage volume callback StorageRegistrar registered for this task (API 30+). */
    public Object volumeCallback;
    /** Runs the file tasks started here; their results come back to onTaskResult. */
    public final LifecycleHelper helper = new LifecycleHelper();

    public ArchiveTask(TaskManager manager) {
        this.manager = manager;
        helper.attach(this, this);
    }

    /** The entries the last menu was opened for (waits for its selection task). */
    public final FileSelection takeSelection(ArchiveActivity state) {
        Thread t = task;
        task = null;
        if (t != null) {
            try {
                t.join();
            } catch (InterruptedException ignored) {
            }
        }
        return state.selection;
    }

    @Override
    public final boolean validate(BaseDialog dialog) {
        ZArchiver archiver = ZArchiver.getInstance();
        if (archiver == null)
            return true;
        ArchiveActivity state = archiver.currentState();
        switch (dialog.getType()) {
            case 10:
                onMenuItem(archiver, state, ((BottomMenuDialog) dialog).selectedIndex);
                return true;
            case 3:
                if (dialog.index == R.id.bArchiveComment)
                    return setComment(state, (TextDialog) dialog);
                if (dialog.index == 98)
                    return setPermissions(archiver, (TextDialog) dialog);
                return onNameEntered(archiver, state, (TextDialog) dialog);
            case 18:
                return onCompress((SplitArchiveDialog) dialog);
            case 11: {
                AddFavoriteDialog fd = (AddFavoriteDialog) dialog;
                String name = TextHelper.isNullOrEmpty(fd.input) ? fd.favorite.getDisplayName() : fd.input.trim();
                StorageList.addFavorite(name, fd.favorite, fd.iconIndex);
                refreshPlaces(archiver);
                return true;
            }
            case 17: {
                String name = ((AppFolderDialog) dialog).packageName;
                if (!TextHelper.isNullOrEmpty(name))
                    new CreateFileTask(name, new ArchivePath(state.currentPath), false).start(archiver, helper);
                return true;
            }
        }
        return true;
    }

    @Override
    public final void onCancelled(BaseDialog dialog) {
        if (dialog.getType() == 10)
            task = null;
    }

    /** Carries out one item of the file menu. */
    public final void onMenuItem(ZArchiver archiver, ArchiveActivity state, int id) {
        FileSelection sel = takeSelection(state);
        BaseFileListAdapter adapter = archiver.filePanel.getListAdapter();
        switch (id) {
            case 91:
                if (adapter != null && sel != null)
                    for (FileItem item : sel.entries)
                        adapter.selectRange(adapter.items.indexOf(item), 1);
                return;
            case 14:
                if (adapter != null) adapter.selectAll();
                return;
            case 15:
                if (adapter != null) adapter.clearSelection();
                return;
            case 16:
                if (adapter != null) adapter.toggleSelection();
                return;
            case 73:
                archiver.goUp();
                return;
            case 90:
                archiver.startActivity(new Intent(archiver, SettingsDlg.class));
                return;
            case 97:
                archiver.finishCompat();
                return;
            case 94:
                newFolder(archiver, state.currentPath);
                return;
            case 92:
            case 93:
            case 95:
                if (apply(archiver, true))
                    archiver.finishActionMode();
                return;
            case 96:
                clip = null;
                manager.setStatus((char) 0);
                archiver.finishActionMode();
                return;
        }
        if (sel == null || sel.size() == 0)
            return;
        ArchivePath first = sel.getEntry(0);
        ArchivePath folder = sel.getRoot();
        if (adapter != null && (id == 20 || id == 23 || id == 56 || id == 71 || id == 24 || id == 25 || id == 8 || id == 9 || id == 10))
            adapter.clearSelection();
        switch (id) {
            case 0:
            case 1:
            case 2:
            case 18:
            case 19:
                // view the archive inside the app
                archiver.reloadFolder(null, new ArchivePath("arch", first.getRealPath(), "/"), false);
                break;
            case 12:
                // install: one APK, .apks or .xapk, or split APKs of one folder
                install(archiver, first, folder, sel.size() > 1 ? sel.getNames() : null);
                break;
            case 3:
            case 4:
                // with its app; 4 (the more icon of Open) asks which app
                new OpenArchiveTask(first, sel.entries.get(0).size, false, id == 4 ? 8 : 0, state.sortBy, state.mode).start(archiver, archiver.helper);
                break;
            case 20:
                new OpenArchiveTask(sel).start(archiver, archiver.helper);
                break;
            case 23:
            case 56:
            case 71:
                delete(archiver, sel);
                break;
            case 27:
            case 57:
            case 72: {
                TextDialog dialog = new TextDialog(manager, archiver, archiver.getString(R.string.MENU_RENAME), "", 6);
                dialog.index = id;
                dialog.validator = this;
                renaming = sel;
                BaseDialog.showSafely(dialog.alert);
                dialog.setText(sel.getName(0));
                break;
            }
            case 70: {
                AddFavoriteDialog dialog = new AddFavoriteDialog(manager, archiver, 0, sel.getName(0), first);
                dialog.validator = this;
                BaseDialog.showSafely(dialog.dialog);
                break;
            }
            case 22:
                showInfo(archiver, sel);
                break;
            case 98:
                // the dialog opens once the digits are read (onTaskResult)
                new PermissionsTask(sel, null).start(archiver, helper);
                break;
            case 24:
            case 25:
            case 5:
                startPending(archiver, id, sel);
                break;
            case 26:
                // paste into the selected folder
                if (clip != null && manager.status != 0)
                    paste(archiver, first);
                break;
            case 6:
                serviceClient.extractFiles(sel, folder, false, false);
                break;
            case 7:
                serviceClient.extractFiles(sel, folder, true, false);
                break;
            case 11:
                // no destination: the service tests the archives
                serviceClient.extractFiles(sel, null, false, false);
                break;
            case 8:
            case 9:
            case 10: {
                // a folder's archive takes its name, a file's its name without the extension
                String base = sel.size() > 1 ? folder.getDisplayName() : sel.isEntryDir(0) ? sel.getName(0) : ArchivePaths.getFallbackName(sel.getName(0));
                if (id == 8) {
                    SplitArchiveDialog dialog = new SplitArchiveDialog(manager, archiver, base);
                    dialog.validator = this;
                    renaming = sel;
                    BaseDialog.showSafely(dialog.dialog);
                } else
                    serviceClient.compressFiles(folder, Arrays.asList(sel.getNames()),
                            new ArchivePath(BitFlags.joinPath(folder.getRealPath(), base + (id == 9 ? ".zip" : ".7z"))), null, 0);
                break;
            }
        }
    }

    /**
     * The menu of the shown folder itself, with nothing selected: paste or extract here while
     * that is pending, new folder, select all, up, settings and exit.
     */
    public final void showFolderMenu(ZArchiver archiver, Point hint) {
        ArchiveActivity state = archiver.currentState();
        MenuBuilder builder = new MenuBuilder(archiver);
        if (manager.status == 24 || manager.status == 25)
            builder.addItem(93);
        else if (manager.status == 5)
            builder.addItem(92);
        if (manager.status != 0)
            builder.addItem(96);
        if ((state.mode == 1 || state.currentPath.isArchive() && BitFlags.hasPathFlag(2, state.currentPath.path)) && !state.isSearching())
            builder.addItem(94);
        builder.addItem(14);
        if (!state.isAtTopLevel())
            builder.addItem(73);
        builder.addItem(90);
        builder.addItem(97);
        builder.title = state.currentPath.getDisplayName();
        builder.showPopup(manager, 0, hint);
    }

    /**
     * Installs a package (names null) or the named split APKs of folder: the install view shows the
     * package while ArchiveCheckTask hands it to the installer; the result comes to ZArchiver.
     */
    public final void install(ZArchiver archiver, ArchivePath apk, ArchivePath folder, String[] names) {
        ArchiveView view = new ArchiveView(manager, archiver, R.string.MENU_INSTALL, 12);
        view.show();
        if (names == null)
            view.showPackage(apk);
        ArchiveCheckTask check = new ArchiveCheckTask(view, apk, folder, names);
        view.putExtra(0, check);
        check.start(archiver, helper);
    }

    /** Names as the service takes them: each after a backslash. */
    public static String joinNames(FileSelection sel) {
        StringBuilder sb = new StringBuilder();
        for (String name : sel.getNames())
            sb.append('\\').append(name);
        return sb.toString();
    }

    /** The name dialog for a new folder; in Android/data and obb a folder is named after an app. */
    public final void newFolder(ZArchiver archiver, ArchivePath folder) {
        if (StorageUtils.isAndroidDataPath(folder.getRealPath())) {
            AppFolderDialog dialog = new AppFolderDialog(manager, archiver, "");
            dialog.validator = this;
            BaseDialog.showSafely(dialog.dialog);
            return;
        }
        TextDialog dialog = new TextDialog(manager, archiver, archiver.getString(R.string.NF_TTL_NEW_FOLDER), "", 6);
        dialog.index = 94;
        dialog.validator = this;
        BaseDialog.showSafely(dialog.alert);
    }

    /**
     * A name typed for rename or new folder. An empty name, one with a slash or one already in
     * the folder is refused and the dialog stays open.
     */
    public final boolean onNameEntered(ZArchiver archiver, ArchiveActivity state, TextDialog dialog) {
        String name = dialog.text.trim();
        if (name.isEmpty() || name.indexOf('/') >= 0 || name.equals(".") || name.equals(".."))
            return false;
        ItemList list = state.entries;
        if (dialog.index == 94) {
            if (list.containsName(name))
                return false;
            if (state.currentPath.isArchive())
                serviceClient.newFolder(new ArchivePath(state.currentPath), name);
            else
                new CreateFileTask(name, new ArchivePath(state.currentPath), false).start(archiver, helper);
            return true;
        }
        FileSelection sel = renaming;
        if (sel != null && list.containsName(name) && !name.equalsIgnoreCase(sel.getName(0)))
            return false;
        renaming = null;
        if (sel == null || name.equals(sel.getName(0)))
            return true;
        if (sel.getRoot().isArchive()) {
            serviceClient.renameEntry(sel.getRoot(), sel.getName(0), name);
            return true;
        }
        FileItem entry = sel.entries.get(0);
        new RenameTask(list.indexOf(entry), archiver.thumbnailLoader, sel.getRoot(), entry, name).start(archiver, helper);
        return true;
    }

    /**
     * Removes the selection: entries of an archive through the service, documents one by one
     * (DocumentRenameTask), files and shell paths in one task.
     */
    public final void delete(ZArchiver archiver, FileSelection sel) {
        ArchivePath folder = sel.getRoot();
        if (folder.isArchive()) {
            serviceClient.deleteEntries(sel);
            return;
        }
        if (folder.isSaf()) {
            for (int i = 0; i < sel.size(); i++) {
                ArchivePath path = sel.getEntry(i);
                new DocumentRenameTask(ZApp.getResolver(), new RenameEntry(IntentHelper.buildUri(archiver, path, 0L, null), sel.getName(i), folder.getRealPath()),
                        109, 0).start(archiver, helper);
            }
            return;
        }
        new RemoveTask(sel).start(archiver, helper);
    }

    /**
     * The options of the compress dialog for the entries it was opened for; the archive goes to
     * their folder, with the extension of the type picked when the name has none. An empty name,
     * or one with a slash, is refused and the dialog stays open.
     */
    public final boolean onCompress(SplitArchiveDialog dialog) {
        String name = dialog.name;
        if (name.isEmpty() || name.indexOf('/') >= 0 || name.equals(".") || name.equals(".."))
            return false;
        FileSelection sel = renaming;
        renaming = null;
        if (sel == null)
            return true;
        if (ArchivePaths.getBaseName(name).equals(name))
            name += "." + SplitArchiveDialog.TYPES[dialog.type];
        StringBuilder options = new StringBuilder();
        if (!dialog.password.isEmpty())
            options.append("\\-p").append(dialog.password);
        // "100MB" is the engine's volume switch "-v100m"
        if (dialog.volume != null)
            options.append("\\-v").append(dialog.volume.toLowerCase(Locale.ROOT).replace("b", ""));
        ArchivePath folder = sel.getRoot();
        serviceClient.compressFiles(folder, Arrays.asList(sel.getNames()), new ArchivePath(BitFlags.joinPath(folder.getRealPath(), name)),
                options.toString(), dialog.deleteAfter ? 4 : 0);
        return true;
    }

    /** The comment of the archive shown, in a text dialog; a zip's can be changed there. */
    public final void showComment(ZArchiver archiver, ArchivePath folder) {
        String comment = null;
        boolean zip = true;
        try (ZipFile file = new ZipFile(folder.path)) {
            comment = file.getComment();
        } catch (Exception e) {
            zip = false;
        }
        TextDialog dialog = new TextDialog(manager, archiver, archiver.getString(R.string.MENU_ARCHIVE_COMMENT), "", zip ? 6 : 1);
        dialog.index = R.id.bArchiveComment;
        dialog.validator = this;
        BaseDialog.showSafely(dialog.alert);
        dialog.setText(comment == null ? "" : comment);
    }

    /** A changed comment goes into the archive shown (NArc.setComment; the engine writes zip's). */
    public final boolean setComment(ArchiveActivity state, TextDialog dialog) {
        if (!dialog.changed)
            return true;
        NArc arc = null;
        try {
            arc = NArc.openAuto(state.currentPath.path);
            if (arc == null || arc.setComment(dialog.text) != 0)
                ZApp.showMessage(R.string.MES_END_WITH_ERROR);
        } catch (Exception e) {
            ZApp.showMessage(R.string.MES_END_WITH_ERROR);
        } finally {
            if (arc != null)
                arc.close();
        }
        return true;
    }

    /** OK in the Permissions dialog: its digits go to each entry it was opened for. */
    public final boolean setPermissions(ZArchiver archiver, TextDialog dialog) {
        FileSelection sel = renaming;
        renaming = null;
        if (sel != null)
            new PermissionsTask(sel, dialog.text.trim()).start(archiver, helper);
        return true;
    }

    /**
     * Name, size and type of the selection in the panel's information area; with a folder among
     * them, the size and file count are summed in the background (ActionTask), as the folder info does.
     */
    public final void showInfo(ZArchiver archiver, FileSelection sel) {
        long size = 0;
        ActionTask sum = null;
        for (FileItem item : sel.entries) {
            if (item.size > 0)
                size += item.size;
            if (item.isFolder() && sum == null)
                (sum = new ActionTask(sel.getRoot(), 0)).names = sel.getNames();
        }
        String type, name;
        if (sel.size() == 1) {
            FileItem item = sel.entries.get(0);
            name = item.name;
            type = archiver.getString(R.string.FINFO_TYPE) + " " + (item.isFolder()
                    ? archiver.getString(R.string.FINFO_TYPE_FOLDER) : BitFlags.getExtension(item.name));
        } else {
            name = archiver.getString(R.string.MENU_SELECTED_FILES);
            type = archiver.getResources().getQuantityString(R.plurals.FINFO_ITEM_COUNT, sel.size(), sel.size());
        }
        String lastMod = "";
        if (sel.size() == 1 && sel.entries.get(0).date > 0)
            lastMod = archiver.getString(R.string.FINFO_LAST_MOD) + " " + FileItem.dateFormat.format(sel.entries.get(0).date);
        archiver.updateStorageInfo(type, lastMod, name, sum != null ? archiver.getString(R.string.FINFO_SIZE) + " ..."
                : TextHelper.formatSize(size, 1, archiver.getString(R.string.FINFO_SIZE)), -1, -1);
        archiver.filePanel.setExtendVisible(true);
        if (sum != null) {
            helper.cancelTasks(3, 0, -1);
            sum.start(archiver, helper);
        }
    }

    /** Copy, cut or extract waits for the folder to put the entries in: the action button applies it. */
    public final void startPending(ZArchiver archiver, int id, FileSelection sel) {
        clip = sel;
        manager.setStatus((char) id);
        archiver.startActionMode(this);
        archiver.setFabAction(R.id.bMenuTool, id == 5 ? R.drawable.ic_menu_extract : R.drawable.ic_menu_past);
    }

    /**
     * Carries out the pending copy, cut or extract in the shown folder (here) and ends it; false
     * while nothing can be done there.
     */
    public final boolean apply(ZArchiver archiver, boolean here) {
        FileSelection sel = clip;
        if (sel == null || manager.status == 0)
            return true;
        ArchivePath target = new ArchivePath(archiver.currentState().currentPath);
        if (manager.status == 5) {
            if (target.isArchive())
                return false;
            serviceClient.extractFiles(sel, target, false, false);
        } else if (!paste(archiver, target))
            return false;
        clip = null;
        manager.setStatus((char) 0);
        return true;
    }

    /**
     * Copied or cut entries into target, through the service: added to an archive, or copied or
     * moved into a folder.
     */
    public final boolean paste(ZArchiver archiver, ArchivePath target) {
        if (target.equals(clip.getRoot()))
            return false;
        if (target.isArchive()) {
            serviceClient.addFiles(clip.getRoot(), joinNames(clip), null, target, manager.status == 25 ? 4 : 0);
            return true;
        }
        serviceClient.copyFiles(clip, target, manager.status == 25);
        return true;
    }

    /** The places and favourites list of the main screen, read again. */
    public static void refreshPlaces(ZArchiver archiver) {
        ListView lv = archiver.findViewById(R.id.lvFavorite);
        if (lv != null)
            lv.setAdapter(new PathListAdapter(archiver, false, false));
    }

    @Override
    public final void onStorageChanged(StorageVolume volume, boolean removed) {
        StorageList.load();
        final ZArchiver archiver = ZArchiver.getInstance();
        if (archiver != null)
            archiver.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshPlaces(archiver);
                }
            });
    }

    /** Results of the tasks started here: the folder is listed again, the new entry in view. */
    @Override
    public final void onTaskResult(LifecycleHelper.TaskResult result) {
        ZArchiver archiver = ZArchiver.getInstance();
        if (archiver == null || result == null)
            return;
        String name = null;
        switch (result.getType()) {
            case 4:
                archiver.onTaskResult(result);
                break;
            case 7: {
                // the size and file count of the selection Properties shows
                DirectoryResult sum = (DirectoryResult) result;
                TextView text = archiver.findViewById(R.id.tvFolderSize);
                if (text != null)
                    text.setText(sum.size == -1 ? archiver.getString(R.string.FINFO_SIZE) + " ---"
                            : TextHelper.formatSize(sum.size, 1, archiver.getString(R.string.FINFO_SIZE)) + ", "
                            + archiver.getResources().getQuantityString(R.plurals.FINFO_ITEM_COUNT, sum.count, sum.count));
                return;
            }
            case 22: {
                // the digits read for the Permissions item, in its dialog
                PermissionsTask read = (PermissionsTask) result;
                TextDialog dialog = new TextDialog(manager, archiver, archiver.getString(R.string.MENU_PERMISSIONS), "", 6);
                dialog.index = 98;
                dialog.validator = this;
                renaming = read.selection;
                BaseDialog.showSafely(dialog.alert);
                dialog.setText(read.digits);
                return;
            }
            case 9:
                name = ((FileResult) result).path.getDisplayName();
                break;
            case 10:
                name = ((RenameResult) result).newName;
                break;
            case 21:
                name = ((PathResult) result).path.getDisplayName();
                break;
        }
        archiver.reloadFolder(name, null, true);
    }

    @Override
    public final boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.setTitle(manager.status == 5 ? R.string.MENU_EXTRACT_TO : manager.status == 25 ? R.string.MENU_CUT : R.string.MENU_COPY);
        return true;
    }

    @Override
    public final boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
    }

    /** Leaving the action mode drops what was pending. */
    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        clip = null;
        manager.setStatus((char) 0);
        ZArchiver archiver = ZArchiver.getInstance();
        if (archiver != null) {
            archiver.actionMode = null;
            archiver.setFabAction(0, 0);
        }
    }
}
