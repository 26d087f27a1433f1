/*
 * Shows a list of MenuEntry items in one of three kinds of window and records which entry the user
 * picks. buildMenu chooses an AlertDialog when flag 1 is set or the API level is below 21, a
 * PopupWindow placed near an anchor point when flag 4 is set and an anchor is given, and a bottom
 * sheet otherwise. Every list uses MenuAdapter, whose clicks reach onItemClick, which stores the
 * entry id, calls the validator and closes. Cancels arrive through onCancel or
 * onSheetStateChanged, and close dismisses whichever window exists and unregisters.
 */
package app.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

import app.archiveinfo.MenuEntry;
import app.device.DeviceFlags;
import app.icons.ThemeUtils;
import app.sheet.BottomSheetDialog;
import app.sheet.SheetListener;
import app.util2.DeviceUtils;
import app.task.BitFlags;
import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ZArchiver;

import xx.helldevs.hellarchiver.R;

public final class BottomMenuDialog extends BaseDialog implements SheetListener, AdapterView.OnItemClickListener, DialogInterface.OnCancelListener {

	/**
	 * Peek height in pixels for the bottom sheet, shared by all instances; it is computed on first
	 * need and kept while it stays positive.
	 */
	public static int maxHeight;

    public final int menuFlags;

	/**
	 * Stays -1 until a row or a more icon is clicked.
	 */
	public int selectedIndex;
	/**
	 * Stays -1 on the AlertDialog path, which makes onConfigChanged ignore that path.
	 */
	public int gravity;
	public Dialog dialog;
	/**
	 * For the popup this holds offsets from the chosen screen edges, not the raw touch point.
	 */
	public Point anchor;
	public PopupWindow popup;

	/**
	 * This constructor passes no anchor, so the popup path can never be chosen from it.
	 */
	public BottomMenuDialog(Context context, ArrayList<MenuEntry> items, String title, int flags) {
		manager = null;
		menuFlags = flags;
        selectedIndex = -1;
		gravity = -1;

		buildMenu(context, items, title, flags, null);
		register();
	}

	public BottomMenuDialog(TaskManager manager, Context context, ArrayList<MenuEntry> items, String title, int flags, Point anchor) {
		this.manager = manager;
		menuFlags = flags;
		selectedIndex = -1;
		gravity = -1;

		buildMenu(context, items, title, flags, anchor);
		register();
	}

	@Override
	public final int getType() {
		return 10;
	}

	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view, int sub, long which) {
		if (view == null) return;
		// The adapter's item id is the MenuEntry id, not the list position, so selectedIndex holds
		// an id.
		selectedIndex = (int) which;
		// The validator runs before close, so it can read selectedIndex while the window still
		// exists.
		if (validator != null) validator.validate(this);
		// Cleared so that a cancel callback raised while the window closes does not report a
		// cancel after a selection.
		cancelListener = null;
		close();
	}

	public final void buildMenu(Context context, ArrayList<MenuEntry> items, String title, int flags, Point anchor) {
		if (BitFlags.hasFlag(flags, 1) || Build.VERSION.SDK_INT < 21) {
			AlertDialog.Builder b = new AlertDialog.Builder(context);
			b.setTitle(title);

			View v = LayoutInflater.from(context).inflate(R.layout.dlg_menu_holo, null, false);
			b.setView(v);
			ListView lv = v.findViewById(R.id.lvPopupList);
			lv.setAdapter(new MenuAdapter(context, items));
			lv.setOnItemClickListener(this);
			b.setView(v);
			b.setOnCancelListener(this);
			// The cancel button calls cancel on the dialog, so onCancel reports it like a back
			// press.
			if (BitFlags.hasFlag(menuFlags, 8)) b.setNegativeButton(R.string.BTN_CANCEL, new MenuCancelListener(this));
			dialog = b.create();
			dialog.setCanceledOnTouchOutside(true);
			applyLegacyStyleOnShow(dialog);
		} else if (BitFlags.hasFlag(flags, 4) && anchor != null) {
			ListView lv = new ListView(context);
	        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	        lv.setLayoutParams(lp);
	        lv.setAdapter(new MenuAdapter(context, items));
	        lv.setOnItemClickListener(this);
	        lv.setLongClickable(false);
	        ThemeUtils.styleListView(lv);

	        // The popup is 288 dp wide and focusable, so it takes touches until it is dismissed.
	        popup = new PopupWindow(lv, ThemeUtils.dpToPx(288), ViewGroup.LayoutParams.WRAP_CONTENT, true);
	        popup.setOutsideTouchable(true);
	        popup.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
			popup.setBackgroundDrawable(context.getDrawable(R.drawable.bg_menu));
	        if (Build.VERSION.SDK_INT >= 21) {
				if (!DeviceFlags.hasFlag(1536)) popup.setElevation(8);
				if (Build.VERSION.SDK_INT >= 23) popup.setWindowLayoutType(1002/*TYPE_APPLICATION_SUB_PANEL*/);
	        }
	        popup.setOnDismissListener(new MenuDismissListener(this));

	        this.anchor = anchor;

	        int scrHeight, scrWidth = 0;
	        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
	        Display d = wm.getDefaultDisplay();

	        if (context instanceof Activity) {
	        	View dv = ((Activity)context).getWindow().getDecorView();
            	scrHeight = dv.getHeight();
				scrWidth = dv.getWidth();
	        } else scrHeight = 0;

	        // Falls back to the display size when the context is not an Activity or its decor view
	        // has not been laid out yet and reports 0.
	        if (scrHeight <= 0) scrHeight = d.getHeight();
			if (scrWidth <= 0) scrWidth = d.getWidth();

			// Picks the nearer vertical edge and turns y into a distance from it: with a 2000 px
			// tall window and y 1500, gravity becomes BOTTOM and y becomes 500. The Point passed
			// in is changed in place, because this.anchor refers to the same object.
			if (scrHeight / 2 < this.anchor.y) {
				gravity = Gravity.BOTTOM;
				this.anchor.y = scrHeight - this.anchor.y;
			} else gravity = Gravity.TOP;

			if (scrWidth / 2 < this.anchor.x) {
				gravity |= Gravity.END;
				this.anchor.x = scrWidth - this.anchor.x;
			} else gravity |= Gravity.START;
        } else {
			View v = LayoutInflater.from(context).inflate(R.layout.dlg_menu, null, false);
			((TextView)v.findViewById(R.id.title)).setText(title);
			ListView lv = v.findViewById(android.R.id.list);
			lv.setAdapter(new MenuAdapter(context, items));
			lv.setOnItemClickListener(this);
			lv.setLongClickable(false);
			ThemeUtils.styleListView(lv);

			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			Configuration cfg = context.getResources().getConfiguration();

			int sw;
			int orientation = cfg.orientation;
			int smallest = cfg.screenLayout;

			if (context instanceof Activity) sw = ((Activity)context).getWindow().getDecorView().getWidth();
			else sw = 0;

			if (sw <= 0) sw = d.getWidth();

			// Aligns the sheet with the touch column: with a 1080 px width, x below 270 gives
			// LEFT, x above 810 gives RIGHT, and anything between, or no anchor, centers it.
			if (anchor != null && anchor.x > 0) {
				if (anchor.x < sw / 4) gravity = Gravity.LEFT;
				else if (anchor.x > sw * 3 / 4) gravity = Gravity.RIGHT;
				else gravity = Gravity.CENTER_HORIZONTAL;
			} else gravity = Gravity.CENTER_HORIZONTAL;

			boolean stdView = DeviceFlags.hasFlag(1536);
			int state, peek;
			// In this branch the sheet opens with no peek height, and its state field carries the
			// horizontal gravity instead.
			if (orientation != Configuration.ORIENTATION_PORTRAIT && smallest >= Configuration.SCREENLAYOUT_SIZE_LARGE || stdView) {
				peek = 0;
				state = gravity;
			} else {
				// The target is 3.2 inches at the display density, capped at 90% of the real
				// screen height; a result under 10% of that height is replaced by 60%. For 440 dpi
				// and 2340 px this gives 1408 px, below the 2106 px cap, so 1408 stays.
				if (maxHeight <= 0) {
					DisplayMetrics dm = new DisplayMetrics();
					d.getRealMetrics(dm);
					maxHeight = (int)(dm.densityDpi * 3.2F);
					if (dm.heightPixels * 0.9F < maxHeight) maxHeight = (int)(dm.heightPixels * 0.9F);
					if (dm.heightPixels * 0.1F > maxHeight) maxHeight = (int)(dm.heightPixels * 0.6F);
				}
				if (maxHeight > 0) {
					// sw is reused here for the theme's small list item height; it stays 0 if the
					// attribute cannot be read, which skips the rounding.
					sw = 0;
					TypedArray a = null;
					try {
						a = context.obtainStyledAttributes(new int[]{android.R.attr.listPreferredItemHeightSmall});
						sw = a.getDimensionPixelSize(0, 0);
					} catch (Exception e) {
					} finally {
						if (a != null) a.recycle();
					}
					// round the peek height to whole list items below the header
					if (sw > 0) {
						Resources res = context.getResources();
						int header = res.getDimensionPixelSize(R.dimen.bottomsheet_header);
						int p = (maxHeight - header);
						// An exact half rounds down: an item height of 96 and a header of 112 turn
						// 1408 into p 1296, which is 13 items with remainder 48, giving 1360. A
						// later run on 1360 finds remainder 0 and keeps it.
						maxHeight = (p/sw) * sw + header;
						maxHeight = p % sw > sw/2 ? maxHeight + sw : maxHeight;
					}
				}
				peek = maxHeight;
				state = 1;
			}

			BottomSheetDialog.BottomSheetParams bs = new BottomSheetDialog.BottomSheetParams();
			bs.view = v;
			bs.peekHeight = peek;
			bs.offset = 0;
			bs.state = state;
			bs.smallScreen = ThemeUtils.isSmallScreen(context, true, null);
			// Dragging is turned off by the same device flag that removes the peek height above.
			bs.draggable = !stdView;
			bs.listener = this;
	   
			TypedValue tv = new TypedValue();
			context.getTheme().resolveAttribute(R.attr.bottomSheetStyle, tv, true);
			// The sheet style comes from the theme's bottomSheetStyle attribute, and this instance
			// receives the sheet's state changes through onSheetStateChanged.
			dialog = new BottomSheetDialog(context, tv.resourceId, bs);
		}
	}

	public final void show() {
		if (dialog != null) showSafely(dialog);
		else if (popup != null) {
			Context context = popup.getContentView().getContext();
			// The popup is shown only when its context is the activity type that holds
			// R.id.rlRoot; otherwise show does nothing. The gravity and the edge offsets from
			// buildMenu place it against that root view.
			if (context instanceof ZArchiver)
				popup.showAtLocation((View) ((ZArchiver)context).findViewById(R.id.rlRoot), gravity, anchor.x, anchor.y);
		}
	}

	@Override
	public final void close() {
		// Dismiss errors are swallowed and the field is nulled, so a second call to close only
		// repeats unregister.
		if (dialog != null) {
			try {
				dialog.dismiss();
			} catch (Exception e) {}
			dialog = null;
		} else if (popup != null) {
			try {
				popup.dismiss();
			} catch (Exception e) {}
			popup = null;
		}

		unregister();
	}

	@Override
	public final void onCancel(DialogInterface intf) {
		// On the AlertDialog path the builder registers this method, so back presses, outside
		// touches and the cancel button all end here.
		if (cancelListener != null) cancelListener.onCancelled(this);
		close();
	}

	/**
	 * State 1 counts as a cancel: the listener is told and the menu unregisters without dismissing
	 * the sheet. Other states only toggle the list scrollbar, and state 3 also scrolls back to the
	 * top.
	 */
	public final void onSheetStateChanged(BottomSheetDialog dialog, int newState) {
		if (newState == 1) {
			if (cancelListener != null) cancelListener.onCancelled(this);
			unregister();
		} else {
			View lv = dialog.findViewById(android.R.id.list);
			if (lv instanceof ListView) {
				if (newState == 3) {
					lv.setVerticalScrollBarEnabled(true);
					lv.scrollTo(0, 0);
				} else if (newState == 2) lv.setVerticalScrollBarEnabled(false);
			}
		}
	}

	@Override
	public final void onConfigChanged(Context newConfig, Configuration config) {
		if ((dialog != null || popup != null) && gravity >= 0) {
			// The popup's edge offsets were computed for the old screen size, so it is closed
			// rather than moved.
			if (popup != null) close();
			else {
				try {
					Window w = dialog.getWindow();
					if (w == null) return;
					int orientation = config.orientation;
					int smallest = config.screenLayout;

					// Mirrors buildMenu: in large landscape the sheet keeps its horizontal gravity
					// at the bottom, otherwise only BOTTOM is set.
					if (orientation != Configuration.ORIENTATION_PORTRAIT && smallest >= Configuration.SCREENLAYOUT_SIZE_LARGE) w.setGravity(gravity | Gravity.BOTTOM);
					else w.setGravity(Gravity.BOTTOM);

					// Any exception in this block, such as a missing panel view, is caught below
					// and skips the remaining steps.
					if (Build.VERSION.SDK_INT >= 21 && !BitFlags.hasFlag(menuFlags, 1)) {
						SlidingUpPanelLayout spl = dialog.findViewById(R.id.sup_sliding);
						ViewGroup.LayoutParams lp = spl.getLayoutParams();
						if (lp != null) lp.width = BottomSheetDialog.getPanelWidth(newConfig);

						if (DeviceUtils.hasNavigationBar(newConfig)) {
							View v = dialog.findViewById(R.id.sup_container);
							// On small screens the bottom padding and the panel height are set to
							// the platform navigation_bar_height, or 0 if that resource is not
							// found; otherwise the flag, the padding and the panel height are
							// cleared.
							if (ThemeUtils.isSmallScreen(newConfig, true, config)) {
								w.setFlags(0x8000000, 0x8000000);
								int h = newConfig.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
								if (h > 0) h = newConfig.getResources().getDimensionPixelSize(h);
								else h = 0;
								v.setPadding(0, 0, 0, h);
								spl.setPanelHeight(h);
							} else {
								w.clearFlags(0x8000000);
								v.setPadding(0, 0, 0, 0);
								spl.setPanelHeight(0);
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * The adapter is shared by all three window kinds; its item ids are MenuEntry ids, which
	 * onItemClick stores.
	 */
	public final class MenuAdapter extends BaseAdapter {
		public final LayoutInflater inflater;
		public final List<MenuEntry> items;
	
		public MenuAdapter(Context context, ArrayList<MenuEntry> items) {
			// With an API level above 19 and device flag 768, rows are inflated with the light app
			// theme.
			context = Build.VERSION.SDK_INT > 19 && DeviceFlags.hasFlag(768) ? new ContextThemeWrapper(context, R.style.AppTheme_Light) : context;
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
	
		@Override
		public int getCount() {
			return items.size();
		}
	
		@Override
		public Object getItem(int position) {
			return items.get(position);
		}
	
		@Override
		public long getItemId(int position) {
			return items.get(position).id;
		}
	
		@Override
		public View getView(int position, View v, ViewGroup parent) {
			// Recycled rows are reused, and every field is set again below, including the more
			// icon's visibility, so nothing carries over from an earlier row.
			if (v == null) v = inflater.inflate(R.layout.item_bottom_menu, parent, false);

			MenuEntry mi = items.get(position);

			ImageView ivi = v.findViewById(R.id.icon);
			TextView itv = v.findViewById(R.id.text);
			ImageView ivm = v.findViewById(R.id.more);

			itv.setText(mi.title);
			ivi.setImageDrawable(mi.icon);

			if (mi.moreIcon != null) {
				ivm.setImageDrawable(mi.moreIcon);
				ivm.setVisibility(View.VISIBLE);
				// The more icon reports id + 1, so a tap on it stores a value one above the row's
				// own id; onItemClick accepts the null adapter view because it checks only the
				// view.
				ivm.setTag(mi.id + 1);
				ivm.setClickable(true);
				ivm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onItemClick(null, v, 0, ((Integer)v.getTag()).intValue());
					}
				});
			} else ivm.setVisibility(View.GONE);

			return v;
		}
	}
}
