/*
 * Robolectric tests for RemoteToggleActivity, which runs VpnToggle for the calling package and
 * returns the outcome as EXTRA_STATE in its result. setUp stores a subscription directly and gives
 * this app and com.ixdaza.widget one certificate while com.other.launcher gets another, so
 * VpnToggle.trustedCaller sees a signature match only for the widget. Each test reads the result
 * code, the reported state and the next service intent.
 */
package com.ixdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.ixdaza.stubs.Host;

import java.time.Instant;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteToggleTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Host.vpnConsent(true);
        // The stored subscription holds one parsed vless profile plus url and importedAt, enough
        // for VpnToggle.toggle to read a selected server and start without opening the app.
        JSONObject document = ProfileCodec.parse(
                Ui.vless("0f8d9a8e-4b7e-4c1a-9c1e-3f6b2d7a9e01", "vpn1.example.test", 443, "Berlin"), Map.of());
        AppStore.get(context).subscription(document.put("url", "https://subs.example.test/sub")
                .put("importedAt", Instant.now().toString()));
        install(context.getPackageName(), "ixdaza test signer");
        install("com.ixdaza.widget", "ixdaza test signer");
        install("com.other.launcher", "someone else");
    }

    private void install(String name, String certificate) {
        // Robolectric already knows this app's own package, so the stored record is fetched first
        // and a new one is installed only when absent, then fetched again so the signatures below
        // land on the record the package manager checks.
        PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(name);
        if (info == null) {
            info = new PackageInfo();
            info.packageName = name;
            shadowOf(context.getPackageManager()).installPackage(info);
            info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(name);
        }
        info.signatures = new Signature[]{new Signature(certificate.getBytes())};
    }

    /** Starts the toggle for a result as the system does for the given caller. */
    private Activity toggle(String caller) {
        Intent intent = new Intent(RemoteToggleActivity.ACTION).setClass(context, RemoteToggleActivity.class);
        var controller = Robolectric.buildActivity(RemoteToggleActivity.class, intent);
        // The calling package is set before create so it is in place when the activity's onCreate
        // runs.
        shadowOf(controller.get()).setCallingPackage(caller);
        return controller.create().get();
    }

    private static String state(Activity activity) {
        return shadowOf(activity).getResultIntent().getStringExtra(RemoteToggleActivity.EXTRA_STATE);
    }

    @Test
    public void trustedCallerStartsAndStopsTheVpn() {
        Activity started = toggle("com.ixdaza.widget");
        assertEquals(Activity.RESULT_OK, shadowOf(started).getResultCode());
        assertEquals("starting", state(started));
        assertEquals(IxdaZaService.START, Ui.nextService().getAction());

        // Marking the stored connection as connected makes the second toggle take the stop branch.
        AppStore.get(context).connection("connected", "VPN подключён");
        Activity stopped = toggle("com.ixdaza.widget");
        assertEquals("stopping", state(stopped));
        assertEquals(IxdaZaService.STOP, Ui.nextService().getAction());
    }

    @Test
    public void withoutConsentTheAppIsOpened() {
        // Without consent VpnService.prepare returns an intent, so the toggle reports opened_app
        // and starts MainActivity, here with the app itself as caller.
        Host.vpnConsent(false);
        Activity activity = toggle(context.getPackageName());
        assertEquals("opened_app", state(activity));
        assertNull(Ui.nextService());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void untrustedOrUnknownCallerIsRefused() {
        // A different certificate and a missing caller name are both refused with RESULT_CANCELED
        // and no service intent.
        for (String caller : new String[]{"com.other.launcher", null}) {
            Activity activity = toggle(caller);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertNull(Ui.nextService());
        }
    }
}
