/*
 * Holds only the page field.
 */
package io.dcloud.feature.uniapp.common;

/**
 * Stand-in for the uni-app runtime (a host program, not rebuilt here): the base class of a
 * module. The runtime hands each module the page it serves in mUniSDKInstance.
 */
public class UniModule {
    public UniSDKInstance mUniSDKInstance;
}
