/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.ArcPackageInfo, one installed package as reported to Chrome. */
package org.chromium.arc.mojom;

import java.util.Map;

/**
 * An installed package with its version, backup, sync, permission and web app details.
 */
public final class ArcPackageInfo {
    public String packageName;
    public int packageVersion;
    public long lastBackupAndroidId;
    public long lastBackupTime;
    public boolean sync;
    public boolean vpnProvider;
    public WebAppInfo webAppInfo;
    /** Keyed by permission type. */
    public Map<Integer, PermissionState> permissionStates;
    public String versionName;
    public boolean preinstalled;
    public boolean gameControlsOptOut;
    /** Install priority; 0 means none given. */
    public int priority;
}
