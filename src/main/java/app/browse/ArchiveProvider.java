/*
 * Contract for one storage or archive backend that Archives consults in a fixed order. A backend
 * shows that a path is not its own by returning null from getSpace, getInfo or sumEntries, or
 * false from findFiles, which lets the next backend try; supports decides whether getCapabilities
 * is asked at all.
 */
package app.browse;

import app.browse.Archives.ArchiveEntry;
import app.browse.Archives.ExtractListener;
import app.browse.Archives.FileInfo;
import app.filelist.SearchResultList;
import app.filelist.ItemList;
import app.util2.Cancellable;

public interface ArchiveProvider {
    boolean supports(ArchivePath src);

    int getCapabilities(ArchivePath src);

    SearchResultList keepExisting(SearchResultList items);

    int countChildren(String name, ArchivePath src);

    ArchiveEntry getSpace(ArchivePath src);

    FileInfo getInfo(ArchivePath src, Cancellable cancel);

    FileInfo sumEntries(ArchivePath src, String[] toFind, Cancellable cancel);

    FileInfo sumEntries(ArchivePath[] paths, String[] names, Cancellable cancel);

    boolean fillList(ArchivePath src, ItemList list, int flags);

    boolean findFiles(ArchivePath src, String pattern, int[] type, int flags, ExtractListener callback, Cancellable cancel);

    int getLastError();
}
