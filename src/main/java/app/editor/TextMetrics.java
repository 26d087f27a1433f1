/*
 * Holds the paint used to measure editor text and an eleven-entry color table that getColor reads.
 * The constructor fills slot 0 from the theme's default text color and slots 9 and 10 from primary
 * colors. Slots 1 to 8 come from one of two fixed sets, chosen by whether the contrast color of
 * slot 0 is black. The measuring methods pick an older or newer Paint call by platform level.
 */
package app.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import app.icons.ThemeUtils;

import xx.helldevs.hellarchiver.R;

/**
 * Text measurement and the color palette of the editor view.
 *
 * <p>Owns the {@link Paint}, the font line metrics and the color table.
 */
public final class TextMetrics {
	public final Paint paint = new Paint();
	public byte lastByte = -1;
	public int ascent = 0;
	public int descent;
	public int spareInt;
	public final int[] colors = new int[11];

	/** Reads theme color attributes (needs a themed {@link Context}). */
	public TextMetrics(Context context) {
		paint.setAntiAlias(true);

		TypedArray ta = null;
		try {
			ta = context.obtainStyledAttributes(new int[] {
					R.attr.defaultTextColorFileList,
					R.attr.colorPrimary, R.attr.colorPrimaryDark, R.attr.colorPrimaryLight,
					R.attr.isLightTheme });
			colors[0] = ta.getColor(0, 0xFFFFFFFF);
			// Slot 9 keeps the RGB of colorPrimary and forces its alpha to 0x80, so 0xFF2196F3
			// becomes 0x802196F3. Slot 10 takes colorPrimaryDark when isLightTheme is true or
			// absent, and colorPrimaryLight otherwise.
			colors[9] = 0x80000000
					| 0xFFFFFF & ta.getColor(1, 0x00000000);
			colors[10] = ta.getColor(
					ta.getBoolean(4, true) ? 2 : 3, 0x00000000);
		} catch (Exception e) {
			// If reading the attributes fails, all three theme slots get fixed fallbacks, and the
			// TypedArray is still recycled in finally.
			colors[0] = 0xFFFFFFFF;
			colors[10] = 0x80000000;
			colors[9] = 0x80000000;
		} finally {
			if (ta != null)
				ta.recycle();
		}

		boolean blackContrast = ThemeUtils.getContrastColor(colors[0]) == Color.BLACK;
		if (blackContrast) {
			colors[5] = 0xFF888A85;
			colors[1] = 0xFF4CAAC9;
			colors[6] = 0xFF729FCF;
			colors[2] = 0xFF65FF00;
			colors[3] = 0xFF6EB429;
			colors[4] = 0xFF8AE234;
			colors[7] = 0xFFCB956D;
			colors[8] = 0xFF5DB895;
		} else {
			colors[5] = 0xFF6C6E6A;
			colors[1] = 0xFF3C88A0;
			colors[6] = 0xFF5B7FA5;
			colors[2] = 0xFF47B300;
			colors[3] = 0xFF589020;
			colors[4] = 0xFF6EB429;
			colors[7] = 0xFFA27757;
			colors[8] = 0xFF4A9377;
		}
	}

	public float measureAdvance(int index, int count, char[] chars, int contextCount) {
		// The advance is cast to int before being returned as a float, so 12.7 becomes 12.0.
		// Before API level Q no context range is used.
		return (int) (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ?
				paint.measureText(chars, index, count) :
				paint.getTextRunAdvances(chars, index, count, 0, contextCount, false, null, 0));
	}

	public int findBreakOffset(char[] buffer, int index, int nextBreak, int start_index, int index1, float maxWidth) {
		// Both branches return an absolute offset. breakText counts how many chars fit, so index
		// is added to it, while getOffsetForAdvance already returns a position in the buffer.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ?
				index + paint.breakText(buffer, index, nextBreak - index, maxWidth, null) :
				paint.getOffsetForAdvance(buffer, index, nextBreak, start_index, index1, false, maxWidth);
	}

	/**
	 * Line height in pixels: descent minus ascent, lazily computed.
	 */
	public int lineHeight() {
		// A zero ascent marks the metrics as not yet read, and after the first call they stay
		// cached. Ascent is negative, so an ascent of -30 and a descent of 8 give 38.
		if (ascent == 0) {
			ascent = (int) paint.ascent();
			descent = (int) paint.descent();
		}
		return descent - ascent;
	}

	/** Returns the palette color for a span's color byte (clamped to default). */
	public int getColor(byte b) {
		// Out-of-range bytes, such as the initial lastByte of -1, fall back to the default text
		// color in slot 0.
		if (b < 0 || b >= 11)
			b = 0;
		return colors[b];
	}
}
