/*
 * Stand-in for the device around the app, for tests and AppStart: a usable physical network,
 * the user's VPN consent, this app's signing certificate, and a fresh app process (the app's
 * singletons dropped, since Robolectric keeps static state between tests).
 */
package com.ixdaza.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;

import com.ixdaza.app.AppStore;
import com.ixdaza.app.UpdateClient;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
    /** The bytes Android reports as this app's one signing certificate. */
    private static final byte[] SIGNER = "ixdaza test signer".getBytes(StandardCharsets.US_ASCII);

    private Host() {}

    /**
     * Makes a connected Wi-Fi network (INTERNET, NOT_VPN, VALIDATED) the only and active network,
     * with the IPv4 address given as "192.168.1.20/24" on it. Returns that network.
     */
    public static Network wifi(Context context, String address) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(manager);
        shadow.clearAllNetworks();
        shadow.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        ShadowNetworkCapabilities capabilitiesShadow = shadowOf(capabilities);
        capabilitiesShadow.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        capabilitiesShadow.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        capabilitiesShadow.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        capabilitiesShadow.addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadow.setNetworkCapabilities(network, capabilities);
        LinkProperties properties = new LinkProperties();
        properties.addLinkAddress(new LinkAddress(address));
        shadow.setLinkProperties(network, properties);
        return network;
    }

    /** The user's answer to the VPN consent dialog: granted makes VpnService.prepare null. */
    public static void vpnConsent(boolean granted) {
        ShadowVpnService.setPrepareResult(granted ? null : new Intent("android.net.vpn.PREPARE"));
    }

    /** Gives the installed app one signing certificate, signerCertificate(). */
    public static void signed(Context context) {
        SigningInfo signing = new SigningInfo();
        shadowOf(signing).setSignatures(new Signature[]{new Signature(SIGNER)});
        PackageInfo info = shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = signing;
    }

    public static byte[] signerCertificate() {
        return SIGNER.clone();
    }

    /** Lower-case hex SHA-256 of signerCertificate(), as the update feed names the signer. */
    public static String signerSha256() throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(SIGNER));
    }

    /** Drops the app's process-wide singletons, as a restart of the app's process would. */
    public static void restart() {
        ReflectionHelpers.setStaticField(AppStore.class, "instance", null);
        ReflectionHelpers.setStaticField(UpdateClient.class, "instance", null);
    }
}
