/*
 * Robolectric tests for connecting and disconnecting through MainActivity and IxdaZaService, with
 * a local file server serving the subscription and answering as the VPN server. withSubscription
 * drives the screens as a user would and is shared with AppsTest; awaitConnected builds a service,
 * delivers one command and waits for the connected status. Commands reach the service only when a
 * test delivers them: the intent the activity queued, an always-on intent, a notification action,
 * or direct onStartCommand calls with rising start ids.
 */
package com.ixdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;

import com.ixdaza.stubs.FileServer;
import com.ixdaza.stubs.Host;
import com.ixdaza.stubs.VpnBuilderShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Context context;
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Host.wifi(context, "192.168.77.2/24");
        Host.vpnConsent(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        server = Ui.serve(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /** Starts the app and adds a subscription with one server that answers, as a user does. */
    static MainActivity withSubscription(FileServer server, java.io.File root) throws Exception {
        // The file is named sub in the served folder, matching the /sub path typed below, and its
        // single vless link uses the same server port; its name fragment is percent-encoded.
        Ui.write(root, "sub", Ui.vless("0f8d9a8e-4b7e-4c1a-9c1e-3f6b2d7a9e01", "vpn1.example.test", server.port(),
                "%F0%9F%87%A9%F0%9F%87%AA%20Berlin%20vpn1.example.test"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(activity, "Серверы");
        Ui.type(activity, "https://… ссылка на подписку", "https://subs.example.test:" + server.port() + "/sub");
        Ui.click(activity, "Добавить");
        // The helper waits for the confirmation rather than checking once, then returns to the
        // main screen.
        Ui.awaitText(activity, "Подписка добавлена.");
        Ui.click(activity, "Главная");
        return activity;
    }

    private static ServiceController<IxdaZaService> awaitConnected(Intent start) throws Exception {
        ServiceController<IxdaZaService> service = Robolectric.buildService(IxdaZaService.class, start).create();
        // Flags 0 and start id 1 make this the first command the service receives; later commands
        // in a test use ids 2 and 3.
        service.startCommand(0, 1);
        Ui.await("connected", () -> "connected".equals(Ui.status()));
        return service;
    }

    @Test
    public void connectsThroughTheServiceAndDisconnectsWithTheButton() throws Exception {
        MainActivity activity = withSubscription(server, folder.getRoot());
        assertTrue(Ui.shows(activity, "Сервер: Berlin"));

        Ui.click(activity, "Подключить");
        Intent start = Ui.nextService();
        assertEquals(IxdaZaService.START, start.getAction());
        ServiceController<IxdaZaService> service = awaitConnected(start);
        Ui.awaitText(activity, "VPN подключён");
        // Exactly one VPN interface has been established at this point.
        assertEquals(1, VpnBuilderShadow.established());

        Ui.click(activity, "Отключить");
        Intent stop = Ui.nextService();
        assertEquals(IxdaZaService.STOP, stop.getAction());
        // The STOP intent goes to the same service instance as a second command with start id 2.
        service.withIntent(stop).startCommand(0, 2);
        Ui.await("disconnected", () -> "disconnected".equals(Ui.status()));
        Ui.awaitText(activity, "VPN отключён. Обычное подключение восстановлено.");
        // The connection log still holds the core start entry after the disconnect.
        Ui.click(activity, "Журнал подключения");
        assertTrue(Ui.shows(activity, "Ядро запущено"));
    }

    @Test
    public void alwaysOnStartConnectsAndTheNotificationDisconnects() throws Exception {
        withSubscription(server, folder.getRoot());
        // The always-on path starts the service with the VpnService.SERVICE_INTERFACE action
        // instead of START, and the test expects it to connect the same way.
        ServiceController<IxdaZaService> service = awaitConnected(new Intent(VpnService.SERVICE_INTERFACE));

        // The first posted notification must carry a first action titled Отключить, whose pending
        // intent's saved intent is replayed below as the stop command.
        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("Отключить", shown.actions[0].title.toString());
        Intent stop = shadowOf(shown.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        Ui.await("disconnected", () -> "disconnected".equals(Ui.status()));
    }

    @Test
    public void startRightAfterStopCancelsTheTeardown() throws Exception {
        withSubscription(server, folder.getRoot());
        ServiceController<IxdaZaService> service = awaitConnected(
                new Intent(context, IxdaZaService.class).setAction(IxdaZaService.START));
        // Both commands arrive before the queued teardown reaches the main thread.
        service.get().onStartCommand(new Intent(context, IxdaZaService.class).setAction(IxdaZaService.STOP), 0, 2);
        service.get().onStartCommand(new Intent(context, IxdaZaService.class).setAction(IxdaZaService.START), 0, 3);
        // The restart must bring the VPN up again with a second established interface, and the
        // service must not have stopped itself despite the earlier STOP.
        Ui.await("connected again", () -> "connected".equals(Ui.status()) && VpnBuilderShadow.established() == 2);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void refusedConsentStartsNothing() throws Exception {
        MainActivity activity = withSubscription(server, folder.getRoot());
        // Consent is withdrawn only after the subscription exists, so the connect click opens the
        // system consent screen for a result, which the test then cancels.
        Host.vpnConsent(false);
        Ui.click(activity, "Подключить");
        Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(consent, Activity.RESULT_CANCELED, null);
        // Queued main-thread work runs before checking that no service intent was sent.
        Ui.idle();
        assertNull(Ui.nextService());
        assertTrue(Ui.shows(activity, "Разрешение Android на VPN не получено"));
    }

    @Test
    public void connectingWithoutASubscriptionReportsTheError() throws Exception {
        // Without a subscription the activity still sends START; the service reports the error
        // status and the add-a-subscription message.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Ui.click(activity, "Подключить");
        Robolectric.buildService(IxdaZaService.class, Ui.nextService()).create().startCommand(0, 1);
        Ui.await("error", () -> "error".equals(Ui.status()));
        Ui.awaitText(activity, "Добавьте подписку и выберите сервер.");
    }
}
