package app.archive;

/**
 * What testing an archive found out about it: its format, entry count, size and flags (1 solid,
 * 2 not solid), listed by ArchiveInfoAdapter. Serializable, as the service hands it to the screen.
 */
public final class ArchiveInfo implements java.io.Serializable {
    public String name;
    public String type;
    public int fileCount;
    public long size;
    public int flags;
}
