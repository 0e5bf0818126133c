/*
 * Drives the servers screen through Robolectric against a local file server whose files are served
 * as subscription responses, then checks both what the screen shows and what AppStore's snapshot
 * and settings hold. Each test writes its served files under the temporary folder, opens
 * MainActivity on the servers tab and adds subscriptions by typing their address, so the store is
 * filled by the same path a user takes. The helpers read the store's JSON back: subscriptions()
 * and servers(i) index into the snapshot, and awaitChecked() waits until no server check is
 * running. setUp switches automatic checks after a refresh off, so a test that wants them turns
 * them on itself.
 */
package com.ixdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdaza.stubs.FileServer;
import com.ixdaza.stubs.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The servers screen (jobs 1-5 and 16) against the stub subscription service and servers. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
    /**
     * The text by which Ui.type picks the address field, and the two messages the add button gives
     * for a saved subscription and for a refused address.
     */
    private static final String FIELD = "https://… ссылка на подписку", ADDED = "Подписка добавлена.",
            NOT_HTTPS = "Нужна HTTPS-ссылка без логина, пароля и фрагмента после #.";
    /**
     * Its root is the served directory, and JUnit gives each test a fresh one, so files written by
     * one test never reach another.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private AppStore store;
    private FileServer server;
    private File root;
    /**
     * Handle of the Wi-Fi network made in setUp; each check records the network it ran on as
     * pingNetwork, and the check test compares the two.
     */
    private long network;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Gives the app a Wi-Fi network with a local address, so checks have a network to run on
        // and a handle to record.
        network = Host.wifi(context, "192.168.77.2/24").getNetworkHandle();
        Host.vpnConsent(true);
        // A touchscreen makes the app use its phone layout; the TV test turns it off again.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        root = folder.getRoot();
        // Every file written under root is served by this server, and url(name) addresses it by
        // file name.
        server = Ui.serve(root);
        store = AppStore.get(context);
        store.settings(new JSONObject().put("pingAfterRefresh", false)); // checks run when a test asks
        links("");
        // The .headers file holds the headers sent with links: title and announcement are Base64
        // text, and the usage line adds upload and download, 1,000,000,000 + 2,000,000,000 =
        // 3,000,000,000 bytes of 10,000,000,000, which the card shows as 3,0 из 10,0 ГБ.
        Ui.write(root, "links.headers", "profile-title: base64:" + b64("Основная")
                + "\nsubscription-userinfo: upload=1000000000; download=2000000000; total=10000000000; expire=1893499200"
                + "\nannounce: base64:" + b64("Продлите до пятницы"));
        // "packed": Base64 of an Xray JSON config with one live server.
        Ui.write(root, "packed", b64("{\"remarks\":\"\uD83C\uDDEB\uD83C\uDDEE Helsinki\",\"outbounds\":[{\"protocol\":\"vless\","
                + "\"settings\":{\"vnext\":[{\"address\":\"vpn1.example.test\",\"port\":" + server.port()
                + ",\"users\":[{\"id\":\"" + uuid(3) + "\",\"encryption\":\"none\"}]}]}}]}"));
    }

    @After
    public void tearDown() {
        // Releases the port so it is not held past the test.
        server.close();
    }

    /** "links": a dead server (vpn2, closed port 9) before a live one (vpn1), then more. */
    private void links(String more) throws Exception {
        // Tests rely on this order: index 1 is Berlin, so servers(0).optJSONObject(1) reads the
        // live server, and index 0 is the row expected to show as not answering. Callers pass more
        // with its own leading newline, or an empty string.
        Ui.write(root, "links", Ui.vless(uuid(1), "vpn2.example.test", 9, "%F0%9F%87%B3%F0%9F%87%B1%20vpn2.example.test")
                + "\n" + Ui.vless(uuid(2), "vpn1.example.test", server.port(),
                "%F0%9F%87%A9%F0%9F%87%AA%20Berlin%20vpn1.example.test") + more);
    }

    /** The served list gains a live server named Riga. */
    private void addRiga() throws Exception {
        // Changes only the served file; the app sees Riga after its next refresh, and the list
        // then holds three servers.
        links("\n" + Ui.vless(uuid(4), "vpn1.example.test", server.port(), "Riga"));
    }

    private static String uuid(int n) {
        // Only a single digit n keeps the last group at twelve digits: uuid(3) ends in
        // 000000000003, while n = 10 would make it thirteen.
        return "1a2b3c4d-0000-4000-8000-00000000000" + n;
    }

    private static String b64(String text) {
        // Encodes the UTF-8 bytes, so the Cyrillic titles and the emoji survive the Base64 text
        // the headers and the packed file rely on.
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private String url(String name) {
        // The port is the file server's, so name picks which file under root answers; the scheme
        // is HTTPS because the add button refuses anything else.
        return "https://subs.example.test:" + server.port() + "/" + name;
    }

    /** Starts the app on its servers screen and adds the named subscriptions there. */
    private MainActivity open(String... names) throws Exception {
        // setup() carries the activity through create, start and resume, so its views exist before
        // the first click.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(activity, "Серверы");
        // Each add waits for the success message, so callers get a screen whose subscriptions are
        // already saved.
        for (String name : names) add(activity, name, ADDED);
        return activity;
    }

    private void add(MainActivity activity, String name, String result) throws Exception {
        Ui.type(activity, FIELD, url(name));
        Ui.click(activity, "Добавить");
        // Waiting for the expected message also makes the caller wait until the fetch behind the
        // click has ended.
        Ui.awaitText(activity, result);
    }

    private void awaitChecked() throws Exception {
        // The store lists the servers under check in pinging; an empty array means no check is
        // running.
        Ui.await("check end", () -> store.snapshot().optJSONArray("pinging").length() == 0);
    }

    /** The ping text beside the server row named name. */
    private static String ping(MainActivity activity, String name) {
        // Lets pending main-thread work run first, so the row shows the latest ping text.
        Ui.idle();
        // The row is the parent of the view whose text is name; its second child holds the ping
        // text, such as a time in мс, Не отвечает, or — before any check.
        ViewGroup row = (ViewGroup) Ui.find(activity.getWindow().getDecorView(), name).getParent();
        return ((TextView) row.getChildAt(1)).getText().toString();
    }

    /** Whether both rows are on screen, first above second. */
    private static boolean above(MainActivity activity, String first, String second) {
        Ui.idle();
        List<String> texts = Ui.texts(activity);
        // indexOf gives -1 for a missing text, so the first test rejects a missing first row and
        // the comparison rejects a missing second: first at 3 and second absent gives 3 < -1,
        // false.
        return texts.indexOf(first) >= 0 && texts.indexOf(first) < texts.indexOf(second);
    }

    private JSONArray subscriptions() {
        return store.snapshot().optJSONArray("subscriptions");
    }

    private JSONArray servers(int subscription) {
        // An index past the end makes optJSONObject return null and the chained call throw, so
        // tests only ask for subscriptions they have added.
        return subscriptions().optJSONObject(subscription).optJSONArray("servers");
    }

    @Test
    public void addsALinkListAndABase64JsonSubscription() throws Exception {
        MainActivity activity = open();
        add(activity, "links", ADDED);
        add(activity, "packed", ADDED);
        // The header title, the packed subscription's title, the first server under its country
        // name with the selection mark, and both live server names must all be listed.
        for (String shown : new String[]{"Основная", "VPN-подписка", "● Нидерланды", "Berlin", "Helsinki"}) {
            assertTrue(shown, Ui.texts(activity).contains(shown));
        }
        // The card joins usage, expiry and announcement on three lines; the usage line is the sum
        // traced in setUp.
        assertTrue(Ui.shows(activity, "Трафик: 3,0 из 10,0 ГБ\nДействует до 01.01.2030\nПродлите до пятницы"));
        // Host names stay hidden: no visible text contains them.
        assertFalse(Ui.shows(activity, "example.test"));
        assertEquals(2, subscriptions().length());
    }

    @Test
    public void addShowsTheCodesErrorsAndUpdatesAKnownLink() throws Exception {
        Ui.write(root, "page", "<!doctype html><html><body>Вход</body></html>");
        Ui.write(root, "limited", "x");
        Ui.write(root, "limited.headers", "x-hwid-limit: true");
        MainActivity activity = open();
        // An empty field is refused with the same message as a plain-HTTP address.
        Ui.click(activity, "Добавить");
        Ui.awaitText(activity, NOT_HTTPS);
        Ui.type(activity, FIELD, "http://subs.example.test:" + server.port() + "/links");
        Ui.click(activity, "Добавить");
        Ui.awaitText(activity, NOT_HTTPS);
        // An HTML body and a device-limit header each get their own message, and neither saves
        // anything, as the count of zero below checks.
        add(activity, "page", "Сервис вернул веб-страницу вместо Xray-подписки.");
        add(activity, "limited", "Достигнут лимит устройств подписки.");
        assertEquals(0, subscriptions().length());
        add(activity, "links", ADDED);
        // Adding an address already saved updates that subscription instead of adding a second, so
        // the count stays at one.
        add(activity, "links", "Подписка обновлена.");
        assertEquals(1, subscriptions().length());
    }

    @Test
    public void refreshButtonFetchesTheChangedList() throws Exception {
        MainActivity activity = open("links");
        addRiga();
        // The served file changed after the add, so Riga only appears once this refresh has
        // fetched it.
        Ui.click(activity, "Обновить");
        Ui.awaitText(activity, "Riga");
        assertEquals("—", ping(activity, "Berlin")); // pingAfterRefresh off: nothing checked
    }

    @Test
    public void startRefreshesDueSubscriptionsAndChecksThem() throws Exception {
        store.settings(new JSONObject().put("pingAfterRefresh", true));
        // Saving a fetched subscription with an old importedAt makes it due, so opening the app
        // refreshes it without a click; with pingAfterRefresh on, that refresh then checks the
        // servers.
        store.subscription(SubscriptionClient.fetch(url("links"), store.hwid()).put("importedAt", "2020-01-01T00:00:00Z"));
        addRiga();
        MainActivity activity = open();
        Ui.awaitText(activity, "Riga");
        // Index 1 is Berlin, the live server; its pingMs stays null until the check stores a
        // result.
        Ui.await("pings", () -> !servers(0).optJSONObject(1).isNull("pingMs"));
        // A live server shows its time as digits followed by мс.
        assertTrue(ping(activity, "Berlin").matches("\\d+ мс"));
    }

    @Test
    public void aRefreshEndingAfterTheScreenClosedStartsNoCheck() throws Exception {
        store.settings(new JSONObject().put("pingAfterRefresh", true));
        store.subscription(SubscriptionClient.fetch(url("links"), store.hwid()));
        addRiga();
        // Kept as a controller so the test can destroy the activity while its refresh is still in
        // flight.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        Ui.click(screen.get(), "Серверы");
        synchronized (store) { // the refresh cannot save until the screen is gone, as on a rotation
            Ui.click(screen.get(), "Обновить");
            screen.pause().stop().destroy();
        }
        // Once the lock is released the refresh saves the list with Riga, three servers in all.
        Ui.await("refreshed", () -> servers(0).length() == 3);
        // Leaves time for work posted by the refresh to begin before awaitChecked looks at the
        // pinging list.
        Thread.sleep(200);
        awaitChecked(); // runs the check the refresh posted
    }

    @Test
    public void removeAndCollapseASubscription() throws Exception {
        MainActivity activity = open("links", "packed");
        // Удалить acts on the first card, the links subscription, leaving only the packed one.
        Ui.click(activity, "Удалить");
        assertFalse(Ui.shows(activity, "Основная"));
        assertEquals(1, subscriptions().length());
        // Helsinki, the remaining subscription's server, now carries the selection mark.
        assertTrue(Ui.texts(activity).contains("● Helsinki"));
        String id = subscriptions().optJSONObject(0).optString("id");
        Ui.click(activity, "Свернуть");
        // Collapsing stores the subscription's id in the collapsed setting, here a one-element
        // array, and hides its servers; expanding removes the id again.
        assertEquals(new JSONArray().put(id).toString(), store.settings().optJSONArray("collapsed").toString());
        assertFalse(Ui.shows(activity, "Helsinki"));
        Ui.click(activity, "Развернуть");
        assertEquals(0, store.settings().optJSONArray("collapsed").length());
        assertTrue(Ui.shows(activity, "Helsinki"));
    }

    @Test
    public void checkMeasuresThroughTheCoreAndByTcp() throws Exception {
        // A name stubs/hosts lacks tells the probes apart: the core's lookup fails, TCP's reads as down.
        links("\n" + Ui.vless(uuid(6), "nowhere.example.test", 443, "Oslo"));
        MainActivity activity = open("links");
        for (String method : new String[]{"real", "tcp"}) {
            // Each round switches the method through settings before pressing Проверить, so both
            // probes run against the same three servers.
            store.settings(new JSONObject().put("pingMethod", method));
            Ui.click(activity, "Проверить");
            // Waiting until the first server carries the new method keeps this round from reading
            // results the previous round left.
            Ui.await(method, () -> method.equals(servers(0).optJSONObject(0).optString("pingMethod")));
            awaitChecked();
            for (int index = 0; index < 3; index++) { // what AppStore.pings got landed in the snapshot
                assertEquals(method, servers(0).optJSONObject(index).optString("pingMethod"));
                // Every result records the network handle saved in setUp.
                assertEquals(network, servers(0).optJSONObject(index).optLong("pingNetwork"));
            }
            assertEquals(servers(0).optJSONObject(1).optLong("pingMs") + " мс", ping(activity, "Berlin"));
            // The server on closed port 9 answers neither probe.
            assertEquals("Не отвечает", ping(activity, "● Нидерланды"));
            assertEquals(method.equals("real") ? "Адрес не найден" : "Не отвечает", ping(activity, "Oslo"));
        }
    }

    @Test
    public void failuresLeaveTheListAsItWas() throws Exception {
        MainActivity activity = open("links");
        String id = subscriptions().optJSONObject(0).optString("id");
        // Removing the served file makes the next refresh fail, and the saved list must stay
        // untouched.
        new File(root, "links").delete();
        Ui.click(activity, "Обновить");
        Ui.awaitText(activity, "Подписка не найдена или недоступна для этого устройства.");
        // Marking a check as running through the store makes the delete button refuse with a
        // message; endPing clears the mark before the next step.
        store.startPing(id);
        Ui.click(activity, "Удалить");
        assertTrue(Ui.shows(activity, "Дождитесь окончания проверки серверов."));
        store.endPing(id);
        // With no networks left the check reports no internet connection, and the list still holds
        // its two servers afterwards.
        shadowOf(context.getSystemService(ConnectivityManager.class)).clearAllNetworks();
        Ui.click(activity, "Проверить");
        Ui.awaitText(activity, "Нет доступного подключения к интернету.");
        awaitChecked();
        assertEquals(2, servers(0).length());
    }

    @Test
    public void choosingAServerSelectsItAndSwitchesWhileConnected() throws Exception {
        MainActivity activity = open("links", "packed");
        Ui.click(activity, "Berlin");
        // While disconnected a tap only selects the server and starts no service, so nextService
        // stays null.
        assertEquals(servers(0).optJSONObject(1).optString("id"), store.selectedServer().optString("id"));
        assertTrue(Ui.texts(activity).contains("● Berlin"));
        assertNull(Ui.nextService());
        // The service is started by hand with START, and the start ids 1, 2 and 3 keep each
        // delivered intent distinct.
        ServiceController<IxdaZaService> service = Robolectric.buildService(IxdaZaService.class,
                new Intent(context, IxdaZaService.class).setAction(IxdaZaService.START)).create();
        service.startCommand(0, 1);
        Ui.await("connected", () -> "connected".equals(Ui.status()));
        Ui.click(activity, "Helsinki");
        // While connected, picking another server sends a SWITCH intent to the service; the test
        // delivers it itself.
        Intent change = Ui.nextService();
        assertEquals(IxdaZaService.SWITCH, change.getAction());
        service.withIntent(change).startCommand(0, 2);
        Ui.await("switched", () -> store.snapshot().optJSONObject("connection").optString("message").startsWith("Сервер переключён"));
        // Helsinki is the first server of the second subscription.
        assertEquals(servers(1).optJSONObject(0).optString("id"), store.selectedServer().optString("id"));
        Ui.click(activity, "● Helsinki");
        // Tapping the server already selected sends nothing.
        assertNull(Ui.nextService());
        service.withIntent(new Intent(context, IxdaZaService.class).setAction(IxdaZaService.STOP)).startCommand(0, 3);
        Ui.await("disconnected", () -> "disconnected".equals(Ui.status()));
    }

    @Test
    public void tvLayoutShowsOneSubscriptionWithServersByPing() throws Exception {
        // Without a touchscreen the app uses its TV layout, which shows one subscription at a
        // time.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, false);
        MainActivity activity = open("links", "packed");
        assertFalse(Ui.shows(activity, "Helsinki"));
        // Before any check the rows keep the list's order, the unanswering server first.
        assertTrue(above(activity, "● Нидерланды", "Berlin"));
        Ui.click(activity, "Проверить");
        Ui.await("pings", () -> !servers(0).optJSONObject(1).isNull("pingMs"));
        // After the check the live Berlin sits above the unanswering server, so rows are sorted by
        // ping.
        assertTrue(above(activity, "Berlin", "● Нидерланды"));
        // Tapping a subscription's title switches the shown subscription to that one.
        Ui.click(activity, "VPN-подписка");
        assertTrue(Ui.shows(activity, "Helsinki"));
        assertFalse(Ui.shows(activity, "Berlin"));
    }
}
