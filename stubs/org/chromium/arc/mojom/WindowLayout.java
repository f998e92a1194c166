/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.WindowLayout, the initial window layout of an app. */
package org.chromium.arc.mojom;

/**
 * Initial window layout of an app: the layout type and whether it can be resized.
 */
public final class WindowLayout {
    public int type;
    public boolean resizable;
}
