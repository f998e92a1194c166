/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.AppShortcutItem, an app shortcut item from the home app. */
package org.chromium.arc.mojom;

/**
 * An app shortcut of a package, with its label, icon, type and rank.
 */
public final class AppShortcutItem {
    public String shortcutId;
    public String shortLabel;
    public byte[] iconPng;
    public RawIconPngData icon;
    public String packageName;
    public int type;
    public int rank;
}
