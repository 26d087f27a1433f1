/*
 * Adapts a Runnable into an animator listener that runs it once the animation ends; a null
 * runnable does nothing.
 */
package app.icons;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class RunnableEndListener extends AnimatorListenerAdapter {
	public final Runnable endAction;

	public RunnableEndListener(Runnable action) {
		endAction = action;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		if (endAction != null)
			endAction.run();
	}
}
