/*
 * Keeps a single process-wide receive session in static fields guarded by the class lock. start()
 * cancels any earlier session, binds a TransferServer on the local network with a fresh random
 * key, and publishes the code, address and expiry in the WAITING state. Server callbacks are
 * posted to the main thread with the session number captured at start, so callbacks from a
 * cancelled or replaced server are dropped. A payload moves the state to RECEIVED until take()
 * consumes it; an end reason moves it to ENDED with a message. Observers register one Runnable,
 * which is posted to the main looper after changes.
 */
package com.ixdaza.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.security.SecureRandom;

/** Один активный приём для всего процесса. */
final class TransferReceiver {
    enum State { IDLE, WAITING, RECEIVED, ENDED }

    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static TransferServer server;
    private static State state = State.IDLE;
    private static String code;
    private static String address;
    private static String message;
    private static long expiresAt;
    private static TransferFrame.Payload pending;
    /**
     * Incremented by start and cancel. Each callback compares its captured value with this field
     * to detect a stale session.
     */
    private static int session;
    private static Runnable listener;

    private TransferReceiver() {
    }

    /**
     * Replaces any previous listener. If a payload is already waiting, it notifies at once, so a
     * screen that registers after arrival still sees it.
     */
    static synchronized void listen(Runnable value) {
        listener = value;
        if (state == State.RECEIVED) notifyListener();
    }

    static synchronized void unlisten(Runnable value) {
        // The listener is cleared only if it is the same instance, so a late unlisten from an old
        // screen cannot remove a newer one's listener.
        if (listener == value) listener = null;
    }

    static synchronized void start(Context context) throws Failure {
        // Closes any running server and bumps the session before the new one starts.
        cancel();
        LocalNetwork network = LocalNetwork.find(context.getSystemService(ConnectivityManager.class), null);
        if (network == null) {
            throw new Failure("Подключите это устройство к Wi-Fi или кабелем к роутеру: подписка передаётся по локальной сети.");
        }
        byte[] secret = new byte[TransferCode.KEY_BYTES];
        new SecureRandom().nextBytes(secret);
        int currentSession = ++session;
        try {
            server = TransferServer.start(network.address, secret, TransferServer.TTL_MS, new TransferServer.Listener() {
                @Override
                public void received(TransferFrame.Payload value) {
                    // Both callbacks hop to the main thread and then take the class lock in the
                    // on* handlers.
                    MAIN.post(() -> onReceived(currentSession, value));
                }

                @Override
                public void ended(TransferServer.End reason) {
                    MAIN.post(() -> onEnded(currentSession, reason));
                }
            });
        } catch (IOException e) {
            throw new Failure("Не удалось открыть приём в локальной сети. Повторите попытку.");
        }
        TransferCode currentCode = new TransferCode(network.address.getAddress(), server.port(), secret, deviceName(context));
        code = currentCode.format();
        address = currentCode.hostText();
        // Uses elapsedRealtime, so wall-clock changes do not shorten or extend the countdown
        // reported by remainingMs.
        expiresAt = SystemClock.elapsedRealtime() + TransferServer.TTL_MS;
        message = null;
        pending = null;
        state = State.WAITING;
        notifyListener();
    }

    static synchronized void cancel() {
        // cancel does not notify the listener, and expiresAt keeps its last value.
        session++;
        TransferServer current = server;
        if (current != null) current.close();
        server = null;
        code = null;
        address = null;
        message = null;
        pending = null;
        state = State.IDLE;
    }

    private static synchronized void onReceived(int currentSession, TransferFrame.Payload value) {
        if (currentSession != session) return;
        server = null;
        code = null;
        pending = value;
        state = State.RECEIVED;
        notifyListener();
    }

    private static synchronized void onEnded(int currentSession, TransferServer.End reason) {
        // The WAITING check stops a late end signal from overwriting a RECEIVED payload or an
        // earlier ENDED message.
        if (currentSession != session || state != State.WAITING) return;
        server = null;
        code = null;
        state = State.ENDED;
        message = reason == TransferServer.End.EXPIRED
                ? "Код истёк. Покажите новый код и отсканируйте его телефоном."
                : reason == TransferServer.End.TOO_MANY_ATTEMPTS
                ? "Слишком много неудачных попыток. Покажите новый код."
                : "Приём прервался. Покажите новый код.";
        notifyListener();
    }

    static synchronized TransferFrame.Payload take() {
        // Returns null and leaves the state alone when nothing is pending. Otherwise the payload
        // is handed out once and the state returns to IDLE.
        TransferFrame.Payload value = pending;
        pending = null;
        if (value != null) state = State.IDLE;
        return value;
    }

    static synchronized State state() {
        return state;
    }

    static synchronized String code() {
        return code;
    }

    static synchronized String address() {
        return address;
    }

    static synchronized String message() {
        return message;
    }

    static synchronized long remainingMs() {
        // Clamped to 0 after expiry; for example, an expiresAt 5000 ms in the past yields 0 rather
        // than -5000.
        return Math.max(0, expiresAt - SystemClock.elapsedRealtime());
    }

    static String deviceName(Context context) {
        String name = null;
        try {
            // The lookup may throw or return null. Either way the code falls back to Build.MODEL,
            // as it does for a blank name.
            name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        } catch (Exception ignored) {
        }
        return TransferCode.sanitize(name == null || name.trim().isEmpty() ? Build.MODEL : name);
    }

    private static void notifyListener() {
        Runnable value = listener;
        // The listener is posted rather than called, so it runs on the main thread after the
        // caller's synchronized block has released the lock.
        if (value != null) MAIN.post(value);
    }
}
