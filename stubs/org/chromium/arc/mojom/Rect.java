/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.Rect, a rectangle in screen pixels. */
package org.chromium.arc.mojom;

/**
 * A rectangle given by its edges.
 */
public final class Rect {
    public int left;
    public int top;
    public int right;
    public int bottom;
}
