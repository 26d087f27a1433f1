/*
 * Orders file list entries for sorting by date, name, size or extension, with one name-comparison
 * variant for even keys and a case-insensitive one for odd keys. Folders always come before files
 * whatever the direction. Most keys also place the up entry first among folders. The direction
 * factor flips only the main criterion, while ties fall back to a name order that ignores
 * direction. compare casts both arguments to FileItem and delegates to compareEntries, so the list
 * being sorted must hold only FileItem objects.
 */
package app.util;

import app.filelist.FileItem;
import app.task.BitFlags;

import java.util.Comparator;

/**
 * Raw Comparator; callers pass FileItem objects and a wrong type fails with ClassCastException in
 * compare.
 */
public final class EntrySorter implements Comparator {
    /**
     * Selects the criterion: 0/1 date, 2/3 name, 4/5 size, 6/7 extension; any value above 7
     * behaves like 7.
     */
    public final int sortKey;
    /**
     * Holds 1 or -1 and is multiplied into or returned in place of the main comparison result.
     */
    public final int sortDirection;

    /**
     * sortDir false gives sortDirection 1 (ascending), true gives -1 (descending), for every key.
     */
    public EntrySorter(int sortKey, boolean sortDir) {
        this.sortKey = sortKey;
        switch (sortKey) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                this.sortDirection = !sortDir ? 1 : -1;
                return;
            case 7:
            default:
                this.sortDirection = !sortDir ? 1 : -1;
                return;
        }
    }

    /**
     * Returns a negative value when item1 sorts first; the folder and up-entry checks run before
     * the direction is applied, so they hold in both directions.
     */
    public final int compareEntries(FileItem item1, FileItem item2) {
        int key = this.sortKey;
        int direction = this.sortDirection;
        switch (key) {
            // Date order: with direction 1, an item with the larger getDateOrZero value returns 1
            // and so sorts after the other, putting older entries first; equal dates fall back to
            // BitFlags.compareNames.
            case 0:
                if (item1.isFolder()) {
                    // A folder beats any file, and the up entry beats any other folder; the up
                    // check on item2 below gives the mirror case.
                    if (!item2.isFolder() || item1.isUpEntry()) {
                        return -1;
                    }
                    if (item2.isUpEntry()) {
                        return 1;
                    }
                    if (item1.getDateOrZero() == item2.getDateOrZero()) {
                        return BitFlags.compareNames(item1.name, item2.name);
                    }
                    if (item1.getDateOrZero() > item2.getDateOrZero()) {
                        return direction;
                    }
                    return -direction;
                } else if (item2.isFolder()) {
                    return 1;
                } else {
                    if (item1.getDateOrZero() == item2.getDateOrZero()) {
                        return BitFlags.compareNames(item1.name, item2.name);
                    }
                    if (item1.getDateOrZero() > item2.getDateOrZero()) {
                        return direction;
                    }
                    return -direction;
                }
            // Same date order as key 0 but ties use compareToIgnoreCase, and there is no up-entry
            // check, so the up folder is ordered by its date like other folders.
            case 1:
                if (item1.isFolder()) {
                    if (!item2.isFolder()) {
                        return -1;
                    }
                    if (item1.getDateOrZero() == item2.getDateOrZero()) {
                        return item1.name.compareToIgnoreCase(item2.name);
                    }
                    if (item1.getDateOrZero() > item2.getDateOrZero()) {
                        return direction;
                    }
                    return -direction;
                } else if (item2.isFolder()) {
                    return 1;
                } else {
                    if (item1.getDateOrZero() == item2.getDateOrZero()) {
                        return item1.name.compareToIgnoreCase(item2.name);
                    }
                    if (item1.getDateOrZero() > item2.getDateOrZero()) {
                        return direction;
                    }
                    return -direction;
                }
            case 2:
                if (item1.isFolder()) {
                    if (!item2.isFolder() || item1.isUpEntry()) {
                        return -1;
                    }
                    if (item2.isUpEntry()) {
                        return 1;
                    }
                    // Name order is the main key here, so the name result itself is multiplied by
                    // direction, for folders as well as files.
                    return BitFlags.compareNames(item1.name, item2.name) * direction;
                } else if (item2.isFolder()) {
                    return 1;
                } else {
                    return BitFlags.compareNames(item1.name, item2.name) * direction;
                }
            case 3:
                if (item1.isFolder()) {
                    if (!item2.isFolder() || item1.isUpEntry()) {
                        return -1;
                    }
                    if (item2.isUpEntry()) {
                        return 1;
                    }
                    return item1.name.compareToIgnoreCase(item2.name) * direction;
                } else if (item2.isFolder()) {
                    return 1;
                } else {
                    return item1.name.compareToIgnoreCase(item2.name) * direction;
                }
            // Size order applies only to files; folders stay sorted by name ascending regardless
            // of direction.
            case 4:
                if (item1.isFolder()) {
                    if (!item2.isFolder() || item1.isUpEntry()) {
                        return -1;
                    }
                    if (item2.isUpEntry()) {
                        return 1;
                    }
                    return BitFlags.compareNames(item1.name, item2.name);
                } else if (item2.isFolder()) {
                    return 1;
                } else {
                    // Example with direction 1: sizes 10 and 20 give -1, so the smaller file comes
                    // first; with direction -1 the same pair returns 1 and the larger file leads.
                    if (item1.size == item2.size) {
                        return BitFlags.compareNames(item1.name, item2.name);
                    }
                    if (item1.size > item2.size) {
                        return direction;
                    }
                    return -direction;
                }
            // Case-insensitive twin of key 4: files by size, folders and equal sizes by
            // compareToIgnoreCase.
            case 5:
                if (item1.isFolder()) {
                    if (!item2.isFolder() || item1.isUpEntry()) {
                        return -1;
                    }
                    if (item2.isUpEntry()) {
                        return 1;
                    }
                    return item1.name.compareToIgnoreCase(item2.name);
                } else if (item2.isFolder()) {
                    return 1;
                } else {
                    if (item1.size == item2.size) {
                        return item1.name.compareToIgnoreCase(item2.name);
                    }
                    if (item1.size > item2.size) {
                        return direction;
                    }
                    return -direction;
                }
            // Extension order for files, with folders again sorted by name only.
            case 6:
                if (item1.isFolder()) {
                    if (!item2.isFolder() || item1.isUpEntry()) {
                        return -1;
                    }
                    if (item2.isUpEntry()) {
                        return 1;
                    }
                    return BitFlags.compareNames(item1.name, item2.name);
                } else if (item2.isFolder()) {
                    return 1;
                } else {
                    // The extensions are compared case-sensitively with String.compareTo and
                    // flipped by direction; a zero result means equal extensions, which then fall
                    // back to an unflipped name order.
                    int byType = BitFlags.getExtension(item1.name).compareTo(BitFlags.getExtension(item2.name)) * direction;
                    if (byType == 0) {
                        return BitFlags.compareNames(item1.name, item2.name);
                    }
                    return byType;
                }
            // Key 7 and any unknown key: extension order with case-insensitive name ties.
            default:
                if (item1.isFolder()) {
                    if (!item2.isFolder() || item1.isUpEntry()) {
                        return -1;
                    }
                    if (item2.isUpEntry()) {
                        return 1;
                    }
                    return item1.name.compareToIgnoreCase(item2.name);
                } else if (item2.isFolder()) {
                    return 1;
                } else {
                    int byTypeIgnoreCase = BitFlags.getExtension(item1.name).compareTo(BitFlags.getExtension(item2.name)) * direction;
                    if (byTypeIgnoreCase == 0) {
                        return item1.name.compareToIgnoreCase(item2.name);
                    }
                    return byTypeIgnoreCase;
                }
        }
    }

    /**
     * Every branch makes the same cast and call; the sort key is applied inside compareEntries.
     */
    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.sortKey) {
            case 0:
                return compareEntries((FileItem) first, (FileItem) second);
            case 1:
                return compareEntries((FileItem) first, (FileItem) second);
            case 2:
                return compareEntries((FileItem) first, (FileItem) second);
            case 3:
                return compareEntries((FileItem) first, (FileItem) second);
            case 4:
                return compareEntries((FileItem) first, (FileItem) second);
            case 5:
                return compareEntries((FileItem) first, (FileItem) second);
            case 6:
                return compareEntries((FileItem) first, (FileItem) second);
            default:
                return compareEntries((FileItem) first, (FileItem) second);
        }
    }
}
