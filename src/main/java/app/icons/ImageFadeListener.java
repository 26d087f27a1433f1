package app.icons;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Bitmap;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Swaps in the new bitmap at the end of a dim animation and then fades the image back to full
 * opacity.
 */
public final class ImageFadeListener extends AnimatorListenerAdapter {
	public final int duration;
	public final Bitmap bitmap;
	public final ImageView view;

	public ImageFadeListener(ImageView imageView, Bitmap bitmap) {
		view = imageView;
		this.bitmap = bitmap;
		this.duration = 300;
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		view.setImageBitmap(bitmap);
		// Half the stored duration is used for the fade-in, 300 / 2 = 150 ms, which matches the
		// dim. The view's animator keeps its listener, so it is dropped here: else the fade-in's
		// end would start another fade-in, without end.
		view.animate().alpha(1f).
				setInterpolator(new DecelerateInterpolator(2)).
				setDuration((int) (duration / 2)).setListener(null);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
		animation.removeListener(this);
	}
}
