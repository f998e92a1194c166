/* Stand-in in stubs/: replacement for the generated mojom struct arc.mojom.AppStorage, the storage sizes of an app. */
package org.chromium.arc.mojom;

/**
 * App and data sizes of a package, in bytes.
 */
public final class AppStorage {
    public long appSizeInBytes;
    public long dataSizeInBytes;
}
