/*
 * Stand-in for libzt's ZeroTier (com.zerotier.libzt, native library, not served on Maven Central):
 * the virtual network that a box server is reached through. This build carries no network stack,
 * so there is no node to restart.
 */
package com.zerotier.libzt;

public final class ZeroTier {
    private ZeroTier() {
    }

    /** Restarts the network node; the stand-in has none. */
    public static void restart() {
    }
}
