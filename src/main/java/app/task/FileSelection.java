/*
 * Holds a selection of file entries and passes it between components as a Parcelable. It has two
 * shapes. When root is set, every entry is a FileItem in that one folder. When root is null, every
 * entry is a SearchItem carrying its own folder in node, and the accessors cast to SearchItem.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package app.task;

import android.os.Parcel;
import android.os.Parcelable;

import app.browse.ArchivePath;
import app.filelist.SearchResultList;
import app.filelist.FileItem;
import app.filelist.ItemList;
import app.filelist.SearchItem;

import java.util.ArrayList;

public final class FileSelection implements Parcelable {

    /**
     * Entries in selection order; the indices given to getEntry, getName and isEntryDir refer to
     * this list.
     */
    public final ArrayList<FileItem> entries;
    /**
     * Shared parent folder, or null when entries may come from different folders and each must be
     * a SearchItem.
     */
    public final ArchivePath root;
    /**
     * Starts false in every constructor and travels through the parcel as a single byte.
     */
    public boolean checked;

    @Override
    public final int describeContents() {
        return 0;
    }

    public static final Creator<FileSelection> CREATOR =
            new Creator<FileSelection>() {
                public FileSelection createFromParcel(Parcel parcel) {
                    return new FileSelection(parcel);
                }

                public FileSelection[] newArray(int size) {
                    return new FileSelection[size];
                }
            };

    /**
     * Builds one entry's path from its name, its folder (root, or the SearchItem's node) and its
     * link target.
     */
    public final ArchivePath getEntry(int index) {
        FileItem item = entries.get(index);
        ArchivePath search = root == null ? ((SearchItem) item).node : root;
        return new ArchivePath(item.name, search, item.linkTarget);
    }

    public final String getName(int index) {
        return entries.get(index).name;
    }

    /**
     * Returns one folder per entry, parallel to entries: either root repeated or each SearchItem's
     * node.
     */
    public final ArchivePath[] getRoots() {
        int count = entries.size();
        ArchivePath[] result = new ArchivePath[count];
        if (root != null) {
            for (int i = 0; i < count; i++) {
                result[i] = root;
            }
        } else {
            for (int i = 0; i < count; i++) {
                result[i] = ((SearchItem) entries.get(i)).node;
            }
        }
        return result;
    }

    /**
     * Gives true only for a local root. The BitFlags helpers split entryPath into parent and name;
     * the parent must equal root.path and the name must match some entry. A null path, a null root
     * or a non-local root gives false.
     */
    public final boolean contains(String entryPath) {
        if (entryPath == null || root == null || !root.isLocal()) {
            return false;
        }
        String parent = BitFlags.getParentPath(entryPath);
        if (!parent.equals(root.path)) {
            return false;
        }
        String name = BitFlags.getFileName(entryPath);
        for (FileItem item : entries) {
            if (name.equals(item.name)) {
                return true;
            }
        }
        return false;
    }

    public final boolean isEntryDir(int index) {
        return entries.get(index).isFolder();
    }

    /**
     * True when isUri or isSaf holds for the root if set, otherwise for any entry's node.
     */
    public final boolean hasUriOrSaf() {
        if (root == null) {
            for (FileItem item : entries) {
                ArchivePath p = ((SearchItem) item).node;
                if (p.isUri() || p.isSaf()) {
                    return true;
                }
            }
            return false;
        }
        return root.isUri() || root.isSaf();
    }

    /**
     * With no root, the first entry's node stands for the whole selection, and an empty selection
     * makes get(0) throw IndexOutOfBoundsException.
     */
    public final ArchivePath getRoot() {
        if (root != null) {
            return root;
        }
        return ((SearchItem) entries.get(0)).node;
    }

    public final int size() {
        return entries.size();
    }

    public final String[] getNames() {
        String[] result = new String[entries.size()];
        int index = 0;
        for (FileItem item : entries) {
            result[index++] = item.name;
        }
        return result;
    }

    /**
     * Collects entry names, not full paths, into a new list sized to the entry count.
     */
    public final ArrayList<String> getPaths() {
        ArrayList<String> result = new ArrayList(entries.size());
        for (FileItem item : entries) {
            result.add(item.name);
        }
        return result;
    }

    /**
     * Names of entries whose folder equals search. With a root, the result is all names or an
     * empty list. Without one, it holds only the SearchItems whose node equals search.
     */
    public final ArrayList<String> findNamesIn(ArchivePath search) {
        if (root != null) {
            if (root.equals(search)) {
                return getPaths();
            }
            return new ArrayList<>(0);
        }
        ArrayList<String> result = new ArrayList<>(entries.size());
        for (FileItem item : entries) {
            if (search.equals(((SearchItem) item).node)) {
                result.add(item.name);
            }
        }
        return result;
    }

    /**
     * Layout: root parcelable, checked byte, entry count, then per entry either name, link target,
     * type, size (with root) or node, name, type, size (without).
     */
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeParcelable(root, flags);
        parcel.writeByte((byte) (this.checked ? 1 : 0));
        int size = this.entries.size();
        parcel.writeInt(size);
        if (root != null) {
            for (FileItem item : entries) {
                parcel.writeString(item.name);
                parcel.writeString(item.linkTarget);
                parcel.writeByte(item.getType());
                // Entries whose flags equal 28 are written with size 0 instead of their stored
                // size.
                if (item.flags == 28) {
                    parcel.writeLong(0);
                } else {
                    parcel.writeLong(item.size);
                }
            }
        } else {
            for (FileItem item : entries) {
                parcel.writeParcelable(((SearchItem) item).node, flags);
                parcel.writeString(item.name);
                parcel.writeByte(item.getType());
                if (item.flags == 28) {
                    parcel.writeLong(0);
                } else {
                    parcel.writeLong(item.size);
                }
            }
        }
    }

    /**
     * Throws Fill failed when there are no indices or the source is null or empty. One index makes
     * the item's own node the root, with a single entry. Several indices leave root null and keep
     * the SearchItems as they are.
     */
    public FileSelection(int[] indices, SearchResultList srcItems) {
        if (indices.length == 0 || srcItems == null || srcItems.size() < 1)
            throw sneakyThrow(new Exception("Fill failed"));
        checked = false;
        if (indices.length == 1) {
            SearchItem item = srcItems.get(indices[0]);
            this.root = item.node;
            this.entries = new ArrayList<>(1);
            this.entries.add(item);
        } else {
            this.root = null;
            this.entries = new ArrayList<>(indices.length);
            for (int i : indices) {
                this.entries.add(srcItems.get(i));
            }
        }
    }

    /**
     * Every index refers to one folder listing, so root is a new ArchivePath built from folder. A
     * null folder, no indices or an empty source throws Fill failed.
     */
    public FileSelection(ItemList srcItems, ArchivePath folder, int[] indices) {
        if (indices.length == 0 || srcItems == null || srcItems.size() < 1 || folder == null)
            throw sneakyThrow(new Exception("Fill failed"));
        checked = false;
        this.root = new ArchivePath(folder);
        this.entries = new ArrayList<>(indices.length);
        for (int i : indices) {
            this.entries.add(srcItems.get(i));
        }
    }

    public FileSelection(ArrayList<String> paths) throws Exception {
        String path;
        ArchivePath search;
        if (paths.size() < 1)
            throw new Exception("Fill failed");
        checked = false;
        // A single path not starting with /uri/ becomes a root folder plus one name. Anything
        // else, including several paths, becomes SearchItems, each with its own parent folder.
        if (paths.size() == 1 && !paths.get(0).startsWith("/uri/")) {
            path = paths.get(0);
            search = new ArchivePath(BitFlags.getParentPath(path));
            this.root = search;
            this.entries = new ArrayList<>(1);
            this.entries.add(new FileItem(BitFlags.getFileName(path), (byte) 0));
        } else {
            this.root = null;
            this.entries = new ArrayList<>(paths.size());
            for (String path2 : paths) {
                search = new ArchivePath(BitFlags.getParentPath(path2));
                this.entries.add(new SearchItem(search, BitFlags.getFileName(path2), null, (byte) 0, 0, 0));
            }
        }
    }

    public FileSelection(ArrayList<ArchivePath> paths, int n) {
        checked = false;
        this.root = null;
        this.entries = new ArrayList<>(paths.size());
        for (ArchivePath p : paths) {
            ArchivePath search = p.getParent();
            // Paths without a parent are dropped, so the selection can end up empty.
            if (search == null)
                continue;
            this.entries.add(new SearchItem(search, BitFlags.getFileName(p.path), null, (byte) 0, 0, 0));
        }
    }

    /**
     * Reads in writeToParcel's order. Java evaluates constructor arguments left to right, which
     * keeps each readString, readByte and readLong matched to its written value. Search entries
     * get a null link target because none is written for them.
     */
    public FileSelection(Parcel parcel) {
        this.root = parcel.readParcelable(ArchivePath.class.getClassLoader());
        this.checked = parcel.readByte() != 0;
        int size = parcel.readInt();
        if (root != null) {
            this.entries = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                this.entries.add(new FileItem(parcel.readString(), parcel.readString(), parcel.readByte(), (byte) 0, 0, parcel.readLong()));
            }
        } else {
            this.entries = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                this.entries.add(new SearchItem((ArchivePath) parcel.readParcelable(ArchivePath.class.getClassLoader()), parcel.readString(), null, parcel.readByte(), 0, parcel.readLong()));
            }
        }
    }

    // Throws the given checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
