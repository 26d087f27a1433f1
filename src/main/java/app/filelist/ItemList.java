/*
 * Keeps the file list as an ArrayList with synchronized access and tracks selection alongside
 * FileItem.selected. selectedCount counts the selected items and selectedSize sums their positive
 * sizes. addItem and the selection methods clear the cached selectedIndices, which
 * getSelectedIndices rebuilds on demand. Only selectable items, meaning not the up entry, can be
 * selected.
 */
package app.filelist;

import java.util.ArrayList;

public class ItemList extends ArrayList<FileItem> {
    public int selectedCount = 0;
    public long selectedSize = 0;
    /**
     * Volatile so getSelectedIndices can return the cache without taking the lock; null means it
     * must be rebuilt.
     */
    public volatile int[] selectedIndices = null;

    public ItemList(int capacity) {
        super(capacity);
    }

    /**
     * Copies the items and counters but not the index cache.
     */
    public ItemList(ItemList src) {
        super(src);
        selectedCount = src.selectedCount;
        selectedSize = src.selectedSize;
        selectedIndices = null;
    }

    public final synchronized void addItem(SearchItem item) {
        selectedIndices = null;
        super.add(item);
    }

    @Override
    public synchronized FileItem get(int index) {
        return super.get(index);
    }

    public final synchronized int getItemCount() {
        int size = size();
        // A leading up entry is not counted.
        if (size > 0 && get(0).isUpEntry()) {
            return size - 1;
        }
        return size;
    }

    public final int[] getSelectedIndices() {
        int[] indices = selectedIndices;
        if (indices != null) {
            return indices;
        }
        synchronized (this) {
            // The array size relies on selectedCount equalling the number of items whose selected
            // flag is set.
            indices = new int[selectedCount];
            if (selectedCount > 0) {
                int p = 0;
                int size = size();
                for (int i = 0; i < size; i++) {
                    if ((get(i)).selected) {
                        indices[p] = i;
                        p++;
                    }
                }
            }
            selectedIndices = indices;
        }
        return indices;
    }

    public final synchronized boolean containsName(String name) {
        for (FileItem fileItem : this) {
            if (name.equals(fileItem.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Extends the selection to index last. It fills from the nearest selected item before last up
     * to the first selected item after it, using last itself on any side with none. With
     * selections at 2 and 9 and last 5, items 2 to 9 become selected; with only 2 selected, items
     * 2 to 5. Returns false when last is out of range or nothing is selected yet.
     */
    public final synchronized boolean selectRange(int last) {
        int first;
        int size = size();
        if (last >= size || selectedCount == 0) {
            return false;
        }
        int i;
        int top = -1;
        int bottom = -1;
        for (i = 0; i < size(); i++) {
            if (super.get(i).selected) {
                if (i < last) {
                    top = i;
                } else if (i > last) {
                    bottom = i;
                    break;
                }
            }
        }
        if (top == -1) {
            top = last;
        }
        if (bottom == -1) {
            bottom = last;
        }
        first = top;
        last = bottom;
        for (i = first; i <= last; i++) {
            FileItem fileItem = super.get(i);
            if (!fileItem.selected && fileItem.isSelectable()) {
                fileItem.selected = true;
                selectedCount++;
                // Only positive sizes are summed, so the -2 that getInfoText shows as <LINK> never
                // lowers the total.
                if (fileItem.size > 0) {
                    selectedSize += fileItem.size;
                }
            }
        }
        selectedIndices = null;
        return true;
    }

    public final synchronized void selectItem(int index) {
        FileItem item = super.get(index);
        if (item.isSelectable() && !item.selected) {
            item.selected = true;
            selectedCount++;
            if (item.size > 0) {
                selectedSize += item.size;
            }
            selectedIndices = null;
        }
    }

    /**
     * Mode 2 toggles, 1 selects and any other value deselects. Returns true only if the item's
     * state changed.
     */
    public final synchronized boolean setSelected(int index, int mode) {
        if (index >= super.size()) {
            return false;
        }
        FileItem item = super.get(index);
        if (!item.isSelectable()) {
            return false;
        }
        boolean selected;
        if (mode == 2) {
            selected = !item.selected;
        } else {
            boolean target;
            if (mode == 1) {
                target = true;
            } else {
                target = false;
            }
            if (item.selected != target) {
                selected = target;
            } else {
                return false;
            }
        }
        if (selected) {
            selectedCount++;
            if (item.size > 0) {
                selectedSize += item.size;
            }
        } else {
            selectedCount--;
            if (item.size > 0) {
                selectedSize -= item.size;
            }
        }
        item.selected = selected;
        selectedIndices = null;
        return true;
    }

    @Override
    public final synchronized int size() {
        return super.size();
    }
}
