/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.WebAppInfo, the web app a package wraps. */
package org.chromium.arc.mojom;

/**
 * The web app a package wraps (a WebAPK or a web-only TWA).
 */
public final class WebAppInfo {
    public String title;
    public String startUrl;
    public String scopeUrl;
    public long themeColor;
    public boolean isWebOnlyTwa;
    public String certificateSha256Fingerprint;
}
