/*
 * Builds Bitmaps from resources, raw image bytes and adaptive icons, and rotates existing ones.
 * The resource paths never return null: on a failure they fall back to a 1x1 ARGB_8888 bitmap,
 * while decodeSampledBytes returns null instead. loadResourceBitmap is a thin wrapper over
 * renderResource with no theme and no tint.
 */
package app.apk;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.Drawable;

import app.icons.ThemeUtils;
import app.icons.ViewAnimations;

public final class ResourceBitmaps {

    /**
     * Despite its name, rowHeight bounds the width and maxHeight bounds the height.
     */
    public static Bitmap decodeScaledResource(Resources resources, int decorId, int rowHeight, int maxHeight) {
        Bitmap decoded = null;
        try {
            decoded = BitmapFactory.decodeResource(resources, decorId);
            if (decoded != null) {
                int imgMaxW = decoded.getWidth();
                int imgMaxH = decoded.getHeight();
                // An image that already fits both bounds is returned at its decoded size, with no
                // upscaling.
                if (rowHeight >= imgMaxW && maxHeight >= imgMaxH) {
                    // Don't need to scale up for now.
                } else {
                    // Each axis is scaled on its own to 1.1 times its bound, so the aspect ratio
                    // can change. For a 100x50 image with bounds 40 and 60, the result is 44x66,
                    // and the height grows.
                    float scaleRatioW = rowHeight * 1.1F / imgMaxW;
                    float scaleRatioH = maxHeight * 1.1F / imgMaxH;
                    // Scale to size needed.
                    final Matrix matrix = new Matrix();
                    matrix.postScale(scaleRatioW, scaleRatioH);
                    decoded = Bitmap.createBitmap(decoded, 0, 0, imgMaxW, imgMaxH,
                            matrix, true);
                }
            }
        } catch (Exception e) {}

        // Covers both a null decode and a swallowed exception.
        if (decoded == null) {
            // Return a 1x1 shim still.
            decoded = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        return decoded;
    }

    public static Bitmap drawIconToBitmap(AdaptiveIconDrawable layerDrawable,
                                           int targetSize) {
        // Fits the longer side to targetSize. For example, a 200x100 intrinsic size with
        // targetSize 50 gives a factor of 0.25 and a 50x25 bitmap, with the int casts truncating
        // any fractions.
        float factor = targetSize / (float) Math.max(
                layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight());
        Bitmap bitmap2 = Bitmap.createBitmap(
                (int) (factor * layerDrawable.getIntrinsicWidth()),
                (int) (factor * layerDrawable.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);

        // And now draw our drawable to a canvas!
        Canvas canvas = new Canvas(bitmap2);
        layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        layerDrawable.draw(canvas);
        return bitmap2;
    }

    public static Bitmap decodeSampledBytes(byte[] imageBytes, int targetSize,
                                            byte[] mTempStorage) {
        try {
            // First decode with inJustDecodeBounds=true
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // The caller-supplied buffer serves as the decoder's scratch space, so it can be
            // reused across calls.
            options.inTempStorage = mTempStorage;
            options.inPreferredConfig = Bitmap.Config.RGB_565; // We're going to scale it down anyway.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);

            // With inJustDecodeBounds set, only the dimensions are read; -1 means the bytes could
            // not be decoded as an image.
            if ((options.outWidth == -1) || (options.outHeight == -1)) {
                return null;
            }

            // Decode with inSampleSize
            options.inJustDecodeBounds = false;
            // Integer division keeps the image at least targetSize on the smaller ratio. For
            // example, 1000x600 with a target of 100 gives min(10, 6) = 6, which BitmapFactory
            // rounds down to 4, and values below 1 act as 1. A targetSize of 0 throws an
            // exception, which ends in a null return.
            int inSampleSize = Math.min(options.outWidth / targetSize, options.outHeight / targetSize);
            options.inSampleSize = inSampleSize;
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, options);
        } catch (Exception e) {}
        return null;
    }

    public static Bitmap renderResource(Resources res, Resources.Theme theme,
                                        int resourceID, int targetWidth, int targetHeight,
                                        int tintColor) {
        try {
            final Drawable drawable = ThemeUtils
                    .loadThemedDrawable(res, theme, resourceID);

            // Let's make a bitmap!
            if (drawable != null) {
                Bitmap bitmap = Bitmap.createBitmap(
                        targetWidth, targetHeight,
                        Bitmap.Config.ARGB_8888);

                // And now draw our drawable to a canvas!
                Canvas canvas = new Canvas(bitmap);
                // The drawable is stretched to the full target size whatever its intrinsic aspect.
                drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                // A tintColor of 0 means no tint, so fully transparent black cannot be applied as
                // a tint.
                if (tintColor != 0) {
                    ViewAnimations.tintDrawable(drawable, tintColor);
                }
                drawable.draw(canvas);
                return bitmap;
            }
        } catch (Exception e) {}
        // Reached when the drawable is null or any step throws.
        return Bitmap.createBitmap(1, 1,
                Bitmap.Config.ARGB_8888);
    }

    public static Bitmap rotateBitmap(Bitmap input, float degrees) {
        int w = input.getWidth();
        int h = input.getHeight();
        Matrix mtx = new Matrix();
        // w >> 1 and h >> 1 halve the dimensions, so the rotation is about the bitmap's center.
        mtx.setRotate(degrees, w >> 1, h >> 1);
        // createBitmap sizes the result to the rotated bounds: a 100x50 input rotated by 90
        // degrees becomes 50x100, and filtering is off.
        return Bitmap.createBitmap(input, 0, 0, w, h, mtx, false);
    }

    public static Bitmap loadResourceBitmap(Resources resources, int resource,
                                     int targetWidth, int targetHeight) {
        Bitmap decoded = renderResource(resources, null, resource, targetWidth,
                targetHeight, 0);
        return decoded;
    }
}
