/*
 * Static helpers for common view effects: alpha fades that also toggle visibility through the
 * nested listeners, a rotate-then-hide, a slide-in from the parent's bottom, and a bitmap
 * crossfade that hands off to ImageFadeListener. It also holds small API-level shims for
 * backgrounds, tinting, hyphenation and layout direction.
 */
package app.icons;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

public final class ViewAnimations {
	public static void fadeOut(final View view) {
		// Starting from full opacity makes every fade-out cover the whole range in 200 ms;
		// FadeOutListener then hides the view.
		view.setAlpha(1f);
		view.animate().alpha(0f).setInterpolator(new AccelerateInterpolator(2)).setDuration(200).setListener(new FadeOutListener(view));
	}

	public static void fadeIn(View view) {
		// Starting from transparent lets FadeInListener make a hidden view visible as the fade
		// begins, without a flash at full opacity.
		view.setAlpha(0f);
		view.animate().alpha(1f).setInterpolator(new DecelerateInterpolator(2)).setDuration(300).setListener(new FadeInListener(view));
	}

	public static boolean isRtl(View view) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			Configuration config = view.getResources().getConfiguration();
			return config.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
		}
		return false;
	}

	/**
	 * Rotates the view 180 degrees and then hides it. Once it is hidden, the rotation is reset to
	 * 0 and the alpha to 1 for the next show.
	 */
	public static void hideAndResetRotation(final View view) {
		AnimatorListenerAdapter listenerAdapter = new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				view.setVisibility(View.GONE);
				view.setRotation(0);
				view.setAlpha(1f);
			}
		};
		// withEndAction exists only from JELLY_BEAN on, so older versions only rotate and then
		// hide, without the fade.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// simple complete animation
			view.animate().rotation(180).setDuration(300).setListener(listenerAdapter);
		} else {
			// Runs after the rotation has ended, so the fade-out and then the hide-and-reset
			// listener follow it in order.
			Runnable completeAnimation = new Runnable() {
				@Override
				public void run() {
					// fade out
					view.animate().alpha(0).setDuration(300).setListener(listenerAdapter);
				}
			};
			// deferred complete animation
			view.animate().rotation(180).setDuration(300).withEndAction(completeAnimation);
		}
	}

	public static void setBackgroundCompat(View view, Drawable drawable) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setBackground(drawable);
		} else {
			//noinspection deprecation
			view.setBackgroundDrawable(drawable);
		}
	}

	public static void disableHyphenation(TextView view) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || view == null)
			return;

		view.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
		view.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);
	}

	public static void highlightText(TextView view, String text, String pattern) {
		if (pattern != null) {
			// Only the text is lowercased, so a pattern matches only if it is already lowercase,
			// and only its first occurrence is bolded; e.g. "Hello World" with "wor" gives index
			// 6, spanning 6 to 9.
			int idx = text.toLowerCase().indexOf(pattern);
			if (idx >= 0) {
				SpannableString spanned = new SpannableString(text);
				StyleSpan bold = new StyleSpan(Typeface.BOLD);
				spanned.setSpan(bold, idx, idx + pattern.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				view.setText(spanned);
				return;
			}
		}
		view.setText(text);
	}

	public static void tintDrawable(Drawable icon, int color) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			icon.setTint(color);
		} else {
			// Before LOLLIPOP, a multiply colour filter stands in for tinting.
			icon.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
		}
	}

	public static void slideInFromBottom(View holder) {
		long duration = 500;
		View parent = (View) holder.getParent();
		// Moves the holder down by the distance from its top to the parent's bottom edge, e.g.
		// 1000 - 600 = 400 px, and then slides it back to 0.
		holder.setTranslationY(parent.getBottom() - holder.getTop());
		holder.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).setDuration(duration).setListener(
				new AnimatorListenerAdapter() {
					@Override
					public void onAnimationStart(Animator animation) {
						// Making the holder visible at the start lets a hidden holder appear as it
						// slides in.
						holder.setVisibility(View.VISIBLE);
					}
				});
	}

	// fade out, then swap the bitmap and fade back in
	public static void crossfadeBitmap(ImageView view, Bitmap bitmap) {
		// Dims the view to 0.3 over 150 ms; ImageFadeListener then swaps in the bitmap and fades
		// back to full opacity.
		view.animate().alpha(0.3f).setInterpolator(new AccelerateInterpolator(2)).setDuration(150).setListener(new ImageFadeListener(view, bitmap));
	}

	/** Shows the view when the fade-in starts. */
	public static final class FadeInListener extends AnimatorListenerAdapter {
		public final View view;

		public FadeInListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationStart(Animator animation) {
			view.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the view once the fade-out ends and restores full alpha, so that a later
	 * setVisibility(VISIBLE) shows it again; a cancelled fade leaves it shown.
	 */
	public static final class FadeOutListener extends AnimatorListenerAdapter {
		public final View view;
		/**
		 * This flag is never cleared, which holds because fadeOut creates a new listener on each
		 * call.
		 */
		public boolean cancelled;

		public FadeOutListener(View view) {
			this.view = view;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			cancelled = true;
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			if (cancelled)
				return;
			view.setVisibility(View.GONE);
			view.setAlpha(1f);
		}
	}
}
