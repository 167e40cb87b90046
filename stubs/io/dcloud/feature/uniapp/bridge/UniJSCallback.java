/*
 * Here invokeAndKeepAlive simply forwards to invoke.
 */
package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime (a host program, not rebuilt here): a JS callback that a
 * module method gets; invoke hands data back to the page and the host then releases the callback,
 * invokeAndKeepAlive hands data back and keeps it for later calls.
 */
public interface UniJSCallback {
    void invoke(Object data);

    default void invokeAndKeepAlive(Object data) {
        invoke(data);
    }
}
