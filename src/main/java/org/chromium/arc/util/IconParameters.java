/*
 * The size an icon is rendered at. Chrome asks for icons in dp; the size in pixels follows from
 * the display density. Icons that already are bitmaps keep the size their BitmapDrawable has.
 */
package org.chromium.arc.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * Size of a rendered icon, in pixels.
 */
public final class IconParameters {
    private final int mDimensionInPx;

    private IconParameters(int dimensionInPx) {
        mDimensionInPx = dimensionInPx;
    }

    /**
     * Creates parameters for a square icon of {@code dimensionInDp}, converted to pixels with the
     * density of the default display.
     */
    public static IconParameters createForDimension(int dimensionInDp) {
        final float density = Resources.getSystem().getDisplayMetrics().density;
        return new IconParameters(Math.round(dimensionInDp * density));
    }

    /**
     * Creates parameters matching {@code bitmap} as drawn by a BitmapDrawable on {@code res}: its
     * larger scaled side in pixels.
     */
    public static IconParameters createForBitmap(Resources res, Bitmap bitmap) {
        final DisplayMetrics metrics = res.getDisplayMetrics();
        return new IconParameters(
                Math.max(bitmap.getScaledWidth(metrics), bitmap.getScaledHeight(metrics)));
    }

    /** Returns the icon size in pixels. */
    public int getDimensionInPx() {
        return mDimensionInPx;
    }
}
