/*
 * Stand-in for android.net.Network.getAllByName, which under Robolectric calls an Android-only
 * InetAddress method and throws NoSuchMethodError: the JVM resolves the name instead (through
 * stubs/hosts in tests). Everything else stays Robolectric's ShadowNetwork.
 */
package com.ixdaza.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
