/* Stand-in in stubs/: replacement for the WebAPK client library's validator; a package is a WebAPK
 * when its name has the WebAPK prefix and it is signed with the key given to init. */
package org.chromium.webapk.lib.client;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.util.Arrays;

/**
 * Checks whether an installed package is a WebAPK.
 */
public class WebApkValidator {
    private static final String TAG = "WebApkValidator";

    /** Package name prefix of generated WebAPKs. */
    private static final String WEBAPK_PACKAGE_PREFIX = "org.chromium.webapk.";

    /** Expected signature, set by init; null until then, and then nothing validates. */
    private static byte[] sExpectedSignature;

    private WebApkValidator() {}

    /** Sets the signature that WebAPKs must be signed with. */
    public static void init(byte[] expectedSignature) {
        sExpectedSignature = expectedSignature;
    }

    /**
     * Returns true if |packageName| is installed, has the WebAPK package name prefix and one of
     * its signatures equals the one given to init.
     */
    @SuppressWarnings("deprecation")
    public static boolean isValidWebApk(Context context, String packageName) {
        if (sExpectedSignature == null) {
            Log.w(TAG, "WebApkValidator is not initialized.");
            return false;
        }
        if (packageName == null || !packageName.startsWith(WEBAPK_PACKAGE_PREFIX)) {
            return false;
        }
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        if (packageInfo.signatures == null) {
            return false;
        }
        for (Signature signature : packageInfo.signatures) {
            if (Arrays.equals(signature.toByteArray(), sExpectedSignature)) {
                return true;
            }
        }
        Log.w(TAG, packageName + " is not signed with the WebAPK key.");
        return false;
    }
}
