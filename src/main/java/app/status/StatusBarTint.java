package app.status;

import android.app.Activity;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * Tint views behind a translucent status bar and navigation bar (the pre-Lollipop way to colour
 * them). A bar is enabled when the window asks for that bar to be translucent; its view is added
 * to the decor view hidden, and the caller shows and colours it.
 */
public final class StatusBarTint {
	public final boolean topEnabled;
	public final boolean bottomEnabled;
	public final View topBar;
	public final View bottomBar;

	public StatusBarTint(Activity act) {
		Window window = act.getWindow();
		int flags = window.getAttributes().flags;
		Resources res = act.getResources();
		int top = dimen(res, "status_bar_height");
		int bottom = dimen(res, "navigation_bar_height");
		topEnabled = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0 && top > 0;
		bottomEnabled = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0 && bottom > 0;
		ViewGroup decor = (ViewGroup) window.getDecorView();
		topBar = addBar(act, decor, top, Gravity.TOP);
		bottomBar = addBar(act, decor, bottom, Gravity.BOTTOM);
	}

	private static View addBar(Activity act, ViewGroup decor, int height, int gravity) {
		View bar = new View(act);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, gravity);
		bar.setVisibility(View.GONE);
		decor.addView(bar, lp);
		return bar;
	}

	private static int dimen(Resources res, String name) {
		int id = res.getIdentifier(name, "dimen", "android");
		return id > 0 ? res.getDimensionPixelSize(id) : 0;
	}
}
