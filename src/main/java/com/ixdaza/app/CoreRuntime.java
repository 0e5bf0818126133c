/*
 * Sets up the Libv2ray core once per process, giving the Go bridge the application context and a
 * core-assets folder under the app's files directory. The lock makes concurrent first calls run
 * setup once.
 */
package com.ixdaza.app;

import android.content.Context;

import go.Seq;

import java.io.File;

import libv2ray.Libv2ray;

final class CoreRuntime {
    private static final Object LOCK = new Object();
    private static boolean initialized;

    private CoreRuntime() {}

    static void init(Context context) throws Exception {
        synchronized (LOCK) {
            if (initialized) return;
            File directory = new File(context.getFilesDir(), "core-assets");
            // initialized stays false on failure, so a later call tries again.
            if (!directory.isDirectory() && !directory.mkdirs()) throw new Exception();
            Seq.setContext(context.getApplicationContext());
            Libv2ray.initCoreEnv(directory.getAbsolutePath(), "");
            initialized = true;
        }
    }
}
