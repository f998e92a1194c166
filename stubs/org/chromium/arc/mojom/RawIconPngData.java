/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.RawIconPngData, an icon as PNG bytes, split into layers for adaptive icons. */
package org.chromium.arc.mojom;

/**
 * An icon as PNG bytes; adaptive icons also carry their foreground and background layers.
 */
public final class RawIconPngData {
    public boolean isAdaptiveIcon;
    public byte[] iconPngData;
    public byte[] foregroundIconPngData;
    public byte[] backgroundIconPngData;
}
