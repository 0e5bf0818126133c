package com.ixdaza.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;

import libv2ray.Libv2ray;

/**
 * Production wiring of the {@link ProbeBatch} checks: full inner-HTTP checks via the native core
 * and a TCP preflight, both bound to the physical network so a probe never routes through the VPN.
 */
final class ServerProbe {

    private ServerProbe() {
    }

    /** Download endpoint used by the full check (64 KiB). */
    static final String CHECK_URL = "https://speed.cloudflare.com/__down?bytes=65536";
    static final int PARALLEL = 4;

    /** Full end-to-end check bound to the given physical network. */
    static ProbeBatch.Check real(Context context, Network physical) {
        // Initialises the core on every invocation, before the native measurement call.
        return (config, timeoutMs) -> {
            CoreRuntime.init(context);
            InetAddress endpoint;
            try {
                // Resolves the server name through the physical network, so the lookup bypasses
                // the VPN too. The probe config is then built from the chosen endpoint, not from
                // the raw address.
                endpoint = ServerEndpoint.pick(physical.getAllByName(
                        config.getString("address")));
            } catch (ServerEndpoint.Failure failure) {
                // A resolution failure reaches the batch as a Reason carrying only its short text.
                throw new ProbeBatch.Reason(failure.shortReason);
            }
            return Libv2ray.measureOutboundDownload(ProfileCodec.buildProbeConfig(
                    ServerEndpoint.resolved(config, endpoint)), CHECK_URL, timeoutMs);
        };
    }

    /** TCP-only check bound to the given physical network. */
    static ProbeBatch.Check tcp(Network physical) {
        return (config, timeoutMs) -> {
            String address = config.getString("address");
            int port = config.getInt("port");
            TcpProbe.Resolver resolver = physical::getAllByName;
            SocketFactory socketFactory = physical.getSocketFactory();
            // One absolute nanoTime deadline is taken before resolution starts. For example,
            // timeoutMs 3000 gives start + 3_000_000_000 ns.
            long start = System.nanoTime();
            return TcpProbe.measure(address, port, resolver, socketFactory,
                    TimeUnit.MILLISECONDS.toNanos(timeoutMs) + start, timeoutMs);
        };
    }

    /** The current best usable, non-VPN network; throws when there is none. */
    static Network physical(ConnectivityManager cm) {
        Network network = physicalOrNull(cm);
        if (network == null) {
            throw new IllegalStateException("Нет доступного подключения к интернету.");
        }
        return network;
    }

    /** Variant of {@link #physical} that returns null when no network is usable. */
    static Network physicalOrNull(ConnectivityManager cm) {
        // Only networks with internet access that are not VPNs qualify; validation and
        // transport only affect the rank.
        return ReconnectPolicy.selectNetwork(cm.getActiveNetwork(), cm.getAllNetworks(), network -> {
            // Null capabilities mean the network is no longer known, so it is treated as unusable.
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null
                    || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                // -1 excludes the network from selection.
                return -1;
            }
            return ReconnectPolicy.rank(
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        });
    }
}
