/*
 * Records the paths that running tasks work on, each entry with a conflict type, the task id and a
 * key built from the host and path. add refuses a new entry when find reports a conflicting one,
 * so two tasks that clash on the same path are not both recorded. find and add both hold the
 * registry's lock, and add calls find under that same lock.
 */
package ru.dornezo.zarchiver.service;

import app.browse.ArchivePath;
import app.task.BitFlags;
import app.util2.TextHelper;

import java.util.LinkedList;

public final class TaskRegistry {

    public static final class TaskEntry {
        public final int type;
        public final int id;
        public final String key;

        public TaskEntry(int type, int id, String key) {
            this.key = key;
            this.type = type;
            this.id = id;
        }
    }

    public final LinkedList<TaskEntry> tasks = new LinkedList<>();

    /**
     * Returns the first conflicting entry in insertion order, or null. Check types outside 1 to 4
     * never conflict.
     */
    public final synchronized TaskEntry find(int checkType, int taskID, int flags, String cmpTo) {
        for (TaskEntry entry : tasks) {

            // flag 1: ignore entries that belong to the same task
            if (BitFlags.hasFlag(flags, 1) && (entry.id == taskID))
                continue;

            // The cases fall through, so type 1 checks entries of type 2 and type 1 on the same
            // path and type 4 entries; type 2 checks type 1 and type 4; type 3 checks type 4 only.
            // A type 4 entry conflicts when isChildPath(entry key, cmpTo) holds.
            switch (checkType) {
                case 1:
                    if (entry.type == 2 && BitFlags.isSamePath(cmpTo, entry.key))
                        return entry;
                    // fall through
                case 2:
                    if (entry.type == 1 && BitFlags.isSamePath(cmpTo, entry.key))
                        return entry;
                    // fall through
                case 3:
                    if (entry.type == 4 && BitFlags.isChildPath(entry.key, cmpTo))
                        return entry;
                    break;
                // Type 4 conflicts with an entry of any type when isChildPath(cmpTo, entry key)
                // holds, which is the argument order reversed from the case above.
                case 4:
                    if (BitFlags.isChildPath(cmpTo, entry.key))
                        return entry;
                    break;
            }
        }
        return null;

    }

    /**
     * A host of "srv" and a path of "dir/x" give "srv/dir/x"; a null or empty host gives the path
     * alone.
     */
    public static String keyOf(ArchivePath item) {
        StringBuilder path = new StringBuilder();
        if (!TextHelper.isNullOrEmpty(item.host)) {
            path.append(item.host).append('/');
        }
        path.append(item.path);
        return path.toString();
    }

    /**
     * The new entry takes checkType as its type. Returns false without adding anything when a
     * conflict is found.
     */
    public final synchronized boolean add(ArchivePath item, int checkType, int taskID, int flags) {
        String path = keyOf(item);

        if (find(checkType, taskID, flags, path) != null)
            return false;

        return tasks.add(new TaskEntry(checkType, taskID, path));
    }

}
