/* Stand-in in stubs/: replacement for CloudDPC's content-provider contract, the URI and projection
 * of the list of packages force-installed by policy. */
package com.google.android.apps.work.clouddpc.arc.provider;

import android.net.Uri;

/**
 * Contract of the content provider that the CloudDPC app (package
 * "com.google.android.apps.work.clouddpc.arc") serves for ARC.
 */
public final class ArcContract {
    private static final String AUTHORITY = "com.google.android.apps.work.clouddpc.arc.provider";

    /** Rows of the packages that policy force-installs, one row per package. */
    public static final Uri CONTENT_FORCE_APP_LIST_URI =
            Uri.parse("content://" + AUTHORITY + "/force_app_list");

    /** Projection for CONTENT_FORCE_APP_LIST_URI; column 0 is the package name. */
    public static final String[] FORCE_APP_LIST_CONTENT_PROJECTION = {"package_name"};

    private ArcContract() {}
}
