/*
 * Asks java.net for the interfaces on every call. Any interface that is up and not loopback
 * counts, so a local link with no route out still gives true.
 */
package com.weldavia.familydevlive;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether this device has a network to download from.
 */
final class NetworkUtils {
    private NetworkUtils() {
    }

    /** True when a network interface other than loopback is up. */
    static boolean isNetworkAvailable() {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (nif.isUp() && !nif.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // A failed listing is printed and counts as no network.
            e.printStackTrace();
        }
        return false;
    }
}
