package app.archive;

/**
 * What testing an archive found out about it: its format, entry count, size and flags (1 solid,
 * 2 not solid), listed by ArchiveInfoAdapter.
 */
public final class ArchiveInfo {
    public String name;
    public String type;
    public int fileCount;
    public long size;
    public int flags;
}
