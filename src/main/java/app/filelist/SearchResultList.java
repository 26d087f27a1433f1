package app.filelist;

/**
 * The hits of a search: a list whose entries are all SearchItems, each with the folder it was
 * found in. The search adapter shows this list itself, so a hit added to the adapter's items is
 * at the same position here.
 */
public final class SearchResultList extends ItemList {

    public SearchResultList(int capacity) {
        super(capacity);
    }

    @Override
    public synchronized SearchItem get(int index) {
        return (SearchItem) super.get(index);
    }
}
