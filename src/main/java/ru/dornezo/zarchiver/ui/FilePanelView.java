/*
 * Hosts two scrollable file lists side by side as swipeable pages, plus an empty-list message and
 * optional pull-down "extend" and "circle" views that can trigger a refresh. updatePage asks the
 * activity for an adapter and setPageAdapter creates or reuses the list view for that page,
 * keeping it at child index page + 1. onMeasure and onLayout place both pages according to
 * currentPage. onInterceptTouchEvent decides whether a gesture becomes a page swipe or a
 * pull-down, onTouchEvent moves the views while the finger drags, and release starts a slide
 * animation and notifies the listeners. The int flags field holds both feature bits and
 * per-gesture drag bits, shared with currentPage and activePointerId across all these methods.
 */
package ru.dornezo.zarchiver.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.filelist.BaseFileListAdapter;
import app.task.BitFlags;
import app.device.DeviceFlags;
import app.apk.ImageLoader;
import app.icons.ThemeUtils;
import app.icons.ViewAnimations;
import app.ui.grid.FastScrollGridView;
import app.ui.grid.ListViewPage;
import app.ui.grid.PagedListView;

import ru.dornezo.zarchiver.ArchiveActivity;
import ru.dornezo.zarchiver.ZArchiver;

import xx.helldevs.hellarchiver.R;

public class FilePanelView extends ViewGroup
{
  /**
   * Pointer index 0, used when handing the active pointer over after the first pointer lifts.
   */
  public final static int ZERO = 0;

  /**
   * Child indexes set in the constructor; list pages always sit at index page + 1 because the
   * message view holds index 0.
   */
  private static final int ID_MESSAGE = 0;
  private static final int ID_LIST_0 = 1;
  private static final int ID_LIST_1 = 2;

  /**
   * Set while the finger pulls the extend and circle views down from the top; vertical despite the
   * letter.
   */
  private static final int STATUS_DRAG_H      = 1 << 1; // Drag extend view
  /**
   * Set while the finger swipes pages sideways.
   */
  private static final int STATUS_DRAG_V      = 1 << 0; // Drag pages
  // list is scrolled to top and an extend or circle view is attached
  private static final int FLAG_EXTEND_LOCK   = 1 << 5;
  // select items by icon
  private static final int FLAG_SELECT_BY_ICO = 1 << 8;
  // pages support
  private static final int FLAG_PAGES_ENABLE = 1 << 4;

  /**
   * When true, lists get a transparent cache color hint; when false, they get a drawing cache
   * instead.
   */
  public boolean cacheEnabled;
  public boolean fastScrollEnabled;
  /**
   * Bit set mixing feature flags such as FLAG_SELECT_BY_ICO and FLAG_PAGES_ENABLE with the gesture
   * status bits, which are cleared on every down, up and cancel.
   */
  public int flags;
  /**
   * Pointer id tracked for drags; -1 means no pointer is being followed, e.g. after a touch on the
   * fast scroll edge.
   */
  public int activePointerId = -1;
  /**
   * X origin for page drag deltas, shifted one touch slop from the down point so the pages do not
   * jump when the drag starts.
   */
  public float pageDragStartX;
  /**
   * Y origin for pull-down offsets, one touch slop below the down point.
   */
  public float extendDragStartY;
  public float downY;
  public float downX;

  // ui views
  public ConstraintLayout extendView;
  /**
   * Pulled down from above the top edge; laid out so its bottom sits at y = 0 and moved by
   * offsetCircleView.
   */
  public View circleView;
  public final TextView messageView;
  /**
   * Always two slots; a slot stays null until setPageAdapter gets a non-null adapter for it.
   */
  public final AbsListView[] pages;
  /**
   * Index 0 or 1 of the page shown; it drives layout, page offsets and most getters.
   */
  public int currentPage = 0;
  /**
   * Two dot views created once paging is enabled; null before that, so every use checks for null
   * first.
   */
  public View[] pageIndicators;
  public final int touchSlop;

  /**
   * Distance in pixels a page must be dragged past its resting position before release switches
   * pages; set in onMeasure.
   */
  public int pageWidthThreshold;
  /**
   * Width of the strip at the right edge that is left to the list's fast scroller.
   */
  public final int edgeMargin;
  public final DecelerateInterpolator interpolator;

  // listeners
  public AdapterView.OnItemLongClickListener longClickListener;
  public AdapterView.OnItemClickListener itemClickListener;
  public BaseFileListAdapter.SelectionListener selectionListener;
  public LayoutAnimationController listAnimation;
  public OnListRefreshListener listRefreshListener;
  public OnExtendShowListener extendShowListener;
  public OnPageChangedListener pageChangedListener;

  /**
   * Left, right and bottom window insets, with top forced to 0; null until insets are dispatched,
   * and reapplied as padding to every new page.
   */
  public Rect systemInsets;

  //
  // Slide Attached Extend View animation see FLAG_EXTEND_LOCK, STATUS_DRAG_H
  //
  public final Animation extendSlideAnimation = new Animation()
  {
    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t)
    {
      // The repeat mode field carries the slide distance in pixels, not a repeat mode; the offset
      // runs from that distance down to 0. With distance 90 and extend height 120, the top moves
      // from -30 to -120, fully hidden.
      int length = getRepeatMode();
      offsetExtendView(length + (int) (-length * interpolatedTime), false);
    }
  };
  //
  // Hide Page Indicator Task
  //
  public final Runnable pageIndicatorHideTask = new Runnable()
  {
    // Posted 600 ms after a slide ends or indicators first appear, and removed while the finger
    // keeps dragging pages.
    @Override
    public final void run()
    {
      ViewAnimations.fadeOut(pageIndicators[0]);
      ViewAnimations.fadeOut(pageIndicators[1]);
    }
  };

  //
  // Pages Slide animation see FLAG_PAGES_ENABLE, STATUS_DRAG_V
  //
  public final Animation pageSlideAnimation = new Animation()
  {
    @Override
    public final void applyTransformation(float interpolatedTime, Transformation t)
    {
      // Distance comes from the repeat mode field, as in extendSlideAnimation. On page 1 the
      // offset runs from +distance to 0, and on page 0 from -distance to 0, so both end at the
      // resting layout for currentPage.
      int length = getRepeatMode();
      offsetPages(
          (currentPage == 1 ? length + (int) (-length * interpolatedTime)
                            : -length + (int) (length * interpolatedTime)),
          false);
    }
  };

  /**
   * Reads touch slop and the 12 dp edge margin once, then fills child indexes 0 to 2 so later
   * removeViewAt(page + 1) always has a view to replace.
   */
  public FilePanelView(Context context, AttributeSet attrs)
  {
    super(context, attrs);

    cacheEnabled = true;
    fastScrollEnabled = true;

    ViewConfiguration conf = ViewConfiguration.get(context);
    touchSlop = conf.getScaledTouchSlop();
    edgeMargin = ThemeUtils.dpToPx(12);

    // set default value
    flags = FLAG_SELECT_BY_ICO;

    pages = new AbsListView[2];

    // ViewGroups skip onDraw by default; this keeps drawing active for invalidate calls made after
    // offsets.
    setWillNotDraw(false);

    interpolator = new DecelerateInterpolator(2f);

    messageView = new TextView(context, attrs);

    // Width MATCH_PARENT and height WRAP_CONTENT, as the -1 and -2 constants.
    messageView.setLayoutParams(new LayoutParams(-1, -2));
    messageView.setGravity(Gravity.CENTER_HORIZONTAL);
    messageView.setTextIsSelectable(false);
    messageView.setVisibility(GONE);

    addView(messageView, ID_MESSAGE);
    // placeholders, replaced by the page lists
    addView(new View(context), ID_LIST_0);
    addView(new View(context), ID_LIST_1);
  }

  /**
   * Builds the fade-in controller once and shares it between pages. The stagger delay grows as the
   * list has fewer items than fit on screen: with 10 visible slots and 5 items, the delay is 0.1 +
   * 5 * 0.14 / 10 = 0.17. A list that already has a layout animation is only rescheduled, so its
   * delay is not recomputed.
   */
  private void setListAnimation(AbsListView list)
  {
    if (list == null)
      return;

    if (list.getLayoutAnimation() == null)
    {
      if (listAnimation == null)
      {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(100);
        listAnimation = new LayoutAnimationController(animation, 0.1f);
        listAnimation.setInterpolator(new DecelerateInterpolator(2f));
      }

      // The cast requires each page to be a PagedListView.
      final int count = ((PagedListView)list).getMaxVisibleItemCount();
      listAnimation.setDelay(
          .1f + ((list.getCount() < count ? ((count - list.getCount()) * .14f) / count : .0f)));
      list.setLayoutAnimation(listAnimation);
    }
    else
    {
      list.scheduleLayoutAnimation();
    }
  }

  /**
   * Starts the slide from the current page's left edge back to the resting layout. Example with
   * width 1000: switching to page 1 when page 1 is at left 700 gives distance 700; page 0 then
   * moves from -300 to -1000. The animation runs on pages[0], but applyTransformation moves both
   * pages through offsetPages.
   */
  public final void startPageSlide()
  {
    // animation listener
    Animation.AnimationListener animationListener = new Animation.AnimationListener()
    {
      @Override
      public void onAnimationStart(Animation animation)
      {
      }

      @Override
      public void onAnimationEnd(Animation animation)
      {
        // Indicators hide 600 ms after the slide settles.
        if (pageIndicators != null)
          pageIndicators[0].postDelayed(pageIndicatorHideTask, 600);
      }

      @Override
      public void onAnimationRepeat(Animation animation)
      {
      }
    };
    // Start slide animation
    pageSlideAnimation.reset();
    pageSlideAnimation.setRepeatMode(Math.abs(pages[currentPage].getLeft()));
    pageSlideAnimation.setDuration(400);
    pageSlideAnimation.setInterpolator(interpolator);
    pageSlideAnimation.setAnimationListener(animationListener);
    if (pages[0] != null)
    {
      pages[0].clearAnimation();
      pages[0].startAnimation(pageSlideAnimation);
    }
  }

  /**
   * Returns null when the page slot has no list yet; the cast requires page adapters to be
   * BaseFileListAdapter.
   */
  public final BaseFileListAdapter getAdapterAt(int page)
  {
    AbsListView v = pages[page];
    return v != null ? (BaseFileListAdapter) v.getAdapter() : null;
  }

  /**
   * Returns -1 when the page slot has no list.
   */
  public final int getFirstVisiblePositionAt(int page)
  {
    AbsListView v = pages[page];
    return v != null ? v.getFirstVisiblePosition() : -1;
  }

  // 0 first visible item
  // 1 Page Up
  // 3 Last
  // other values First
  public final void scrollList(int action)
  {
    // Action 0 keeps the first visible row. Action 1 moves up one screen: with first visible 25
    // and 10 visible slots, pos = 25 - 10 = 15. Action 3 jumps to getCount(). Any other action
    // leaves pos at 0.
    AbsListView list = pages[currentPage];
    if (list == null)
      return;

    int pos = 0;
    if (action == 0 || action == 1)
      pos = list.getFirstVisiblePosition()
          + (action * -1 * ((PagedListView)list).getMaxVisibleItemCount());

    // Positions past the end clamp to getCount() and negatives to 0, so a page up near the top
    // lands on row 0.
    if (action == 3 || pos > list.getCount())
      pos = list.getCount();
    else if (pos < 0)
      pos = 0;

    list.setSelection(pos);
  }

  /**
   * Takes the top inset as this view's top margin and hands the rest down as padding on each page,
   * so list content scrolls under the side and bottom bars. The cast requires the parent to give
   * MarginLayoutParams.
   */
  @Override
  public final WindowInsets dispatchApplyWindowInsets(WindowInsets insets)
  {
    ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams)getLayoutParams();
    layoutParams.topMargin = insets.getSystemWindowInsetTop();

    // Children receive insets with top zeroed, since the margin already accounts for it.
    WindowInsets result = insets.replaceSystemWindowInsets(insets.getSystemWindowInsetLeft(), 0,
        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());

    systemInsets =
        new Rect(insets.getSystemWindowInsetLeft(), 0, insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());

    if (pages[0] != null)
      pages[0].setPadding(systemInsets.left, systemInsets.top, systemInsets.right,
          systemInsets.bottom);

    if (pages[1] != null)
      pages[1].setPadding(systemInsets.left, systemInsets.top, systemInsets.right,
          systemInsets.bottom);

    return result;
  }

  public final void offsetCircleView(int length, boolean invalidate)
  {
    // Moves the view so its top equals length minus its height: length 0 keeps it just above the
    // top edge, and length equal to its height shows it fully. Example: height 160, length 100
    // gives top -60.
    circleView.offsetTopAndBottom(-circleView.getMeasuredHeight() + length - circleView.getTop());
    if (invalidate)
      invalidate();
  }

  public final void offsetExtendView(int length, boolean invalidate)
  {
    // Same positioning rule as offsetCircleView, applied to the extend view.
    extendView.offsetTopAndBottom(-extendView.getMeasuredHeight() + length - extendView.getTop());
    if (invalidate)
      invalidate();
  }

  /**
   * Selects from the focused item's position to the given one; returns false when nothing is
   * focused or the current page has no adapter.
   */
  public final boolean selectRangeToFocus(int position)
  {
    int focus = getListFocusItem();
    if (focus < 0)
      return false;

    BaseFileListAdapter adapter = getAdapterAt(currentPage);
    if (adapter == null)
      return false;

    return adapter.selectRange(focus, position);
  }

  /**
   * Returns null when there is no list or when either raw coordinate from the list is -1.
   */
  public Point getClickPoint()
  {
    int x = -1;
    int y = -1;
    if (pages[currentPage] != null)
    {
      x = ((PagedListView)pages[currentPage]).getClickRawX();
      y = ((PagedListView)pages[currentPage]).getClickRawY();
    }

    if (x == -1 || y == -1)
      return null;

    return new Point(x, y);
  }

  /**
   * Reads the adapter position from the Integer tag on the selected row's icon child; -1 when no
   * row is selected, the row is not a ViewGroup, or the tag is not an Integer.
   */
  public int getListFocusItem()
  {
    View v;
    if (pages[currentPage] != null)
    {
      v = pages[currentPage].getSelectedView();
      if (v instanceof ViewGroup)
      {
        v = v.findViewById(R.id.icon);
        if ((v.getTag() instanceof Integer))
          return ((Integer)v.getTag()).intValue();
      }
    }

    return -1;
  }

  public int getListMaxVisibleItemCount()
  {
    return pages[currentPage] != null
        ? ((PagedListView)pages[currentPage]).getMaxVisibleItemCount() : 0;
  }

  /**
   * Width excludes right padding, the inset side that content may draw under; null when no list
   * exists.
   */
  public Point getListSize()
  {
    return pages[currentPage] != null ? new Point(
        pages[currentPage].getWidth() - pages[currentPage].getPaddingRight(),
        pages[currentPage].getHeight()) : null;
  }

  /**
   * A null adapter only detaches the adapter from an existing list. Otherwise the list view is
   * rebuilt when the slot is empty or when its GridView-ness does not match
   * adapter.isSelectionAllowed(): selection-allowed adapters get a FastScrollGridView, others a
   * ListViewPage. A matching view is reused and only gets the new adapter.
   */
  public final void setPageAdapter(int page, BaseFileListAdapter adapter, boolean pageActivate,
      boolean animation)
  {
    if (adapter == null)
    {
      if (pages[page] != null)
        pages[page].setAdapter(null);
      return;
    }

    if (pages[page] == null || (pages[page] instanceof GridView) != adapter.isSelectionAllowed())
    {
      // Create a new list view of the required type
      if (adapter.isSelectionAllowed())
      {
        pages[page] = new FastScrollGridView(getContext());
      }
      else
      {
        pages[page] = new ListViewPage(getContext());
      }

      // Set before any layout pass, so the page is laid out as current when requested.
      if (pageActivate)
        currentPage = page;

      if (animation)
        setListAnimation(pages[page]);

      pages[page].setAdapter(adapter);

      // Replace the old view
      removeViewAt(page + 1);
      // Index page + 1 replaces the placeholder or the previous list for this page while the
      // message view keeps index 0.
      addView(pages[page], page + 1, new LayoutParams(-1, -1));

      ThemeUtils.styleListView(pages[page]);

      // Insets are only dispatched on API 20+, so systemInsets stays null on earlier versions.
      if (Build.VERSION.SDK_INT >= 20 && systemInsets != null)
        pages[page].setPadding(systemInsets.left, systemInsets.top, systemInsets.right,
            systemInsets.bottom);

      // Padding holds the inset area; turning off clipping lets rows scroll under it.
      pages[page].setClipToPadding(false);
      pages[page].setAnimationCacheEnabled(false);

      // cache
      if (cacheEnabled)
        pages[page].setCacheColorHint(Color.TRANSPARENT);
      else
        pages[page].setDrawingCacheEnabled(true);

      // fast scroll
      if (fastScrollEnabled)
      {
        pages[page].setVerticalScrollBarEnabled(false);
        pages[page].setFastScrollEnabled(true);
      }

      pages[page].setOnItemLongClickListener(longClickListener);
      pages[page].setOnItemClickListener(itemClickListener);

      // Enables swiping only once both slots are filled; with one page the call does nothing.
      setPageChangeEnable(true);
    }
    else
    {
      if (animation)
        setListAnimation(pages[page]);

      pages[page].setAdapter(adapter);
    }
  }

  /**
   * Places both pages relative to the resting layout of currentPage plus length pixels. With width
   * 1000 and currentPage 0, length -400 puts page 0 at -400 and page 1 at 600. A page not yet
   * measured reports width 0, so the method returns early rather than stacking both pages.
   */
  public final void offsetPages(int length, boolean invalidate)
  {
    // If view not attach that width return 0 in this case skip it offset
    final View pageView = pages[0];
    if (pageView == null)
      return;

    int width = pageView.getMeasuredWidth();
    if (width <= 0)
      return;

    // Page 1
    if (pages[0] != null)
      pages[0].offsetLeftAndRight(
          ((currentPage == 0 ? 0 : -1) * width) + length - pages[0].getLeft());
    // Page 2
    if (pages[1] != null)
      pages[1].offsetLeftAndRight(
          ((currentPage == 0 ? 1 : 0) * width) + length - pages[1].getLeft());

    // Page indicator
    if (pageIndicators != null)
    {
      // Swipe progress from 0 to 0.5. Example: width 1000, length -400 gives d = 0.2, so the
      // target indicator scales to 0.7 and the current one to 0.8; a full-width drag swaps them to
      // 1.0 and 0.5.
      float d = ((float)Math.abs(length) / width) / 2;
      if (d > 0.5f)
        d = 0.5f;
      else if (d < 0f)
        d = 0f;

      int indicator = currentPage == 0 ? 1 : 0;
      pageIndicators[indicator].setScaleX(0.5f + d);
      pageIndicators[indicator].setScaleY(0.5f + d);
      pageIndicators[currentPage].setScaleX(1f - d);
      pageIndicators[currentPage].setScaleY(1f - d);
    }

    if (invalidate)
      invalidate();
  }

  /**
   * Scrolls the given page so the row is at the top; setSelectionFromTop is an AbsListView method
   * only from API 21, and older versions fall back to setSelection.
   */
  public final void setPagePosition(int page, int position)
  {
    AbsListView list = pages[page];
    if (list == null)
      return;

    // scroll to focused position
    if (Build.VERSION.SDK_INT >= 21)
      list.setSelectionFromTop(position, 0);
    else
      list.setSelection(position);
  }

  /**
   * The parameter flags shadows the field, so select-by-icon is read through this.flags. When
   * selectionBackPosition > 0 and the activity returns the same adapter, the list is refreshed in
   * place; otherwise the adapter is configured and installed on page activity.id.
   */
  public final void updatePage(ArchiveActivity activity, ImageLoader imageLoader,
      int selectionBackPosition, int flags)
  {
    // Create adapter
    BaseFileListAdapter prevAdapter = getAdapterAt(activity.id);
    BaseFileListAdapter adapter = activity.createAdapter(getContext(), prevAdapter);
    // The selection listener is reattached to every adapter, so setOnItemSelectChanged also covers
    // adapters created later.
    adapter.listener = selectionListener;

    // enable fast scroll
    boolean setFastScroll =
        fastScrollEnabled && adapter.getCount() > getListMaxVisibleItemCount()
            && adapter instanceof SectionIndexer;

    // Animation
    boolean listAnimation =
        DeviceFlags.isSet(32)
            && BitFlags.hasFlag(flags, 128);

    AbsListView[] containers = pages;
    final int pageAt = activity.id;

    // In-place refresh keeps the same list view; only fast scroll, the animation and data are
    // updated.
    if (selectionBackPosition > 0 && adapter == prevAdapter)
    {
      // update fast scroll
      if (fastScrollEnabled)
        containers[pageAt].setFastScrollEnabled(setFastScroll);

      // Listing animation
      if (listAnimation)
        setListAnimation(containers[pageAt]);

      adapter.notifyDataSetChanged();

      // Set List Position after list create
      if (Math.abs(selectionBackPosition - getListPosition()) > 1)
        setPagePosition(pageAt, selectionBackPosition);
    }
    else
    {
      adapter.setSelectionMode(BitFlags.hasFlag(this.flags, FLAG_SELECT_BY_ICO));
      if (imageLoader != null)
        adapter.thumbLoader = imageLoader;

      // set adapter to page but not activate it
      setPageAdapter(pageAt, adapter, false, listAnimation);

      if (fastScrollEnabled)
      {
        containers[pageAt].setFastScrollEnabled(setFastScroll);

        if (setFastScroll)
          adapter.notifyDataSetChanged();
      }

      if (selectionBackPosition > 0)
      {
        setPagePosition(pageAt, selectionBackPosition);
      }
    }

    // Switching page here starts the slide from wherever the page currently is.
    if (BitFlags.hasFlag(flags, 1024))
    {
      currentPage = pageAt;
      startPageSlide();
    }

    // Default message if list is empty
    boolean pageActive = pageAt == currentPage;
    // Only the shown page updates the shared message view, so a background page load cannot
    // replace its text.
    if (pageActive)
    {
      setMessage(activity.getMessageResId());
    }

    // A multithreaded thumbnail loader gets the visible window, first visible position and visible
    // count, for the active page only.
    if (imageLoader != null && imageLoader.multiThreaded && pageActive)
    {
      adapter.setVisibleRange(getListPosition(), getListMaxVisibleItemCount());
    }
  }

  //
  // Event Methods ---------------------------------------------------------
  //

  @Override
  public final boolean onInterceptTouchEvent(MotionEvent ev)
  {
    // Returns true only once a drag has started, which takes the gesture away from the list; later
    // moves then go to onTouchEvent. Down and up always return false so taps and list scrolling
    // still reach the list.
    if (!isEnabled())
      return false;

    // Check whether the list can still scroll up
    int sVersion = Build.VERSION.SDK_INT;
    boolean startScroll = false;

    // Before API 22 the code checks the list directly: it can still scroll up if the first visible
    // row is not row 0 or row 0's top is above the top padding.
    if (sVersion < Build.VERSION_CODES.LOLLIPOP_MR1)
    {
      if (pages[currentPage] != null && pages[currentPage].getChildCount() > 0)
      {
        if (pages[currentPage].getFirstVisiblePosition() > 0
            || (pages[currentPage].getChildAt(0).getTop() < pages[currentPage].getPaddingTop()))
        {
          startScroll = true;
        }
      }
    }
    else
    {
      if (pages[currentPage] != null)
      {
        startScroll = pages[currentPage].canScrollList(-1);
      }
    }

    // The pull-down is allowed only when the list is at its top and an extend or circle view
    // exists.
    if ((startScroll || (extendView == null && circleView == null)))
      flags &= ~FLAG_EXTEND_LOCK;
    else
      flags |= FLAG_EXTEND_LOCK;

    switch (ev.getActionMasked())
    {
      // Drag bits from the last gesture are cleared before any new decision is made.
      case MotionEvent.ACTION_DOWN:
        // start seek new pointerId
        flags &= ~(STATUS_DRAG_H | STATUS_DRAG_V);

        activePointerId = ev.getPointerId(0);
        final int countDown = ev.findPointerIndex(activePointerId);
        if (countDown >= 0)
        {
          downY = ev.getY(countDown);
          downX = ev.getX(countDown);
        }

        // Touch on the fast scroll area
        if (fastScrollEnabled && downX >= getWidth() - edgeMargin)
        {
          activePointerId = -1;
          // Unlock extend action
          flags &= ~FLAG_EXTEND_LOCK;
          return false;
        }

        // Align view with fingers
        if (BitFlags.hasFlag(flags, FLAG_EXTEND_LOCK))
        {
          if (extendView != null)
            offsetExtendView(0, false);
          if (circleView != null)
            offsetCircleView(0, false);
        }

        if (BitFlags.hasFlag(flags, FLAG_PAGES_ENABLE))
          offsetPages(0, false);

        return false;
      // When the tracked pointer lifts, tracking moves to pointer index 1 if index 0 lifted, else
      // to index 0.
      case MotionEvent.ACTION_POINTER_UP:
        final int actPointerIndex = ev.getActionIndex();
        if (ev.getPointerId(actPointerIndex) == activePointerId)
          activePointerId =
              ev.getPointerId(actPointerIndex == 0 ? 1 : ZERO);
        break;
      case MotionEvent.ACTION_MOVE:
        if (activePointerId == -1)
          return false;

        // Find the index of the active pointer and fetch its position
        final int moveIndex = ev.findPointerIndex(activePointerId);
        if (moveIndex < 0)
          return false;

        // if already start drag stop check and move drag task to onTouch event
        if (BitFlags.hasAnyFlag(flags, STATUS_DRAG_H | STATUS_DRAG_V))
        {
          // Once a drag has started, interception stays on for the rest of the gesture.
          return true;
        }

        float y = ev.getY(moveIndex) - downY;
        float x = Math.abs(ev.getX(moveIndex) - downX);

        // Pull down from top starts extend drag
        if (Math.abs(y) / 2 > x && y > touchSlop
            && BitFlags.hasFlag(flags, FLAG_EXTEND_LOCK))
        {
          // Starting from downY + slop makes the offset begin at 0. With slop 16 and downY 200,
          // the origin is 216; a finger at 300 later gives (300 - 216) * 0.8 = 67 px.
          extendDragStartY = downY + touchSlop;
          flags |= STATUS_DRAG_H;

          if (extendShowListener != null)
            extendShowListener.onExtendShow();

          return BitFlags.hasAnyFlag(flags, STATUS_DRAG_H | STATUS_DRAG_V);
        }

        // Horizontal move starts page drag
        if (Math.abs(y) < x / 2 && x > touchSlop && Math.abs(y) < touchSlop
            && BitFlags.hasFlag(flags, FLAG_PAGES_ENABLE))
        {
          // The origin shifts one slop toward the move direction. With downX 500 and slop 16, a
          // rightward move to 530 gives origin 516 and a first delta of 14.
          pageDragStartX = downX + (downX < ev.getX(moveIndex) ? touchSlop : -touchSlop);
          flags |= STATUS_DRAG_V;
        }

        return BitFlags.hasAnyFlag(flags, STATUS_DRAG_H | STATUS_DRAG_V);
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        flags &= ~(STATUS_DRAG_H | STATUS_DRAG_V);
        activePointerId = -1;

        return false;
    }

    return BitFlags.hasAnyFlag(flags, STATUS_DRAG_H | STATUS_DRAG_V);
  }

  /**
   * Nothing is placed until page 0 exists. Pages sit side by side, shifted by currentPage widths.
   * With inner width 1080 and currentPage 1, page 0 spans -1080 to 0 and page 1 spans 0 to 1080.
   * Pull-down views are centered with their bottom at y = 0, so they start hidden above the top
   * edge.
   */
  @Override
  public final void onLayout(boolean changed, int l, int t, int r, int b)
  {
    if (pages[0] == null)
      return;

    final int width = getMeasuredWidth();
    final int height = getMeasuredHeight();
    final int parentLeft = getPaddingLeft();
    final int parentTop = getPaddingTop();
    final int parentWidth = width - getPaddingLeft() - getPaddingRight();
    final int parentHeight = height - getPaddingTop() - getPaddingBottom();

    // use offset like scrolling
    pages[0].layout(
        (parentLeft - (currentPage * parentWidth)),
        parentTop,
        (parentLeft + ((1 - currentPage) * parentWidth)),
        (parentTop + parentHeight));

    if (pages[1] != null)
    {
      pages[1].layout(
          (parentLeft + ((1 - currentPage) * parentWidth)),
          parentTop,
          (parentLeft + ((2 - currentPage) * parentWidth)),
          (parentTop + parentHeight));
    }

    // The message fills the lower half, starting at the vertical middle.
    messageView.layout(0, height / 2, parentWidth, height);

    if (extendView != null)
    {
      final int mid = width / 2;
      extendView.layout(
          mid - extendView.getMeasuredWidth() / 2,
          -extendView.getMeasuredHeight(),
          mid + extendView.getMeasuredWidth() / 2,
          0);

      // Insets fix only for top
      if (Build.VERSION.SDK_INT >= 16 && pages[0].getFitsSystemWindows())
        extendView.setPadding(extendView.getPaddingLeft(), pages[0].getPaddingTop(),
            extendView.getPaddingRight(), 0);
    }

    if (circleView != null)
    {
      final int mid = width / 2;
      circleView.layout(
          mid - circleView.getMeasuredWidth() / 2,
          -circleView.getMeasuredHeight(),
          mid + circleView.getMeasuredWidth() / 2,
          0);

      // Insets fix only for top
      if (Build.VERSION.SDK_INT >= 16 && pages[0].getFitsSystemWindows())
        circleView.setPadding(0, pages[0].getPaddingTop() + ThemeUtils.dpToPx(50), 0, 0);
    }

    if (pageIndicators != null)
    {
      // Each dot is ui wide and high with a gap of ui/2 between them, set 1.5 ui plus the bottom
      // inset above the bottom. Example: ui 36 px puts dot 0 at half-45 to half-9 and dot 1 at
      // half+9 to half+45.
      final int ui = ThemeUtils.dpToPx(12);
      final int half = parentWidth / 2;
      final int h = (parentHeight - ui - ui / 2) - (systemInsets == null ? 0 : systemInsets.bottom);

      pageIndicators[0].layout(half - ui * 5 / 4, h, half - ui / 4, h + ui);
      pageIndicators[1].layout(half + ui / 4, h, half + ui * 5 / 4, h + ui);
    }
  }

  /**
   * Pages get exactly the padded size. The message and pull-down views get the padded width with
   * an UNSPECIFIED height, so they keep their natural height.
   */
  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // View not loaded yet skip measure
    if (pages[0] == null)
      return;

    int wSpec = MeasureSpec.makeMeasureSpec(
        getMeasuredWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
    int hSpec = MeasureSpec.makeMeasureSpec(
        getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);

    int whSpec = MeasureSpec.makeMeasureSpec(
        getMeasuredHeight() - getPaddingTop() - getPaddingBottom(), MeasureSpec.UNSPECIFIED);

    // First page
    pages[0].measure(wSpec, hSpec);
    // Second page
    if (pages[1] != null)
      pages[1].measure(wSpec, hSpec);

    // message
    messageView.measure(wSpec, whSpec);
    // pull to refresh
    if (extendView != null)
      extendView.measure(wSpec, whSpec);
    if (circleView != null)
      circleView.measure(wSpec, whSpec);

    // Set Page width threshold
    pageWidthThreshold = getMeasuredWidth() / 3;
    // The threshold is the smaller of a third of the width and 72 dp. Example: width 1080 at
    // density 3 gives min(360, 216) = 216 px.
    int max = ThemeUtils.dpToPx(72); // Max 72 dp or 1/3 of width
    pageWidthThreshold = pageWidthThreshold > max ? max : pageWidthThreshold;
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    // The view only consumes touches when a pull-down is possible or paging is enabled; otherwise
    // events go back to the parent.
    if (!isEnabled() || !BitFlags.hasAnyFlag(flags, FLAG_EXTEND_LOCK | FLAG_PAGES_ENABLE))
      return false;

    switch (event.getActionMasked())
    {
      // Returning true on down keeps the rest of the gesture coming here.
      case MotionEvent.ACTION_DOWN:
        activePointerId = event.getPointerId(0);
        flags &= ~(STATUS_DRAG_H | STATUS_DRAG_V);
        return true;
      case MotionEvent.ACTION_POINTER_UP:
        final int actPointerIndex = event.getActionIndex();
        if (event.getPointerId(actPointerIndex) == activePointerId)
          activePointerId =
              event.getPointerId(actPointerIndex == 0 ? 1 : ZERO);
        break;
      // A newly pressed finger becomes the tracked pointer, so the drag follows the latest finger.
      case MotionEvent.ACTION_POINTER_DOWN:
        final int pointerDownIndex = event.getActionIndex();
        if (pointerDownIndex < 0)
          return false;
        activePointerId = event.getPointerId(pointerDownIndex);
        return true;
      case MotionEvent.ACTION_MOVE:
        // Find the index of the active pointer and fetch its position
        final int moveIndex = event.findPointerIndex(activePointerId);
        if (moveIndex < 0)
          return false;

        // Drag extend view like pull-to-refresh.
        if (BitFlags.hasFlag(flags, STATUS_DRAG_H))
        {
          // Offset follows the finger at 80% speed from extendDragStartY.
          int offset = (int)((event.getY(moveIndex) - extendDragStartY) * .8f);
          int unusedSpace = 0;

          if (extendView != null)
          {
            // Past the extend view's height, the extend view is pinned fully shown, and
            // unusedSpace lets the circle travel up to its own height on top of that.
            if (offset > extendView.getMeasuredHeight())
            {
              unusedSpace = extendView.getMeasuredHeight();
              offsetExtendView(unusedSpace, false);
            }
            else
            {
              // The first move only shows the extend view; later moves reveal the circle from its
              // hidden spot. Within the extend height, only the extend view follows the finger.
              if (extendView.getVisibility() != VISIBLE)
              {
                extendView.setVisibility(VISIBLE);
              }
              else if (circleView != null && circleView.getVisibility() != VISIBLE)
              {
                offsetCircleView(0, false);
                circleView.setVisibility(VISIBLE);
              }

              offsetExtendView(offset, true);
              return true;
            }
          }
          if (circleView != null)
          {
            // Beyond this limit the circle stops where it last moved. Without an extend view the
            // limit is the circle's own height.
            if (offset <= circleView.getMeasuredHeight() + unusedSpace)
            {
              if (circleView.getVisibility() != VISIBLE)
                circleView.setVisibility(VISIBLE);

              offsetCircleView(offset, true);
            }
          }
          return true;
        }
        // Swipe panels
        if (BitFlags.hasFlag(flags, STATUS_DRAG_V))
        {
          final float delta = event.getX(moveIndex) - pageDragStartX;

          // Only drags toward the other page move the pages: leftward from page 0, rightward from
          // page 1. Drags the other way leave them in place.
          if ((currentPage == 0 && delta < 0) || (currentPage == 1 && delta > 0))
          {
            offsetPages((int)delta, true);

            // Remove hide task
            pageIndicators[0].removeCallbacks(pageIndicatorHideTask);
          }
          // Show page Indicators if it not showed
          if (pageIndicators != null)
          {
            // The first time the dots appear, their hide is scheduled; later moves remove that
            // task while pages actually move.
            if (pageIndicators[0].getVisibility() != VISIBLE)
            {
              pageIndicators[0].postDelayed(pageIndicatorHideTask, 600);
              pageIndicators[0].setVisibility(VISIBLE);
            }

            if (pageIndicators[1].getVisibility() != VISIBLE)
              pageIndicators[1].setVisibility(VISIBLE);
          }

          return true;
        }

        return false;
      case MotionEvent.ACTION_CANCEL:
      case MotionEvent.ACTION_UP:
        if (BitFlags.hasFlag(flags, STATUS_DRAG_V))
        {
          // Page handling on release only runs when pages[0]'s left is neither 0 nor its measured
          // width.
          if (pages[0] != null && pages[0].getLeft() != 0
              && pages[0].getLeft() != pages[0].getMeasuredWidth())
          {
            boolean focus = false;

            // Cancel never switches pages; it only slides back. Example with width 1080 and
            // threshold 216: from page 0, a release at left -300 passes -216 and switches; from
            // page 1, left -780 is above -864 and switches back to page 0.
            if (event.getActionMasked() != MotionEvent.ACTION_CANCEL)
            {
              if (currentPage == 0 && pages[0].getLeft() < -pageWidthThreshold)
              {
                currentPage = 1;
                focus = true;
              }
              else if (currentPage == 1
                  && pages[0].getLeft() > (-1 * pages[0].getMeasuredWidth() + pageWidthThreshold))
              {
                currentPage = 0;
                focus = true;
              }
            }

            // Slides to the resting spot of the possibly new currentPage; the listener is told
            // only when the page really changed.
            startPageSlide();

            // if page changed than notify the listener
            if (focus && pageChangedListener != null)
              pageChangedListener.onPageChanged(currentPage);
          }
        }

        if (BitFlags.hasFlag(flags, STATUS_DRAG_H))
        {
          // Refresh needs a circle view, a real release, a listener and a deep enough pull.
          // Example: circle 160 and extend 120 give a minimum circle top of -40 + 120 = 80, an
          // offset of 240.
          boolean canRefresh = circleView != null
              && event.getActionMasked() != MotionEvent.ACTION_CANCEL;
          if (canRefresh)
          {
            // Refresh only if at least 3/4 of circle view is visible
            if (listRefreshListener == null
                || circleView.getTop() < -circleView.getMeasuredHeight() / 4
                    + (extendView != null ? extendView.getMeasuredHeight() : 0))
            {
              canRefresh = false;
            }

            if (!canRefresh)
              circleView.setVisibility(GONE);
          }

          // The extend view slides back from where it is over 200 ms. The refresh fires only after
          // it is hidden, using the decision captured in refreshFlag.
          if (extendView != null)
          {
            final boolean refreshFlag = canRefresh;
            Animation.AnimationListener animationListener = new Animation.AnimationListener()
            {
              public void onAnimationStart(Animation animation)
              {
              }

              public void onAnimationEnd(Animation animation)
              {
                extendView.setVisibility(GONE);
                if (refreshFlag && listRefreshListener != null)
                  listRefreshListener.onListRefresh(currentPage);
              }

              public void onAnimationRepeat(Animation animation)
              {
              }
            };

            extendSlideAnimation.reset();
            // Distance left to travel: with top -30 and height 120, |30 - 120| = 90, which
            // applyTransformation turns back into top -30 at the first frame.
            extendSlideAnimation.setRepeatMode(
                Math.abs(Math.abs(extendView.getTop()) - extendView.getMeasuredHeight()));
            extendSlideAnimation.setDuration(200);
            extendSlideAnimation.setInterpolator(interpolator);
            extendSlideAnimation.setAnimationListener(animationListener);

            extendView.clearAnimation();
            extendView.startAnimation(extendSlideAnimation);
          }
          else if (canRefresh)
          {
            listRefreshListener.onListRefresh(currentPage);
          }
        }
        // Gesture state resets on every up or cancel, so the next down starts clean.
        flags &= ~(STATUS_DRAG_H | STATUS_DRAG_V);
        activePointerId = -1;
        return false;
    }

    return true;
  }

  //
  // Setters Methods ---------------------------------------------------------
  //

  public void setCacheEnabled(boolean cacheEnabled)
  {
    // Applies the same cache rule setPageAdapter uses to both existing pages; new pages read the
    // field.
    this.cacheEnabled = cacheEnabled;
    if (cacheEnabled)
    {
      if (pages[0] != null)
        pages[0].setCacheColorHint(Color.TRANSPARENT);

      if (pages[1] != null)
        pages[1].setCacheColorHint(Color.TRANSPARENT);
    }
    else
    {
      if (pages[0] != null)
        pages[0].setDrawingCacheEnabled(true);

      if (pages[1] != null)
        pages[1].setDrawingCacheEnabled(true);
    }
  }

  /**
   * The view starts hidden and is appended after the fixed children; the argument is dereferenced,
   * so it must not be null.
   */
  public void setCircleView(View circleView)
  {
    this.circleView = circleView;
    this.circleView.setVisibility(GONE);

    addView(this.circleView);
  }
  public void setExtendView(ConstraintLayout extendView)
  {
    this.extendView = extendView;
    this.extendView.setVisibility(GONE);

    addView(this.extendView);
  }

  /**
   * Shows the extend view by translating it down by its full height from its above-the-top layout
   * spot; hiding clears the translation.
   */
  public void setExtendVisible(boolean visible)
  {
    if (extendView != null)
    {
      extendView.setVisibility(visible ? VISIBLE : GONE);
      extendView.setTranslationY(visible ? extendView.getMeasuredHeight() : 0);

      extendView.invalidate();
    }
  }

  /**
   * The field is also read by setPageAdapter and updatePage, so later pages follow the setting.
   */
  public void setFastScrollEnabled(boolean fastScrollEnabled)
  {
    this.fastScrollEnabled = fastScrollEnabled;
    if (pages[0] != null)
      pages[0].setFastScrollEnabled(fastScrollEnabled);
    if (pages[1] != null)
      pages[1].setFastScrollEnabled(fastScrollEnabled);
  }

  public void setMessage(int message)
  {
    // The message shows only for a positive resource id when the current page has no list or is
    // empty. If device flag 1 is set, a single item also counts as empty.
    AdapterView list = pages[currentPage];

    // show message only if page is empty
    boolean show = message > 0 && (list == null || list.getCount() <= (DeviceFlags.isSet(1) ? 1 : 0));
    if (show)
    {
      messageView.setVisibility(VISIBLE);
      messageView.setText(message);
    }
    else
    {
      messageView.setVisibility(GONE);
    }
  }

  /**
   * The stored listener is reused for list views that setPageAdapter creates later.
   */
  public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
  {
    itemClickListener = listener;
    if (pages[0] != null)
      pages[0].setOnItemClickListener(listener);
    if (pages[1] != null)
      pages[1].setOnItemClickListener(listener);
  }

  public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener)
  {
    longClickListener = listener;
    if (pages[0] != null)
      pages[0].setOnItemLongClickListener(listener);
    if (pages[1] != null)
      pages[1].setOnItemLongClickListener(listener);
  }

  /**
   * Also stored for adapters built later in updatePage.
   */
  public void setOnItemSelectChanged(BaseFileListAdapter.SelectionListener selectListener)
  {
    selectionListener = selectListener;
    if (pages[0] != null && pages[0].getAdapter() != null)
      ((BaseFileListAdapter)pages[0].getAdapter()).listener = selectListener;
    if (pages[1] != null && pages[1].getAdapter() != null)
      ((BaseFileListAdapter)pages[1].getAdapter()).listener = selectListener;
  }

  /**
   * The parameter named pages shadows the field, hence this.pages. False always clears paging.
   * True sets it only when both lists exist, and creates the two hidden indicator views once,
   * sharing one drawable.
   */
  public void setPageChangeEnable(boolean pages)
  {
    if (this.pages[0] == null || this.pages[1] == null || !pages)
    {
      if (!pages)
        flags &= ~FLAG_PAGES_ENABLE;

      return;
    }

    flags |= FLAG_PAGES_ENABLE;
    if (pageIndicators == null)
    {
      Context context = getContext();
      Drawable pageIndicatorDrawable = ThemeUtils.getDrawableCompat(context, R.drawable.bg_page_indicator);
      pageIndicators = new View[2];
      for (int i = 0; i < 2; i++)
      {
        pageIndicators[i] = new View(context);
        pageIndicators[i].setBackgroundDrawable(pageIndicatorDrawable);
        pageIndicators[i].setVisibility(GONE);

        addView(pageIndicators[i]);
      }
      invalidate();
    }
  }

  /**
   * The flag is also read by updatePage when it configures new adapters.
   */
  public void setSelectByIcon(boolean selectByIcon)
  {
    if (selectByIcon)
      flags |= FLAG_SELECT_BY_ICO;
    else
      flags &= ~FLAG_SELECT_BY_ICO;

    // Each existing page must already hold a BaseFileListAdapter; the adapter is cast and called
    // directly.
    if (pages[0] != null)
      ((BaseFileListAdapter)pages[0].getAdapter()).setSelectionMode(selectByIcon);
    if (pages[1] != null)
      ((BaseFileListAdapter)pages[1].getAdapter()).setSelectionMode(selectByIcon);
  }

  //
  // Getters Methods ---------------------------------------------------------
  //

  public BaseFileListAdapter getListAdapter()
  {
    // Null when the current page has no list.
    return getAdapterAt(currentPage);
  }

  public int getListPosition()
  {
    // -1 when the current page has no list.
    return getFirstVisiblePositionAt(currentPage);
  }

  public void setOnExtendShowListener(OnExtendShowListener extendShowListener)
  {
    this.extendShowListener = extendShowListener;
  }

  public void setOnListRefreshListener(OnListRefreshListener listRefreshListener)
  {
    this.listRefreshListener = listRefreshListener;
  }

  public void setOnPageChangedListener(OnPageChangedListener listener)
  {
    pageChangedListener = listener;
  }

  // ------------------------------- Listeners -----------------------------------
  public interface OnExtendShowListener
  {
    void onExtendShow();
  }

  public interface OnListRefreshListener
  {
    /**
     * Receives currentPage, 0 or 1, after the extend view finishes hiding, or at once when there
     * is no extend view.
     */
    void onListRefresh(int page);
  }

  public interface OnPageChangedListener
  {
    /**
     * Receives the new page index, 0 or 1, when a swipe release switches pages.
     */
    void onPageChanged(int page);
  }
}
