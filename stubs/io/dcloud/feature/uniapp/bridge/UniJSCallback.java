package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime (a host program, not rebuilt here): a JS callback that a
 * module method gets; invoke hands data back to the page.
 */
public interface UniJSCallback {
    void invoke(Object data);
}
