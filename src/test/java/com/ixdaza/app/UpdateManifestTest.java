/*
 * Tests UpdateManifest's update-feed checks against feeds built by the UpdateSigner stub, using
 * the public key read from the app's src/main/assets/update-config.json. verify must accept a
 * signed manifest and refuse it after a payload change or with a wrong channel or package, plain
 * HTTP, another signer, or a bad size or hash. copyVerified must copy a download only while the
 * size, SHA-256 and deadline hold. The other tests cover the newer-version rule, the archive
 * checks and same-origin redirects. Refusals are matched on a fragment of the Russian failure
 * message, so changing that wording breaks these tests.
 */
package com.ixdaza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ixdaza.app.UpdateManifest.Failure;
import com.ixdaza.app.UpdateManifest.Release;
import com.ixdaza.stubs.UpdateSigner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

/** Plain JUnit: org.json comes from android-all as real code. */
public class UpdateManifestTest {
    /**
     * 64 hex digits, the length of a SHA-256 in hex. It serves both as the signer written into the
     * manifest and as the signer verify expects.
     */
    private static final String SIGNER = "ab".repeat(32);
    /**
     * Port 8443 matters: the redirect test treats the same host without this port as another
     * server.
     */
    private static final URI FEED = URI.create("https://updates.example.test:8443/latest.json");
    private static final String APK_URL = "https://updates.example.test:8443/app.apk";
    private static final byte[] APK = "not really an apk".getBytes(StandardCharsets.UTF_8);

    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private File apk;
    /** The key the app ships, so these tests also prove it pairs with the publisher's stub key. */
    private String key;

    @Before public void setUp() throws Exception {
        apk = folder.newFile("app.apk");
        Files.write(apk.toPath(), APK);
        // The path is relative to the working directory, so the test must run from the project
        // folder.
        key = new JSONObject(Files.readString(new File("src/main/assets/update-config.json").toPath())).getString("publicKeySpkiBase64");
    }

    private JSONObject manifest() throws Exception {
        return new JSONObject(UpdateSigner.manifest(apk, "0.2.8", 28, APK_URL, SIGNER));
    }

    private Release verify(JSONObject manifest) throws Exception {
        // The edited manifest is signed again, so each refusal below comes from the changed field
        // and not from a broken signature.
        return UpdateManifest.verify(UpdateSigner.sign(manifest.toString().getBytes(StandardCharsets.UTF_8)), key, "stable", FEED, SIGNER);
    }

    private static void refused(String fragment, ThrowingRunnable call) {
        Failure failure = assertThrows(Failure.class, call);
        assertTrue(failure.getMessage(), failure.getMessage().contains(fragment));
    }

    @Test public void verifyAcceptsTheSignedFeed() throws Exception {
        Release release = UpdateManifest.verify(UpdateSigner.signedFeed(apk, "0.2.8", 28, APK_URL, SIGNER), key, "stable", FEED, SIGNER);
        assertEquals("0.2.8", release.version);
        assertEquals(28, release.versionCode);
        assertEquals(URI.create(APK_URL), release.url);
        assertEquals(APK.length, release.size);
        assertEquals(UpdateManifest.hex(MessageDigest.getInstance("SHA-256").digest(APK)), release.sha256);
        // A relative url is resolved against the feed's address.
        assertEquals(URI.create(APK_URL), verify(manifest().put("url", "app.apk")).url);
    }

    @Test public void verifyRefusesForgedOrForeignFeeds() throws Exception {
        JSONObject signed = new JSONObject(new String(UpdateSigner.signedFeed(apk, "0.2.8", 28, APK_URL, SIGNER), StandardCharsets.UTF_8));
        String payload = new String(Base64.getDecoder().decode(signed.getString("payload")), StandardCharsets.UTF_8);
        // Replaces ":28," (the 28 given to the signer) with ":29," inside the base64 payload but
        // keeps the old signature, so only the signature check can reject the result.
        signed.put("payload", Base64.getEncoder().encodeToString(payload.replace(":28,", ":29,").getBytes(StandardCharsets.UTF_8)));
        byte[] tampered = signed.toString().getBytes(StandardCharsets.UTF_8);
        refused("Подпись", () -> UpdateManifest.verify(tampered, key, "stable", FEED, SIGNER));

        refused("канала", () -> verify(manifest().put("channel", "beta")));
        refused("приложения", () -> verify(manifest().put("packageName", "com.example.other")));
        refused("HTTPS", () -> verify(manifest().put("url", "http://updates.example.test/app.apk")));
        refused("издателем", () -> verify(manifest().put("signer", "cd".repeat(32))));
        refused("некорректные", () -> verify(manifest().put("size", 0)));
        refused("некорректные", () -> verify(manifest().put("sha256", "xyz")));
    }

    @Test public void copyVerifiedRefusesWrongSizeHashOrLateness() throws Exception {
        String sha = UpdateManifest.hex(MessageDigest.getInstance("SHA-256").digest(APK));
        // The deadline is one minute ahead on the nanoTime clock, far enough away not to fire. The
        // lateness case below passes a deadline already in the past.
        long far = System.nanoTime() + 60_000_000_000L;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Holds the last progress call. After a full copy of the 17-byte body it must be (17, 17),
        // with done equal to total.
        long[] last = new long[2];
        UpdateManifest.copyVerified(new ByteArrayInputStream(APK), out, APK.length, sha, far, (done, total) -> { last[0] = done; last[1] = total; });
        assertArrayEquals(APK, out.toByteArray());
        assertArrayEquals(new long[] {APK.length, APK.length}, last);

        ByteArrayOutputStream capped = new ByteArrayOutputStream();
        refused("Размер", () -> UpdateManifest.copyVerified(new ByteArrayInputStream(APK), capped, APK.length - 1, sha, far, null));
        // With the declared size one byte short, the copy must stop at the cap and not write the
        // whole stream before checking.
        assertTrue("bytes past the signed size were written", capped.size() < APK.length);
        // A stream that ends before the declared size is refused as well.
        refused("Размер", () -> UpdateManifest.copyVerified(new ByteArrayInputStream(APK), new ByteArrayOutputStream(), APK.length + 1, sha, far, null));
        refused("сумма", () -> UpdateManifest.copyVerified(new ByteArrayInputStream(APK), new ByteArrayOutputStream(), APK.length, "0".repeat(64), far, null));
        refused("Время", () -> UpdateManifest.copyVerified(new ByteArrayInputStream(APK), new ByteArrayOutputStream(), APK.length, sha, System.nanoTime() - 1, null));
    }

    @Test public void onlyANewerVersionIsTaken() {
        // Only the version name and versionCode matter to these checks; the other fields just fill
        // the record.
        Release release = new Release("0.2.8", 28, URI.create(APK_URL), 1, "00".repeat(32));
        // A newer release needs a higher versionCode (28 > 27) and a different version name. An
        // equal code, a lower installed code or the same name 0.2.8 each count as not newer.
        assertTrue(release.newerThan(27, "0.2.7"));
        assertFalse(release.newerThan(28, "0.2.7"));
        assertFalse(release.newerThan(29, "0.2.9"));
        assertFalse(release.newerThan(27, "0.2.8"));
        refused("не новее", () -> release.requireNewer(28, "0.2.8"));
    }

    @Test public void validateArchiveRefusesOtherSignerAndDebuggable() throws Exception {
        Release release = new Release("0.2.8", 28, URI.create(APK_URL), 1, "00".repeat(32));
        // Matching values with the debuggable flag off pass. The two refusals below change only
        // the signer digest or only set the debuggable flag.
        UpdateManifest.validateArchive(release, "com.ixdaza.app", "0.2.8", 28, false, SIGNER, SIGNER);
        refused("издателем", () -> UpdateManifest.validateArchive(release, "com.ixdaza.app", "0.2.8", 28, false, "cd".repeat(32), SIGNER));
        refused("отладочной", () -> UpdateManifest.validateArchive(release, "com.ixdaza.app", "0.2.8", 28, true, SIGNER, SIGNER));
    }

    @Test public void redirectStaysOnTheOwnersHttpsOrigin() throws Exception {
        URI apkUri = URI.create(APK_URL);
        assertEquals(URI.create("https://updates.example.test:8443/files/app.apk"), UpdateManifest.redirect(apkUri, apkUri, "files/app.apk", 3));
        refused("другой сервер", () -> UpdateManifest.redirect(apkUri, apkUri, "https://elsewhere.example.test:8443/app.apk", 0));
        // The same host without a port means the default 443, which is a different origin from
        // :8443.
        refused("другой сервер", () -> UpdateManifest.redirect(apkUri, apkUri, "https://updates.example.test/app.apk", 0));
        refused("HTTPS", () -> UpdateManifest.redirect(apkUri, apkUri, "http://updates.example.test:8443/app.apk", 0));
        refused("слишком много", () -> UpdateManifest.redirect(apkUri, apkUri, "app.apk", 4));
    }
}
