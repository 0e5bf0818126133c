/*
 * Tests sending subscriptions from a phone screen to a TV screen in one process: the TV shows a QR
 * receive code, the test decodes it from the drawn bitmap, and hands it to the phone as if its
 * scanner activity had returned it. The phone then connects to the host and port in the code and
 * sends a sealed frame, and both screens report the result. The other tests call TransferClient,
 * TransferFrame and TransferCode directly to check refusals: wrong keys, damaged frames, bad
 * payloads and codes that fail to parse. tearDown cancels any receive left open.
 */
package com.ixdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.RGBLuminanceSource;
import com.ixdaza.stubs.FileServer;
import com.ixdaza.stubs.Host;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.List;

import javax.net.SocketFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs inside stubs/netns, whose loopback holds the Wi-Fi address 192.168.77.2 given to the host. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    /**
     * Root of the served directory the phone's subscription is fetched from.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The TV's receive code advertises this address, and the phone's network checks compare
        // against it.
        Host.wifi(context, "192.168.77.2/24");
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        // Granted up front, so the send button goes straight to the scanner activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        server = Ui.serve(folder.getRoot());
    }

    @After
    public void tearDown() {
        // Ends any receive a test left open before the file server closes.
        TransferReceiver.cancel();
        server.close();
    }

    /** A TV showing its receive code; returns the code as the phone's camera reads it. */
    private static String showCode(Activity tv) {
        Ui.click(tv, "Серверы");
        Ui.click(tv, "Принять с телефона");
        // The code image is the first bitmap ImageView in the window; its pixels are copied row by
        // row into an ARGB array.
        Bitmap image = ((BitmapDrawable) qr(tv.getWindow().getDecorView()).getDrawable()).getBitmap();
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // RGBLuminanceSource turns the pixels into grey levels, which QrCodes.decode reads back as
        // the code text.
        return QrCodes.decode(new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels));
    }

    private static ImageView qr(View view) {
        // Depth-first: a bitmap ImageView is returned at once, otherwise children are searched in
        // order and the first match wins; null when none holds one.
        if (view instanceof ImageView image && image.getDrawable() instanceof BitmapDrawable) return image;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                ImageView found = qr(group.getChildAt(index));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The phone presses "Отправить на ТВ", which opens its camera. */
    private static Intent openScanner(Activity phone) {
        Ui.click(phone, "Серверы");
        Ui.click(phone, "Отправить на ТВ");
        // The scanner is started for a result, so the test later answers that same intent through
        // receiveResult.
        Intent scanner = shadowOf(phone).getNextStartedActivityForResult().intent;
        assertEquals(QrScanActivity.class.getName(), scanner.getComponent().getClassName());
        return scanner;
    }

    private static void scanned(Activity phone, Intent scanner, String text) {
        // Delivers text as the scanner's successful result, as if the camera had read it.
        shadowOf(phone).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(QrScanActivity.EXTRA_TEXT, text));
    }

    @Test
    public void phoneSendsItsSubscriptionsToTheTv() throws Exception {
        // The phone already holds one subscription, so the TV should report 1 из 1.
        MainActivity phone = MainActivityTest.withSubscription(server, folder.getRoot());
        Intent scanner = openScanner(phone);
        MainActivity tv = Robolectric.buildActivity(MainActivity.class).setup().get();
        String code = showCode(tv);
        // The code carries version 1, the host's Wi-Fi address and a port, followed by further
        // fields such as the key.
        assertTrue(code, code.startsWith("ixdaza://receive?v=1&h=192.168.77.2&p="));
        assertTrue(Ui.shows(tv, "Адрес: 192.168.77.2"));

        scanned(phone, scanner, code);
        Ui.awaitText(phone, "Подписки отправлены на");
        Ui.awaitText(tv, "добавлено подписок: 1 из 1.");

        // The code is spent: a second send finds nobody listening.
        scanned(phone, openScanner(phone), code);
        Ui.awaitText(phone, "Не удалось соединиться с");
    }

    @Test
    public void sendRefusalsReachTheScreen() throws Exception {
        MainActivity phone = MainActivityTest.withSubscription(server, folder.getRoot());
        Intent scanner = openScanner(phone);
        MainActivity tv = Robolectric.buildActivity(MainActivity.class).setup().get();
        String code = showCode(tv);
        // Replacing the key with 43 A characters keeps the code parseable, so the TV receives a
        // frame it cannot open and the phone is told the code is outdated.
        scanned(phone, scanner, code.replaceFirst("k=[^&]+", "k=" + "A".repeat(43)));
        Ui.awaitText(phone, "не приняло подписку: код устарел");
        // After the TV cancels, the remaining refusals all come from the phone's side.
        Ui.click(tv, "Отменить приём");

        // A host outside the local network is refused.
        scanned(phone, openScanner(phone), code.replace("h=192.168.77.2", "h=198.51.100.7"));
        Ui.awaitText(phone, "Код указывает не на устройство в локальной сети.");

        // A cancelled scan shows the scanner's own error text.
        shadowOf(phone).receiveResult(openScanner(phone), Activity.RESULT_CANCELED,
                new Intent().putExtra(QrScanActivity.EXTRA_ERROR, "Нет доступа к камере."));
        Ui.awaitText(phone, "Нет доступа к камере.");

        // Moving the phone to an address outside the code's network makes the send ask for the
        // same Wi-Fi.
        Host.wifi(context, "100.64.0.2/24");
        scanned(phone, openScanner(phone), code);
        Ui.awaitText(phone, "Подключите телефон к той же Wi-Fi сети");
    }

    @Test
    public void tooManyWrongFramesEndTheReceive() throws Exception {
        MainActivity tv = Robolectric.buildActivity(MainActivity.class).setup().get();
        TransferCode code = TransferCode.parse(showCode(tv));
        // Same host, port and name with a replaced key, so each frame reaches the TV and is
        // rejected there.
        TransferCode wrong = new TransferCode(code.host, code.port, new byte[32], code.name);
        byte[] payload = TransferFrame.payload("Телефон", List.of(new TransferFrame.Subscription("https://subs.example.test/a", "")));
        // MAX_REJECTED failed sends end the receive, and the TV asks for a new code.
        for (int attempt = 0; attempt < TransferServer.MAX_REJECTED; attempt++) {
            assertThrows(TransferClient.Failure.class, () -> TransferClient.send(
                    wrong, payload, SocketFactory.getDefault(), 2_000, 2_000, new SecureRandom()));
        }
        Ui.awaitText(tv, "Слишком много неудачных попыток. Покажите новый код.");
    }

    @Test
    public void framesAndCodesAreRefused() throws Exception {
        byte[] key = new byte[32];
        // Seals a small JSON body with one key; opening it with a key that differs in one byte
        // must fail with the message for an outdated or foreign code.
        byte[] sealed = TransferFrame.seal(key, "{}".getBytes(StandardCharsets.UTF_8), new byte[12]);
        TransferFrame.Invalid wrongKey = assertThrows(TransferFrame.Invalid.class,
                () -> TransferFrame.open(otherKey(), stream(sealed)));
        assertEquals("Передача не расшифровалась: код устарел или чужой.", wrongKey.getMessage());
        // Changing the first byte of the sealed frame is refused as well.
        sealed[0] = 'X';
        assertThrows(TransferFrame.Invalid.class, () -> TransferFrame.open(key, stream(sealed)));

        // Each payload breaks one rule: version 2, no subscriptions, a plain-HTTP address, or
        // eleven subscriptions.
        for (String payload : new String[]{
                "{\"v\":2,\"subscriptions\":[{\"url\":\"https://a.example/s\"}]}",
                "{\"v\":1,\"subscriptions\":[]}",
                "{\"v\":1,\"subscriptions\":[{\"url\":\"http://a.example/s\"}]}",
                "{\"v\":1,\"subscriptions\":" + Collections.nCopies(11, "{\"url\":\"https://a.example/s\"}") + "}"}) {
            assertThrows(payload, TransferFrame.Invalid.class,
                    () -> TransferFrame.parsePayload(payload.getBytes(StandardCharsets.UTF_8)));
        }
        // A well-formed code for a private address on port 40000 parses back to the same port;
        // each variant below changes one thing in it.
        String valid = new TransferCode(new byte[]{(byte) 192, (byte) 168, 1, 5}, 40000, key, "ТВ").format();
        assertEquals(40000, TransferCode.parse(valid).port);
        // Refused: a foreign scheme and host, version 2, port 80, a public host, a short key, and
        // a second h parameter.
        for (String code : new String[]{
                "https://example.com/?v=1",
                valid.replace("v=1", "v=2"),
                valid.replace("p=40000", "p=80"),
                valid.replace("h=192.168.1.5", "h=8.8.8.8"),
                valid.replaceFirst("k=[^&]+", "k=AAAA"),
                valid + "&h=10.0.0.1"}) {
            assertThrows(code, TransferCode.Invalid.class, () -> TransferCode.parse(code));
        }
    }

    private static byte[] otherKey() {
        // Same length as the sealing key, with a different first byte.
        byte[] key = new byte[32];
        key[0] = 1;
        return key;
    }

    private static DataInputStream stream(byte[] bytes) {
        return new DataInputStream(new ByteArrayInputStream(bytes));
    }
}
