/*
 * Builds and parses the text of the receive code: a fixed prefix followed by query fields for
 * version, IPv4 host, port, base64url key and display name. `parse` splits the text into unique
 * fields and URL-decodes each value. It then requires version "1", a strict dotted-quad host in a
 * private or link-local range, a port from 1024 to 65535 and a key of exactly 32 bytes, and throws
 * `Invalid` on the first failure. `format` writes the same fields in the layout `parse` reads. The
 * constructor copies the arrays and sanitizes the name, so later changes to the caller's arrays do
 * not affect an instance.
 */
package com.ixdaza.app;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The "receive subscription" QR code payload.
 *
 * Form: {@code ixdaza://receive?v=1&h=<ipv4>&p=<port>&k=<base64url key>&n=<name>}. The sender
 * encrypts the subscription with {@code k} and sends it to {@code h:p}. Codes whose host is not a
 * private LAN address are refused.
 */
final class TransferCode {
    static final String PREFIX = "ixdaza://receive?";

    /** Transfer key length in bytes. */
    static final int KEY_BYTES = 32;
    /** Visible name cap, in code points. */
    static final int MAX_NAME = 40;

    static final class Invalid extends Exception {
        Invalid(String message) {
            super(message);
        }
    }

    final byte[] host;
    final int port;
    final byte[] key;
    final String name;

    /**
     * No lengths are checked here; `hostText` reads four bytes of `host`, so callers pass a 4-byte
     * address as `parse` does.
     */
    TransferCode(byte[] host, int port, byte[] key, String name) {
        this.host = host.clone();
        this.port = port;
        this.key = key.clone();
        this.name = sanitize(name);
    }

    String hostText() {
        // The `& 0xFF` turns signed bytes into 0–255; for example, byte -64 prints as 192.
        return (host[0] & 0xFF) + "." + (host[1] & 0xFF) + "." + (host[2] & 0xFF) + "." + (host[3] & 0xFF);
    }

    String format() {
        try {
            // The key is written without padding, which the base64url decoder in `parse` accepts.
            // `URLEncoder` writes spaces as '+', and `URLDecoder` turns them back into spaces.
            return PREFIX + "v=1&h=" + hostText() + "&p=" + port + "&k="
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(key)
                    + "&n=" + URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException cannot) {
            throw new IllegalStateException(cannot);
        }
    }

    static TransferCode parse(String text) throws Invalid {
        // Texts over 1024 chars are refused before any splitting.
        if (text == null || text.length() > 1024 || !text.startsWith(PREFIX)) {
            throw new Invalid("Это не код приёма HATER VPN. Наведите камеру на код на экране "
                    + "другого устройства.");
        }
        Map<String, String> parts = new HashMap<>();
        // `String.split` drops trailing empty pieces, so a trailing '&' is tolerated. An empty
        // pair in the middle has no '=' and is rejected, and `equals <= 0` also rejects an empty
        // field name such as "=x".
        for (String pair : text.substring(PREFIX.length()).split("&")) {
            int equals = pair.indexOf('=');
            if (equals <= 0) {
                throw new Invalid("Код повреждён. Покажите новый код на устройстве.");
            }
            String field = pair.substring(0, equals);
            // A repeated field is refused rather than letting the last value win.
            if (parts.containsKey(field)) {
                throw new Invalid("Код повреждён. Покажите новый код на устройстве.");
            }
            try {
                parts.put(field, URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            } catch (IllegalArgumentException | UnsupportedEncodingException ignored) {
                throw new Invalid("Код повреждён. Покажите новый код на устройстве.");
            }
        }

        if (!"1".equals(parts.get("v"))) {
            throw new Invalid("Код создан другой версией HATER VPN. Обновите приложение на обоих "
                    + "устройствах.");
        }
        byte[] address = ipv4(parts.get("h"));
        if (address == null || !privateIpv4(address)) {
            throw new Invalid("Код указывает не на устройство в локальной сети. Подписка не "
                    + "отправлена.");
        }
        // A missing or non-numeric port leaves -1, which the range check below rejects.
        int port = -1;
        try {
            port = Integer.parseInt(parts.getOrDefault("p", ""));
        } catch (NumberFormatException ignored) {
        }
        if (port < 1024 || port > 65535) {
            throw new Invalid("Код повреждён. Покажите новый код на устройстве.");
        }
        byte[] key;
        try {
            // A malformed key is mapped to an empty array, so it fails the same length check as a
            // wrong-sized key; 43 unpadded characters decode to the 32 bytes required.
            key = Base64.getUrlDecoder().decode(parts.getOrDefault("k", ""));
        } catch (IllegalArgumentException ignored) {
            key = new byte[0];
        }
        if (key.length != KEY_BYTES) {
            throw new Invalid("Код повреждён. Покажите новый код на устройстве.");
        }
        // A missing name becomes "", which `sanitize` replaces with its default.
        return new TransferCode(address, port, key, parts.getOrDefault("n", ""));
    }

    /** IPv4 private (RFC 1918) or link-local (RFC 3927) — a LAN address only. */
    static boolean privateIpv4(byte[] address) {
        if (address == null || address.length != 4) {
            return false;
        }
        int first = address[0] & 0xFF;
        int second = address[1] & 0xFF;
        return first == 10
                || (first == 172 && second >= 16 && second <= 31)
                || (first == 192 && second == 168)
                || (first == 169 && second == 254);
    }

    /** Whether two IPv4 addresses sit in the same {@code /prefix} subnet. */
    static boolean sameSubnet(byte[] first, byte[] second, int prefix) {
        if (first == null || second == null || first.length != 4 || second.length != 4
                || prefix < 0 || prefix > 32) {
            return false;
        }
        // Java uses only the low five bits of an int shift distance, so shifting by 32 would leave
        // all ones; prefix 0 is therefore given mask 0 directly. Prefix 24 gives 0xFFFFFF00.
        int mask = prefix == 0 ? 0 : 0xFFFFFFFF << (32 - prefix);
        return (toInt(first) & mask) == (toInt(second) & mask);
    }

    /** Strict dotted-quad; rejects everything else so a name can never reach the socket layer. */
    static byte[] ipv4(String value) {
        if (value == null || !value.matches("(0|[1-9][0-9]{0,2})(\\.(0|[1-9][0-9]{0,2})){3}")) {
            return null;
        }
        String[] parts = value.split("\\.");
        byte[] address = new byte[4];
        for (int i = 0; i < 4; i++) {
            int octet = Integer.parseInt(parts[i]);
            // The pattern still lets through values such as "256", which this range check rejects.
            if (octet > 255) {
                return null;
            }
            address[i] = (byte) octet;
        }
        return address;
    }

    /**
     * Removes ISO control and format characters, collapses whitespace runs to single spaces and
     * trims. It then cuts the result to `MAX_NAME` code points without splitting a surrogate pair,
     * trims again and falls back to a default name when nothing is left.
     */
    static String sanitize(String value) {
        StringBuilder clean = new StringBuilder();
        if (value != null) {
            value.codePoints().forEach(codePoint -> {
                if (!Character.isISOControl(codePoint)
                        && Character.getType(codePoint) != Character.FORMAT) {
                    clean.appendCodePoint(codePoint);
                }
            });
        }
        String trimmed = clean.toString().trim().replaceAll("\\s+", " ");
        if (trimmed.codePointCount(0, trimmed.length()) > MAX_NAME) {
            trimmed = trimmed.substring(0, trimmed.offsetByCodePoints(0, MAX_NAME)).trim();
        }
        return trimmed.isEmpty() ? "Устройство" : trimmed;
    }

    private static int toInt(byte[] a) {
        // Packs the four bytes big-endian, so the first octet becomes the highest byte that the
        // subnet mask tests first.
        return ((a[0] & 0xFF) << 24) | ((a[1] & 0xFF) << 16) | ((a[2] & 0xFF) << 8) | (a[3] & 0xFF);
    }
}
