/*
 * Keeps the open dialogs in listeners, two ArchiveActivity slots chosen by index, and a status
 * character with a dirty mark. stopMatching closes every dialog that matches the filters, and
 * findListener returns the first match. The current-path, state, kind and flag getters all read
 * states[index]. The constructor fills only slot 0 and sets index to 0.
 */
package ru.dornezo.zarchiver;

import app.browse.ArchivePath;
import app.task.BitFlags;
import app.dialog.BaseDialog;
import app.apk.ImageLoader;

import java.util.ArrayList;

public final class TaskManager {
    public ImageLoader service;

    /**
     * A filter of -1 matches any dialog. matchOptionalFlag keeps only dialogs whose flags include
     * 0x10000.
     */
    public final void stopMatching(int itemFilter, int typeFilter, boolean matchOptionalFlag) {
        // A quick exit without taking the lock when no dialogs are registered.
        if (this.listeners.isEmpty()) {
            return;
        }
        // Dialogs are closed outside the lock, from this copy, so the list can change while they
        // close.
        BaseDialog[] snapshot;
        synchronized (this.listeners) {
            snapshot = this.listeners.toArray(new BaseDialog[0]);
        }
        for (BaseDialog listener : snapshot) {
            if (itemFilter != -1 && listener.index != itemFilter) continue;
            if (typeFilter != -1 && listener.getType() != typeFilter) continue;
            if (matchOptionalFlag && !BitFlags.hasFlag(listener.flags, 0x10000)) continue;
            // Exceptions from close are ignored so the remaining matching dialogs still get
            // closed.
            try {
                listener.close();
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Unlike stopMatching, requiredFlags must equal getFlags() exactly, and -1 means any. Returns
     * the first match in list order, or null.
     */
    public final BaseDialog findListener(int itemId, int type, int requiredFlags) {
        synchronized (this.listeners) {
            for (BaseDialog listener : this.listeners) {
                if (itemId != -1 && listener.index != itemId) {
                    continue;
                }
                if (type != -1 && listener.getType() != type) {
                    continue;
                }
                if (requiredFlags != -1 && listener.getFlags() != requiredFlags) {
                    continue;
                }
                return listener;
            }
            return null;
        }
    }

    public final ArchiveTask opCallback;
    public char status;
    public boolean dirty;
    public final ArrayList<BaseDialog> listeners;
    public final ArchiveActivity[] states;
    public int index;

    public TaskManager() {
        this.status = (char)0;
        // The ArchiveTask gets this manager at construction, so both objects refer to each other.
        this.opCallback = new ArchiveTask(this);
        this.listeners = new ArrayList<>(2);
        this.index = 0;
        this.states = new ArchiveActivity[2];
        ArchiveActivity archiveActivity = new ArchiveActivity(0);
        this.states[0] = archiveActivity;
        this.service = null;
    }

    public final ArchivePath getCurrentPath() {
        return this.states[this.index].currentPath;
    }

    /**
     * Setting a status always clears dirty.
     */
    public final void setStatus(char status) {
        this.status = status;
        this.dirty = false;
    }

    public final ArchiveActivity getCurrentState() {
        return this.states[this.index];
    }

    public final byte getCurrentFlags() {
        return this.states[this.index].getKind();
    }

    public final boolean checkFlag(int flag) {
        return this.states[this.index].hasFlag(flag);
    }
}
