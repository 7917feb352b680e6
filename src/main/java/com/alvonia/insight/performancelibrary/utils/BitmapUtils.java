/*
 * Renders any drawable into a bitmap of its own size, for uses that take only bitmaps.
 */
package com.alvonia.insight.performancelibrary.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Helpers for images.
 */
public class BitmapUtils {

    /** The drawable as a bitmap of its own size (1 x 1 pixel for a drawable without one). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        // A bitmap drawable hands back its own bitmap object instead of a new one.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size report -1; taking the max with 1 keeps createBitmap
        // from getting a zero or negative size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bounds must be set before drawing, or the drawable draws into its old or empty
        // bounds.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
