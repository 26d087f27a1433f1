/*
 * Holds one directory or archive entry for the file list: name, kind code, overlay flags, date,
 * size, a selection mark and a free tag. The kind code is worked out lazily. getType turns the
 * unresolved value -1 into a code from BitFlags.getFileType and may mark the entry for a content
 * probe, which detectMimeType then runs through the native MimeLib. getInfoText and hashKey build
 * the size line and the thumbnail key from these fields, and isFolder, isUpEntry and isSelectable
 * sort entries by kind code.
 */
package app.filelist;

import java.text.DateFormat;

import app.browse.ArchivePath;
import app.task.BitFlags;
import app.util2.TextHelper;
import ru.dornezo.zarchiver.media.MimeLib;

public class FileItem {
    /**
     * Short-style formatters shared by every item (style 3 is DateFormat.SHORT); the list adapter
     * uses them for the date and time columns.
     */
    public static final DateFormat dateFormat;
    public static final DateFormat timeFormat;

    static {
        dateFormat = DateFormat.getDateInstance(3);
        timeFormat = DateFormat.getTimeInstance(3);
    }

    /**
     * Extra text for getInfoText, shown after the size, or in place of <DIR> for folders, when
     * date info is asked for.
     */
    public Object tag;
    public String name;
    public final String linkTarget;
    public byte type;
    public byte flags;
    /**
     * -1 when unknown, as the two-argument constructor sets it; getDateOrZero and the adapter's
     * date column treat -1 as no date.
     */
    public final long date;
    public final long size;
    public boolean selected;

    public FileItem(String name, byte type) {
        this.name = name;
        this.linkTarget = null;
        this.type = type;
        this.flags = (byte) 0;
        this.date = -1;
        this.size = 0;
        this.selected = false;
        this.tag = null;
    }

    public FileItem(String name, byte type, byte flags, long date, long size) {
        this.name = name;
        this.linkTarget = null;
        this.type = type;
        this.flags = flags;
        this.date = date;
        this.size = size;
        this.selected = false;
        this.tag = null;
    }

    public FileItem(String name, String linkTarget, byte type, byte flags, long date, long size) {
        this.name = name;
        this.linkTarget = linkTarget;
        this.type = type;
        this.flags = flags;
        this.date = date;
        this.size = size;
        this.selected = false;
        this.tag = null;
    }

    /**
     * Acts only when getType left the kind as -2 or set flags to -1. No separator is inserted
     * between fullpath and the name.
     */
    public final void detectMimeType(String fullpath) {
        byte type = getType();
        byte flags = this.flags;
        if (type == (byte) -2 || flags == (byte) -1) {
            String path = fullpath + this.name;
            int overlay = 0;
            byte mimeType = 0;
            try {
                mimeType = (byte) MimeLib.cGetType(path);
            } catch (UnsatisfiedLinkError e) {
            }
            if (type == (byte) -2) {
                type = mimeType;
            }
            if (mimeType != 0) {
                overlay = flags == (byte) -1 ? 30 : 29;
            }
            this.type = type;
            // Positive flags are kept. Zero or negative flags, including the -1 marker, are
            // replaced by the overlay, which is 0 when nothing was detected.
            if (this.flags <= (byte) 0) {
                this.flags = (byte) overlay;
            }
        }
    }

    public final String getInfoText(boolean dateInfo) {
        if (isUpEntry()) {
            return "";
        }
        if (this.size == -2) {
            return "<LINK>";
        }
        // Date info is honoured only when there is a tag to show.
        if (dateInfo && this.tag != null) {
            dateInfo = true;
        } else {
            dateInfo = false;
        }
        if (this.type == (byte) 4) {
            return dateInfo ? this.tag.toString() : "<DIR>";
        } else {
            String result = TextHelper.formatSize(this.size, 0, null);
            if (dateInfo) {
                return result + "  \t\u2022\t" + this.tag;
            }
            return result;
        }
    }

    public final byte getType() {
        byte t;
        // -1 means not yet resolved. The result is stored in type, so the lookup runs once. An
        // unknown kind 0 on a file over 200 bytes becomes -2, so detectMimeType will probe its
        // content. Kinds 23, 25 and 15 with zero flags get the -1 marker.
        if (this.type == (byte) -1) {
            t = BitFlags.getFileType(this.name);
            this.type = t;
            if (t == (byte) 0) {
                if (this.size > 200) {
                    this.type = (byte) -2;
                }
            } else if (this.flags == (byte) 0 && (t == (byte) 23 || t == (byte) 25 || t == (byte) 15)) {
                this.flags = (byte) -1;
            }
        }
        t = this.type;
        return t;
    }

    public final long getDateOrZero() {
        return this.date < 0 ? 0 : this.date;
    }

    public final int hashKey(ArchivePath path) {
        // Mixes the path and name hashes with the size shifted into the high half; folders use a
        // fixed constant instead of the size. Only the low 16 bits of the int size survive the
        // shift: size 1 gives 65536, and so does size 65537.
        return (path.hashCode() + this.name.hashCode()) ^ ((isFolder() ? 2566 : (int) this.size) << 16);
    }

    public final boolean isFolder() {
        return this.type == (byte) 4 || this.type == (byte) 3;
    }

    public final boolean isUpEntry() {
        return this.type == (byte) 3;
    }

    public final boolean isSelectable() {
        return this.type != (byte) 3;
    }
}
