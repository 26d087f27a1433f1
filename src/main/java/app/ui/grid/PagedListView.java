package app.ui.grid;

/**
 * What FilePanelView reads from a page list: the raw screen point of the last touch (-1 when
 * unset, e.g. after a key press) and how many items fit on one screen.
 */
public interface PagedListView
{
	int getClickRawX();

	int getClickRawY();

	int getMaxVisibleItemCount();
}
