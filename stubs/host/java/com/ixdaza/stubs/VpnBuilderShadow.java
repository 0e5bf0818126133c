/*
 * Stand-in for android.net.VpnService.Builder where Robolectric fails: addAddress, addRoute and
 * addDnsServer parse through an Android-only InetAddress method (NoSuchMethodError), and
 * establish() has no TUN to give. Each builder records what it was told; establish() publishes that
 * for the tests (lastAddresses() ...) and returns an open ParcelFileDescriptor as the TUN.
 */
package com.ixdaza.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    private static List<String> lastAddresses = List.of();
    private static List<String> lastRoutes = List.of();
    private static List<String> lastAllowed = List.of();
    private static List<String> lastDisallowed = List.of();
    private static int established;

    @RealObject private VpnService.Builder builder;
    private final List<String> addresses = new ArrayList<>();
    private final List<String> routes = new ArrayList<>();
    private final List<String> allowed = new ArrayList<>();
    private final List<String> disallowed = new ArrayList<>();

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!disallowed.isEmpty()) {
            throw new UnsupportedOperationException("disallowed applications already set");
        }
        installed(packageName);
        allowed.add(packageName);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        if (!allowed.isEmpty()) {
            throw new UnsupportedOperationException("allowed applications already set");
        }
        installed(packageName);
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        synchronized (VpnBuilderShadow.class) {
            lastAddresses = List.copyOf(addresses);
            lastRoutes = List.copyOf(routes);
            lastAllowed = List.copyOf(allowed);
            lastDisallowed = List.copyOf(disallowed);
            established++;
        }
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        pipe[1].close();
        return pipe[0];
    }

    /** Like Android, an application that is not installed is refused. */
    private static void installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    public static synchronized List<String> lastAddresses() { return lastAddresses; }
    public static synchronized List<String> lastRoutes() { return lastRoutes; }
    public static synchronized List<String> lastAllowed() { return lastAllowed; }
    public static synchronized List<String> lastDisallowed() { return lastDisallowed; }
    /** How many TUNs were handed out since the last reset. */
    public static synchronized int established() { return established; }

    /** HostApplication calls this for every test: Robolectric runs no @Resetter of this shadow. */
    public static synchronized void reset() {
        lastAddresses = lastRoutes = lastAllowed = lastDisallowed = List.of();
        established = 0;
    }
}
