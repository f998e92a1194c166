/* Stand-in in stubs/: replacement for the Google services framework's location-consent helper;
 * it broadcasts the "use location for services" choice to Google Play services. */
package com.google.android.gsf;

import android.content.Context;
import android.content.Intent;

/**
 * Sets whether Google services may use the device's location.
 */
public class UseLocationForServices {
    /** Broadcast telling Google Play services the new choice. */
    public static final String ACTION_SET_USE_LOCATION_FOR_SERVICES =
            "com.google.android.gsf.action.SET_USE_LOCATION_FOR_SERVICES";
    /** Boolean extra of the broadcast: true to allow location use. */
    public static final String EXTRA_USE_LOCATION = "use_location";

    private UseLocationForServices() {}

    /**
     * Sets the choice to |useLocation| without asking the user, by sending the broadcast through
     * |context| (callers may direct it to a package).
     */
    public static void forceSetUseLocationForServices(Context context, boolean useLocation) {
        Intent intent = new Intent(ACTION_SET_USE_LOCATION_FOR_SERVICES);
        intent.putExtra(EXTRA_USE_LOCATION, useLocation);
        context.sendBroadcast(intent);
    }
}
