package com.ixdaza.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileCodec {
    static final int MAX_UPDATE_INTERVAL = 168;
    public static final int MAX_BYTES = 4 * 1024 * 1024;
    private static final int MAX_SERVERS = 2048;
    private static final Pattern CONTROL = Pattern.compile("[\\x00-\\x1f\\x7f]");
    private static final Pattern UUID = Pattern.compile("(?i)[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}");
    private static final Set<String> PROTOCOLS = set("vless", "vmess", "trojan", "shadowsocks");
    private static final Set<String> NETWORKS = set("tcp", "ws", "grpc", "httpupgrade", "xhttp");
    private static final Set<String> SS_METHODS = set("aes-128-gcm", "aes-256-gcm", "chacha20-ietf-poly1305");
    private static final Set<String> VMESS_METHODS = set("auto", "aes-128-gcm", "chacha20-poly1305", "none", "zero");
    private static final Set<String> URI_PARAMETERS = set("encryption", "flow", "type", "security", "sni", "fp", "pbk", "sid", "spx", "host", "authority", "path", "serviceName", "mode", "alpn", "allowInsecure", "insecure", "headerType");
    private ProfileCodec() {}

    public static JSONObject parse(String body, Map<String, String> source) throws IOException { try {
        Map<String, String> headers = lowerHeaders(source);
        checkHwidHeaders(headers);
        if (body == null || body.getBytes(StandardCharsets.UTF_8).length > MAX_BYTES)
            throw error("Размер подписки превышает 4 МиБ или ответ недоступен.");
        String decoded = body.replaceFirst("^\\uFEFF", "").trim();
        if (decoded.isEmpty()) throw error("Сервис вернул пустую подписку. Проверьте срок её действия.");
        if (decoded.startsWith("<") || headers.getOrDefault("content-type", "").toLowerCase(Locale.ROOT).contains("text/html"))
            throw error("Сервис вернул веб-страницу вместо Xray-подписки.");
        if (!decoded.matches("(?s)^[\\[{#].*") && !decoded.matches("(?is)^[a-z][a-z0-9+.-]*://.*"))
            decoded = decodeBase64(decoded).trim();
        if (decoded.startsWith("<")) throw error("Сервис вернул веб-страницу вместо Xray-подписки.");
        List<JSONObject> parsed = new ArrayList<>();
        if (decoded.startsWith("{") || decoded.startsWith("[")) {
            validateJsonEnvelope(decoded);
            JSONArray items = decoded.startsWith("[") ? new JSONArray(decoded) : new JSONArray().put(new JSONObject(decoded));
            parseXray(items, parsed);
        } else {
            String[] lines = decoded.split("\\r?\\n");
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (line.isEmpty()) continue;
                if (line.startsWith("#")) {
                    Matcher comment = Pattern.compile("(?i)^#\\s*(profile-title|subscription-userinfo|announce|profile-update-interval)\\s*:\\s*(.*)$").matcher(line);
                    if (comment.matches()) headers.putIfAbsent(comment.group(1).toLowerCase(Locale.ROOT), comment.group(2));
                    continue;
                }
                try { addServer(parsed, parseLink(line)); }
                catch (IOException e) { throw error(e.getMessage() + " Строка " + (i + 1) + "."); }
            }
        }
        if (parsed.isEmpty()) throw error("В подписке нет поддерживаемых VPN-серверов.");
        LinkedHashMap<String, JSONObject> byId = new LinkedHashMap<>();
        for (JSONObject server : parsed) byId.put(server.getString("id"), server);
        JSONArray servers = new JSONArray();
        int number = 0;
        for (JSONObject server : byId.values()) {
            number++;
            if (server.optString("name").isEmpty()) server.put("name", "Сервер " + number);
            servers.put(server);
        }
        return obj("metadata", metadata(headers), "servers", servers);
    } catch (IOException e) { throw e; } catch (Exception e) { throw error("Не удалось разобрать подписку. Проверьте формат конфигураций."); }}

    public static void checkHwidHeaders(Map<String, String> source) throws IOException {
        Map<String, String> headers = lowerHeaders(source);
        if (truthy(headers.get("x-hwid-not-supported"))) throw error("Сервис не принял идентификатор устройства. Проверьте настройки подписки в панели.");
        if (truthy(headers.get("x-hwid-max-devices-reached")) || truthy(headers.get("x-hwid-limit")))
            throw error("Достигнут лимит устройств подписки. Освободите устройство в личном кабинете или обратитесь в поддержку.");
    }

    public static String buildConfig(JSONObject raw) throws IOException { try {
        JSONObject server = normalize(raw);
        return obj("log", obj("loglevel", "warning"),
                "inbounds", arr(obj("tag", "tun-in", "protocol", "tun",
                        "settings", obj("name", "hater0", "mtu", 1500, "userLevel", 8))),
                "outbounds", arr(proxyOutbound(server),
                        obj("tag", "direct", "protocol", "freedom", "settings", obj("domainStrategy", "UseIPv4")),
                        obj("tag", "block", "protocol", "blackhole", "settings", new JSONObject())),
                "routing", obj("domainStrategy", "AsIs", "rules", arr(obj("type", "field", "network", "tcp,udp", "outboundTag", "proxy")))
        ).toString();
    } catch (IOException e) { throw e; } catch (Exception e) {
        throw error("Не удалось подготовить безопасную конфигурацию VPN.");
    }}

    static void applyHostDefaults(JSONObject server) throws JSONException {
        String address = server.getString("address");
        if (server.optString("security").equals("tls") && server.optString("sni").isEmpty()) server.put("sni", address);
        String network = server.optString("network", "tcp");
        if (server.optString("host").isEmpty() && (network.equals("ws") || network.equals("httpupgrade") ||
                network.equals("xhttp") || network.equals("grpc") && server.optString("security").equals("none")))
            server.put("host", address);
    }

    public static String buildProbeConfig(JSONObject raw) throws IOException { try {
        JSONObject server = new JSONObject(raw.toString());
        applyHostDefaults(server);
        server = normalize(server);
        return obj("log", obj("loglevel", "none"), "outbounds", arr(proxyOutbound(server))).toString();
    } catch (IOException e) { throw e; } catch (Exception e) {
        throw error("Не удалось подготовить проверку сервера.");
    }}

    private static JSONObject proxyOutbound(JSONObject server) throws IOException, JSONException {
        String protocol = server.getString("protocol"); JSONObject settings;
        if (protocol.equals("vless") || protocol.equals("vmess")) {
            JSONObject user = obj("id", server.getString("uuid"));
            if (protocol.equals("vless")) {
                user.put("encryption", "none");
                if (!server.getString("flow").isEmpty()) user.put("flow", server.getString("flow"));
            } else user.put("security", server.getString("encryption"));
            settings = obj("vnext", arr(obj("address", server.getString("address"),
                    "port", server.getInt("port"), "users", arr(user))));
        } else {
            JSONObject item = obj("address", server.getString("address"), "port", server.getInt("port"),
                    "password", server.getString("password"));
            if (protocol.equals("shadowsocks")) item.put("method", server.getString("encryption"));
            settings = obj("servers", arr(item));
        }
        return obj("tag", "proxy", "protocol", protocol, "settings", settings,
                "streamSettings", streamConfig(server));
    }

    private static JSONObject streamConfig(JSONObject server) throws IOException, JSONException {
        String network = server.getString("network"); String security = server.getString("security");
        JSONObject stream = obj("network", network, "security", security);
        String host = authority(server.getString("host"));
        String path = server.getString("path"); if (path.isEmpty()) path = "/";
        if (set("ws", "httpupgrade", "xhttp").contains(network)) {
            if (!path.startsWith("/")) throw error("Путь транспорта должен начинаться с /.");
            JSONObject settings = obj("path", path); if (!host.isEmpty()) settings.put("host", host);
            if (network.equals("xhttp")) settings.put("mode", server.getString("mode").isEmpty() ? "auto" : server.getString("mode"));
            stream.put(network + "Settings", settings);
        }
        if (network.equals("grpc")) {
            JSONObject settings = obj("serviceName", server.getString("serviceName"), "multiMode",
                    server.getString("mode").equals("multi"));
            if (!host.isEmpty()) settings.put("authority", host); stream.put("grpcSettings", settings);
        }
        String sni = server.getString("sni"); String fingerprint = server.getString("fingerprint");
        if (security.equals("tls")) {
            JSONObject tls = obj("allowInsecure", false);
            if (!sni.isEmpty()) tls.put("serverName", sni);
            if (!fingerprint.isEmpty()) tls.put("fingerprint", fingerprint);
            if (server.getJSONArray("alpn").length() != 0) tls.put("alpn", server.getJSONArray("alpn"));
            stream.put("tlsSettings", tls);
        } else if (security.equals("reality")) {
            String spider = server.getString("spiderX"); if (spider.isEmpty()) spider = "/";
            if (!spider.startsWith("/")) throw error("REALITY spiderX должен начинаться с /.");
            stream.put("realitySettings", obj("serverName", sni,
                    "fingerprint", fingerprint.isEmpty() ? "chrome" : fingerprint,
                    "publicKey", server.getString("publicKey"), "shortId", server.getString("shortId"), "spiderX", spider));
        }
        return stream;
    }

    private static JSONObject normalize(JSONObject input) throws IOException, JSONException {
        String protocol = text(input, "protocol", "", 20); if (!PROTOCOLS.contains(protocol)) throw error("Этот протокол пока не поддерживается.");
        String network = text(input, "network", "tcp", 20); if (network.equals("raw")) network = "tcp"; if (!NETWORKS.contains(network)) throw error("Поддерживаются транспорты TCP, WebSocket, gRPC, HTTPUpgrade и XHTTP.");
        String security = text(input, "security", protocol.equals("trojan") ? "tls" : "none", 20); if (!set("none", "tls", "reality").contains(security)) throw error("Этот тип защиты соединения не поддерживается."); if (protocol.equals("trojan") && security.equals("none")) throw error("Для Trojan требуется TLS.");
        String uuid = text(input, "uuid", "", 36).toLowerCase(Locale.ROOT); if ((protocol.equals("vless") || protocol.equals("vmess")) && !UUID.matcher(uuid).matches()) throw error("Сервер содержит некорректный UUID.");
        if ((protocol.equals("vless") || protocol.equals("vmess")) && uuid.equals("00000000-0000-0000-0000-000000000000")) throw error("Сервис вернул сервер-заглушку. Проверьте срок подписки и лимит устройств.");
        String password = text(input, "password", "", 4096); if ((protocol.equals("trojan") || protocol.equals("shadowsocks")) && password.isEmpty()) throw error("В профиле отсутствует пароль сервера.");
        String encryption = text(input, "encryption", protocol.equals("vless") ? "none" : protocol.equals("vmess") ? "auto" : "", 128);
        if (protocol.equals("vless") && !encryption.equals("none")) throw error("Расширенное VLESS encryption пока не поддерживается.");
        if (protocol.equals("vmess") && !VMESS_METHODS.contains(encryption)) throw error("Этот алгоритм VMess не поддерживается.");
        int alterId = integer(input.opt("alterId"), 0, 0, 65535); if (alterId != 0) throw error("Устаревший VMess с alterId не поддерживается. Требуется VMess AEAD.");
        String flow = text(input, "flow", "", 64); if (!flow.isEmpty() && (!protocol.equals("vless") || !flow.equals("xtls-rprx-vision") || !network.equals("tcp") || security.equals("none"))) throw error("Поддерживается XTLS Vision с VLESS, TCP и TLS/REALITY.");
        if (protocol.equals("shadowsocks") && (!SS_METHODS.contains(encryption) || !network.equals("tcp") || !security.equals("none"))) throw error("Поддерживается Shadowsocks AEAD без плагинов: AES-GCM или chacha20-ietf-poly1305.");
        if (security.equals("reality") && (!protocol.equals("vless") || !set("tcp", "grpc", "xhttp").contains(network))) throw error("REALITY поддерживается с VLESS TCP, gRPC или XHTTP.");
        if (bool(input.opt("allowInsecure"), false)) throw error("Профили с отключённой проверкой TLS-сертификата не поддерживаются.");
        String publicKey = text(input, "publicKey", "", 43), shortId = text(input, "shortId", "", 16), sni = text(input, "sni", "", 253); if (!sni.isEmpty()) sni = hostname(sni);
        if (security.equals("reality")) { if (!publicKey.matches("[A-Za-z0-9_-]{43}") || Base64.getUrlDecoder().decode(publicKey).length != 32) throw error("В профиле REALITY отсутствует корректный публичный ключ."); if (!shortId.matches("(?i)(?:[a-f0-9]{2}){0,8}")) throw error("Некорректный shortId REALITY."); if (sni.isEmpty()) throw error("Для профиля REALITY не указан SNI."); }
        String mode = text(input, "mode", "", 20); if (network.equals("grpc") && !set("", "gun", "multi").contains(mode)) throw error("Этот режим gRPC не поддерживается."); if (network.equals("xhttp") && !set("", "auto", "packet-up", "stream-up", "stream-one").contains(mode)) throw error("Этот режим XHTTP не поддерживается.");
        String fingerprint = text(input, "fingerprint", "", 64); if (!fingerprint.isEmpty() && !fingerprint.matches("[a-zA-Z0-9_-]+")) throw error("Некорректный TLS fingerprint.");
        JSONArray alpn = new JSONArray(); Object rawAlpn = input.opt("alpn");
        if (rawAlpn != null && rawAlpn != JSONObject.NULL && !rawAlpn.equals("")) {
            JSONArray values = rawAlpn instanceof JSONArray ? (JSONArray) rawAlpn
                    : rawAlpn instanceof String ? new JSONArray(Arrays.asList(((String) rawAlpn).split(",", -1))) : null;
            if (values == null || values.length() > 16) throw error("Некорректный список ALPN.");
            for (int i = 0; i < values.length(); i++) { String value = string(values.get(i), "", 128).trim(); if (value.isEmpty()) throw error("Некорректный список ALPN."); alpn.put(value); }
        }
        String address = hostname(text(input, "address", "", 253)); if (localPlaceholder(address)) throw error("В подписке указан локальный адрес или заглушка вместо VPN-сервера.");
        int port = integer(input.opt("port"), -1, 1, 65535); if (port == -1) throw error("Не указан порт VPN-сервера.");
        JSONObject server = obj("protocol", protocol, "address", address, "port", port, "uuid", uuid, "password", password,
                "alterId", alterId, "encryption", encryption, "flow", flow, "network", network, "security", security,
                "sni", sni, "fingerprint", fingerprint, "publicKey", publicKey, "shortId", shortId,
                "spiderX", text(input, "spiderX", "", 2048), "host", authority(text(input, "host", "", 300)),
                "path", text(input, "path", "", 8192), "serviceName", text(input, "serviceName", "", 1024),
                "mode", mode, "alpn", alpn, "allowInsecure", false); streamConfig(server);
        // The server id is a SHA-256 prefix over the sorted normalized fields, so duplicates collapse.
        List<String> keys = new ArrayList<>(); Iterator<String> iterator = server.keys(); while (iterator.hasNext()) keys.add(iterator.next()); Collections.sort(keys);
        StringBuilder identity = new StringBuilder();
        for (String key : keys) { Object value = server.get(key); identity.append(JSONObject.quote(key)).append(':').append(value instanceof String ? JSONObject.quote((String) value) : value.toString()).append(';'); }
        try { byte[] id = MessageDigest.getInstance("SHA-256").digest(identity.toString().getBytes(StandardCharsets.UTF_8)); StringBuilder hex = new StringBuilder(); for (int i = 0; i < 12; i++) hex.append(String.format(Locale.ROOT, "%02x", id[i] & 255)); server.put("id", hex.toString()); }
        catch (Exception e) { throw error("Не удалось вычислить идентификатор сервера."); }
        server.put("name", displayName(input.opt("name"), ""));
        return server;
    }

    private static JSONObject parseLink(String line) throws IOException, JSONException {
        if (line.startsWith("vmess://") && !line.substring(8).contains("@")) return parseVmess(line.substring(8));
        if (line.startsWith("ss://")) return parseShadowsocks(line);
        URI url = uri(line); String protocol = url.getScheme(); if (!set("vless", "vmess", "trojan").contains(protocol)) throw error("Подписка содержит неподдерживаемый протокол.");
        if (url.getRawPath() != null && !url.getRawPath().isEmpty() && !url.getRawPath().equals("/")) throw error("Некорректный формат ссылки сервера.");
        String[] auth = authEndpoint(url.getRawAuthority()); if (auth[0].contains(":")) throw error("Некорректный формат учётных данных сервера."); JSONObject endpoint = endpoint(auth[1]);
        Map<String, String> query = query(url.getRawQuery()); if (!URI_PARAMETERS.containsAll(query.keySet())) throw error("Ссылка содержит дополнительные параметры, которые нельзя безопасно перенести.");
        if (query.containsKey("headerType") && !set("", "none").contains(query.get("headerType"))) throw error("Маскировка TCP-заголовков пока не поддерживается.");
        if (query.containsKey("authority")) { if (!"grpc".equals(query.get("type"))) throw error("Параметр authority поддерживается только для gRPC."); String authority = query.get("authority"), host = query.getOrDefault("host", ""); if (!authority.isEmpty() && !host.isEmpty() && !authority.equals(host)) throw error("Противоречивые параметры host и authority для gRPC."); query.put("host", authority.isEmpty() ? host : authority); }
        JSONObject linkServer = obj("protocol", protocol, "name", decode(url.getRawFragment()), "address", endpoint.get("address"), "port", endpoint.get("port"),
                "uuid", protocol.equals("trojan") ? "" : decode(auth[0]), "password", protocol.equals("trojan") ? decode(auth[0]) : "");
        for (String[] pair : new String[][]{{"encryption","encryption"},{"flow","flow"},{"type","network"},{"security","security"},{"sni","sni"},{"fp","fingerprint"},{"pbk","publicKey"},{"sid","shortId"},{"spx","spiderX"},{"host","host"},{"path","path"},{"serviceName","serviceName"},{"mode","mode"},{"alpn","alpn"}}) if (query.containsKey(pair[0])) linkServer.put(pair[1], query.get(pair[0]));
        if (query.containsKey("allowInsecure") && query.containsKey("insecure") && bool(query.get("allowInsecure"), false) != bool(query.get("insecure"), false)) throw error("Противоречивые настройки проверки TLS.");
        linkServer.put("allowInsecure", query.containsKey("allowInsecure") ? query.get("allowInsecure") : query.getOrDefault("insecure", "false"));
        return normalize(linkServer);
    }
    private static JSONObject parseVmess(String encoded) throws IOException, JSONException {
        String body = decodeBase64(encoded); validateJsonEnvelope(body); JSONObject raw = new JSONObject(body);
        allow(raw, set("v", "ps", "add", "port", "id", "aid", "scy", "net", "type", "host", "path", "tls", "sni", "alpn", "fp", "allowInsecure"));
        String network = text(raw, "net", "tcp", 20), headerType = text(raw, "type", "", 20); if (!headerType.isEmpty() && !headerType.equals("none") && (!network.equals("grpc") || !set("gun", "multi").contains(headerType))) throw error("Маскировка транспорта VMess пока не поддерживается.");
        JSONObject server = obj("protocol", "vmess", "name", raw.opt("ps"), "address", raw.opt("add"), "port", raw.opt("port"), "uuid", raw.opt("id"),
                "alterId", raw.opt("aid"), "encryption", raw.opt("scy"), "network", network, "security", text(raw, "tls", "none", 20), "sni", raw.opt("sni"),
                "fingerprint", raw.opt("fp"), "host", raw.opt("host"), "alpn", raw.opt("alpn"), "allowInsecure", raw.opt("allowInsecure"));
        if (network.equals("grpc")) { server.put("serviceName", raw.opt("path")); server.put("mode", headerType.equals("multi") ? "multi" : "gun"); }
        else server.put("path", raw.opt("path"));
        return normalize(server);
    }
    private static JSONObject parseShadowsocks(String line) throws IOException, JSONException {
        String remainder = line.substring(5), beforeFragment = remainder.split("#", 2)[0];
        if (!beforeFragment.contains("@")) {
            String[] parts = remainder.split("#", 2); String decoded = decodeBase64(parts[0]);
            int split = decoded.lastIndexOf('@'), colon = decoded.indexOf(':');
            if (colon < 1 || split < colon + 2) throw error("Некорректная ссылка Shadowsocks.");
            JSONObject endpoint = endpoint(decoded.substring(split + 1));
            return normalize(endpoint.put("protocol", "shadowsocks").put("name", parts.length == 2 ? decode(parts[1]) : "")
                    .put("encryption", decoded.substring(0, colon)).put("password", decoded.substring(colon + 1, split)));
        }
        URI url = uri(line); if (url.getRawQuery() != null || (url.getRawPath() != null && !url.getRawPath().isEmpty() && !url.getRawPath().equals("/"))) throw error("Плагины и дополнительные параметры Shadowsocks пока не поддерживаются.");
        String[] auth = authEndpoint(url.getRawAuthority()); String pair = auth[0].contains(":") ? decode(auth[0]) : decodeBase64(decode(auth[0]));
        int colon = pair.indexOf(':'); if (colon < 1 || colon == pair.length() - 1) throw error("Некорректная ссылка Shadowsocks.");
        return normalize(endpoint(auth[1]).put("protocol", "shadowsocks").put("name", decode(url.getRawFragment()))
                .put("encryption", pair.substring(0, colon)).put("password", pair.substring(colon + 1)));
    }
    private static void parseXray(JSONArray items, List<JSONObject> target) throws IOException, JSONException {
        if (items.length() == 0 || items.length() > MAX_SERVERS) throw error("Некорректное число конфигураций в подписке.");
        for (int i = 0; i < items.length(); i++) {
            JSONObject config = items.getJSONObject(i); JSONArray outbounds = config.optJSONArray("outbounds");
            if (outbounds == null && config.has("protocol")) outbounds = arr(config);
            if (outbounds == null || outbounds.length() > MAX_SERVERS) throw error("JSON должен содержать поддерживаемые Xray outbounds.");
            for (int j = 0; j < outbounds.length(); j++) {
                JSONObject outbound = outbounds.getJSONObject(j); String protocol = text(outbound, "protocol", "", 20);
                if (set("freedom", "blackhole", "dns").contains(protocol)) continue;
                if (!PROTOCOLS.contains(protocol)) throw error("Xray JSON содержит неподдерживаемый удалённый протокол.");
                allow(outbound, set("tag", "protocol", "settings", "streamSettings", "mux"));
                if (outbound.has("mux") && (!outbound.getJSONObject("mux").has("enabled") || bool(outbound.getJSONObject("mux").opt("enabled"), true)))
                    throw error("Настроенный Mux в JSON пока не поддерживается.");
                JSONObject raw = outbound.optJSONObject("streamSettings") == null
                        ? new JSONObject() : outbound.getJSONObject("streamSettings");
                if (outbound.has("streamSettings") && !(outbound.opt("streamSettings") instanceof JSONObject))
                    throw error("Некорректные настройки транспорта.");
                JSONObject parsedStream = parseStream(raw);
                boolean vnext = protocol.equals("vless") || protocol.equals("vmess"); String listName = vnext ? "vnext" : "servers";
                JSONObject settings = outbound.getJSONObject("settings"); allow(settings, set(listName)); JSONArray hosts = settings.getJSONArray(listName);
                if (hosts.length() == 0 || hosts.length() > MAX_SERVERS) throw error("Некорректный список серверов.");
                for (int h = 0; h < hosts.length(); h++) {
                    JSONObject host = hosts.getJSONObject(h);
                    allow(host, vnext ? set("address", "port", "users") : set("address", "port", "password", "method", "level", "email"));
                    JSONArray users = vnext ? host.getJSONArray("users") : arr(host); if (users.length() == 0 || users.length() > MAX_SERVERS) throw error("Некорректный список пользователей сервера.");
                    for (int u = 0; u < users.length(); u++) {
                        JSONObject user = users.getJSONObject(u); if (vnext) allow(user, set("id", "encryption", "security", "flow", "alterId", "level", "email"));
                        JSONObject item = new JSONObject(parsedStream.toString())
                                .put("protocol", protocol).put("name", config.has("remarks") ? config.opt("remarks") : config.has("ps") ? config.opt("ps") : outbound.opt("tag"))
                                .put("address", host.opt("address")).put("port", host.opt("port")).put("uuid", user.opt("id")).put("password", user.opt("password"))
                                .put("flow", user.opt("flow")).put("alterId", user.opt("alterId"))
                                .put("encryption", user.opt(protocol.equals("vmess") ? "security" : protocol.equals("shadowsocks") ? "method" : "encryption"));
                        addServer(target, normalize(item));
                    }
                }
            }
        }
    }
    private static JSONObject parseStream(JSONObject raw) throws IOException, JSONException {
        allow(raw, set("network", "security", "tlsSettings", "realitySettings", "tcpSettings", "rawSettings", "wsSettings", "grpcSettings", "httpupgradeSettings", "xhttpSettings"));
        String network = text(raw, "network", "tcp", 20), security = text(raw, "security", "none", 20);
        if (network.equals("raw")) network = "tcp";
        JSONObject server = obj("network", network, "security", security);
        String tlsName = security.equals("reality") ? "realitySettings" : "tlsSettings";
        if (raw.has(tlsName)) {
            JSONObject tls = raw.getJSONObject(tlsName); allow(tls, security.equals("reality") ? set("serverName", "fingerprint", "publicKey", "password", "shortId", "spiderX", "show")
                    : set("serverName", "fingerprint", "alpn", "allowInsecure"));
            if (tls.has("publicKey") && tls.has("password") && !tls.opt("publicKey").equals(tls.opt("password"))) throw error("Противоречивые ключи REALITY.");
            server.put("sni", tls.opt("serverName")).put("fingerprint", tls.opt("fingerprint"))
                    .put("publicKey", tls.has("publicKey") ? tls.opt("publicKey") : tls.opt("password")).put("shortId", tls.opt("shortId"))
                    .put("spiderX", tls.opt("spiderX")).put("alpn", tls.opt("alpn")).put("allowInsecure", tls.opt("allowInsecure"));
        }
        String settingsName = network.equals("tcp") ? (raw.has("rawSettings") ? "rawSettings" : "tcpSettings") : network + "Settings";
        if (raw.has(settingsName)) {
            JSONObject transport = raw.getJSONObject(settingsName);
            if (network.equals("tcp")) {
                allow(transport, set("header")); if (transport.has("header")) { JSONObject header = transport.getJSONObject("header"); allow(header, set("type")); if (!set("", "none").contains(text(header, "type", "", 20))) throw error("Маскировка TCP пока не поддерживается."); }
            } else if (network.equals("ws") || network.equals("httpupgrade")) {
                allow(transport, set("path", "host", "headers")); JSONObject headers = transport.has("headers") ? transport.getJSONObject("headers") : new JSONObject(); allow(headers, set("Host", "host"));
                server.put("host", transport.has("host") ? transport.opt("host") : headers.has("Host") ? headers.opt("Host") : headers.opt("host")).put("path", transport.opt("path"));
            } else if (network.equals("grpc")) { allow(transport, set("serviceName", "multiMode", "authority")); server.put("serviceName", transport.opt("serviceName")).put("mode", bool(transport.opt("multiMode"), false) ? "multi" : "gun").put("host", transport.opt("authority")); }
            else if (network.equals("xhttp")) { allow(transport, set("path", "host", "mode")); server.put("host", transport.opt("host")).put("path", transport.opt("path")).put("mode", transport.opt("mode")); }
        }
        return server;
    }
    static String decodeUtf8(byte[] bytes) throws IOException {
        try { return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString(); }
        catch (CharacterCodingException e) { throw error("Подписка должна использовать корректную кодировку UTF-8."); }
    }

    private static String decodeBase64(String value) throws IOException {
        String cleaned = value.replaceAll("\\s", "");
        if (cleaned.isEmpty() || !cleaned.matches("[A-Za-z0-9+/_-]*={0,2}") || cleaned.length() % 4 == 1)
            throw error("Некорректное содержимое Base64 в подписке.");
        String normalized = cleaned.replace('-', '+').replace('_', '/').replaceAll("=+$", "");
        try {
            byte[] bytes = Base64.getDecoder().decode(normalized);
            // Reject non-canonical input whose trailing bits would be silently dropped.
            if (!Base64.getEncoder().withoutPadding().encodeToString(bytes).equals(normalized))
                throw error("Некорректное содержимое Base64 в подписке.");
            return decodeUtf8(bytes);
        } catch (IllegalArgumentException e) { throw error("Некорректное содержимое Base64 в подписке."); }
    }

    private static JSONObject metadata(Map<String, String> headers) throws IOException, JSONException {
        String title = headers.getOrDefault("profile-title", "");
        if (title.startsWith("base64:")) title = decodeBase64(title.substring(7));
        JSONObject metadata = obj("title", displayName(title, "VPN-подписка"), "upload", JSONObject.NULL,
                "download", JSONObject.NULL, "total", JSONObject.NULL, "expire", JSONObject.NULL);
        for (String part : headers.getOrDefault("subscription-userinfo", "").split(";")) {
            Matcher matcher = Pattern.compile("\\s*(upload|download|total|expire)\\s*=\\s*(\\d+)\\s*").matcher(part);
            if (!matcher.matches()) continue;
            try {
                long value = Long.parseLong(matcher.group(2));
                if (value <= 9007199254740991L) metadata.put(matcher.group(1), value);
            } catch (NumberFormatException ignored) {}
        }
        Object announce = announceText(headers.get("announce"));
        metadata.put("announce", announce == null ? JSONObject.NULL : announce);
        Matcher interval = Pattern.compile("\\s*(\\d{1,4})\\s*").matcher(headers.getOrDefault("profile-update-interval", ""));
        int hours = interval.matches() ? Integer.parseInt(interval.group(1)) : 0;
        metadata.put("updateInterval", hours < 1 ? JSONObject.NULL : Math.min(hours, MAX_UPDATE_INTERVAL));
        return metadata;
    }

    static String announceText(String source) {
        if (source == null) return null;
        String value = source;
        if (value.startsWith("base64:")) try { value = decodeBase64(value.substring(7)); } catch (IOException ignored) { return null; }
        String text = value.replaceAll("[\\u0000-\\u001f\\u007f]+", " ").replaceAll("\\s+", " ").trim();
        if (text.isEmpty()) return null;
        int codePoints = text.codePointCount(0, text.length());
        if (codePoints > 200)
            text = text.substring(0, text.offsetByCodePoints(0, 200));
        return text;
    }

    private static Map<String, String> lowerHeaders(Map<String, String> source) {
        Map<String, String> result = new HashMap<>();
        if (source != null) for (Map.Entry<String, String> item : source.entrySet()) if (item.getKey() != null && item.getValue() != null) result.put(item.getKey().toLowerCase(Locale.ROOT), item.getValue());
        return result; }
    private static boolean truthy(String value) { return value != null && value.trim().matches("(?i)true|1"); }
    private static void addServer(List<JSONObject> servers, JSONObject server) throws IOException { if (servers.size() >= MAX_SERVERS) throw error("В подписке слишком много серверов. Лимит — " + MAX_SERVERS + "."); servers.add(server); }
    private static String text(JSONObject root, String key, String fallback, int max) throws IOException { return string(root.opt(key), fallback, max); }
    private static String string(Object value, String fallback, int max) throws IOException { if (value == null || value == JSONObject.NULL || value.equals("")) return fallback; if (!(value instanceof String) || ((String) value).length() > max || CONTROL.matcher((String) value).find()) throw error("Некорректные строковые параметры сервера."); return (String) value; }
    private static String displayName(Object value, String fallback) throws IOException { if (value == null || value == JSONObject.NULL || value.equals("")) return fallback; if (!(value instanceof String)) throw error("Некорректное название сервера."); String clean = CONTROL.matcher((String) value).replaceAll("").trim(); return clean.isEmpty() ? fallback : clean.substring(0, Math.min(clean.length(), 120)); }
    private static int integer(Object value, int fallback, int min, int max) throws IOException { if (value == null || value == JSONObject.NULL || value.equals("")) return fallback; if (!(value instanceof Number) && (!(value instanceof String) || !((String) value).matches("[0-9]+"))) throw error("Некорректный числовой параметр сервера."); try { double number = Double.parseDouble(value.toString()); if (!Double.isFinite(number) || number != Math.rint(number) || number < min || number > max) throw error("Числовой параметр сервера вне допустимого диапазона."); return (int) number; } catch (NumberFormatException e) { throw error("Некорректный числовой параметр сервера."); } }
    private static boolean bool(Object value, boolean fallback) throws IOException { if (value == null || value == JSONObject.NULL || value.equals("")) return fallback; if (value.equals(true) || value.equals("true") || value.equals("1") || value.equals(1)) return true; if (value.equals(false) || value.equals("false") || value.equals("0") || value.equals(0)) return false; throw error("Некорректный логический параметр сервера."); }
    private static String hostname(String value) throws IOException { if (value.startsWith("[") && value.endsWith("]")) value = value.substring(1, value.length() - 1); if (value.isEmpty() || value.length() > 253 || value.matches("(?s).*[\\s/@?#\\\\%].*")) throw error("Некорректный адрес VPN-сервера или SNI."); if (value.contains(":")) { if (!value.matches("[a-fA-F0-9:.]+")) throw error("Некорректный IPv6-адрес."); try { InetAddress.getByName(value); return value; } catch (Exception e) { throw error("Некорректный IPv6-адрес."); } } try { String ascii = IDN.toASCII(value, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT); if (!ascii.matches("[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?\\.?") || ascii.contains("..")) throw error("Некорректное доменное имя."); for (String label : ascii.split("\\.")) if (label.length() > 63 || label.startsWith("-") || label.endsWith("-")) throw error("Некорректное доменное имя."); if (ascii.matches("[0-9.]+")) { String[] parts = ascii.split("\\.", -1); if (parts.length != 4) throw error("Некорректный IPv4-адрес."); for (String part : parts) if (part.isEmpty() || part.length() > 3 || Integer.parseInt(part) > 255 || (part.length() > 1 && part.startsWith("0"))) throw error("Некорректный IPv4-адрес."); } return ascii; } catch (IllegalArgumentException e) { throw error("Некорректное доменное имя."); } }
    private static String authority(String value) throws IOException { if (value.isEmpty()) return ""; if (value.startsWith("[")) { Matcher matcher = Pattern.compile("\\[([^\\]]+)\\](?::([0-9]+))?").matcher(value); if (!matcher.matches() || !matcher.group(1).contains(":")) throw error("Некорректный Host транспорта."); return "[" + hostname(matcher.group(1)) + "]" + (matcher.group(2) == null ? "" : ":" + integer(matcher.group(2), -1, 1, 65535)); } String[] parts = value.split(":", -1); if (parts.length > 2) throw error("IPv6 в Host должен быть в квадратных скобках."); if (parts.length == 2 && parts[1].isEmpty()) throw error("В Host указан пустой порт."); return hostname(parts[0]) + (parts.length == 2 ? ":" + integer(parts[1], -1, 1, 65535) : ""); }
    private static boolean localPlaceholder(String host) throws IOException { if (host.equalsIgnoreCase("localhost") || host.equalsIgnoreCase("localhost.") || host.equals("0.0.0.0") || host.startsWith("127.")) return true; if (!host.contains(":")) return false; try { InetAddress address = InetAddress.getByName(host); return address.isAnyLocalAddress() || address.isLoopbackAddress(); } catch (Exception e) { throw error("Некорректный IPv6-адрес."); } }
    private static JSONObject endpoint(String value) throws IOException, JSONException { String host, port; if (value.startsWith("[")) { int index = value.indexOf(']'); if (index < 1 || index + 2 >= value.length() || value.charAt(index + 1) != ':') throw error("В ссылке сервера отсутствует корректный порт."); host = value.substring(1, index); port = value.substring(index + 2); } else { int index = value.lastIndexOf(':'); if (index < 1) throw error("В ссылке сервера отсутствует порт."); host = value.substring(0, index); port = value.substring(index + 1); } return obj("address", host, "port", integer(port, -1, 1, 65535)); }
    private static String[] authEndpoint(String value) throws IOException { if (value == null || value.indexOf('@') < 1 || value.indexOf('@') != value.lastIndexOf('@')) throw error("Некорректная ссылка сервера."); int index = value.indexOf('@'); return new String[]{value.substring(0, index), value.substring(index + 1)}; }
    private static URI uri(String value) throws IOException { try { return new URI(value); } catch (Exception e) { throw error("Некорректная ссылка сервера."); } }
    private static String decode(String value) throws IOException { if (value == null) return ""; ByteArrayOutputStream output = new ByteArrayOutputStream(); int i = 0; while (i < value.length()) { if (value.charAt(i) == '%') { if (i + 2 >= value.length()) throw error("Некорректное URL-кодирование параметров сервера."); int high = Character.digit(value.charAt(i + 1), 16), low = Character.digit(value.charAt(i + 2), 16); if (high < 0 || low < 0) throw error("Некорректное URL-кодирование параметров сервера."); output.write(high * 16 + low); i += 3; } else { int next = i; while (next < value.length() && value.charAt(next) != '%') next++; byte[] encoded = value.substring(i, next).getBytes(StandardCharsets.UTF_8); output.write(encoded, 0, encoded.length); i = next; } } return decodeUtf8(output.toByteArray()); }
    // Cheap structural pre-check: one top-level object or array, bounded nesting, no comments or single quotes.
    private static void validateJsonEnvelope(String value) throws IOException {
        char[] stack = new char[64];
        int depth = 0;
        boolean text = false;
        boolean escape = false;
        boolean started = false;
        boolean ended = false;
        for (int i = 0; i < value.length(); i++) {
            char current = value.charAt(i);
            if (text) {
                if (current < 0x20) throw error("Подписка содержит некорректный JSON.");
                if (escape) {
                    escape = false;
                } else if (current == '\\') {
                    escape = true;
                } else if (current == '"') {
                    text = false;
                }
                continue;
            }
            if (Character.isWhitespace(current)) continue;
            if (ended || current == '\'' || current == '/' || current == '#')
                throw error("Подписка содержит некорректный JSON.");
            if (!started && current != '{' && current != '[')
                throw error("Подписка содержит некорректный JSON.");
            started = true;
            if (current == '"') {
                text = true;
            } else if (current == '{' || current == '[') {
                if (depth == stack.length) throw error("JSON подписки содержит слишком много уровней вложенности.");
                stack[depth++] = current;
            } else if (current == '}' || current == ']') {
                char open = depth == 0 ? 0 : stack[depth - 1];
                if (open != (current == '}' ? '{' : '[')) throw error("Подписка содержит некорректный JSON.");
                depth--;
                if (depth == 0) ended = true;
            }
        }
        if (!started || !ended || text || depth != 0) throw error("Подписка содержит некорректный JSON.");
    }
    private static Map<String, String> query(String value) throws IOException { Map<String, String> result = new HashMap<>(); if (value == null || value.isEmpty()) return result; String[] pairs = value.split("&", -1); for (String pair : pairs) { String[] parts = pair.split("=", 2); String key = decode(parts[0].replace("+", "%20")), decoded = parts.length == 2 ? decode(parts[1].replace("+", "%20")) : ""; if (result.containsKey(key)) throw error("В ссылке сервера повторяется параметр."); result.put(key, decoded); } return result; }
    private static void allow(JSONObject object, Set<String> allowed) throws IOException { Iterator<String> keys = object.keys(); while (keys.hasNext()) if (!allowed.contains(keys.next())) throw error("JSON содержит дополнительные настройки, которые нельзя безопасно перенести."); }
    private static Set<String> set(String... values) { return new HashSet<>(Arrays.asList(values)); }
    private static JSONObject obj(Object... values) throws JSONException { JSONObject result = new JSONObject(); for (int i = 0; i < values.length; i += 2) result.put((String) values[i], values[i + 1] == null ? JSONObject.NULL : values[i + 1]); return result; }
    private static JSONArray arr(Object... values) { JSONArray result = new JSONArray(); for (Object value : values) result.put(value); return result; }
    private static IOException error(String message) { return new IOException(message); }
}
