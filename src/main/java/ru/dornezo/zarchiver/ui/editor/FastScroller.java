/*
 * Keeps the theme drawables for the horizontal and vertical scroll tracks and thumbs, and runs a
 * timed hide of the bar. A 250 ms ValueAnimator runs from 0 to verticalThumbWidth, and on each
 * frame it stores the value in animatedOffset and invalidates the view. hideRunnable fires 1.5 s
 * after construction, or 1.5 s after the last setState(1). It sets state to 0 and plays the
 * animator toward the hidden end. setState(2) cancels that pending hide while dragging.
 * ScrollMetrics declares the offsets, ranges and thickness a caller supplies to position the bar.
 */
package ru.dornezo.zarchiver.ui.editor;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewConfiguration;

import app.icons.ThemeUtils;

import xx.helldevs.hellarchiver.R;

public final class FastScroller implements ValueAnimator.AnimatorUpdateListener {
    public final View view;
    public final int touchSlop;
    public final Drawable horizontalTrack;
    public final Drawable horizontalThumb;
    public final int horizontalThumbWidth;
    public final int horizontalThumbHeight;
    public final Drawable verticalTrack;
    public final Drawable verticalThumb;
    public final int verticalThumbWidth;
    public final int verticalThumbHeight;
    public final Rect bounds;
    public final ValueAnimator fadeAnimator;
    public final Runnable hideRunnable;
    // 0 = hidden, 1 = visible, 2 = dragging
    public int state;
    public float alpha;
    /**
     * Latest animator value, updated on every frame. 0 is the fully shown position and
     * verticalThumbWidth the fully hidden one, because hiding plays the animator forward and
     * showing reverses it.
     */
    public int animatedOffset;

    public FastScroller(View view) {
        this.view = view;

        final Context context = view.getContext();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        horizontalTrack = ThemeUtils.getDrawableCompat(context, R.drawable.fast_track_x);
        horizontalThumb = ThemeUtils.getDrawableCompat(context, R.drawable.fast_thumb_x);
        horizontalThumbWidth = horizontalThumb.getIntrinsicWidth();
        horizontalThumbHeight = horizontalThumb.getIntrinsicHeight();
        verticalTrack = ThemeUtils.getDrawableCompat(context, R.drawable.fast_track_y);
        verticalThumb = ThemeUtils.getDrawableCompat(context, R.drawable.fast_thumb_y);
        verticalThumbWidth = verticalThumb.getIntrinsicWidth();
        verticalThumbHeight = verticalThumb.getIntrinsicHeight();
        bounds = new Rect();

        state = 1;
        animatedOffset = 0;
        // The width of the vertical thumb is the distance the offset travels. For a 12 px thumb,
        // the values run 0..12 over 250 ms.
        fadeAnimator = ValueAnimator.ofInt(0, verticalThumbWidth);
        fadeAnimator.setDuration(250);
        fadeAnimator.addUpdateListener(this);
        // If a show animation is still running, reverse() turns it back toward the hidden end from
        // its current value. Otherwise start() plays from 0 to the full width.
        hideRunnable = () -> {
            state = 0;
            if (fadeAnimator.isRunning()) {
                fadeAnimator.reverse();
            } else {
                fadeAnimator.start();
            }
        };
        // Removing before posting means at most one hide from this runnable is pending, so the 1.5
        // s always counts from the latest call.
        view.removeCallbacks(hideRunnable);
        view.postDelayed(hideRunnable, 1500);
    }

    /**
     * State 2 cancels the pending hide, so the bar stays while dragging. State 1 slides the bar
     * back in when it was hidden and in every case restarts the 1.5 s timer.
     */
    public void setState(int newState) {
        if (newState == 2) {
            view.removeCallbacks(hideRunnable);
        }
        int previous = state;
        state = newState;
        if (newState == 1) {
            if (previous == 0) {
                fadeAnimator.reverse();
                view.removeCallbacks(hideRunnable);
                view.postDelayed(hideRunnable, 1500);
            } else {
                view.removeCallbacks(hideRunnable);
                view.postDelayed(hideRunnable, 1500);
            }
        }
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast is to Integer because the animator was built with ofInt. Invalidating makes the
        // view redraw with the new offset.
        animatedOffset = (Integer) valueAnimator.getAnimatedValue();
        view.invalidate();
    }

    public interface ScrollMetrics {
        int computeHorizontalScrollOffset();

        int computeHorizontalScrollRange();

        int computeVerticalScrollOffset();

        int computeVerticalScrollRange();

        int getScrollBarThickness();
    }
}
