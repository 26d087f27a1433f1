/*
 * Static helpers for theming and window chrome: reading theme attributes, loading drawables
 * against a theme, choosing a contrast colour, and adjusting the action bar, dialogs, lists,
 * menus, progress bars and the locale. Most helpers are guarded by API level and catch exceptions,
 * returning a neutral default such as 0, false, null or the input unchanged instead of failing.
 * Switches read from DeviceFlags pick among styles and colours. disablePermanentMenuKey and
 * forceMenuIconsVisible change framework state through reflection. applyActivityTheme ties the
 * pieces together by setting the activity theme and, below Lollipop, calling setActionBarColor.
 */
package app.icons;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.lang.reflect.Field;
import java.util.Locale;

import app.attr.DrawableInflater;
import app.attr.ThemedResources;
import app.device.DeviceFlags;
import app.status.StatusBarTint;
import app.task.BitFlags;
import app.util2.DeviceUtils;
import app.util2.TextHelper;

import ru.dornezo.zarchiver.ZApp;
import xx.helldevs.hellarchiver.R;

@SuppressWarnings({"deprecation", "unused"})
public final class ThemeUtils {
    // Rounds dp times the screen density, e.g. 16 dp at density 2.625 gives 42 px. If reading the
    // resources throws, it falls back to doubling the value.
    public static int dpToPx(final int dp) {
        try {
            return Math.round(dp * ZApp.instance.getResources().getDisplayMetrics().density);
        } catch (Exception e) {
            return dp * 2;
        }
    }

    // Returns false when the attribute is absent or the lookup throws. The finally block recycles
    // the TypedArray even after the early return.
    public static boolean getBooleanAttr(Context context, int attr) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(new int[] {attr});
            return a.getBoolean(0, false);
        } catch (Exception e) {
        } finally {
            if (a != null) a.recycle();
        }
        return false;
    }

    // Returns 0 both for a missing attribute and for fully transparent black, and callers such as
    // getAccentColor treat 0 as "not set".
    public static int getColorAttr(Context context, int attr) {
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(new int[] {attr});
            return a.getColor(0, 0);
        } catch (Exception e) {
        } finally {
            if (a != null) a.recycle();
        }
        return 0;
    }

    // Uses colorFocusedHighlight below Lollipop and colorControlActivated from Lollipop on. It
    // falls back to the app's colorPrimary when that yields 0.
    public static int getAccentColor(Context context) {
        int color;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            color = getColorAttr(context, android.R.attr.colorFocusedHighlight);
        } else {
            color = getColorAttr(context, android.R.attr.colorControlActivated);
        }
        if (color == 0) color = getColorAttr(context, R.attr.colorPrimary);
        return color;
    }

    // Lightness is (max + middle) / 2 of the RGB channels, since subtracting the minimum from the
    // sum leaves the two largest. Alpha is ignored. Example: 0xFFFFC107 gives (255 + 193) / 2 =
    // 224, above 193, so BLACK; 0xFF009688 gives (150 + 136) / 2 = 143, so WHITE.
    public static int getContrastColor(int color) {
        int b = color & 0xFF;
        int g = (color >> 8) & 0xFF;
        int r = (color >> 16) & 0xFF;
        int lightness = (b + g + r - Math.min(b, Math.min(g, r))) / 2;
        if (lightness > 193) return Color.BLACK;
        return Color.WHITE;
    }

    // Resolves the attribute to a resource id and loads it with the context's theme. An attribute
    // without a resource yields id 0, and the load then ends in null.
    public static Drawable getDrawableAttr(Context context, int attr) {
        Drawable drawable = null;
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(new int[] {attr});
            int rid = a.getResourceId(0, 0);
            drawable = loadThemedDrawable(context.getResources(), context.getTheme(), rid);
        } catch (Exception e) {
        } finally {
            if (a != null) a.recycle();
        }
        return drawable;
    }

    // Returns null instead of throwing when the id cannot be loaded.
    public static Drawable getDrawableCompat(Context context, int rid) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return context.getResources().getDrawable(rid);
            } else {
                return context.getDrawable(rid);
            }
        } catch (Exception e) {
            return null;
        }
    }

    // Resources.getDrawable(int, Theme) exists only from API 21, so older releases parse the
    // drawable XML here with DrawableInflater over a ThemedResources wrapper. If that yields
    // nothing, the plain getDrawable without a theme is used. Any exception that escapes,
    // including from that fallback, gives null.
    public static Drawable loadThemedDrawable(Resources resources, Resources.Theme theme, int resId) {
        try {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable d = null;
            int mode = DrawableInflater.mode;
            XmlResourceParser parser = null;
            try {
                int t;
                parser = resources.getXml(resId);
                AttributeSet attrs = Xml.asAttributeSet(parser);
                while ((t = parser.next()) != XmlPullParser.START_TAG && t != XmlPullParser.END_DOCUMENT);
                if (t == XmlPullParser.START_TAG) {
                    d = DrawableInflater.inflate(new ThemedResources(resources, theme), parser, attrs);
                } else {
                    // This is caught just below, printed, and leaves d null, so the untheme'd
                    // fallback runs.
                    throw new XmlPullParserException("No start tag found");
                }
            } catch (Resources.NotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The parser is closed on every path, including after a failed inflate.
                if (parser != null) parser.close();
            }
            if (d == null) d = resources.getDrawable(resId);
            return d;
        } else {
            return resources.getDrawable(resId, theme);
        }
        } catch (Exception e) {
            return null;
        }
    }

    public static Drawable loadContextDrawable(Context context, int resId) {
        return loadThemedDrawable(context.getResources(), context.getTheme(), resId);
    }

	// Returns the context untouched unless flag 768 is set. Otherwise it wraps it in a light
	// style, picking the Material_Color variant only on API 19 or lower with flag 1024 set.
	public static Context applyLightTheme(Context context) {
		if (!DeviceFlags.hasFlag(768)) {
			return context;
		} else if (Build.VERSION.SDK_INT <= 19 && DeviceFlags.hasFlag(1024)) {
			return new ContextThemeWrapper(context, R.style.AppTheme_Light_Material_Color);
		} else {
			return new ContextThemeWrapper(context, R.style.AppTheme_Light);
		}
	}

	// Always false below Lollipop. Otherwise a screen layout size below LARGE counts as small.
	// When allowPortrait is true, portrait orientation is also required; when it is false,
	// orientation is ignored. A null conf means the context's current configuration is used.
	public static boolean isSmallScreen(Context context, boolean allowPortrait, Configuration conf) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			return false;
		if (conf == null)
			conf = context.getResources().getConfiguration();
		boolean small = (conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
		return small && (!allowPortrait || conf.orientation == Configuration.ORIENTATION_PORTRAIT);
	}

	public static boolean isTvMode(Context context) {
		if (context == null)
			return false;
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
	}

	// From Android N on, forces the framework action bar container to the theme's actionBarSize in
	// pixels. It silently does nothing if the size is 0, the "action_bar" id does not resolve, the
	// view is missing, or anything throws.
	public static void adjustActionBarHeight(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
			return;
		try {
			TypedArray ta = activity.obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
			int ab = ta.getDimensionPixelSize(0, 0);
			ta.recycle();
			if (ab <= 0)
				return;
			int id = Resources.getSystem().getIdentifier("action_bar", "id", "android");
			if (id == 0)
				return;
			ViewGroup actionBarContainer = (ViewGroup) activity.findViewById(id);
			if (actionBarContainer == null)
				return;
			ViewGroup.LayoutParams lp1 = actionBarContainer.getLayoutParams();
			if (lp1 != null)
				lp1.height = ab;
			actionBarContainer.setMinimumHeight(ab);
		} catch (Exception ignore) {
		}
	}

	// This is ActionMode's bar
	public static Drawable swapCloseButtonIcon(Activity activity, Drawable image, int resId) {
		// Finds the action mode close button by its framework id name and handles two layouts: a
		// bare ImageView, or a LinearLayout whose first child is the icon and second child the
		// label. A null image keeps the current icon, and resId 0 keeps the label. It returns the
		// drawable in place before the swap so the caller can restore it, or null when the button
		// is not found.
		View button = activity.findViewById(Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android"));
		Drawable old = null;
		if (button == null)
			return null;
		try {
			if (button instanceof ImageView) {
				ImageView iv = ((ImageView) button);
				old = iv.getDrawable();
				if (image != null)
					iv.setImageDrawable(image);
			} else if (button instanceof LinearLayout) {
				LinearLayout ll = ((LinearLayout) button);
				if (ll.getChildCount() > 0) {
					ImageView iv = (ImageView) ll.getChildAt(0);
					old = iv.getDrawable();
					if (image != null)
						iv.setImageDrawable(image);
					if (resId != 0) {
						if (ll.getChildCount() > 1) {
							TextView tv = (TextView) ll.getChildAt(1);
							tv.setText(resId);
						}
					}
				}
			}
		} catch (Exception ignore) {
		}
		return old;
	}

	// Only up to API 28. It sets the sHasPermanentMenuKey field of the ViewConfiguration for this
	// activity to false through reflection, so that configuration reports no permanent menu key. A
	// missing field or any failure leaves things unchanged.
	public static void disablePermanentMenuKey(Activity act) {
		if (Build.VERSION.SDK_INT > 28)
			return;
		try {
			ViewConfiguration config = ViewConfiguration.get(act);
			Field menuKeyField = BitFlags.findField(ViewConfiguration.class, "sHasPermanentMenuKey");
			if (menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception ignore) {
		}
	}

	// Colours the status bar and action bar from a theme colour attribute. For colorPrimary with
	// flag 1024, a fixed colour resource replaces the attribute. It returns at once when the
	// activity has no action bar.
	public static void setActionBarColor(Activity act, int colorAttr) {
		final ActionBar actionBar = act.getActionBar();
		if (actionBar == null)
			return;
		int color;
		if (colorAttr == R.attr.colorPrimary && DeviceFlags.hasFlag(1024)) {
			color = act.getResources().getColor(R.color.ab_background_material_dark_amoled);
		} else {
			color = ThemeUtils.getColorAttr(act, colorAttr);
		}

		// The low byte of DeviceFlags.flags must exceed 1, e.g. flags 0x302 has low byte 2, so
		// isNew is true.
		boolean isNew = (DeviceFlags.flags & 0xFF) > 1;

		if (isNew) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				// Below Lollipop, the status and navigation bars are tinted through StatusBarTint
				// views. The bottom bar is made visible only with UI flag 1, but it is coloured
				// whenever it is enabled.
				StatusBarTint statusBarTint = new StatusBarTint(act);
				if (statusBarTint.topEnabled) {
					statusBarTint.topBar.setVisibility(View.VISIBLE);
				}
				if (DeviceFlags.hasUiFlag(1) && statusBarTint.bottomEnabled) {
					statusBarTint.bottomBar.setVisibility(View.VISIBLE);
				}
				if (statusBarTint.topEnabled) {
					statusBarTint.topBar.setBackgroundColor(color);
				}
				if (statusBarTint.bottomEnabled) {
					statusBarTint.bottomBar.setBackgroundColor(color);
				}
			} else {
				Window window = act.getWindow();
				window.setStatusBarColor(color);
			}
		}
		// In this case the action bar gets its background from the theme's action bar style
		// instead of a flat colour. Every other case paints both bars with the same ColorDrawable.
		if (colorAttr == R.attr.colorPrimary && !isNew && !DeviceFlags.hasFlag(1024)) {
			int style = 0;
			TypedArray a = act.obtainStyledAttributes(new int[]{android.R.attr.actionBarStyle});
			style = a.getResourceId(0, 0);
			// A theme without actionBarStyle falls back to a DeviceDefault style. The light or
			// dark choice follows isLightActionBar, and a narrow split action bar gets the
			// non-solid variant.
			if (style == 0) {
				boolean isLight = ThemeUtils.getBooleanAttr(act, R.attr.isLightActionBar);
				if (DeviceUtils.isSplitActionBarNarrow(act)) {
					style = isLight ? android.R.style.Widget_DeviceDefault_Light_ActionBar : android.R.style.Widget_DeviceDefault_ActionBar;
				} else {
					style = isLight ? android.R.style.Widget_DeviceDefault_Light_ActionBar_Solid : android.R.style.Widget_DeviceDefault_ActionBar_Solid;
				}
			}
			a.recycle();

			a = act.obtainStyledAttributes(style, new int[]{
					android.R.attr.background,
					android.R.attr.backgroundSplit
			});
			// With flag 256, on KitKat exactly, and without UI flag 1, the top bar gets a fixed
			// translucent black instead of the style's background. The split bar still uses the
			// style.
			if (DeviceFlags.hasFlag(256) && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT &&
					!DeviceFlags.hasUiFlag(1)) {
				actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#90000000")));
			} else {
				actionBar.setBackgroundDrawable(a.getDrawable(0));
			}
			actionBar.setSplitBackgroundDrawable(a.getDrawable(1));
			a.recycle();

		} else {
			ColorDrawable colorDrawable = new ColorDrawable(color);
			actionBar.setBackgroundDrawable(colorDrawable);
			actionBar.setSplitBackgroundDrawable(colorDrawable);
		}

		// re-apply home-as-up below KitKat
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	// Installs the ad_title layout as the dialog's custom title and attaches a PopupMenu, inflated
	// from menuId, to its titleButton. The layout must contain alertTitle and titleButton views.
	// The returned Menu is the popup's own, so the caller can change its items before it is shown.
	public static Menu createTitleMenu(AlertDialog.Builder dlg, int nameId, int menuId, PopupMenu.OnMenuItemClickListener listener) {
		final Context context = dlg.getContext();
		LayoutInflater inflater = LayoutInflater.from(context);
		View titleLayout = inflater.inflate(R.layout.ad_title, null, false);
		dlg.setCustomTitle(titleLayout);
		TextView tv = (TextView) titleLayout.findViewById(R.id.alertTitle);
		tv.setText(nameId);
		View button = titleLayout.findViewById(R.id.titleButton);
		final PopupMenu popupMenu = new PopupMenu(context, button, Gravity.TOP | Gravity.END);
		popupMenu.inflate(menuId);
		popupMenu.setOnMenuItemClickListener(listener);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupMenu.show();
			}
		});
		// Drag-to-open lets a press that slides off the button open the popup and pick an item in
		// one gesture.
		button.setOnTouchListener(popupMenu.getDragToOpenListener());
		return popupMenu.getMenu();
	}

	// Turns the neutral button into an icon-only help button tinted with the accent colour.
	// getButton returns null until the dialog has been created, typically by show(), and in that
	// case nothing happens.
	public static void tintHelpButton(AlertDialog dlg, View.OnClickListener listener) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || dlg == null)
			return;
		Button button = dlg.getButton(AlertDialog.BUTTON_NEUTRAL);
		if (button != null) {
			Drawable ico = dlg.getContext().getDrawable(R.drawable.l_help);
			if (ico != null) {
				ico.setColorFilter(ThemeUtils.getAccentColor(dlg.getContext()), PorterDuff.Mode.SRC_IN);
			}
			button.setCompoundDrawablesWithIntrinsicBounds(ico, null, null, null);
			button.setText("");
			// always override listener
			button.setOnClickListener(listener);
		}
	}

	// Does nothing on API 33 and up, for a null context, or for an empty code. It splits at the
	// last underscore, so "pt_BR" becomes Locale("pt", "BR"), while "en" or "_BR" (index 0) is
	// used whole as the language. The change goes into this Resources object through
	// updateConfiguration.
	public static void setAppLocale(Context ctx, String lang) {
		if (Build.VERSION.SDK_INT >= 33 || ctx == null || TextHelper.isNullOrEmpty(lang))
			return;
		Resources resources = ctx.getResources();
		if (resources == null)
			return;
		Locale locale;
		// split "lang_REGION"
		int idx = lang.lastIndexOf('_');
		if (idx > 0) {
			String langCode = lang.substring(0, idx);
			String region = lang.substring(idx + 1);
			locale = new Locale(langCode, region);
		} else {
			locale = new Locale(lang);
		}
		Configuration config = resources.getConfiguration();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			config.locale = locale;
		} else {
			config.setLocale(locale);
		}
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public static void styleListView(AbsListView lv) {
		boolean hasFlatUi = DeviceFlags.hasFlag(1536);
		/* hide lines */
		if (hasFlatUi || Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
			// Only ListView exposes dividers. Other AbsListView types, such as GridView, are left
			// as they are.
			if (lv instanceof ListView) {
				// remove lines between rows
				((ListView) lv).setDividerHeight(0);
				((ListView) lv).setDivider(null);
			}
		}

		/* flat UI */
		if (hasFlatUi) {
			// black selection background
			StateListDrawable sld = new StateListDrawable();
			// pressed item
			sld.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.BLACK));
			// selected from keys
			sld.addState(new int[]{android.R.attr.state_focused}, new ColorDrawable(Color.BLACK));
			// States not listed, including the default state, match no entry, so no selector is
			// drawn for them.
			lv.setSelector(sld);
		}
	}

	// Skipped for builds whose display string contains the marker checked here. Otherwise, when
	// the menu's class is named MenuBuilder, its non-public setOptionalIconsVisible(true) is
	// called through reflection so overflow items show their icons. Any failure is ignored.
	public static void forceMenuIconsVisible(Menu menu) {
		if (Build.DISPLAY != null && TextHelper.toLowerAscii(Build.DISPLAY).contains("flyme"))
			return;
		try {
			if (menu.getClass().getSimpleName().equals("MenuBuilder")) {
				java.lang.reflect.Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
				m.setAccessible(true);
				m.invoke(menu, true);
			}
		} catch (Exception ignore) {
		}
	}

	public static void tintProgressBar(Context ctx, ProgressBar pb, int tintColorDef) {
		// -3 asks for the theme's colorPrimary, and any other value is used as the colour.
		int tintColor = tintColorDef == -3 ? ThemeUtils.getColorAttr(ctx, R.attr.colorPrimary) : tintColorDef;

		// On Lollipop and later, when the DeviceUtils device check is true, the bar is tinted
		// through tint lists. Otherwise the existing progress and indeterminate drawables get an
		// SRC_IN colour filter.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && DeviceUtils.isSamsungDevice()) {
			pb.setProgressTintMode(PorterDuff.Mode.SRC_ATOP);
			pb.setProgressTintList(ColorStateList.valueOf(tintColor));
			// Adding 0x20000000 changes only the alpha byte, wrapping on overflow. An opaque
			// 0xFF3F51B5 becomes 0x1F3F51B5, about 12 percent opacity.
			pb.setProgressBackgroundTintList(ColorStateList.valueOf(0x20000000 + tintColor));
			pb.setIndeterminateTintMode(PorterDuff.Mode.SRC_ATOP);
			pb.setIndeterminateTintList(ColorStateList.valueOf(tintColor));
		} else {
			pb.getProgressDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			pb.getIndeterminateDrawable().setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	public static boolean isInMultiWindow(Activity context) {
		// Multi-window mode only exists from Android N, so older releases always report false.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.isInMultiWindowMode();
	}

	// Sets the theme from DeviceFlags.getThemeRes, so it must run before the activity inflates its
	// views for the theme to reach them. Popups on small screens also get a translucent navigation
	// bar.
	public static void applyActivityTheme(final Activity activity, boolean isPopup) {
		/* translucent navigation bar for popups on small screens */
		if (isPopup && ThemeUtils.isSmallScreen(activity, false, null))
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION, WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

		int themeRes = DeviceFlags.getThemeRes();
		activity.setTheme(themeRes);
		// Android 12 Splash Screen
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			activity.getSplashScreen().setSplashScreenTheme(themeRes);
		// action bar color below Lollipop
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
			ThemeUtils.setActionBarColor(activity, R.attr.colorPrimary);
	}

	// Ids not present in the menu are skipped, and an empty array changes nothing.
	public static void setMenuItemsVisible(Menu menu, int[] ids, boolean visible) {
		for (int id : ids) {
			MenuItem item = menu.findItem(id);
			if (item != null) {
				item.setVisible(visible);
			}
		}
	}
}
