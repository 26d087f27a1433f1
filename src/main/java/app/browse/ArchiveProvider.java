package app.browse;

import app.browse.Archives.ArchiveEntry;
import app.browse.Archives.ExtractListener;
import app.browse.Archives.FileInfo;
import app.filelist.SearchResultList;
import app.filelist.ItemList;
import app.util2.Cancellable;

/**
 * One backend in the chain that Archives walks in getProviders order. A null or false result
 * passes the request on to the next provider.
 */
public interface ArchiveProvider {
    boolean supports(ArchivePath src);

    int getType(ArchivePath src);

    SearchResultList keepExisting(SearchResultList items);

    int countChildren(String name, ArchivePath src);

    ArchiveEntry findEntry(ArchivePath src);

    FileInfo listEntries(ArchivePath src, Cancellable cancel);

    FileInfo listEntriesFiltered(ArchivePath src, String[] toFind, Cancellable cancel);

    FileInfo listEntriesMulti(ArchivePath[] src, String[] prefixes, Cancellable cancel);

    boolean fillList(ArchivePath src, ItemList list, int flags);

    boolean extractFiles(ArchivePath src, String prefix, int[] type, int flags, ExtractListener callback, Cancellable cancel);

    int getLastError();
}
