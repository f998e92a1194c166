/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.WindowInfo, where Chrome wants a window to open. */
package org.chromium.arc.mojom;

/**
 * Window placement for a launch: the window id, the display on Chrome and the bounds.
 */
public final class WindowInfo {
    /** -1 when the launch is not tied to a window Chrome announced with updateWindowInfo. */
    public int windowId = -1;
    public long displayId;
    public Rect bounds;
}
