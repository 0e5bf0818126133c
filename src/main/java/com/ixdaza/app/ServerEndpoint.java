package com.ixdaza.app;

import java.net.Inet4Address;
import java.net.InetAddress;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks the resolved server address to connect to, preferring IPv4, and
 * rejects Fake-IP answers of another VPN.
 */
final class ServerEndpoint {
    private ServerEndpoint() {
    }

    /** Thrown with a full message and a short reason. */
    static final class Failure extends Exception {
        final String shortReason;
        Failure(String detail, String shortReason) {
            super(detail);
            this.shortReason = shortReason;
        }
    }

    /**
     * The first IPv4 answer wins. Without one, the first answer of any family is used, and null or
     * empty input throws Failure.
     */
    static InetAddress pick(InetAddress[] answers) throws Failure {
        InetAddress picked = null;
        if (answers != null) {
            for (InetAddress a : answers) {
                if (a instanceof Inet4Address) {
                    picked = a;
                    break;
                }
            }
        }
        if (picked == null && answers != null && answers.length > 0) {
            picked = answers[0];
        }
        if (picked == null) {
            throw new Failure("DNS не вернул адрес VPN-сервера.", "Адрес не найден");
        }
        byte[] b = picked.getAddress();
        boolean v4 = b.length == 4;
        // 198.18.0.0/15 is the benchmarking range that other TUN VPNs use as
        // their Fake-IP pool.
        if (v4 && (b[0] & 0xff) == 198 && ((b[1] & 0xff) == 18 || (b[1] & 0xff) == 19)) {
            throw new Failure(
                    "DNS вернул Fake-IP другого VPN. Отключите другой VPN и повторите подключение.",
                    "Fake-IP другого VPN");
        }
        return picked;
    }

    /** Deep copy with host defaults applied and the address set to the resolved IP. */
    static JSONObject resolved(JSONObject profile, InetAddress address) throws JSONException {
        JSONObject copy = new JSONObject(profile.toString());
        ProfileCodec.applyHostDefaults(copy);
        // Set after applyHostDefaults, so the defaults cannot replace the resolved IP.
        copy.put("address", address.getHostAddress());
        return copy;
    }
}
