/*
 * Builds a full-screen popup that holds a themed text label and a tinted arrow, stacked so the
 * arrow sits between the label and an anchor view, and animates it in and out. The constructor
 * assembles the views and accepts only TOP or BOTTOM gravity. onPreDraw runs on the container's
 * first pre-draw: it measures the label, arrow and anchor on screen, pads the container so the
 * label is centred on the anchor within the screen, shifts the arrow to point at the anchor's
 * middle, and grows the tooltip from a stored pivot. Any touch on the container calls
 * hideWithAnimation, which shrinks the tooltip toward that same pivot and dismisses the popup.
 */
package app.icons;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import xx.helldevs.hellarchiver.R;

public final class ArrowTooltip implements View.OnTouchListener, ViewTreeObserver.OnPreDrawListener {
	public final LinearLayout container;
	public final PopupWindow popup;
	public final View anchor;
	public final int gravity;
	public final int xOffset;
	public final int yOffset;
	/**
	 * Scale pivot in container coordinates, set by onPreDraw and reused by hideWithAnimation so
	 * the tooltip shrinks back to where it grew from; it stays 0 until onPreDraw has placed the
	 * tooltip.
	 */
	public float pivotX;
	public float pivotY;

	public ArrowTooltip(Context context, View anchorView, int mGravity, String text, int xPixelsOffset, int yPixelsOffset) throws Exception {
		anchor = anchorView;
		gravity = mGravity;
		xOffset = xPixelsOffset;
		yOffset = yPixelsOffset;

		container = new LinearLayout(context);
		container.setOnTouchListener(this);

		final int color = ThemeUtils.getColorAttr(context, R.attr.colorPrimaryDark);

		// MAX_VALUE marks the screen size as unknown; it stays that way unless the context is an
		// Activity or directly wraps one, since only one level of ContextWrapper is unwrapped.
		int screenWidth = Integer.MAX_VALUE;
		int screenHeight = Integer.MAX_VALUE;
		final int m = ThemeUtils.dpToPx(8);
		Activity act = null;
		if (context instanceof Activity) {
			act = (Activity) context;
		} else if (context instanceof ContextWrapper) {
			Context cw = ((ContextWrapper) context).getBaseContext();
			if (cw instanceof Activity) {
				act = (Activity) cw;
			}
		}
		if (act != null) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			screenWidth = displaymetrics.widthPixels;
			screenHeight = displaymetrics.heightPixels;
		}

		TextView label = new TextView(context);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			label.setTextAppearance(android.R.style.TextAppearance_Small);
		} else {
			label.setTextAppearance(context, android.R.style.TextAppearance_Small);
		}
		label.setPadding(m, m, m, m);
		label.setTextColor(ThemeUtils.getContrastColor(color));
		label.setEllipsize(TextUtils.TruncateAt.END);
		label.setBackgroundColor(color);
		// The width cap is applied only when the screen size is known, at two thirds of the
		// shorter side, e.g. 1080x1920 gives 720 px.
		if (!(screenWidth == Integer.MAX_VALUE && screenHeight == Integer.MAX_VALUE)) {
			label.setMaxWidth(Math.min(screenWidth, screenHeight) * 2 / 3);
		}
		label.setText(text);

		ImageView arrow = new ImageView(context);
		// A multiply filter tints the arrow image to the label's background colour, so they read
		// as one shape.
		arrow.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
		arrow.setImageResource(R.drawable.ic_arrow_down);

		// The child order set here matters: onPreDraw picks the arrow and label by index, with the
		// arrow first for BOTTOM and second for TOP.
		switch (mGravity) {
			case (Gravity.BOTTOM):
				container.setOrientation(LinearLayout.VERTICAL);
				arrow.setRotation(180);
				container.addView(arrow, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				container.addView(label, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				break;

			case (Gravity.TOP):
				container.setOrientation(LinearLayout.VERTICAL);
				container.addView(label, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				container.addView(arrow, new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				break;

			default:
				throw new Exception("Unsupported gravity");
		}

		// The popup fills the window, so container padding positions the tooltip and a touch
		// anywhere on the container reaches onTouch.
		popup = new PopupWindow(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popup.setOutsideTouchable(true);
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		hideWithAnimation();
		// Returning false leaves the touch unconsumed.
		return false;
	}

	public void hideWithAnimation() {
		if (!popup.isShowing()) {
			return;
		}

		container.setPivotX(pivotX);
		container.setPivotY(pivotY);
		container.animate()
				.setDuration(300)
				.alpha(0).scaleX(0).scaleY(0)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						// The popup is dismissed only once the 300 ms shrink and fade have
						// finished.
						popup.dismiss();
					}
				});
	}

	@Override
	public boolean onPreDraw() {
		// The listener removes itself first so that placement runs once; the padding and margin
		// changes below would otherwise trigger it again.
		container.getViewTreeObserver().removeOnPreDrawListener(this);

		Context context = container.getContext();
		Activity act = null;
		if (context instanceof Activity) {
			act = (Activity) context;
		} else if (context instanceof ContextWrapper) {
			Context cw = ((ContextWrapper) context).getBaseContext();
			if (cw instanceof Activity) {
				act = (Activity) cw;
			}
		}
		// Without an Activity the screen width is unknown, so nothing is placed or animated.
		if (act == null) {
			return false;
		}
		DisplayMetrics displaymetrics = new DisplayMetrics();
		act.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;

		int[] location = new int[2];
		container.getLocationOnScreen(location);
		int containerTop = location[1];
		int containerLeft = location[0];

		location = new int[2];
		anchor.getLocationOnScreen(location);
		// Anchor coordinates are made relative to the container so they can feed its padding and
		// pivot directly.
		int anchorY = location[1] - containerTop;
		int anchorX = location[0] - containerLeft;
		int anchorWidth = anchor.getWidth();
		int anchorHeight = anchor.getHeight();

		View arrow;
		TextView label;

		if (gravity == Gravity.LEFT || gravity == Gravity.BOTTOM) {
			arrow = container.getChildAt(0);
			label = (TextView) container.getChildAt(1);
		} else {
			arrow = container.getChildAt(1);
			label = (TextView) container.getChildAt(0);
		}
		int popupWidth = label.getWidth();
		int popupHeight = label.getHeight();
		int arrowWidth = arrow.getWidth();
		int arrowHeight = arrow.getHeight();
		int paddingMultiplier = 20;
		// The tooltip is kept this margin away from the screen edges, 20 dp, e.g. 60 px at 3x
		// density.
		int paddingBox = ThemeUtils.dpToPx(paddingMultiplier);
		int popupY, popupX;

		if (gravity == Gravity.TOP || gravity == Gravity.BOTTOM) {
			popupWidth = Math.max(popupWidth, arrowWidth);
			popupHeight += arrowHeight;

			// For TOP the popup ends yOffset below the anchor's top edge; e.g. anchorY 500 and
			// popupHeight 100 give popupY 400. For BOTTOM it starts at the anchor's bottom edge
			// minus yOffset.
			popupY = gravity == Gravity.TOP ? anchorY - popupHeight + yOffset : anchorY + anchorHeight - yOffset;
			popupX = anchorX + anchorWidth / 2;
			// Centres the popup on the anchor; e.g. anchorX 100 and width 80 give centre 140, and
			// popupWidth 300 gives -10, which is then clamped to the left padding.
			popupX -= popupWidth / 2;

			// keep the popup inside the screen
			if (popupX + popupWidth > screenWidth - paddingBox) {
				// E.g. screenWidth 1080, padding 60 and popupWidth 300 with popupX 800: 1100 >
				// 1020, so popupX becomes 720.
				popupX = screenWidth - popupWidth - paddingBox;
			}
			// The left edge is clamped at the padding.
			popupX = Math.max(paddingBox, popupX);

			container.setPadding(popupX, popupY, paddingBox, 0);
			ViewGroup.MarginLayoutParams arrowLP = (ViewGroup.MarginLayoutParams) arrow.getLayoutParams();
			// The margin is measured from the label's left edge at popupX, centring the arrow on
			// the anchor; e.g. centre 140, popupX 60 and arrow width 24 give 56, less xOffset.
			arrowLP.leftMargin = anchorX + anchorWidth / 2 - popupX - arrow.getWidth() / 2 - xOffset;
			arrow.setLayoutParams(arrowLP);
			// The pivot is at the anchor's centre horizontally, and vertically on the edge next to
			// the anchor: its top for TOP, the popup's top for BOTTOM.
			pivotX = anchorX + anchorWidth / 2;
			pivotY = gravity == Gravity.TOP ? anchorY : popupY;
		}
		container.setAlpha(0);
		container.setPivotX(pivotX);
		container.setPivotY(pivotY);
		container.setScaleX(0);
		container.setScaleY(0);
		container.animate()
				.setDuration(300)
				.alpha(1).scaleX(1).scaleY(1);

		// Returning false cancels this drawing pass, so the tooltip is not drawn before the
		// padding and margin changes above are laid out.
		return false;
	}
}
