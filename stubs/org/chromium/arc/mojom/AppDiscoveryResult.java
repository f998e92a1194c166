/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.AppDiscoveryResult, one Play Store search result. */
package org.chromium.arc.mojom;

/**
 * A Play Store search result: launch or install intent, label, price, rating and icon.
 */
public final class AppDiscoveryResult {
    public String launchIntentUri;
    public String installIntentUri;
    public String label;
    public boolean isInstantApp;
    public boolean isRecent;
    public String publisherName;
    public String formattedPrice;
    public float reviewScore;
    public byte[] iconPngData;
    public RawIconPngData icon;
    public String packageName;
}
