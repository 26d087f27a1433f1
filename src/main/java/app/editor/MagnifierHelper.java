/*
 * Shows a magnifier over the editor view and, when the requested point moves to another row, runs
 * a 100 ms linear animation instead of jumping. The start, target and current coordinates are
 * state shared with the update listener created here. moveTo sets them, and dismiss hides the
 * magnifier and stops the animation.
 */
package app.editor;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.Magnifier;

import ru.dornezo.zarchiver.ui.editor.EditableView;

/**
 * Drives the system {@link Magnifier} during selection dragging, animating
 * moves to another line with a short linear interpolation.
 */
public final class MagnifierHelper {
	public final Magnifier magnifier;
	public final ValueAnimator animator;

	public float startX, startY, targetX, targetY, currentX, currentY;

	public MagnifierHelper(EditableView view, int lineHeight) {
		// With a line height of 40 the magnifier is 220 by 60 pixels and sits 60 pixels above its
		// source point.
		magnifier = new Magnifier.Builder(view)
				.setSize((int) (5.5f * lineHeight), (int) (1.5f * lineHeight))
				.setElevation(0f).setInitialZoom(1.5f).setClippingEnabled(true)
				.setCornerRadius(3f)
				.setDefaultSourceToMagnifierOffset(0, -lineHeight - lineHeight / 2)
				.setSourceBounds(1, 0, 1, 0).build();
		animator = ValueAnimator.ofFloat(0f, 1f);
		animator.setDuration(100);
		animator.setInterpolator(new LinearInterpolator());
		animator.addUpdateListener(new MagnifierUpdateListener(this));
	}

	public void dismiss() {
		magnifier.dismiss();
		animator.cancel();
	}

	public void moveTo(float x, float y) {
		// A move along the same row shows the point at once unless an animation is still running.
		// A row change restarts the animation, from the current animated point if one was
		// interrupted and otherwise from the previous target.
		if (y == targetY) {
			if (!animator.isRunning())
				magnifier.show(x, y);
		} else {
			if (animator.isRunning()) {
				animator.cancel();
				startX = currentX;
				startY = currentY;
			} else {
				startX = targetX;
				startY = targetY;
			}
			animator.start();
		}
		targetX = x;
		targetY = y;
	}

	public void update() {
		magnifier.update();
	}
}
