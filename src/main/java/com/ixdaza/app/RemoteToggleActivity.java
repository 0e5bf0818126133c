package com.ixdaza.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Toggles the VPN on request of a trusted caller that sends the explicit
 * TOGGLE_VPN action. Opens the app when the toggle cannot be done here.
 */
public final class RemoteToggleActivity extends Activity {
    static final String ACTION = "com.ixdaza.app.action.TOGGLE_VPN";
    static final String EXTRA_STATE = "state";

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        Intent input = getIntent();
        // getCallingPackage() is known only when this activity is started for a result; otherwise
        // the caller check receives null.
        if (!ACTION.equals(input.getAction()) || !VpnToggle.trustedCaller(this, getCallingPackage())) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        String state;
        VpnToggle.Outcome outcome = VpnToggle.toggle(this);
        if (outcome == VpnToggle.Outcome.NEEDS_APP) {
            // NEW_TASK is added so MainActivity starts in its own task after this activity
            // finishes.
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            state = "opened_app";
        } else {
            state = outcome == VpnToggle.Outcome.STOPPING ? "stopping" : "starting";
        }
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_STATE, state));
        finish();
    }
}
