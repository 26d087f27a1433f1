/*
 * Declares the contract for a per-archive entry cache. Entries are added by slash-separated path
 * with a size, attributes and flags, then queried by path for info, child listings, sums and
 * pattern matches. It also carries archive-level metadata such as format, path, password, status
 * and progress. ArchiveCacheManager holds one instance at a time and picks TreeArchiveCache or
 * ContentNative as the implementation.
 */
package archive.cache;

import app.browse.Archives;

import app.filelist.FileItem;

import app.util2.Cancellable;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public interface ArchiveCache {
    void	addEntry(String pathname, long size, int attributes, int flags);
    void	clear();
    int	    getCount();
    long	getTotalSize();
    int	    getStatus();
    Archives.FileInfo sumEntries(ArrayList<String> entries, Cancellable cancel);
    String 	getArchivePath();
    Archives.FileInfo	getEntryInfo(String pathName, Cancellable cancel);
    void	fillChildren(String folder, ArrayList<FileItem> dest);
    void	setArchiveInfo(String  format, String path, int files, long size, int progress);
    String  getPassword();
    String  getHostPath();
    long    getProcessed();
    void	setPassword(String password);
    int 	getMaxCapacity();
    String 	getFormat();
    boolean hasPassword();
    boolean matchesSuffix(String suffix);

    List<CacheNode> findMatches(String subPath, Pattern pattern, boolean recursive, Cancellable cancel);
    int		countChildren(String entryName);
    void	flushCache();
    void	setStatus(int status);
    void	reset(long archiveSize, String path);

    float getProgress();
}
