package app.icons;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.attr.DrawableInflater;
import app.attr.ThemedResources;

import ru.dornezo.zarchiver.ZApp;

import xx.helldevs.hellarchiver.R;

public final class ThemeUtils {
    /**
     * Rounds to the nearest pixel. Example: 16 dp at density 2.75 gives 44.
     */
    public static int dpToPx(final int dp) {
        try {
            return Math.round(dp * ZApp.instance.getResources().getDisplayMetrics().density);
        } catch (Exception e) {
            // Without an app context or display metrics, density 2 is assumed.
            return dp * 2;
        }
    }

    /**
     * Returns false if the attribute is missing or lookup fails. The finally block recycles the
     * array even after the return.
     */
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

    /**
     * 0 stands both for failure and for a transparent color; callers treat it as unset.
     */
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

    public static int getAccentColor(Context context) {
        int color;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            color = getColorAttr(context, android.R.attr.colorFocusedHighlight);
        } else {
            color = getColorAttr(context, android.R.attr.colorControlActivated);
        }
        // When neither platform attribute resolves, the app's colorPrimary is used.
        if (color == 0) color = getColorAttr(context, R.attr.colorPrimary);
        return color;
    }

    public static int getContrastColor(int color) {
        int b = color & 0xFF;
        int g = (color >> 8) & 0xFF;
        int r = (color >> 16) & 0xFF;
        // This is the mean of the two brightest channels; alpha is ignored. Example: r 128, g 208,
        // b 255 gives 231, above 193, so black.
        int lightness = (b + g + r - Math.min(b, Math.min(g, r))) / 2;
        if (lightness > 193) return Color.BLACK;
        return Color.WHITE;
    }

    public static Drawable getDrawableAttr(Context context, int attr) {
        Drawable drawable = null;
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(new int[] {attr});
            // Without a resource, rid is 0, and loadThemedDrawable then returns null.
            int rid = a.getResourceId(0, 0);
            drawable = loadThemedDrawable(context.getResources(), context.getTheme(), rid);
        } catch (Exception e) {
        } finally {
            if (a != null) a.recycle();
        }
        return drawable;
    }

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

    /**
     * Below Lollipop the XML is inflated by DrawableInflater so theme attributes resolve. Returns
     * null on any failure.
     */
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
                    throw new XmlPullParserException("No start tag found");
                }
            } catch (Resources.NotFoundException e) {
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (parser != null) parser.close();
            }
            // Non-XML resources fail in getXml and end here, loaded without the theme.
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
}
