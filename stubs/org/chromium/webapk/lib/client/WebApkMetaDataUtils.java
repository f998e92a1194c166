/* Stand-in in stubs/: replacement for the WebAPK client library's meta-data reader; it reads long
 * values that WebAPK manifests store as strings ending in 'L' (or as plain numbers). */
package org.chromium.webapk.lib.client;

import android.os.Bundle;

/**
 * Reads values from a WebAPK's manifest meta-data.
 */
public final class WebApkMetaDataUtils {
    private WebApkMetaDataUtils() {}

    /**
     * Returns the long stored under |name| in |metaData|, or |defaultValue| when it is absent or
     * not a number. A string value may end in 'L' (e.g. "4294901760L"), which manifests use so
     * that the value is not read as an int.
     */
    public static long getLongFromMetaData(Bundle metaData, String name, long defaultValue) {
        Object value = metaData.get(name);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (!(value instanceof String)) {
            return defaultValue;
        }
        String text = (String) value;
        if (text.endsWith("L") || text.endsWith("l")) {
            text = text.substring(0, text.length() - 1);
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
