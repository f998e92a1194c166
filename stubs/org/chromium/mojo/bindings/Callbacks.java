/* Stand-in in stubs/: replacement for the mojo bindings' Callbacks, the generic reply callbacks that Response types extend. */
package org.chromium.mojo.bindings;

/**
 * Reply callbacks of mojo methods, by number of reply parameters.
 */
public interface Callbacks {
    /** A reply with no parameter. */
    interface Callback0 {
        void call();
    }

    /** A reply with one parameter. */
    interface Callback1<T1> {
        void call(T1 arg1);
    }

    /** A reply with two parameters. */
    interface Callback2<T1, T2> {
        void call(T1 arg1, T2 arg2);
    }

    /** A reply with three parameters. */
    interface Callback3<T1, T2, T3> {
        void call(T1 arg1, T2 arg2, T3 arg3);
    }
}
