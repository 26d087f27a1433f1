/*
 * Draws a range of text as a tag: a rounded rectangle in the given color with the text inside it,
 * padded by fixed dp amounts. getSize reports the same width that draw uses, so layout reserves
 * exactly the tag's horizontal extent, for example round(40.3 + 8 + 8) = 56 for 40.3 px of text
 * and 8 px padding.
 */
package ui.span;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

import app.icons.ThemeUtils;

public final class RoundedTagSpan extends ReplacementSpan {
    public final int color;
    public final int textColor;

    public static final float horizontalPadding;
    public static final float verticalPadding;

    static {
        horizontalPadding = ThemeUtils.dpToPx(8);
        verticalPadding = ThemeUtils.dpToPx(4);
    }

    public RoundedTagSpan(int color) {
        this.color = color;
        // -1 as an ARGB int is opaque white, so the text is always drawn white.
        textColor = -1;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The copy keeps the colors set here out of the paint the layout passes in.
        Paint paint2 = new Paint(paint);
        RectF rect;

        paint2.setColor(color);
        rect = new RectF();
        rect.top = top;
        rect.bottom = top + verticalPadding + paint2.getTextSize() + verticalPadding;
        rect.left = x;
        rect.right = x + Math.round(paint2.measureText(text.subSequence(start, end).toString()) + horizontalPadding + horizontalPadding);
        canvas.drawRoundRect(rect, 2F * horizontalPadding, 2F * horizontalPadding, paint2);

        paint2.setColor(textColor);
        // The baseline sits 0.9 of the text size below the top padding, inside a rectangle whose
        // height is the text size plus both vertical paddings.
        canvas.drawText(text, start, end, x + horizontalPadding, top + verticalPadding + 0.9f * paint2.getTextSize(), paint2);
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        return Math.round(paint.measureText(text.subSequence(start, end).toString()) + horizontalPadding + horizontalPadding);
    }
}
