/*
 * Extends ListView with touch and scroll handling for a file list page. onTouch records the raw
 * screen point of each touch for the PagedListView getters, and it turns mouse button releases
 * into item clicks. onScrollStateChanged shows the fast scroll thumb during a scroll, then posts a
 * delayed hide. It also passes the scroll state and direction to a BaseFileListAdapter. onMeasure
 * estimates how many rows fit on screen.
 */
package app.ui.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import app.device.DeviceFlags;
import app.filelist.BaseFileListAdapter;

/**
 * List page of FilePanelView for the row layouts (FastScrollGridView is the grid twin): keeps the
 * last touch point, the rows that fit on screen, tells the adapter when a scroll starts or stops,
 * and hides the fast scroll thumb 1.5 s after scrolling ends. Mouse buttons: secondary (2) acts
 * as a long click, tertiary (4) as a click.
 */
public final class ListViewPage extends ListView implements AbsListView.OnScrollListener, View.OnTouchListener, PagedListView
{
	/**
	 * First visible row recorded at the start of the last touch scroll or fling; compared with the
	 * current row to find the scroll direction.
	 */
	public int firstVisiblePosition;

	public boolean fastScrollEnabled;
	public int buttonState;
	public int lastRawX;
	public int lastRawY;
	/**
	 * Stays at 8 until a measure with a known item size replaces it.
	 */
	public int maxVisibleItems;

	public ListViewPage(Context context)
	{
		super(context);
		setOnScrollListener(this);
		setOnTouchListener(this);
		buttonState = 0;
		// -1 marks that no touch point is known.
		lastRawX = lastRawY = -1;
		maxVisibleItems = 8;
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		// Applies the system window insets through fitSystemWindows, then returns them unconsumed
		// to the caller.
		fitSystemWindows(new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()));
		return insets;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A key press clears the touch point, so callers do not use a stale position.
		lastRawX = lastRawY = -1;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// One row is about itemSize high; a partly shown last row counts too.
		if (DeviceFlags.itemSize > 0 && getMeasuredHeight() > 0)
			maxVisibleItems = getMeasuredHeight() / DeviceFlags.itemSize + 1;
	}

	@Override
	public void onScroll(AbsListView view, int first, int count, int total)
	{
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		if (fastScrollEnabled)
		{
			// On idle the thumb stays for 1.5 s; any new scroll cancels the pending hide and keeps
			// the thumb shown.
			if (scrollState == SCROLL_STATE_IDLE)
				postDelayed(hideFastScrollRunnable, 1500);
			else
			{
				setFastScrollAlwaysVisible(true);
				removeCallbacks(hideFastScrollRunnable);
			}
		}

		boolean scrolling = false;
		int first = getFirstVisiblePosition();
		// down is true when the list has not moved back since the recorded row; stored 10 and now
		// 14 gives true, now 6 gives false.
		boolean down = first >= firstVisiblePosition;
		if (scrollState == SCROLL_STATE_TOUCH_SCROLL || scrollState == SCROLL_STATE_FLING)
		{
			scrolling = true;
			firstVisiblePosition = first;
		}

		ListAdapter adapter = getAdapter();
		// The idle state reports scrolling false, along with the direction of the last move.
		if (adapter instanceof BaseFileListAdapter)
			((BaseFileListAdapter) adapter).setScrollState(scrolling, down);
	}

	public final Runnable hideFastScrollRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			setFastScrollAlwaysVisible(false);
		}
	};

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		lastRawX = (int) event.getRawX();
		lastRawY = (int) event.getRawY();

		if (event.getAction() == MotionEvent.ACTION_DOWN)
			buttonState = event.getButtonState();

		// Only secondary (2) or tertiary (4) button releases reach this branch; the pressed state
		// is cleared so the next press starts fresh.
		if (event.getAction() == MotionEvent.ACTION_UP && (buttonState == 2 || buttonState == 4))
		{
			boolean longClick = buttonState == 2;
			buttonState = 0;
			// A secondary press held past the long-press timeout returns false here, leaving the
			// event unconsumed.
			if (longClick && event.getEventTime() - event.getDownTime() >= ViewConfiguration.getLongPressTimeout())
				return false;
			int p = pointToPosition((int) event.getX(), (int) event.getY());
			v.performClick();
			if (p >= 0 && longClick && getOnItemLongClickListener() != null)
				getOnItemLongClickListener().onItemLongClick(null, null, p, -7);
			else if (p >= 0 && !longClick && getOnItemClickListener() != null)
				getOnItemClickListener().onItemClick(null, null, p, -8);
			return true;
		}
		// Events are consumed while the tertiary button is down; otherwise they are consumed only
		// while the same non-primary button is still pressed.
		if (event.getButtonState() == 4) return true;
		return event.getButtonState() == buttonState && buttonState != 0 && buttonState != 1;
	}

	@Override
	public void setFastScrollEnabled(boolean enabled)
	{
		super.setFastScrollEnabled(enabled);
		// Tracked here so the scroll and adapter handlers know whether the thumb needs managing.
		fastScrollEnabled = enabled;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		// A new adapter drops any pending hide and hides the thumb at once.
		if (fastScrollEnabled)
		{
			removeCallbacks(hideFastScrollRunnable);
			setFastScrollAlwaysVisible(false);
		}
		super.setAdapter(adapter);
	}

	@Override
	public int getClickRawX()
	{
		return lastRawX;
	}

	@Override
	public int getClickRawY()
	{
		return lastRawY;
	}

	@Override
	public int getMaxVisibleItemCount()
	{
		return maxVisibleItems;
	}
}
