/*
 * Shows buttons in a row and switches to a vertical stack, with the child order reversed, when the
 * row reports it is too narrow. onMeasure does all of this: it unstacks when the width grows,
 * measures with an AT_MOST width to detect overflow, stacks if needed and remeasures with the
 * caller's spec. It then sets a minimum height derived from the first visible button.
 */
package ru.dornezo.zarchiver.ui.layout;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import xx.helldevs.hellarchiver.R;

public class ButtonBarLayout extends LinearLayout
{
  /**
   * When false, onMeasure never stacks, so the bar stays in whatever orientation it has.
   */
  public boolean allowStacking = true;
  /**
   * Width from the previous measure pass; a larger width is the cue to try a horizontal row again.
   */
  public int lastWidth = -1;
  public int cachedMinHeight = 0;
  
  public ButtonBarLayout(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  /**
   * The loop reverses the child order, because bringChildToFront moves a child to the end: A,B,C
   * becomes A,C,B and then C,B,A, so calling this twice restores the order.
   */
  private void setStacked(boolean stacked) {
    setOrientation(stacked ? LinearLayout.VERTICAL : HORIZONTAL);
    setGravity(stacked? Gravity.END : Gravity.BOTTOM);
    View spacer = findViewById(R.id.spacer);
    if (spacer!=null) {
      // GONE drops the spacer from the vertical stack, while INVISIBLE keeps its space in the row.
      spacer.setVisibility(stacked ? View.GONE : View.INVISIBLE);
    }
    for (int i=getChildCount()-2; i>=0; --i) {
      bringChildToFront(getChildAt(i));
    }
  }
  
  @SuppressWarnings("deprecation")
  @Override
  public int getMinimumHeight() {
    // View.getMinimumHeight exists only from API 16, so older devices read the value that
    // setMinimumHeight cached.
    return Build.VERSION.SDK_INT < 16 ? cachedMinHeight : super.getMinimumHeight();
  }
  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    if (allowStacking) {
      // If the row still does not fit at this width, the overflow check below stacks it again.
      if (widthSize > lastWidth && getOrientation()==VERTICAL) {
        setStacked(false);
      }
      lastWidth = widthSize;
    }
    final int initialWidthMeasureSpec = widthMeasureSpec;
    boolean needsRemeasure = false;
    // An AT_MOST width lets LinearLayout flag MEASURED_STATE_TOO_SMALL when the buttons overflow;
    // with EXACTLY they would just be squeezed.
    if (getOrientation()==HORIZONTAL && MeasureSpec.getMode(widthMeasureSpec)==MeasureSpec.EXACTLY) {
      // Measure the content at most the available width to detect stacking.
      widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.AT_MOST);
      needsRemeasure = true;
    }
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    if (allowStacking && getOrientation()==HORIZONTAL && (getMeasuredWidthAndState()&View.MEASURED_STATE_MASK)==View.MEASURED_STATE_TOO_SMALL) {
      setStacked(true);
      needsRemeasure = true;
    }

    if (needsRemeasure) {
      // Final pass with the original spec so the measured size honours the parent's EXACTLY width.
      super.onMeasure(initialWidthMeasureSpec, heightMeasureSpec);
    }
    // Example: top padding 8, first button 48 high with no margins, stacked, next button top
    // padding 4, density 2 gives 8 + 48 + 4 + 32 = 92.
    int height = 0;
    final int childCount = getChildCount();
    int firstVisible = -1;
    for (int i = 0; i < childCount; i++) {
      if (getChildAt(i).getVisibility()==VISIBLE) {
        firstVisible = i;
        break;
      }
    }
    if (firstVisible>=0) {
      final View firstButton = getChildAt(firstVisible);
      final LayoutParams firstParams = (LayoutParams) firstButton.getLayoutParams();
      height += getPaddingTop() + firstButton.getMeasuredHeight() +
          firstParams.topMargin + firstParams.bottomMargin;
      if (getOrientation()==VERTICAL) {
        // Add padding necessary to extend the bar to the spot where the next button would be
        int nextVisible = -1;
        for (int i = firstVisible + 1; i < childCount; i++) {
          if (getChildAt(i).getVisibility()==VISIBLE) {
            nextVisible = i;
            break;
          }
        }
        if (nextVisible>=0) {
          height += getChildAt(nextVisible).getPaddingTop() +
              (int) (16 * getResources().getDisplayMetrics().density);
        }
      }
      else {
        // Bottom padding when the buttons are side by side
        height += getPaddingBottom();
      }
    }
    // Left alone when unchanged, so a steady layout does not set it on every pass.
    if (getMinimumHeight()!=height) {
      setMinimumHeight(height);
    }
  }

  public void setAllowStacking(boolean allowStacking) {
    if (this.allowStacking!=allowStacking) {
      this.allowStacking = allowStacking;
      // Disabling stacking while stacked returns the bar to a row at once; nothing happens if the
      // flag is unchanged.
      if (!this.allowStacking && getOrientation()==VERTICAL) {
        setStacked(false);
      }
      requestLayout();
    }
  }

  @Override
  public void setMinimumHeight(int minHeight) {
    cachedMinHeight = minHeight;
    super.setMinimumHeight(minHeight);
  }

}
