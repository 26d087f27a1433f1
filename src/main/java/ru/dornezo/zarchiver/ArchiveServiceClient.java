/*
 * Sends archive and file operations (adding, compressing, renaming, making folders, deleting,
 * extracting, copying or moving, opening) to the ArchiverServiceConnect held in serviceRef. Each
 * operation first reads that reference and returns quietly when it is empty, and it swallows any
 * exception the service call throws. Each call builds an option string of backslash-led switches
 * such as "\-spp", "\-mmt=" and "\-p", usually ending with what ArchivePaths.appendArchiveOptions
 * adds. It also passes a flags int in which value 1 is set when needsTempCopy reports that a path
 * needs it. isDiskSpaceLow stops adding and compressing early by comparing the container file's
 * length with its free space.
 */
package ru.dornezo.zarchiver;

import android.os.Parcel;
import android.preference.PreferenceManager;
import android.os.Parcelable;

import app.archive.ArchiveState;
import app.browse.ArchiveFile;
import app.browse.ArchivePath;
import app.browse.Archives;
import core.ArchivePaths;
import app.task.BitFlags;
import app.task.FileSelection;
import list.ListItem;
import app.util2.TextHelper;

import storage.StorageUtils;

import app.device.DeviceFlags;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.dornezo.zarchiver.service.ArchiverServiceConnect;

import xx.helldevs.hellarchiver.R;

public final class ArchiveServiceClient {
    /**
     * While this reference is empty, every operation does nothing and isLocked returns false.
     */
    public WeakReference<ArchiverServiceConnect> serviceRef = new WeakReference<>(null);

    /**
     * Adds files from sourcePath into the archive that holds targetPath. When targetPath points
     * inside an archive, its inner folder goes to the service as "\-spp<inner>/" after
     * extraOptions. No service call is made if sourcePath does not exist or the container's space
     * is low.
     */
    public final void addFiles(ArchivePath sourcePath, String files, String extraOptions, ArchivePath targetPath, int flags) {
        ArchiverServiceConnect serviceConnect = serviceRef.get();
        if (serviceConnect == null) {
            return;
        }
        if (!ArchiveFile.exists(sourcePath)) {
            return;
        }
        String innerPath;
        // For a plain (non-archive) target innerPath stays null, so the "\-spp" switch below is
        // skipped.
        if (targetPath.isArchive()) {
            innerPath = BitFlags.relativePath(targetPath.fragment);
        } else {
            innerPath = null;
        }
        // The service writes the container, meaning the archive file itself; archiveName is that
        // file's native path.
        ArchivePath containerPath = ArchivePaths.getContainerPath(targetPath);
        String archiveName = containerPath.getNativePath();
        if (ArchiveServiceClient.isDiskSpaceLow(containerPath)) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (!TextHelper.isNullOrEmpty(extraOptions)) {
            stringBuilder.append(extraOptions);
        }
        if (!TextHelper.isNullOrEmpty(innerPath)) {
            stringBuilder.append("\\-spp");
            stringBuilder.append(innerPath);
            stringBuilder.append('/');
        }
        ArchivePaths.appendArchiveOptions(stringBuilder, archiveName, containerPath, true);
        // ORs in value 1 when the target needs it for writing; the caller's other flag bits pass
        // through unchanged.
        int finalFlags = ArchiveServiceClient.needsTempCopy(targetPath, true) ? flags | 1 : flags;
        try {
            serviceConnect.ArchiveAddFiles(archiveName, containerPath, stringBuilder.toString(), files, sourcePath, finalFlags);
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Compresses names (entries of folder) into the archive, with the level of the settings
     * (Compression7zLevelPreference) after the caller's options; flags bit 4 deletes the sources.
     */
    public final void compressFiles(ArchivePath folder, List<String> names, ArchivePath archive, String extraOptions, int flags) {
        ArchiverServiceConnect serviceConnect = serviceRef.get();
        if (serviceConnect == null || ArchiveServiceClient.isDiskSpaceLow(archive)) {
            return;
        }
        StringBuilder options = new StringBuilder(TextHelper.isNullOrEmpty(extraOptions) ? "" : extraOptions);
        // When the preference is unset, the level switch is "\-mx=5".
        options.append("\\-mx=").append(PreferenceManager.getDefaultSharedPreferences(ZApp.instance).getString("iComp7zLevel", "5"));
        ArchivePaths.appendArchiveOptions(options, archive.path, archive, true);
        if (ArchiveServiceClient.needsTempCopy(archive, true)) {
            flags |= 1;
        }
        try {
            // The single target archive is wrapped in a one-element list for the service call.
            serviceConnect.ArchiveCompress(Collections.singletonList(archive), names, options.toString(), folder, flags);
        }
        catch (Exception exception) {
            return;
        }
    }

    /** The engine's options for changing the archive that holds folder: "\-spp<inner folder>/" when asked, then the archive's. */
    public static String editOptions(ArchivePath folder, boolean intoFolder) {
        StringBuilder options = new StringBuilder();
        String innerPath = BitFlags.relativePath(folder.fragment);
        // If relativePath gives "docs", the prefix is "\-sppdocs/". An archive's root, whose
        // relative path is empty, gets no prefix.
        if (intoFolder && !innerPath.isEmpty()) {
            options.append("\\-spp").append(innerPath).append('/');
        }
        ArchivePaths.appendArchiveOptions(options, folder.path, ArchivePaths.getContainerPath(folder), true);
        return options.toString();
    }

    /** Renames the entry oldName of the archive folder to newName. */
    public final void renameEntry(ArchivePath folder, String oldName, String newName) {
        ArchiverServiceConnect serviceConnect = serviceRef.get();
        if (serviceConnect == null) {
            return;
        }
        try {
            // Old and new names are resolved as children of folder and then reduced to in-archive
            // paths, so the service gets full paths. That is why editOptions is asked for no
            // "\-spp" prefix here.
            serviceConnect.ArchiveRename(ArchivePaths.getContainerPath(folder), editOptions(folder, false),
                    BitFlags.relativePath(new ArchivePath(oldName, folder).fragment), BitFlags.relativePath(new ArchivePath(newName, folder).fragment),
                    ArchiveServiceClient.needsTempCopy(folder, true) ? 1 : 0);
        }
        catch (Exception exception) {
            return;
        }
    }

    /** Makes the folder name in the archive folder. */
    public final void newFolder(ArchivePath folder, String name) {
        ArchiverServiceConnect serviceConnect = serviceRef.get();
        if (serviceConnect == null) {
            return;
        }
        try {
            // Unlike rename and delete, this asks for the "\-spp" prefix, so the bare name is
            // created under folder's inner path.
            serviceConnect.ArchiveNewFolder(ArchivePaths.getContainerPath(folder), editOptions(folder, true), name,
                    ArchiveServiceClient.needsTempCopy(folder, true) ? 1 : 0);
        }
        catch (Exception exception) {
            return;
        }
    }

    /** Deletes the selected entries of an archive folder. */
    public final void deleteEntries(FileSelection selection) {
        ArchiverServiceConnect serviceConnect = serviceRef.get();
        if (serviceConnect == null) {
            return;
        }
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < selection.size(); ++i) {
            // Each entry is led by a backslash, so entries a and b/c give "\a\b/c". An empty
            // selection sends "".
            files.append('\\').append(BitFlags.relativePath(selection.getEntry(i).fragment));
        }
        // The container and options come only from the selection's root, and every entry path is
        // sent against that one archive.
        ArchivePath folder = selection.getRoot();
        try {
            serviceConnect.ArchiveDelete(ArchivePaths.getContainerPath(folder), editOptions(folder, false), files.toString(),
                    ArchiveServiceClient.needsTempCopy(folder, true) ? 1 : 0);
        }
        catch (Exception exception) {
            return;
        }
    }

    /** A null destination has the service test the archives instead. */
    public final void extractFiles(FileSelection fileSelection, ArchivePath destination, boolean toSubfolders, boolean forceTempCopy) {
        ArchiverServiceConnect serviceConnect = serviceRef.get();
        if (serviceConnect == null) {
            return;
        }
        // The access checks below run only when DeviceFlags.shellMode is nonzero. Otherwise flags
        // is set only by forceTempCopy.
        boolean checkAccess = DeviceFlags.shellMode != 0;
        // Flags is 1 when forceTempCopy is set, or when the shell check is on and the destination
        // needs it for writing. A null destination skips the destination check.
        int flags = checkAccess && !forceTempCopy && destination != null && ArchiveServiceClient.needsTempCopy(destination, true) ? 1 : (forceTempCopy ? 1 : 0);
        int count = fileSelection.size();
        ArrayList<ArchivePath> archivePaths = new ArrayList<ArchivePath>(count);
        ArrayList<String> names = new ArrayList<String>(count);
        ArrayList<String> options = new ArrayList<String>(count);
        ArrayList<ArchivePath> destinations = new ArrayList<ArchivePath>(count);
        int index = 0;
        while (index < count) {
            String name = fileSelection.getName(index);
            ArchivePath entry = fileSelection.getEntry(index);
            // Each archive is checked for reading, and only until flags becomes 1; after that the
            // check is skipped.
            if (checkAccess && flags == 0 && ArchiveServiceClient.needsTempCopy(entry, false)) {
                flags = 1;
            }
            String option = "";
            if (ArchivePaths.supportsThreads(name, false)) {
                // very large archives are extracted with a single thread
                boolean isLarge = fileSelection.entries.get(index).size > 0xC0000000L;
                // Smaller archives use the device thread count when it is positive and no switch
                // otherwise. 0xC0000000 is 3221225472 bytes (3 GiB), so an archive of 3221225473
                // bytes gets "\-mmt=1".
                option = isLarge ? "\\-mmt=1" : (DeviceFlags.getThreadCount() > 0 ? "\\-mmt=" + DeviceFlags.getThreadCount() : "");
            }
            // A value ArchiveState holds for this archive name is appended as a "\-p" switch after
            // any thread switch.
            if (ArchiveState.getInstance().hasValueFor(name)) {
                option = option + "\\-p" + ArchiveState.getInstance().getValue(true);
            }
            archivePaths.add(entry);
            names.add(name);
            options.add(option);
            if (toSubfolders) {
                // With toSubfolders, each archive gets its own folder under destination named by
                // its base name. When getBaseName leaves the name unchanged, getFallbackName
                // supplies the folder name instead.
                String baseName = ArchivePaths.getBaseName(name);
                if (name.equals(baseName)) {
                    baseName = ArchivePaths.getFallbackName(name);
                }
                destinations.add(new ArchivePath(baseName, destination));
            } else {
                destinations.add(destination);
            }
            ++index;
        }
        try {
            // One selected archive uses ArchiveExtract with "" as the fourth argument. Any other
            // count, including zero, goes to ArchiveExtractMulti with null there.
            if (count == 1) {
                serviceConnect.ArchiveExtract(names.get(0), archivePaths.get(0), options.get(0), "", destinations.get(0), flags);
                return;
            }
            serviceConnect.ArchiveExtractMulti(names, archivePaths, options, null, destinations, flags);
            return;
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Pastes: copies (move false) or moves the selected entries into the folder dest. Bit 1 (the
     * root shell) is set when dest, or an entry, needs it as needsTempCopy says.
     */
    public final void copyFiles(FileSelection selection, ArchivePath dest, boolean move) {
        ArchiverServiceConnect serviceConnect = serviceRef.get();
        if (serviceConnect == null) {
            return;
        }
        int flags = ArchiveServiceClient.needsTempCopy(dest, true) ? 1 : 0;
        ArrayList<ArchivePath> files = new ArrayList<ArchivePath>(selection.size());
        for (int i = 0; i < selection.size(); ++i) {
            ArchivePath file = selection.getEntry(i);
            // Sources are checked with forWrite equal to move, so a move asks for write access to
            // each source and a copy only for read access.
            if (ArchiveServiceClient.needsTempCopy(file, move)) {
                flags = 1;
            }
            files.add(file);
        }
        try {
            serviceConnect.FileCopy(files, dest, move, flags);
        }
        catch (Exception exception) {
            return;
        }
    }

    /**
     * Asks the service whether archivePath is locked in the given mode. Returns false when there
     * is no service or the call throws.
     */
    public final boolean isLocked(ArchivePath archivePath, int mode) {
        ArchiverServiceConnect serviceConnect = serviceRef.get();
        if (serviceConnect == null) {
            return false;
        }
        try {
            boolean locked = serviceConnect.IsLock(archivePath, mode);
            return locked;
        }
        catch (Exception exception) {
            return false;
        }
    }

    /**
     * Returns true, after showing ERROR_NOT_ENOUGH_DISK_SPACE, when the container file's length is
     * at least the free space of its storage. A path inside an archive is first replaced by its
     * archive file. A root path that isRootPath rejects, or missing space information, gives
     * false. For example, a 500 MB archive with 400 MB free gives true.
     */
    public static boolean isDiskSpaceLow(ArchivePath archivePath) {
        if (archivePath.isArchive()) {
            archivePath = ArchivePaths.getContainerPath(archivePath);
        }
        if (archivePath.isRoot() && !DeviceFlags.isRootPath(archivePath.path)) {
            return false;
        }
        Archives.ArchiveEntry archiveEntry = Archives.getSpace(archivePath);
        if (archiveEntry == null) {
            return false;
        }
        long size = ArchiveFile.fileFor(archivePath).length();
        // Free space of 0 or less never reports low space.
        if (size >= archiveEntry.free && archiveEntry.free > 0L) {
            ZApp.showMessage(R.string.ERROR_NOT_ENOUGH_DISK_SPACE);
            return true;
        }
        return false;
    }

    /**
     * A "rarch" archive path always gives true. For other archive paths, reading gives false, and
     * writing checks the archive file itself. A plain path gives true only when isRootPath accepts
     * it and access is lacking: for writing, getWriteAccess is not 1; for reading, getAccessLevel
     * is 2.
     */
    public static boolean needsTempCopy(ArchivePath archivePath, boolean forWrite) {
        if (archivePath.isArchive()) {
            if (archivePath.isRarch()) {
                return true;
            }
            if (!forWrite) {
                return false;
            }
            // Dropping the fragment makes the access checks apply to the archive file rather than
            // to an entry inside it.
            archivePath = new ArchivePath(archivePath.path);
        }
        boolean result = false;
        if ((forWrite && StorageUtils.getWriteAccess(archivePath, true) != 1 || !forWrite && StorageUtils.getAccessLevel(archivePath) == 2) && DeviceFlags.isRootPath(archivePath.path)) {
            result = true;
        }
        return result;
    }

    /**
     * An archive path is sent to ArchiveOpenFile with switches for threads, an ArchiveState value
     * and, for nested fragments, "\-z". A plugin path goes to PluginOpenFile with flags unchanged.
     * Any other path does nothing.
     */
    public final void openArchive(ArchivePath archivePath, int flags) {
        ArchiverServiceConnect serviceConnect = serviceRef.get();
        if (serviceConnect == null) {
            return;
        }
        if (archivePath.isArchive()) {
            String fragment = BitFlags.relativePath(archivePath.fragment);
            StringBuilder stringBuilder = new StringBuilder();
            if (ArchivePaths.supportsThreads(archivePath.path, false) && DeviceFlags.getThreadCount() > 0) {
                stringBuilder.append("\\-mmt=");
                stringBuilder.append(DeviceFlags.getThreadCount());
            }
            if (ArchiveState.getInstance().hasValueFor(archivePath.path)) {
                stringBuilder.append("\\-p");
                stringBuilder.append(ArchiveState.getInstance().getValue(true));
            }
            // 47 is '/'. A fragment with a slash names an entry below the archive root, and its
            // normalized form is passed after "\-z".
            if (fragment.indexOf(47) != -1) {
                stringBuilder.append("\\-z");
                stringBuilder.append(BitFlags.normalizePath(fragment));
            }
            if (ArchiveServiceClient.needsTempCopy(archivePath, false)) {
                flags |= 1;
            }
            // This sets the suffix on the caller's own ArchivePath object before the service sees
            // it.
            archivePath.suffix = ArchivePaths.getSuffix(archivePath.path);
            try {
                serviceConnect.ArchiveOpenFile(BitFlags.getFileName(fragment), archivePath, stringBuilder.toString(), fragment, flags);
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
        if (archivePath.isPlugin()) {
            try {
                serviceConnect.PluginOpenFile(archivePath, flags);
                return;
            }
            catch (Exception exception) {
                return;
            }
        }
    }

    /**
     * A parcelable list item that carries an archive path, a name, a path, a directory flag and a
     * kind byte. Its type() is 1.
     */
    public static final class ArchiveItem
    implements ListItem {
        @Override
        public final int describeContents() {
            return 0;
        }

        public ArchiveItem(ArchivePath file, String name, String path, boolean isDirectory, byte kind) {
            this.file = file;
            this.name = name;
            this.path = path;
            this.isDirectory = isDirectory;
            this.kind = kind;
        }

        /**
         * Fields are read in exactly the order writeToParcel writes them, so changing one side
         * requires the same change on the other.
         */
        public ArchiveItem(Parcel parcel) {
            this.file = (ArchivePath)parcel.readParcelable(ArchivePath.class.getClassLoader());
            this.name = parcel.readString();
            this.path = parcel.readString();
            // isDirectory travels as byte 1 for true and 0 for false; any byte other than 1 reads
            // back as false.
            boolean directory = parcel.readByte() == 1;
            this.isDirectory = directory;
            this.kind = parcel.readByte();
        }

        @Override
        public final int type() {
            return 1;
        }

        public final ArchivePath file;
        public final String name;
        public final String path;
        /**
         * kind is the only field that stays changeable after construction.
         */
        public byte kind;
        public final boolean isDirectory;

        public static final Parcelable.Creator<ArchiveItem> CREATOR;

        @Override
        public final void writeToParcel(Parcel parcel, int flags) {
            parcel.writeParcelable(this.file, flags);
            parcel.writeString(this.name);
            parcel.writeString(this.path);
            parcel.writeByte((byte)(this.isDirectory ? 1 : 0));
            parcel.writeByte(this.kind);
        }

        static {
            CREATOR = new Parcelable.Creator<ArchiveItem>(){

                @Override
                public ArchiveItem createFromParcel(Parcel parcel) {
                    return new ArchiveItem(parcel);
                }

                @Override
                public ArchiveItem[] newArray(int size) {
                    return new ArchiveItem[size];
                }
            };
        }

    }

}
