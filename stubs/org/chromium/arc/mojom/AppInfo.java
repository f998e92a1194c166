/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.AppInfo, one launchable activity as reported to Chrome. */
package org.chromium.arc.mojom;

/**
 * A launchable activity with its label, category and state.
 */
public final class AppInfo {
    public String name;
    public String packageName;
    public String activity;
    public int appCategory;
    public boolean notificationsEnabled;
    public WindowLayout initialLayout;
    public boolean sticky;
    public boolean suspended;
    public String versionName;
    public AppStorage appStorage;
    public boolean needFixup;
}
