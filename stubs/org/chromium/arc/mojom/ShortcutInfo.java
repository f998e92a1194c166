/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.ShortcutInfo, a pinned shortcut sent to Chrome. */
package org.chromium.arc.mojom;

/**
 * A pinned shortcut: its label, package, launch intent and the id of its cached icon.
 */
public final class ShortcutInfo {
    public String name;
    public String packageName;
    public String iconResourceId;
    public String intentUri;
}
