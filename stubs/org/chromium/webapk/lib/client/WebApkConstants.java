/* Stand-in in stubs/: replacement for the WebAPK client library's constants; PUBLIC_KEY is the
 * signing key WebApkValidator expects on WebAPKs (a made-up value here). */
package org.chromium.webapk.lib.client;

import java.nio.charset.StandardCharsets;

/**
 * Constants shared by the WebAPK client classes.
 */
public final class WebApkConstants {
    /**
     * Signature that installed WebAPKs carry (PackageInfo.signatures), compared byte for byte by
     * WebApkValidator. A package signed with {@code new Signature(PUBLIC_KEY)} passes.
     */
    public static final byte[] PUBLIC_KEY =
            "stand-in WebAPK signing key".getBytes(StandardCharsets.US_ASCII);

    private WebApkConstants() {}
}
