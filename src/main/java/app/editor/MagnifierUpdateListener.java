package app.editor;

import android.animation.ValueAnimator;

/**
 * Moves the magnifier of a {@link MagnifierHelper} from its start point to its target point as the
 * helper's animator runs from 0 to 1.
 */
public final class MagnifierUpdateListener implements ValueAnimator.AnimatorUpdateListener {
	public final MagnifierHelper helper;

	public MagnifierUpdateListener(MagnifierHelper helper) {
		this.helper = helper;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		final float f = (Float) animation.getAnimatedValue();
		final MagnifierHelper h = helper;
		h.currentX = h.startX + (h.targetX - h.startX) * f;
		h.currentY = h.startY + (h.targetY - h.startY) * f;
		h.magnifier.show(h.currentX, h.currentY);
	}
}
