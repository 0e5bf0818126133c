/*
 * Stand-in for the app's process start on a device, named by application= in
 * src/test/resources/robolectric.properties. Robolectric makes one for every test, before the test
 * code runs: it installs the "AndroidKeyStore" provider that Android would have, and since
 * Robolectric keeps static state between tests, it drops the app's singletons (a new process) and
 * the VPN builder's records.
 */
package com.ixdaza.stubs;

import android.app.Application;

import java.security.Provider;
import java.security.Security;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // Providers are JVM-wide: one left by another Robolectric sandbox sees other classes.
        Provider current = Security.getProvider(AndroidKeyStoreProvider.NAME);
        if (current != null && current.getClass() != AndroidKeyStoreProvider.class) {
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
        }
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        Host.restart();
        VpnBuilderShadow.reset();
    }
}
