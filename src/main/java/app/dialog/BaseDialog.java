/*
 * Base for the app's dialogs plus static helpers for styling, sizing, showing and moving widget
 * state. A subclass sets manager, builds its AlertDialog, calls register() to join
 * manager.listeners, and calls unregister() from close(). Callers attach a Validator and
 * CancelListener and may keep values in extras. flags holds its public bits in the low 16 bits.
 * State transfer runs collectTextViews to gather views, then copyWidgetState matches them by id in
 * another tree.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Build;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import ru.dornezo.zarchiver.TaskManager;
import ru.dornezo.zarchiver.ZApp;
import ru.dornezo.zarchiver.ui.text.BtnEditText;

import app.device.DeviceFlags;

import app.icons.ThemeUtils;

import xx.helldevs.hellarchiver.R;

public abstract class BaseDialog {
    public TaskManager manager;
    public CancelListener cancelListener = null;
    public Validator validator = null;
    public int index = -1;
    public SparseArray<Object> extras;
    public int flags = 0;

    /**
     * Subclasses return their own code (3 text, 4 errors, 12 password); the base reports 0.
     */
    public int getType() {
        return 0;
    }

    public void onConfigChanged(Context cxt, Configuration configuration) {

    }

    public abstract void close();

    /**
     * Posts close() to the app handler so it runs later on that handler's thread; an exception
     * from posting is swallowed.
     */
    public final void closeOnUiThread() {
        try {
            ZApp.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    BaseDialog.this.close();
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Depth-first walk collecting the views whose state copyWidgetState carries. AdapterViews are
     * tested before the ViewGroup case, so they are added whole without descending into them.
     * Other groups are searched, and a LinearLayout is also added after its descendants. Plain
     * TextViews, including checkboxes and edit fields, are added. Example: a LinearLayout holding
     * a Spinner and an EditText yields Spinner, EditText, LinearLayout.
     */
    public static void collectTextViews(ViewGroup root, ArrayList<View> views) {
        final int count = root.getChildCount();
        for (int i = 0; i < count; ++i) {

            View child = root.getChildAt(i);

            if (child instanceof AdapterView)
                views.add(child);
            else if (child instanceof ViewGroup) {
                collectTextViews((ViewGroup) child, views);
                if (child instanceof LinearLayout)
                    views.add(child);
            } else if (child instanceof TextView)
                views.add(child);
        }
    }

    public static void applyLegacyTitleStyle(Dialog dialog) {
        // Runs only below API 21, and only when the low byte of DeviceFlags.flags is at least 2.
        if (Build.VERSION.SDK_INT >= 21 || (DeviceFlags.flags & 0xFF) < 2)
            return;
        // The title views are found by system resource name; any exception is swallowed and the
        // title keeps its default look.
        try {
            Context ctx = dialog.getContext();
            Resources res = ctx.getResources();

            int id = res.getIdentifier("android:id/alertTitle", null, null);
            TextView titleView = (TextView) dialog.findViewById(id);
            if (titleView != null) {
                titleView.setTextColor(ThemeUtils.getColorAttr(ctx, R.attr.defaultTextColorFileList));
                titleView.setTypeface(null, Typeface.BOLD);
            }

            id = res.getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = dialog.findViewById(id);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(res.getColor(android.R.color.transparent));
            }

        } catch (Exception e) {
        }
    }

    /**
     * Every view collected from from is matched by id in to. Unmatched ones are skipped; matches
     * get enabled state and visibility, then type-specific state.
     */
    public static void copyWidgetState(final FrameLayout from, final View to) {
        ArrayList<View> views = new ArrayList<>();
        if (from instanceof ViewGroup)
            collectTextViews((ViewGroup) from, views);
        if (views.isEmpty())
            return;

        for (View src : views) {
            View dst = to.findViewById(src.getId());
            if (dst == null) continue;

            dst.setEnabled(src.isEnabled());
            dst.setVisibility(src.getVisibility());

            // CheckBox is a TextView, so it must be tested before the TextView branch or its
            // checked state would be lost. An AdapterView gets the same adapter object and
            // listener, not a copy.
            if (dst instanceof AdapterView) {
                ((AdapterView) dst).setAdapter(((AdapterView) src).getAdapter());
                ((AdapterView<?>) dst).setSelection(((AdapterView<?>) src).getSelectedItemPosition());
                ((AdapterView<?>) dst).setOnItemSelectedListener(((AdapterView<?>) src).getOnItemSelectedListener());
            } else if (dst instanceof CheckBox) {
                ((CheckBox) dst).setChecked(((CheckBox) src).isChecked());
            } else if (dst instanceof TextView) {
                ((TextView) dst).setText(((TextView) src).getText());
                ((TextView) dst).setHint(((TextView) src).getHint());
                ((TextView) dst).setFilters(((TextView) src).getFilters());
                ((TextView) dst).setInputType(((TextView) src).getInputType());

                if (dst instanceof BtnEditText)
                    ((BtnEditText) dst).setButton(((BtnEditText) src).getButton());
            }
        }
    }

    /**
     * Deferred to show time so the title views can be found; this replaces any show listener
     * already set.
     */
    public static void applyLegacyStyleOnShow(final Dialog dialog) {
        if (Build.VERSION.SDK_INT >= 21) return;
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                applyLegacyTitleStyle(dialog);
            }
        });
    }

    public static void setWidthMatchParent(final Dialog dialog, boolean isMatchParent) {

        final Window window = dialog.getWindow();
        if (window == null)
            return;
        // Copying the current attributes first keeps everything but the width.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = isMatchParent ? WindowManager.LayoutParams.MATCH_PARENT : WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
    }

    /**
     * Returns false instead of crashing when the window token is no longer valid, such as after
     * the hosting activity has finished.
     */
    public static boolean showSafely(Dialog dialog) {
        try {
            dialog.show();
            return true;
        } catch (WindowManager.BadTokenException e) {
        }
        return false;
    }

    /**
     * Adds under the listeners lock; with no manager it does nothing.
     */
    public final void register() {
        if (manager == null)
            return;
        synchronized (manager.listeners) {
            manager.listeners.add(this);
        }
    }

    public final void unregister() {
        if (manager == null)
            return;
        synchronized (manager.listeners) {
            manager.listeners.remove(this);
        }
    }

    /**
     * A missing key or no extras gives null; a non-String value throws ClassCastException.
     */
    public final String getExtra(int key) {
        return extras == null ? null : (String) extras.get(key);
    }

    /**
     * The map is made lazily with room for two entries. append also handles keys not larger than
     * existing ones, replacing a value stored under the same key.
     */
    public final void putExtra(int key, Object obj) {
        if (extras == null)
            extras = new SparseArray<>(2);
        extras.append(key, obj);
    }

    public final int getFlags() {
        return flags & 0xFFFF;
    }

    /**
     * Example: flags 0x00030005 and setFlags(0x12345) give 0x00032345, so getFlags() returns
     * 0x2345.
     */
    public final void setFlags(int flags) {
        this.flags = (this.flags & 0xFFFF0000) | (flags & 0xFFFF);
    }

    public interface Validator {
        boolean validate(BaseDialog dialog);
    }

    public interface CancelListener {
        void onCancelled(BaseDialog dialog);
    }
}
