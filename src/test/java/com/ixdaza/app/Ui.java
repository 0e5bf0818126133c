/*
 * Drives a Robolectric activity from tests by walking its view tree down from the decor view.
 * texts and shows gather displayed strings, find and field locate a view by exact text or by hint,
 * and click and type act on what they find. click and shows run the main looper first so that
 * posted work has settled, and await and awaitText poll a condition, idling the looper between 20
 * ms sleeps, for up to 30 seconds. The remaining helpers read the store's connection status, take
 * started service intents, start the stub HTTPS file server and build test files and VLESS links.
 */
package com.ixdaza.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdaza.stubs.FileServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/** Test helpers: read and press views by their text, wait for background work, serve files. */
final class Ui {
    private Ui() {}

    static List<String> texts(Activity activity) {
        List<String> result = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), result);
        return result;
    }

    private static void collect(View view, List<String> result) {
        // EditText extends TextView, so it is excluded here to keep typed input out of the screen
        // text. Texts are collected depth-first, a parent before its children.
        if (view instanceof TextView text && !(view instanceof EditText)) result.add(text.getText().toString());
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) collect(group.getChildAt(index), result);
        }
    }

    static boolean shows(Activity activity, String part) {
        idle();
        return texts(activity).stream().anyMatch(text -> text.contains(part));
    }

    static View find(View view, String text) {
        // This is an exact match on the whole text, unlike the substring test in shows. The first
        // hit in depth-first order is returned, so when several views carry the same label the one
        // earliest in the tree is taken.
        if (view instanceof TextView item && item.getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                View found = find(group.getChildAt(index), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Presses the clickable view that holds the exact text; the nth match when several do. */
    static void click(Activity activity, String text) {
        idle();
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("No «" + text + "» on screen: " + texts(activity));
        while (!view.isClickable()) view = (View) view.getParent();
        // A label inside a clickable row is not clickable itself, so the loop above climbs to the
        // nearest clickable ancestor and presses that instead.
        view.performClick();
        idle();
    }

    static void type(Activity activity, String hint, String value) {
        EditText field = field(activity.getWindow().getDecorView(), hint);
        if (field == null) throw new AssertionError("No field «" + hint + "»");
        // No looper idle follows, so work posted in response to the new text runs at the next
        // idle, click or await.
        field.setText(value);
    }

    private static EditText field(View view, String hint) {
        // Fields are matched by their hint, not their text, because the text changes as the test
        // types into them.
        if (view instanceof EditText edit && hint.contentEquals(edit.getHint())) return edit;
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); index++) {
                EditText found = field(group.getChildAt(index), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 30 seconds. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // 30_000_000_000 ns is 30 s, measured on nanoTime so that wall-clock changes don't move
        // the deadline. The condition is checked before the deadline is, so a condition that
        // already holds returns without any sleep.
        long end = System.nanoTime() + 30_000_000_000L;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            if (System.nanoTime() > end) throw new AssertionError("Timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    static void awaitText(Activity activity, String part) throws InterruptedException {
        try {
            await("«" + part + "»", () -> shows(activity, part));
        } catch (AssertionError timeout) {
            // The current screen texts are added to the timeout message, so a failure shows what
            // was on screen in place of the awaited text.
            throw new AssertionError(timeout.getMessage() + " on screen: " + texts(activity));
        }
    }

    /** The status of AppStore's connection, as the home screen reads it. */
    static String status() {
        return AppStore.get(RuntimeEnvironment.getApplication()).snapshot().optJSONObject("connection").optString("status");
    }

    /** The next service intent the app sent, or null. */
    static Intent nextService() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    /** The stub subscription service and server on this machine's test address. */
    static FileServer serve(File root) throws Exception {
        return FileServer.start(root, "198.51.100.7", 0);
    }

    static void write(File root, String name, String body) throws Exception {
        Files.write(new File(root, name).toPath(), body.getBytes(StandardCharsets.UTF_8));
    }

    /** A VLESS link to host:port named name. */
    static String vless(String uuid, String host, int port, String name) {
        return "vless://" + uuid + "@" + host + ":" + port + "?type=tcp&security=none#" + name;
    }
}
