/*
 * A ListView that fits system windows but takes only one side inset: the left one when the view
 * starts at x = 0, otherwise the right one. The insets are returned as they came.
 */
package ru.dornezo.zarchiver.ui.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.WindowInsets;
import android.widget.ListView;

public class FitListView extends ListView {

  public FitListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    setFitsSystemWindows(true);
  }

  @SuppressLint("NewApi")
  @Override
  public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
    // The left inset applies only when the list touches the left edge; otherwise only the right
    // inset applies. Top and bottom always apply.
    final boolean isPhoneLandscape = getLeft()==0;
    fitSystemWindows(
        new Rect(isPhoneLandscape?insets.getSystemWindowInsetLeft():0,
            insets.getSystemWindowInsetTop(),
            isPhoneLandscape?0:insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom()));
    return insets;
  }

}
