/*
 * Cuts the label to MAX_NAME chars, then replaces the given host, links, domain names and IPv4 and
 * IPv6 addresses with spaces, in that order. Once those are gone, it removes brackets left empty,
 * collapses runs of separators, trims separators at the ends and squeezes whitespace.
 */
package com.ixdaza.app;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sanitizer for server labels: removes the server host, links, domain names
 * and IP addresses, then tidies leftover brackets and separators.
 */
final class ServerNames {
    static final int MAX_NAME = 256;

    private static final Pattern LINK = Pattern.compile(
            "\\b[a-z][a-z0-9+.-]{1,15}://\\S+", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    // Domain names with any TLD, including punycode (xn--) forms, and an optional port.
    private static final Pattern HOST = Pattern.compile(
            "(?<![\\p{L}\\p{N}_.@-])"
            + "(?:[\\p{Ll}\\p{N}](?:[\\p{Ll}\\p{N}-]{0,61}[\\p{Ll}\\p{N}])?\\.)+"
            + "(?:\\p{Ll}{2,24}|xn--[a-z0-9-]{1,59})"
            + "(?::\\d{1,5})?(?![\\p{L}\\p{N}_-])");
    /**
     * The lookarounds keep longer dotted numbers intact, e.g. "1.2.3.4.5" is not touched.
     */
    private static final Pattern IPV4 = Pattern.compile(
            "(?<![\\p{N}.])(?:\\d{1,3}\\.){3}\\d{1,3}(?::\\d{1,5})?(?![\\p{N}.])");
    /**
     * Loose pattern that also matches times such as "12:30"; the loop below decides which matches
     * to remove.
     */
    private static final Pattern IPV6 = Pattern.compile(
            "\\[?(?<![\\p{L}\\p{N}:])(?:[0-9a-fA-F]{0,4}:){2,7}[0-9a-fA-F]{0,4}\\]?"
            + "(?::\\d{1,5})?(?![\\p{L}\\p{N}:])");
    private static final Pattern SURE_IPV6 = Pattern.compile("::|[a-fA-F]");
    private static final Pattern EMPTY_BRACKETS = Pattern.compile("\\(\\s*\\)|\\[\\s*\\]|\\{\\s*\\}");
    private static final Pattern REPEATED_SEPARATORS = Pattern.compile(
            "\\s*([|·•—–])(?:\\s*[|·•—–])+\\s*");
    private static final Pattern EDGE_SEPARATORS = Pattern.compile(
            "^[\\s|·•:;,/\\\\–—-]+|[\\s|·•:;,/\\\\–—-]+$");

    private ServerNames() {
    }

    static String hide(String name, String host) {
        String value = name == null ? "" : name;
        if (value.length() > MAX_NAME) {
            int end = MAX_NAME;
            // Cuts one char earlier when the last kept char is a high surrogate, so no half
            // surrogate pair is left at the end.
            if (Character.isHighSurrogate(value.charAt(end - 1))) end--;
            value = value.substring(0, end);
        }

        // Brackets are stripped so the host matches with or without them in the label; it is
        // quoted so dots are literal, and a trailing port is removed too.
        String natural = host == null ? "" : host.trim().replaceAll("^\\[|\\]$", "");
        if (!natural.isEmpty()) {
            value = Pattern.compile("\\[?" + Pattern.quote(natural) + "\\]?(?::\\d{1,5})?",
                    Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                    .matcher(value).replaceAll(" ");
        }
        value = LINK.matcher(value).replaceAll(" ");
        value = HOST.matcher(value).replaceAll(" ");
        value = IPV4.matcher(value).replaceAll(" ");

        Matcher ipv6 = IPV6.matcher(value);
        StringBuffer cleaned = new StringBuffer();
        while (ipv6.find()) {
            String candidate = ipv6.group();
            int colons = candidate.length() - candidate.replace(":", "").length();
            // Removed only with "::", a hex letter or at least 4 colons, e.g. "12:30:45" stays,
            // while "fe80::1" and "1:2:3:4:5" go.
            boolean realIpv6 = SURE_IPV6.matcher(candidate).find() || colons >= 4;
            ipv6.appendReplacement(cleaned,
                    Matcher.quoteReplacement(realIpv6 ? " " : candidate));
        }
        ipv6.appendTail(cleaned);
        value = cleaned.toString();

        value = EMPTY_BRACKETS.matcher(value).replaceAll(" ");
        // Collapses a run of separators to its first one, e.g. "A | — B" becomes "A | B".
        value = REPEATED_SEPARATORS.matcher(value).replaceAll(" $1 ");
        // Strips separators and spaces from both ends, e.g. "- Server ," becomes "Server", then
        // turns any whitespace run into one space.
        return EDGE_SEPARATORS.matcher(value).replaceAll("").replaceAll("\\s+", " ").trim();
    }
}
