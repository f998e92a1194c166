package org.chromium.arc.applauncher.app.util;

import android.content.pm.ResolveInfo;

import org.chromium.arc.mojom.AppInfo;

/**
 * Helpers for converting ResolveInfo objects to AppInfo records.
 */
public interface ResolveInfoConversionUtil {
    /**
     * Converts a ResolveInfo into an AppInfo.
     */
    AppInfo convertResolveInfoToAppInfo(ResolveInfo info, boolean disableUninstall);
}
