package ru.dornezo.zarchiver.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

import app.browse.ArchivePath;

/**
 * The calls of ZArchiverService, made through the binder its onBind hands out. The service runs
 * in the app's own process, so the binder is always the local Stub.
 */
public interface ArchiverServiceConnect extends IInterface {

    /** DeviceFlags.getFlags() (shell type in the top byte), DeviceFlags.options, the names' code page. */
    void SetSettings(int flags, int options, int archiveOptions) throws RemoteException;

    void ArchiveAddFiles(String archiveName, ArchivePath archive, String options, String files, ArchivePath source, int flags) throws RemoteException;

    /**
     * Compresses names (of the folder dest) into each archive of archives, names[i] into archives[i]
     * when there are several; flags: 1 root shell, 2 through a temp name, 4 delete the sources.
     */
    void ArchiveCompress(List<ArchivePath> archives, List<String> names, String options, ArchivePath dest, int flags) throws RemoteException;

    /** Renames the entry oldName of the archive (a full inner path) to newName. */
    void ArchiveRename(ArchivePath archive, String options, String oldName, String newName, int flags) throws RemoteException;

    /** Makes the folder name in the archive, in the inner folder options name ("\-spp<folder>/"). */
    void ArchiveNewFolder(ArchivePath archive, String options, String name, int flags) throws RemoteException;

    /** Deletes the entries files (full inner paths, each after a backslash) from the archive. */
    void ArchiveDelete(ArchivePath archive, String options, String files, int flags) throws RemoteException;

    void ArchiveExtract(String archiveName, ArchivePath archive, String options, String files, ArchivePath dest, int flags) throws RemoteException;

    void ArchiveExtractMulti(List<String> archiveNames, List<ArchivePath> archives, List<String> options, List<String> files, List<ArchivePath> dests, int flags) throws RemoteException;

    /** True while a running task holds a lock on path that conflicts with mode (TaskRegistry.find). */
    boolean IsLock(ArchivePath path, int mode) throws RemoteException;

    void ArchiveOpenFile(String name, ArchivePath archive, String options, String fragment, int flags) throws RemoteException;

    void PluginOpenFile(ArchivePath path, int flags) throws RemoteException;

    /** Copies (move false) or moves files into the folder dest; flags bit 1 runs it in the root shell. */
    void FileCopy(List<ArchivePath> files, ArchivePath dest, boolean move, int flags) throws RemoteException;

    /** The answer to the task's overwrite question (C2JBridge.jAskOverwrite bits). */
    void SetAnswer(int taskId, int answer) throws RemoteException;

    void CancelTask(int taskId) throws RemoteException;

    abstract class Stub extends Binder implements ArchiverServiceConnect {
        public static final String DESCRIPTOR = "ru.dornezo.zarchiver.service.ArchiverServiceConnect";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ArchiverServiceConnect asInterface(IBinder binder) {
            if (binder == null) return null;
            return (ArchiverServiceConnect) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
