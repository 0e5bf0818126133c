package com.ixdaza.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;

/** Decides what a remote toggle does: stop a running VPN, start it, or send the user to the app. */
final class VpnToggle {
    enum Outcome { STARTING, STOPPING, NEEDS_APP }

    private VpnToggle() {}

    /** A caller is trusted only when its package is known and is this app or shares its signer. */
    static boolean trustedCaller(Context context, String callingPackage) {
        if (callingPackage == null) return false;
        if (callingPackage.equals(context.getPackageName())) return true;
        return context.getPackageManager().checkSignatures(context.getPackageName(), callingPackage)
                == PackageManager.SIGNATURE_MATCH;
    }

    static Outcome toggle(Context context) {
        AppStore store = AppStore.get(context);
        if (store.active()) {
            context.startService(new Intent(context, IxdaZaService.class).setAction(IxdaZaService.STOP));
            return Outcome.STOPPING;
        }
        // Starting without the app needs the VPN consent already given and a readable selected
        // server; selectedServer() also refuses while storage is broken.
        if (VpnService.prepare(context) != null) return Outcome.NEEDS_APP;
        try {
            store.selectedServer();
        } catch (Exception missing) {
            return Outcome.NEEDS_APP;
        }
        context.startForegroundService(new Intent(context, IxdaZaService.class).setAction(IxdaZaService.START));
        return Outcome.STARTING;
    }
}
