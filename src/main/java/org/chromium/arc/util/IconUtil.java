/*
 * Renders icons for Chrome as PNG data of the requested size. A plain drawable becomes one PNG. An
 * adaptive icon also gives its foreground and background layers as separate PNGs, each covering
 * the full layer (the visible icon plus the extra inset on every side), so Chrome can mask them.
 * Normalized icons turn a plain drawable into an adaptive one: the drawable is placed in the
 * visible area on a background of a given color.
 */
package org.chromium.arc.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.Log;
import android.util.Pair;

import org.chromium.arc.mojom.RawIconPngData;

import java.io.ByteArrayOutputStream;

/**
 * Static helpers that render icons into {@link RawIconPngData}.
 */
public final class IconUtil {
    private static final String TAG = "ArcIconUtil";

    /** Background of normalized package and activity icons that are not adaptive. */
    private static final int DEFAULT_BACKGROUND_COLOR = Color.WHITE;

    private IconUtil() {}

    /** Returns icon data with no image, used when no icon can be found. */
    public static RawIconPngData getEmptyIconData() {
        final RawIconPngData data = new RawIconPngData();
        data.isAdaptiveIcon = false;
        data.iconPngData = new byte[0];
        return data;
    }

    /**
     * Renders the normalized icon of an activity.
     * @throws PackageManager.NameNotFoundException if the activity's package is not installed.
     */
    public static RawIconPngData getIconDataAsPng(Context context, ActivityInfo activityInfo,
            IconParameters iconParameters) throws PackageManager.NameNotFoundException {
        final Drawable icon = context.getPackageManager().getActivityIcon(
                new ComponentName(activityInfo.packageName, activityInfo.name));
        return createNormalizedIcon(icon, DEFAULT_BACKGROUND_COLOR, iconParameters).first;
    }

    /**
     * Renders the normalized icon of a package, or returns the empty icon if the package is not
     * installed.
     */
    public static RawIconPngData getPackageIconAsPng(Context context, String packageName,
            IconParameters iconParameters) {
        final Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Could not get icon for package: " + packageName + ".", e);
            return getEmptyIconData();
        }
        return createNormalizedIcon(icon, DEFAULT_BACKGROUND_COLOR, iconParameters).first;
    }

    /**
     * Renders {@code icon} as it is at the requested size. For an adaptive icon the foreground and
     * background layers are rendered too.
     */
    public static RawIconPngData createIconAsPng(Drawable icon, IconParameters iconParameters) {
        return renderIcon(icon, iconParameters).first;
    }

    /**
     * Renders {@code icon} as an adaptive icon: an adaptive icon stays as it is; any other drawable
     * is inset into the visible area over a background of {@code backgroundColor}.
     * @return the icon data, and the bitmap of the full masked icon.
     */
    public static Pair<RawIconPngData, Bitmap> createNormalizedIcon(Drawable icon,
            int backgroundColor, IconParameters iconParameters) {
        if (icon instanceof AdaptiveIconDrawable) {
            return renderIcon(icon, iconParameters);
        }
        // The layers of an adaptive icon extend past the visible area by the extra inset on each
        // side; this fraction of the layer size keeps the drawable inside the visible area.
        final float extraInset = AdaptiveIconDrawable.getExtraInsetFraction();
        final float insetFraction = extraInset / (1 + 2 * extraInset);
        final AdaptiveIconDrawable normalized = new AdaptiveIconDrawable(
                new ColorDrawable(backgroundColor), new InsetDrawable(icon, insetFraction));
        return renderIcon(normalized, iconParameters);
    }

    private static Pair<RawIconPngData, Bitmap> renderIcon(Drawable icon,
            IconParameters iconParameters) {
        final int size = iconParameters.getDimensionInPx();
        final RawIconPngData data = new RawIconPngData();
        final Bitmap bitmap = renderBitmap(icon, size);
        data.iconPngData = toPng(bitmap);
        if (icon instanceof AdaptiveIconDrawable) {
            final AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) icon;
            final int layerSize = Math.round(
                    size * (1 + 2 * AdaptiveIconDrawable.getExtraInsetFraction()));
            data.isAdaptiveIcon = true;
            data.foregroundIconPngData = renderLayer(adaptiveIcon.getForeground(), layerSize);
            data.backgroundIconPngData = renderLayer(adaptiveIcon.getBackground(), layerSize);
        } else {
            data.isAdaptiveIcon = false;
        }
        return new Pair<>(data, bitmap);
    }

    /** Renders one layer of an adaptive icon; a missing layer gives null. */
    private static byte[] renderLayer(Drawable layer, int size) {
        return layer == null ? null : toPng(renderBitmap(layer, size));
    }

    /** Draws {@code drawable} into a new square bitmap, keeping the drawable's own bounds. */
    private static Bitmap renderBitmap(Drawable drawable, int size) {
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final Rect oldBounds = drawable.copyBounds();
        drawable.setBounds(0, 0, size, size);
        drawable.draw(canvas);
        drawable.setBounds(oldBounds);
        return bitmap;
    }

    private static byte[] toPng(Bitmap bitmap) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100 /* quality, ignored for PNG */, out);
        return out.toByteArray();
    }
}
