/*
 * Window insets listener that first lets anchor apply the insets itself. Unless they come back
 * consumed, it passes those insets to every child of group. It returns the anchor's result with
 * the system window insets reduced, per side, to the smallest value any child left.
 */
package ui.layout;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;

public final class InsetsDispatcher implements View.OnApplyWindowInsetsListener {
    public final ViewGroup group;
    /**
     * Reused on every call to hold the running per-side minimum.
     */
    public final Rect systemInsets;

    public InsetsDispatcher(ViewGroup embed) {
        group = embed;
        systemInsets = new Rect();
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View anchor, WindowInsets windowInsets) {
        WindowInsets insets = anchor.onApplyWindowInsets(windowInsets);
        // Consumed insets are returned unchanged, and the children are not visited.
        if (insets.isConsumed()) {
            return insets;
        }

        Rect rect = systemInsets;
        rect.left = insets.getSystemWindowInsetLeft();
        rect.top = insets.getSystemWindowInsetTop();
        rect.right = insets.getSystemWindowInsetRight();
        rect.bottom = insets.getSystemWindowInsetBottom();

        // Every child gets the same insets; keep the smallest values left by any child
        int len = group.getChildCount();
        for (int i = 0; i < len; i = i + 1) {
            View child = group.getChildAt(i);

            WindowInsets childInsets = child.dispatchApplyWindowInsets(insets);

            rect.left = Math.min(childInsets.getSystemWindowInsetLeft(), rect.left);
            rect.top = Math.min(childInsets.getSystemWindowInsetTop(), rect.top);
            rect.right = Math.min(childInsets.getSystemWindowInsetRight(), rect.right);
            rect.bottom = Math.min(childInsets.getSystemWindowInsetBottom(), rect.bottom);
        }

        // For example, a top inset of 48, with one child returning 0 and another returning 48,
        // ends with a top of 0.
        return insets.replaceSystemWindowInsets(rect.left, rect.top, rect.right, rect.bottom);
    }
}
