/*
 * Base for popups that inflate the view-mode menu layout into a focusable, outside-touchable
 * PopupWindow with the subclass as its dismiss listener. The constructor picks a device-default
 * dialog theme when a device flag is set. On Android M and later it sets elevation and a sub-panel
 * window type; older versions get a solid background coloured to match the light or dark action
 * bar. showAt places the popup below a given anchor or, with no anchor, against the window's top
 * end edge, and ignores any exception thrown while showing.
 */
package app.menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import app.device.DeviceFlags;
import app.icons.ThemeUtils;

import xx.helldevs.hellarchiver.R;

public abstract class BasePopup implements PopupWindow.OnDismissListener {

	/**
	 * True below Lollipop; in that case showAt looks for the platform action bar container when no
	 * anchor is given.
	 */
	public static final boolean isLegacy = android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP;

	public final PopupWindow popup;

	public BasePopup(Context context) {
		Context popupContext = DeviceFlags.hasFlag(768) ?
				new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Dialog)
				: context;

		View view = LayoutInflater.from(popupContext)
				.inflate(R.layout.menu_view_mode, null, false);

		this.popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		this.popup.setOutsideTouchable(true);
		this.popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			if (!DeviceFlags.hasFlag(1536))
				this.popup.setElevation(8);
			this.popup.setWindowLayoutType(WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
		} else {
			int color = ThemeUtils.getBooleanAttr(context, R.attr.isLightActionBar)
					? R.color.ab_background_material_light : R.color.ab_background_material_dark;
			this.popup.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(color)));
		}

		this.popup.setOnDismissListener(this);
	}

	@SuppressWarnings("deprecation")
	public final void showAt(Window window, View anchor) {
		View root = window.getDecorView();
		if (anchor == null) {
			if (isLegacy) {
				int id = root.getContext().getResources().getIdentifier("action_bar_container", "id", "android");
				View bar = root.findViewById(id);
				if (bar != null) {
					int[] location = new int[2];
					bar.getLocationOnScreen(location);
					// The x offset is the bar's full width, so with START gravity the popup is
					// pushed to the bar's far edge, and y lands just below the bar: a bar at y 50
					// with height 56 gives 106.
					int xOffset = bar.getWidth();
					int yOffset = location[1] + bar.getHeight();
					try {
						this.popup.showAtLocation(bar, Gravity.TOP | Gravity.START, xOffset, yOffset);
					} catch (Exception ignore){}
					return;
				}
			}
			// With no anchor, or no action bar found, the x offset is the whole window width,
			// which pins the popup to the top end corner.
			int xOffset = root.getWidth();
			int yOffset = 0;
			try {
				this.popup.showAtLocation(root, Gravity.TOP | Gravity.START, xOffset, yOffset);
			} catch (Exception ignore){}
		} else {
			int[] location = new int[2];
			anchor.getLocationOnScreen(location);
			int[] windowLocation = new int[2];
			root.getLocationOnScreen(windowLocation);
			// Converts the anchor's screen position into coordinates relative to the decor view,
			// which is the frame showAtLocation offsets are applied in here.
			location[0] -= windowLocation[0];
			location[1] -= windowLocation[1];
			int gravity = Gravity.NO_GRAVITY;
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
				// Before Lollipop, an anchor more than three of its heights down opens the popup
				// upward. For example, height 48 at y 200 is more than 144, which gives BOTTOM
				// gravity with offset 48; otherwise the popup opens just below the anchor.
				if (location[1] > anchor.getHeight() * 3) {
					gravity |= Gravity.BOTTOM;
					location[1] = anchor.getHeight();
				} else {
					gravity |= Gravity.TOP;
					location[1] += anchor.getHeight();
				}
			} else gravity |= Gravity.TOP;
			gravity |= Gravity.START;
			try {
				this.popup.showAtLocation(anchor, gravity, location[0], location[1]);
			} catch (Exception ignore){}
		}
	}
}
