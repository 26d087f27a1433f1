/*
 * Comparator with two modes chosen at construction. Mode 0 orders FileItem search results, putting
 * files before folders. Among folders it compares by their node path, then by name, ignoring case
 * in both. Any other mode treats the arguments as plain Strings and orders them with
 * BitFlags.compareNames.
 */
package app.util;

import app.filelist.FileItem;
import app.filelist.SearchItem;
import app.task.BitFlags;

import java.util.Comparator;

public final class PathComparator implements Comparator {
    public PathComparator(int mode) {
        this.mode = mode;
    }

    public final int mode;

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        switch (this.mode) {
            case 0:
                FileItem item1 = (FileItem) first;
                FileItem item2 = (FileItem) second;
                // A folder against a file returns 1 and a file against a folder returns -1, so
                // files come first.
                if (item1.isFolder()) {
                    if (!item2.isFolder()) {
                        return 1;
                    }
                    // Folder items must be SearchItem instances, or the cast throws
                    // ClassCastException; an equal path falls back to the case-insensitive name.
                    int compareToIgnoreCase = ((SearchItem) item1).node.path.compareToIgnoreCase(((SearchItem) item2).node.path);
                    return compareToIgnoreCase == 0 ? item1.name.compareToIgnoreCase(item2.name) : compareToIgnoreCase;
                } else if (item2.isFolder()) {
                    return -1;
                } else {
                    return item1.name.compareToIgnoreCase(item2.name);
                }
            default:
                return BitFlags.compareNames((String) first, (String) second);
        }
    }
}
