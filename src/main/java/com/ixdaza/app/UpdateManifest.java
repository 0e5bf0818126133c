package com.ixdaza.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed update feed (latest.json) and the checks on what it names.
 *
 * <p>Feed form: {@code {"payload":"<base64 manifest>","signature":"<base64 SHA256withECDSA>"}},
 * the signature made over the manifest bytes with the publisher's EC P-256 key. The manifest:
 * {@code {"schema":1,"channel":"stable","packageName":"com.ixdaza.app","version":"0.2.8",
 * "versionCode":28,"url":"https://…/app.apk","size":N,"sha256":"<hex>","signer":"<hex>"}}, where
 * signer is the hex SHA-256 of the APK signing certificate. A relative url is resolved against
 * the feed address.
 */
final class UpdateManifest {
    /** A refusal whose message is shown to the user as it is. */
    static final class Failure extends IOException {
        Failure(String message) {
            super(message);
        }
    }

    /** Receives the bytes copied so far and the expected total. */
    interface Progress {
        void update(long done, long total);
    }

    static final class Release {
        final String version;
        final long versionCode;
        final URI url;
        final long size;
        /** Lowercase hex SHA-256 of the APK. */
        final String sha256;

        Release(String version, long versionCode, URI url, long size, String sha256) {
            this.version = version;
            this.versionCode = versionCode;
            this.url = url;
            this.size = size;
            this.sha256 = sha256;
        }

        /** Newer means a higher version code and a version name other than the installed one. */
        boolean newerThan(long installedCode, String installedName) {
            return versionCode > installedCode && !version.equals(installedName);
        }

        void requireNewer(long installedCode, String installedName) throws Failure {
            if (!newerThan(installedCode, installedName)) {
                throw new Failure("Версия " + version + " не новее установленной " + installedName + ".");
            }
        }
    }

    /** Redirect hops 0 to 3 may be followed (see UpdateClient.request). */
    static final int MAX_HOP = 3;

    private static final String FORM = "Список обновлений повреждён или имеет неизвестный формат.";
    private static final String FIELDS = "Список обновлений содержит некорректные данные версии.";
    private static final String SIZE = "Размер APK не совпадает с подписанным списком обновлений.";

    static URI https(String value) throws Failure {
        if (value != null) {
            try {
                URI uri = new URI(value);
                if ("https".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && !uri.getHost().isEmpty()) {
                    return uri;
                }
            } catch (URISyntaxException ignored) {
                // Refused below.
            }
        }
        throw new Failure("Нужна HTTPS-ссылка, например https://example.com/latest.json.");
    }

    /** Reads the whole stream, refusing more than maximum bytes. */
    static byte[] bounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int count; (count = input.read(buffer)) != -1; ) {
            if (count > maximum - output.size()) {
                throw new Failure("Ответ сервера обновлений превышает разрешённый размер.");
            }
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    /**
     * The next address after a redirect from current: location may be relative, must be HTTPS and
     * must stay on the owner's host and port. Hops past MAX_HOP are refused.
     */
    static URI redirect(URI owner, URI current, String location, int hop) throws Failure {
        if (hop < 0 || hop > MAX_HOP) throw new Failure("Сервер обновлений перенаправляет слишком много раз.");
        if (location == null || location.isEmpty()) throw new Failure("Сервер обновлений вернул некорректное перенаправление.");
        URI next;
        try {
            next = https(current.resolve(location).toString());
        } catch (IllegalArgumentException | Failure refused) {
            throw new Failure("Сервер обновлений перенаправил на адрес без HTTPS.");
        }
        if (!SubscriptionClient.sameOrigin(owner, next)) throw new Failure("Сервер обновлений перенаправил на другой сервер.");
        return next;
    }

    /**
     * Copies exactly size bytes whose SHA-256 is sha256 (lowercase hex), checking the deadline
     * (System.nanoTime) before every read. progress may be null.
     */
    static void copyVerified(InputStream input, OutputStream output, long size, String sha256, long deadline, Progress progress) throws IOException {
        MessageDigest digest = sha256();
        byte[] buffer = new byte[65536];
        long done = 0;
        while (true) {
            if (System.nanoTime() - deadline > 0) throw new Failure("Время загрузки обновления истекло.");
            int count = input.read(buffer);
            if (count == -1) break;
            // Bytes past the signed size are never written.
            if (count > size - done) throw new Failure(SIZE);
            digest.update(buffer, 0, count);
            output.write(buffer, 0, count);
            done += count;
            if (progress != null) progress.update(done, size);
        }
        if (done != size) throw new Failure(SIZE);
        if (!MessageDigest.isEqual(hex(digest.digest()).getBytes(StandardCharsets.US_ASCII), sha256.getBytes(StandardCharsets.US_ASCII))) {
            throw new Failure("Контрольная сумма APK не совпадает с подписанным списком обновлений.");
        }
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) text.append(Character.forDigit((value >> 4) & 0xF, 16)).append(Character.forDigit(value & 0xF, 16));
        return text.toString();
    }

    /**
     * Checks the feed's signature with the Base64 SPKI key, then that the manifest is for this
     * channel and package, names an HTTPS APK with sane size, hash and version, and is signed by
     * the same certificate as the installed app.
     */
    static Release verify(byte[] signed, String publicKeySpkiBase64, String channel, URI feed, String installedSigner) throws IOException {
        byte[] payload;
        byte[] signature;
        try {
            JSONObject document = new JSONObject(new String(signed, StandardCharsets.UTF_8));
            payload = Base64.getDecoder().decode(text(document, "payload"));
            signature = Base64.getDecoder().decode(text(document, "signature"));
        } catch (JSONException | IllegalArgumentException malformed) {
            throw new Failure(FORM);
        }
        if (!signatureValid(payload, signature, publicKeySpkiBase64)) {
            throw new Failure("Подпись списка обновлений недействительна.");
        }
        JSONObject manifest;
        try {
            manifest = new JSONObject(new String(payload, StandardCharsets.UTF_8));
        } catch (JSONException malformed) {
            throw new Failure(FORM);
        }
        if (whole(manifest, "schema") != 1) throw new Failure(FORM);
        if (!text(manifest, "channel").equals(channel)) throw new Failure("Список обновлений предназначен для другого канала обновлений.");
        if (!text(manifest, "packageName").equals(BuildConfig.APPLICATION_ID)) throw new Failure("Список обновлений предназначен для другого приложения.");
        String version = text(manifest, "version");
        long versionCode = whole(manifest, "versionCode");
        long size = whole(manifest, "size");
        String sha256 = text(manifest, "sha256");
        String signer = text(manifest, "signer");
        if (!version.matches("[0-9A-Za-z][0-9A-Za-z._+-]{0,31}") || versionCode <= 0 || size <= 0
                || !sha256.matches("[0-9a-f]{64}") || !signer.matches("[0-9a-f]{64}")) {
            throw new Failure(FIELDS);
        }
        URI url;
        try {
            url = https(feed.resolve(text(manifest, "url")).toString());
        } catch (IllegalArgumentException | Failure refused) {
            throw new Failure("Список обновлений указывает APK не по HTTPS-ссылке.");
        }
        if (!signer.equals(installedSigner)) throw new Failure("Обновление подписано другим издателем, чем установленное приложение.");
        return new Release(version, versionCode, url, size, sha256);
    }

    /** The downloaded APK must be exactly the release, for this package, not debuggable, same signer. */
    static void validateArchive(Release release, String packageName, String versionName, long versionCode, boolean debuggable,
            String archiveSigner, String installedSigner) throws Failure {
        if (!BuildConfig.APPLICATION_ID.equals(packageName)) throw new Failure("Скачанный APK принадлежит другому приложению.");
        if (!release.version.equals(versionName) || release.versionCode != versionCode) {
            throw new Failure("Версия скачанного APK не совпадает с подписанным списком обновлений.");
        }
        if (debuggable) throw new Failure("Скачанный APK является отладочной сборкой и не может быть установлен.");
        if (archiveSigner == null || !archiveSigner.equals(installedSigner)) {
            throw new Failure("Скачанный APK подписан другим издателем, чем установленное приложение.");
        }
    }

    private static boolean signatureValid(byte[] payload, byte[] signature, String publicKeySpkiBase64) throws Failure {
        PublicKey key;
        try {
            key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeySpkiBase64)));
        } catch (GeneralSecurityException | IllegalArgumentException broken) {
            throw new Failure("В приложении отсутствует корректный ключ обновлений. Установите исправленный APK вручную.");
        }
        try {
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payload);
            return verifier.verify(signature);
        } catch (GeneralSecurityException malformed) {
            return false;
        }
    }

    private static String text(JSONObject object, String name) throws Failure {
        Object value = object.opt(name);
        if (!(value instanceof String)) throw new Failure(name.equals("payload") || name.equals("signature") ? FORM : FIELDS);
        return (String) value;
    }

    /** A JSON integer; org.json parses those as Integer or Long, and anything else is refused. */
    private static long whole(JSONObject object, String name) throws Failure {
        Object value = object.opt(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) throw new Failure(FIELDS);
        return ((Number) value).longValue();
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException missing) {
            throw new IllegalStateException(missing);
        }
    }

    private UpdateManifest() {}
}
