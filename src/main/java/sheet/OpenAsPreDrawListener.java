package sheet;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;

/**
 * Slides the sheet's content up from below its parent on its first frame (the reverse of
 * OpenAsDlg.dismissSheet), then stops listening.
 */
public final class OpenAsPreDrawListener implements ViewTreeObserver.OnPreDrawListener
{
	public final View view;

	public OpenAsPreDrawListener(View view) {
		this.view = view;
	}

	@Override
	public final boolean onPreDraw() {
		view.getViewTreeObserver().removeOnPreDrawListener(this);
		view.setTranslationY(((View) view.getParent()).getBottom() - view.getTop());
		view.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).setDuration(300);
		return true;
	}
}
