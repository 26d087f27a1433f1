/*
 * Auto-fit grid that acts as its own scroll and touch listener. Scroll-state changes keep the
 * fast-scroll thumb visible while moving and hide it 1.5 seconds after going idle. They also tell
 * the adapter whether scrolling is under way and in which direction. Touches store the last raw
 * coordinates for getClickRawX/Y. A short secondary-button tap maps to a long click, and a
 * tertiary-button release maps to a click. onMeasure estimates how many items fit on screen.
 */
package app.ui.grid;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowInsets;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListAdapter;

import app.device.DeviceFlags;
import app.filelist.BaseFileListAdapter;

public final class FastScrollGridView extends GridView implements AbsListView.OnScrollListener, View.OnTouchListener, PagedListView
{
	/**
	 * Baseline first position, updated only while touch scrolling or flinging; later states
	 * compare against it to tell direction.
	 */
	public int firstVisiblePosition;

	public boolean fastScrollEnabled;
	public int buttonState;
	public int lastRawY;

	/**
	 * -1 in lastRawX and lastRawY means no pointer position since the last key press.
	 */
	public int lastRawX;
	public int maxVisibleItems;

	public FastScrollGridView(Context context)
	{
		super(context);
		setOnScrollListener(this);
		setOnTouchListener(this);
		setVerticalSpacing(5);
		setHorizontalSpacing(5);
		setStretchMode(STRETCH_COLUMN_WIDTH);
		setGravity(Gravity.CENTER);
		buttonState = 0;
		lastRawX = lastRawY = -1;
		maxVisibleItems = 8;
		// Column width, e.g. itemSize 100 gives 100*1.6*1.1 = 176 pixels.
		int res = (int) (DeviceFlags.itemSize * 1.6f * 1.1);
		setColumnWidth(res);
		setNumColumns(GridView.AUTO_FIT);
	}

	@Override
	public WindowInsets onApplyWindowInsets(WindowInsets insets)
	{
		fitSystemWindows(new Rect(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()));
		return insets;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Key navigation discards the last touch point, so the click coordinates read -1.
		lastRawX = lastRawY = -1;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int h = getMeasuredHeight() * getMeasuredWidth();
		// Area-based estimate, e.g. 1000x1500 with itemSize 100: 1,500,000/100/100 = 150, then
		// *2/3 = 100.
		maxVisibleItems = h / DeviceFlags.itemSize / DeviceFlags.itemSize * 2 / 3;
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
			Runnable r = hideFastScrollRunnable;
			// State 0 is idle: hide the thumb later; any other state shows it and cancels a
			// pending hide.
			if (scrollState == 0)
				postDelayed(r, 1500);
			else
			{
				setFastScrollAlwaysVisible(true);
				removeCallbacks(r);
			}
		}

		boolean scrolling = false;
		int first = getFirstVisiblePosition();
		// true when the first visible position has not moved back since the baseline was recorded.
		boolean down = (first >= this.firstVisiblePosition);
		if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL || scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING)
		{
			scrolling = true;
			this.firstVisiblePosition = first;
		}

		// A non-null adapter must be a BaseFileListAdapter for the cast below.
		ListAdapter adapter = getAdapter();
		if (adapter != null)
		{
			((BaseFileListAdapter) adapter).setScrollState(scrolling, down);
		}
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

		// Buttons are captured at press, because the release event reports the buttons held at
		// release.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			buttonState = event.getButtonState();

		// Secondary button (2) released before the long-press timeout calls the long-click
		// listener with null parent and view and id -7, then consumes the event.
		if (buttonState == 2 && event.getAction() == MotionEvent.ACTION_UP && (event.getEventTime() - event.getDownTime()) < ViewConfiguration.getLongPressTimeout())
		{
			int p = pointToPosition((int) event.getX(), (int) event.getY());
			v.performClick();
			if (p >= 0 && getOnItemLongClickListener() != null)
				getOnItemLongClickListener().onItemLongClick(null, null, p, -7);
			buttonState = 0;
			return true;
		}
		// Tertiary button (4) release calls the item-click listener with id -8, whatever the press
		// length.
		if (buttonState == 4 && event.getAction() == MotionEvent.ACTION_UP)
		{
			int p = pointToPosition((int) event.getX(), (int) event.getY());
			v.performClick();
			if (p >= 0 && getOnItemClickListener() != null)
				getOnItemClickListener().onItemClick(null, null, p, -8);
			buttonState = 0;
			return true;
		}
		// Events with the tertiary button held are consumed so the grid does not handle them
		// itself.
		if (event.getButtonState() == 4) return true;
		// Consumed while the same non-primary button is still held; primary (1) or no button falls
		// through to normal handling.
		return event.getButtonState() == buttonState && buttonState != 0 && buttonState != 1;
	}

	@Override
	public void setFastScrollEnabled(boolean enabled)
	{
		super.setFastScrollEnabled(enabled);
		fastScrollEnabled = enabled;
	}

	@Override
	public void setAdapter(ListAdapter adapter)
	{
		if (this.fastScrollEnabled)
		{
			// A new adapter cancels any pending hide and hides the thumb immediately.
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
