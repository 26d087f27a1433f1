package app.task;

import app.filelist.SearchItem;
import task.LifecycleHelper;

/**
 * One search hit, delivered while the search runs.
 */
public final class SearchResult implements LifecycleHelper.TaskResult {
    /** Id of the panel the hit belongs to. */
    public final int position;
    public final SearchItem item;

    public SearchResult(int position, SearchItem item) {
        this.position = position;
        this.item = item;
    }

    @Override
    public final int getType() {
        return 18;
    }
}
