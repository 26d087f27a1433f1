/*
 * Shared base for the file-browser activities: it picks the main list layout for the current
 * configuration, fits the action bar or the TV-mode button row, paints the file list background
 * and keeps the storage panel and a progress bar up to date. The actionMode field holds the one
 * action mode in force: startActionMode ends the previous one, and the back and menu buttons wired
 * by setupActionBarButtons route to it when it is the TV-mode wrapper. The LifecycleHelper is
 * attached in onResume and detached in onPause, and onStart hides any progress bar still showing.
 * Many methods branch on API level, using older window features or a custom menu inflater on early
 * releases.
 */
package app.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.archiveinfo.PathItem;
import app.device.DeviceFlags;
import app.icons.ActionModeWrapper;
import app.icons.ThemeUtils;
import app.menu.MenuXmlInflater;
import device.StorageList;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ui.FilePanelView;
import task.LifecycleHelper;

import xx.helldevs.hellarchiver.R;

public abstract class BaseActivity extends Activity implements LifecycleHelper.LifecycleListener {
    /**
     * Navigation icon saved by the first setNavIconCancel call and put back when the cancel icon
     * is switched off; null until that first call.
     */
    public Drawable navIcon;

    /**
     * Attached in onResume with this activity as both context and listener, and detached again in
     * onPause.
     */
    public final LifecycleHelper helper = new LifecycleHelper();

    /**
     * Horizontal bar built lazily by setProgressCompat on Lollipop and later and added to the
     * decor view; it stays null on older releases, which use the window's own progress feature
     * instead.
     */
    public ProgressBar progressBar;

    /**
     * Current UI mode. setUiMode compares against it to skip repeat calls and to spot entering or
     * leaving mode 2; it starts at 1, so a first call with 1 changes nothing.
     */
    public byte uiMode = 1;
    public ActionMode actionMode;

    /**
     * Splits a path into its parent, shown in nSubtitle, and its last segment, shown in nTitle.
     * For example /storage/emulated/0/Download gives subtitle /storage/emulated/0 and title
     * Download, /storage gives subtitle / and title storage, and / alone keeps / for both. A null
     * view returns at once; path must not be null.
     */
    public static void setPathTitle(View custom, String path) {
        if (custom == null) {
            return;
        }
        String p = "/", place = null;
        // A SAF tree root (a granted card) is titled with its name as the places list shows it.
        if (path.startsWith("/SAF/") && path.indexOf('/', 5) == -1)
            for (PathItem item : StorageList.getList(true))
                if (place == null && item.path.path.equals(path))
                    place = item.name;
        final int pos = path.lastIndexOf('/');
        if (pos >= 0 && path.length() > 1) {
            // A slash at index 0 keeps the leading slash, so the parent of a top-level entry reads
            // as / rather than an empty string.
            p = path.substring(0, pos > 0 ? pos : pos + 1);
            path = path.substring(pos + 1);
        }
        final TextView t = (TextView) custom.findViewById(R.id.nSubtitle);
        if (t != null) {
            try {
                t.setText(p);
            } catch (ArrayIndexOutOfBoundsException ignore) {
                t.setEllipsize(null);
                t.setGravity(Gravity.END);
                t.setText(p);
            }
        }
        final TextView t2 = (TextView) custom.findViewById(R.id.nTitle);
        if (t2 != null) {
            // A SAF tree root matched in the storage list shows its listed name instead of the raw
            // last segment.
            t2.setText(place != null ? place : path);
        }
    }

    @Override
    public final void finishAndRemoveTask() {
        // finishAndRemoveTask only exists from Lollipop, so older releases fall back to a plain
        // finish.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            finish();
        } else {
            super.finishAndRemoveTask();
        }
    }

    @Override
    public final MenuInflater getMenuInflater() {
        // Below Lollipop menus are inflated by MenuXmlInflater instead of the platform inflater.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return new MenuXmlInflater(this);
        }
        return super.getMenuInflater();
    }

    /**
     * Before Android N this also removes the task (which in turn becomes a plain finish before
     * Lollipop); from N on it only finishes the activity.
     */
    public final void finishCompat() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Clearing the field after finishing matters: the back and menu buttons and startActionMode
     * all test actionMode to decide whether a mode is active.
     */
    public final void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    /**
     * TV mode always wins. Landscape layouts apply only outside multi-window and when
     * DeviceFlags.isSet(2) holds. Every other case picks a portrait layout by screen size.
     */
    public final int getLayoutResId(Configuration conf) {
        if (ThemeUtils.isTvMode(this)) {
            return R.layout.dlg_main_list_tv;
        }
        // Landscape without DeviceFlags.isSet(2) returns dlg_main_list even on large screens,
        // while portrait still switches to the large layout.
        final int sConf = conf.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (conf.orientation == Configuration.ORIENTATION_LANDSCAPE
                && !ThemeUtils.isInMultiWindow(this)) {
            if (DeviceFlags.isSet(2)) {
                if (sConf >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
                    return R.layout.dlg_main_list_land_large;
                } else {
                    return R.layout.dlg_main_list_land;
                }
            } else {
                return R.layout.dlg_main_list;
            }
        }
        if (sConf >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return R.layout.dlg_main_list_large;
        }
        return R.layout.dlg_main_list;
    }

    /**
     * Moves titled menu items from the action bar to the overflow once the bar would pass its
     * button budget. The budget comes from the platform's max_action_buttons integer when that
     * resource exists, otherwise from the screen size in dp. Any exception stops the work and
     * leaves the items changed so far as they are.
     */
    public final void adjustActionButtons(int extraSpace, Menu menu) {
        try {
            int maxButtons;
            int resId = Resources.getSystem().getIdentifier("max_action_buttons", "integer", "android");
            if (resId != 0) {
                maxButtons = getResources().getInteger(resId);
            } else {
                final Configuration conf = getResources().getConfiguration();
                final int width, height;
                width = conf.screenWidthDp;
                height = conf.screenHeightDp;
                // Fallback thresholds, traced: a 411x731 dp phone meets width under 500 and width
                // at most 480, so it gets 3 buttons (2 below 360 dp wide); a 600x960 tablet meets
                // none of the first two tests and gets 4.
                if (conf.smallestScreenWidthDp > 600
                        || width > 960 && height > 720 || width > 720 && height > 960) {
                    maxButtons = 5;
                } else if (width < 500 && (width <= 480 || height <= 640)) {
                    maxButtons = width >= 360 ? 3 : 2;
                } else {
                    maxButtons = 4;
                }
            }
            // The count starts at extraSpace + 1 and then adds every visible untitled item, so
            // icon-only items claim their slots before any titled one.
            int nTextButton = extraSpace + 1;
            final int nItem = menu.size();
            // Runs only when the bar holds more than one button and the menu has at least as many
            // items as the budget; smaller menus keep their flags.
            if (maxButtons > 1 && nItem >= maxButtons) {
                MenuItem mi;
                for (resId = 0; resId < nItem; ++resId) {
                    mi = menu.getItem(resId);
                    if (mi.isVisible() && mi.getTitle() == null) {
                        ++nTextButton;
                    }
                }
                // Titled visible items take the remaining slots in menu order, and each one past
                // the budget gets flag 0, which sends it to the overflow. Example: budget 3,
                // extraSpace 0 and one untitled item give a count of 2, so the first titled item
                // reaches 3 and stays, and the second reaches 4 and moves.
                for (resId = 0; resId < nItem; ++resId) {
                    mi = menu.getItem(resId);
                    if (mi.isVisible() && mi.getTitle() != null && ++nTextButton > maxButtons) {
                        mi.setShowAsActionFlags(0);
                    }
                }
            }
        } catch (Exception ignore) {
        }
    }

    /**
     * Switches the navigation icon between the theme's cancel icon (on) and the saved navIcon
     * (off). In TV mode the bBack image is set directly; otherwise ThemeUtils.swapCloseButtonIcon
     * gets the drawable with the cancel or ok string id. The first call stores in navIcon the
     * drawable read from bBack, or the one swapCloseButtonIcon returns, so later off calls can put
     * it back.
     */
    public final void setNavIconCancel(boolean on) {
        int resId;
        final Drawable drawable;
        if (on) {
            drawable = ThemeUtils.getDrawableAttr(this, R.attr.menuIconCancel);
            resId = android.R.string.cancel;
        } else {
            drawable = navIcon;
            resId = android.R.string.ok;
        }
        if (ThemeUtils.isTvMode(this)) {
            final ImageView backButton = (ImageView) findViewById(R.id.bBack);
            if (navIcon == null) {
                navIcon = backButton.getDrawable();
            }
            backButton.setImageDrawable(drawable);
        } else {
            final Drawable icon = ThemeUtils.swapCloseButtonIcon(this, drawable, resId);
            if (navIcon == null) {
                navIcon = icon;
            }
        }
    }

    /**
     * Puts the background setting (iGUIBackground) behind the file list: the wallpaper, an image
     * (iGUICustomBGPath) or the theme's list colour.
     */
    public final void setupBackground(FilePanelView filePanel) {
        // Bits 16 to 19 of DeviceFlags.flags select the background. Each case below either yields
        // a drawable for ivParent or, in the default case, a colour for the root layout.
        int background = DeviceFlags.flags & 0xF0000;
        Drawable parent = null;
        int parentColor = 0;
        switch (background) {
        case 0x10000:
            // set wallpaper
            //
            try {
                WallpaperManager wpManager = WallpaperManager.getInstance(this);
                parent = wpManager.getDrawable();
            } catch (Exception e) {
                e.printStackTrace();
                ZApp.showMessage("Error on get the wallpaper");
            }
            break;
        case 0x40000:
            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                String path = prefs.getString("iGUICustomBGPath", null);
                // A missing preference, or a file that cannot be decoded, leaves parent null, and
                // the view is hidden.
                if (path != null)
                    parent = Drawable.createFromPath(path);
            } catch (Exception e) {
                e.printStackTrace();
                ZApp.showMessage("Error on the loading the background image");
            }
            break;
        case 0x20000:
            parent = ThemeUtils.getDrawableAttr(this, R.attr.backgroundColorFileList);
            break;
        default:
            // Precedence groups this as (size above 1 and pre-Lollipop) or theme flag 1024.
            // Either alone paints the root with the file-list color.
            if ((DeviceFlags.flags & 0xFF) > 1
                    && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
                    || DeviceFlags.hasFlag(1024))
                parentColor = ThemeUtils.getColorAttr(this, R.attr.backgroundColorFileList);
            break;
        }

        ImageView wpView = findViewById(R.id.ivParent);

        // apply background
        //
        if (parent instanceof BitmapDrawable) {
            wpView.setImageBitmap(((BitmapDrawable) parent).getBitmap());
            wpView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (background == 0x10000)
                wpView.setAlpha(0.7f);
            filePanel.setCacheEnabled(false);
        } else {
            // Non-bitmap drawables are set as they are. With no drawable the view is removed from
            // layout, and rlRoot is painted only when the default case produced a non-zero colour.
            wpView.setImageDrawable(parent);
            if (parent != null) {
                if (background == 0x10000) {
                    wpView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    wpView.setAlpha(0.7f);
                }
            } else {
                wpView.setVisibility(View.GONE);
                if (parentColor != 0) {
                    // set color to root
                    findViewById(R.id.rlRoot).setBackgroundColor(parentColor);
                }
            }
            filePanel.setCacheEnabled(true);
        }
    }

    /**
     * Sets the bar colour for a UI mode: modes 1 and 2 use colorPrimary, any other mode uses
     * actionBarBackgroundInRoot. A call with the current mode returns at once, so the menu and
     * colour are not redone.
     */
    public final void setUiMode(byte mode) {
        if (uiMode == mode) {
            return;
        }
        // The options menu is rebuilt when entering or leaving mode 2, or when all action buttons
        // are shown in the bar.
        if (mode == 2
                || uiMode == 2
                || DeviceFlags.hasUiFlag(1)) {
            invalidateOptionsMenu();
        }
        uiMode = mode;
        final int resId;
        switch (mode) {
        case 1:
        case 2:
            resId = R.attr.colorPrimary;
            break;
        default:
            resId = R.attr.actionBarBackgroundInRoot;
            break;
        }

        ThemeUtils.setActionBarColor(this, resId);
    }

    /**
     * Fills the storage panel with the device name, formatted free space, folder path and folder
     * info. Each view is optional and skipped when the layout lacks it.
     */
    public final void updateStorageInfo(String device, String format,
        String path, String info, long availMem, long memTotal) {
        TextView t = (TextView) findViewById(R.id.tvStorage);
        if (t != null) {
            t.setText(device);
        }
        t = (TextView) findViewById(R.id.tvStorageSpace);
        if (t != null) {
            t.setText(format);
        }
        t = (TextView) findViewById(R.id.tvFolder);
        if (t != null) {
            t.setText(path);
        }
        t = (TextView) findViewById(R.id.tvFolderSize);
        if (t != null) {
            t.setText(info);
        }
        final ProgressBar progress = (ProgressBar) findViewById(R.id.pbFree);
        if (progress != null) {
            // A negative value on either side empties the bar. Totals above Integer.MAX_VALUE are
            // shifted right by 10 on both values so they fit the int range and keep their ratio;
            // for example a 64 GiB total becomes 67,108,864 units.
            if (availMem >= 0 && memTotal >= 0) {
                if (memTotal > Integer.MAX_VALUE) {
                    progress.setMax((int) (memTotal >> 10));
                    progress.setProgress((int) (availMem >> 10));
                } else {
                    progress.setMax((int) memTotal);
                    progress.setProgress((int) availMem);
                }
            } else {
                progress.setMax(0);
                progress.setProgress(0);
            }
        }
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Only the action bar's menu gets ThemeUtils.forceMenuIconsVisible before the normal
        // handling.
        if (featureId == Window.FEATURE_ACTION_BAR) {
            ThemeUtils.forceMenuIconsVisible(menu);
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public void onPause() {
        super.onPause();
        helper.detach(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        helper.attach(this, this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Hides a progress bar left showing from before the activity was stopped.
        hideProgressBar();
    }

    /**
     * Refreshes only the free-space text and bar, with the same range rules and scaling as
     * updateStorageInfo.
     */
    public final void updateFreeSpace(String format, long availMem, long memTotal) {
        TextView t = (TextView) findViewById(R.id.tvStorageSpace);
        if (t != null) {
            t.setText(format);
        }
        final ProgressBar progress = (ProgressBar) findViewById(R.id.pbFree);
        if (progress != null) {
            if (availMem >= 0 && memTotal >= 0) {
                if (memTotal > Integer.MAX_VALUE) {
                    progress.setMax((int) (memTotal >> 10));
                    progress.setProgress((int) (availMem >> 10));
                } else {
                    progress.setMax((int) memTotal);
                    progress.setProgress((int) availMem);
                }
            } else {
                progress.setMax(0);
                progress.setProgress(0);
            }
        }
    }

    /**
     * Hides the platform action bar, if there is one, and wires the layout's own bBack and bMenu
     * buttons; the layout must contain both ids. With the TV-mode ActionModeWrapper active, back
     * ends the mode and menu shows the wrapper's popup. Otherwise back goes through onKeyUp and
     * menu builds a fresh popup from onCreateOptionsMenu. Picks from either popup go to
     * onOptionsItemSelected.
     */
    public final void setupActionBarButtons(ActionBar bar) {
        if (bar != null) {
            bar.hide();
        }
        findViewById(R.id.bBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionMode instanceof ActionModeWrapper) {
                    finishActionMode();
                } else {
                    // The key event passed here is null, so any onKeyUp override must cope with a
                    // null event.
                    onKeyUp(KeyEvent.KEYCODE_BACK, null);
                }
            }
        });
        findViewById(R.id.bMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final PopupMenu popupMenu;
                if (actionMode instanceof ActionModeWrapper) {
                    popupMenu = ((ActionModeWrapper) actionMode).popupMenu;
                } else {
                    popupMenu = new PopupMenu(BaseActivity.this, v);
                    onCreateOptionsMenu(popupMenu.getMenu());
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return onOptionsItemSelected(item);
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Before Android O the activity restarts by launching its own intent without animation and
     * then ending the process with System.exit; from O on the platform recreate is used. Below
     * Lollipop the relaunch also clears the task.
     */
    @Override
    public final void recreate() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Restart by relaunching the current intent and ending the process
            Intent intent = getIntent();
            overridePendingTransition(0, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                System.exit(0);
            } else {
                startActivity(intent);
                System.exit(0);
            }
        } else {
            super.recreate();
        }
    }

    /**
     * A negative value makes the progress indeterminate; otherwise value is on the 0 to
     * Window.PROGRESS_END scale. From Lollipop on, a 20-pixel bar is built once, tinted black or
     * white from isLightActionBar, added to the decor view and moved down by the status bar height
     * (0 when that dimen is not found). Earlier releases use the window's setProgress.
     */
    public final void setProgressCompat(int value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (progressBar == null) {
                final int progressHeight = 20;
                final int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
                final int offset = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
                final ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, progressHeight);

                progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setLayoutParams(lp);
                progressBar.setMax(Window.PROGRESS_END);
                ThemeUtils.tintProgressBar(this, progressBar,
                        ThemeUtils.getBooleanAttr(this, R.attr.isLightActionBar) ?
                                Color.BLACK : Color.WHITE);
                ((ViewGroup) getWindow().getDecorView()).addView(progressBar);
                progressBar.setY(offset);
            }

            if (value < 0) {
                progressBar.setIndeterminate(true);
            } else {
                progressBar.setIndeterminate(false);
                progressBar.setProgress(value);
            }
            progressBar.setVisibility(View.VISIBLE);
        } else {
            setProgress(value);
        }
    }

    /**
     * The previous mode is finished first. TV mode gets an ActionModeWrapper driven by the bBack
     * and bMenu buttons; elsewhere the platform mode is stored, and it may be null.
     */
    @Override
    public final ActionMode startActionMode(ActionMode.Callback cb) {
        if (actionMode != null) {
            actionMode.finish();
        }
        if (ThemeUtils.isTvMode(this)) {
            actionMode = new ActionModeWrapper(this, cb);
        } else {
            actionMode = super.startActionMode(cb);
        }
        return actionMode;
    }

    public final void hideProgressBar() {
        // Hides whichever of the two bars setProgressCompat used on this API level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            setProgressBarVisibility(false);
        }
    }
}
