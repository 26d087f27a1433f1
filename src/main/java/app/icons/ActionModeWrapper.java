/*
 * Implements ActionMode over a PopupMenu: the constructor builds the menu through the callback,
 * invalidate reruns its prepare step, and finish dismisses the popup and ends the callback once.
 * Title, subtitle and custom view are only stored and returned here.
 */
package app.icons;

import android.app.Activity;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.widget.PopupMenu;

import xx.helldevs.hellarchiver.R;

/**
 * Action mode for TV layouts, which have no action bar: the callback's menu lives in a PopupMenu
 * that the layout's menu button (R.id.bMenu) shows, and the back button finishes the mode.
 */
public final class ActionModeWrapper extends ActionMode {
	public final Activity activity;
	public final ActionMode.Callback callback;
	public final PopupMenu popupMenu;
	public CharSequence title;
	public CharSequence subtitle;
	public View customView;
	public boolean finished;

	public ActionModeWrapper(Activity activity, ActionMode.Callback callback) {
		this.activity = activity;
		this.callback = callback;
		// Without an R.id.bMenu view in the layout, the popup anchors to the window's decor view
		// instead.
		View anchor = activity.findViewById(R.id.bMenu);
		popupMenu = new PopupMenu(activity, anchor != null ? anchor : activity.getWindow().getDecorView());
		// The menu is prepared only when the callback accepts creation; otherwise it stays as
		// onCreateActionMode left it.
		if (callback.onCreateActionMode(this, popupMenu.getMenu()))
			callback.onPrepareActionMode(this, popupMenu.getMenu());
	}

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
	}

	@Override
	public void setTitle(int resId) {
		setTitle(activity.getString(resId));
	}

	@Override
	public void setSubtitle(CharSequence subtitle) {
		this.subtitle = subtitle;
	}

	@Override
	public void setSubtitle(int resId) {
		setSubtitle(activity.getString(resId));
	}

	@Override
	public void setCustomView(View view) {
		customView = view;
	}

	@Override
	public void invalidate() {
		// Reruns the callback's prepare step on the same popup menu rather than building a new
		// one.
		callback.onPrepareActionMode(this, popupMenu.getMenu());
	}

	@Override
	public void finish() {
		// The finished flag makes repeated finish calls dismiss the popup and call
		// onDestroyActionMode only once.
		if (finished)
			return;
		finished = true;
		popupMenu.dismiss();
		callback.onDestroyActionMode(this);
	}

	@Override
	public Menu getMenu() {
		return popupMenu.getMenu();
	}

	@Override
	public CharSequence getTitle() {
		return title;
	}

	@Override
	public CharSequence getSubtitle() {
		return subtitle;
	}

	@Override
	public View getCustomView() {
		return customView;
	}

	@Override
	public MenuInflater getMenuInflater() {
		return activity.getMenuInflater();
	}
}
