/*
 * Picks a local, non-VPN Wi-Fi or Ethernet network and a private IPv4 address on it, preferring an
 * address that TransferCode.sameSubnet accepts for a given peer. find walks every network and each
 * of its link addresses in the order the manager returns them, and yields the network paired with
 * the chosen address, or null when nothing qualifies.
 */
package com.ixdaza.app;

import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.Inet4Address;

final class LocalNetwork {
    final Network network;
    final Inet4Address address;

    private LocalNetwork(Network network, Inet4Address address) {
        this.network = network;
        this.address = address;
    }

    /**
     * With a null peer the first qualifying address is returned; otherwise the first subnet match
     * is returned at once, and if none matches, the first qualifying address seen serves as the
     * fallback.
     */
    static LocalNetwork find(ConnectivityManager manager, byte[] peerAddress) {
        LocalNetwork fallback = null;
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            // Requiring NOT_VPN skips the VPN's own tunnel; networks without capabilities are
            // skipped too.
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    || (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))) continue;
            LinkProperties properties = manager.getLinkProperties(network);
            if (properties == null) continue;
            for (LinkAddress link : properties.getLinkAddresses()) {
                if (!(link.getAddress() instanceof Inet4Address)) continue;
                byte[] local = link.getAddress().getAddress();
                if (!TransferCode.privateIpv4(local)) continue;
                LocalNetwork candidate = new LocalNetwork(network, (Inet4Address) link.getAddress());
                if (peerAddress == null || TransferCode.sameSubnet(local, peerAddress, link.getPrefixLength())) {
                    return candidate;
                }
                if (fallback == null) fallback = candidate;
            }
        }
        return fallback;
    }
}
