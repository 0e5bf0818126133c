/*
 * Robolectric tests that set per-app VPN rules through MainActivity's screens and check which
 * packages the VPN builder lets through. Each test builds a subscription with
 * MainActivityTest.withSubscription, saves a rule mode and a selection by clicking visible labels,
 * then connects by delivering by hand the START command the activity queued. The rule mode decides
 * which list the builder receives, and a mode with an empty selection is refused only once the
 * service starts.
 */
package com.ixdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ixdaza.stubs.FileServer;
import com.ixdaza.stubs.Host;
import com.ixdaza.stubs.VpnBuilderShadow;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private FileServer server;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Host.wifi(context, "192.168.77.2/24");
        Host.vpnConsent(true);
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN, true);
        // Each fake package's label and name make up its row text, so installing org.example.bank
        // with label Банк gives the row clicked later as Банк, a line break, then
        // org.example.bank.
        install(context, "org.example.browser", "Браузер");
        install(context, "org.example.bank", "Банк");
        install(context, "org.example.maps", "Карты");
        server = Ui.serve(folder.getRoot());
    }

    @After
    public void tearDown() {
        server.close();
    }

    private static void install(Context context, String name, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    /**
     * Robolectric records started services without running them, so this takes the START intent
     * the activity sent and delivers it to a new service as start id 1.
     */
    private static void connect() throws Exception {
        Intent start = Ui.nextService();
        assertEquals(IxdaZaService.START, start.getAction());
        Robolectric.buildService(IxdaZaService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void exceptedAppsBypassTheVpn() throws Exception {
        MainActivity activity = MainActivityTest.withSubscription(server, folder.getRoot());
        Ui.click(activity, "Приложения");
        Ui.click(activity, "Все, кроме выбранных");
        Ui.click(activity, "Банк\norg.example.bank");
        Ui.click(activity, "Карты\norg.example.maps");
        Ui.click(activity, "Сохранить правила");
        assertTrue(Ui.shows(activity, "Правила приложений сохранены."));

        Ui.click(activity, "Главная");
        Ui.click(activity, "Подключить");
        connect();
        Ui.await("connected", () -> "connected".equals(Ui.status()));
        // In the all-but-selected mode the app's own package is excluded first, followed by the
        // two chosen apps.
        assertEquals(List.of("com.ixdaza.app", "org.example.bank", "org.example.maps"), VpnBuilderShadow.lastDisallowed());
        // No allowed list is set alongside it, since Android's VpnService.Builder does not accept
        // both allowed and disallowed apps.
        assertEquals(List.of(), VpnBuilderShadow.lastAllowed());

        // Rules are not changed under a running VPN.
        Ui.click(activity, "Приложения");
        // Switching back to all apps and saving must be refused with the disconnect-first message
        // while the status is connected.
        Ui.click(activity, "Все приложения");
        Ui.click(activity, "Сохранить правила");
        assertTrue(Ui.shows(activity, "Сначала отключите VPN, чтобы изменить подписку или правила."));
    }

    @Test
    public void onlyModeWithNoAppIsRefusedOnConnect() throws Exception {
        MainActivity activity = MainActivityTest.withSubscription(server, folder.getRoot());
        Ui.click(activity, "Приложения");
        Ui.click(activity, "Только выбранные");
        Ui.click(activity, "Сохранить правила");
        Ui.click(activity, "Главная");
        Ui.click(activity, "Подключить");
        connect();
        Ui.await("error", () -> "error".equals(Ui.status()));
        Ui.awaitText(activity, "Выберите хотя бы одно приложение для VPN.");
    }
}
