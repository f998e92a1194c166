/* Stand-in in stubs/: replacement for the mojo bindings' Interface base, with its Proxy and Manager types. */
package org.chromium.mojo.bindings;

import org.chromium.mojo.system.MojoException;

/**
 * Base of every mojo interface. An implementation is told when its connection is closed or
 * broken.
 */
public interface Interface {
    /**
     * Called when the connection to the other side is closed.
     */
    void close();

    /**
     * Called when the connection to the other side fails.
     */
    void onConnectionError(MojoException e);

    /**
     * The other side of a connection as seen by its user. Its version is the interface version
     * the remote implementation speaks; callers use it to gate calls added in later versions.
     */
    interface Proxy extends Interface {
        int getVersion();
    }

    /**
     * Describes one mojo interface: its qualified name and the version of the bindings compiled
     * here, which is the version a local implementation of it speaks.
     *
     * @param <I> the interface type.
     * @param <P> the proxy type of the interface.
     */
    class Manager<I extends Interface, P extends Proxy> {
        private final String mName;
        private final int mVersion;

        public Manager(String name, int version) {
            mName = name;
            mVersion = version;
        }

        public String getName() {
            return mName;
        }

        public int getVersion() {
            return mVersion;
        }
    }
}
