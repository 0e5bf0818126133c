package com.ixdaza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ixdaza.stubs.Host;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    @Test
    public void settingsSurviveARestart() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStore.get(context).settings(new JSONObject().put("theme", "light"));
        Host.restart();
        AppStore restarted = AppStore.get(context);
        assertNull(restarted.storageError());
        assertEquals("light", restarted.settings().getString("theme"));
    }
}
