/*
 * Holds the single in-memory app state: a JSON profile kept encrypted on disk, a random device
 * HWID kept in private preferences, the set of subscriptions being pinged, and the VPN connection
 * status. The constructor loads and decrypts the profile, and every change to it goes through
 * persist, which replaces the in-memory profile only after the encrypted file is written. If
 * loading or saving the HWID fails, storageError is set and all later writes are refused, so a
 * file that could not be read is never overwritten. Public methods share one lock, and each change
 * posts the registered listeners to the main thread.
 */
package com.ixdaza.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppStore {
    private static final int MAX_PROFILE_BYTES = 8 * 1024 * 1024;
    /**
     * One version byte, a 12-byte GCM IV and a 16-byte (128-bit) tag: 1 + 12 + 16 = 29. A file of
     * this size or less cannot hold any ciphertext.
     */
    private static final int ENCRYPTION_OVERHEAD_BYTES = 29;
    private static final String KEY_ALIAS = "hater-vpn-profile-v1";
    private static AppStore instance;
    private final AtomicFile file;
    private final String hwid;
    /**
     * Once set, it is never cleared. It blocks persist, requireDisconnected, selectedServer,
     * select and settings updates for the life of the process.
     */
    private String storageError;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();
    private JSONObject profile;
    private String status = "disconnected";
    private String message = "VPN отключён";
    private long connectedAt;
    /**
     * Subscription ids with a server check in progress. A LinkedHashSet avoids duplicates and
     * keeps the order in which the checks started for the snapshot.
     */
    private final Set<String> pinging = new LinkedHashSet<>();
    private AppStore(Context c) {
        file = new AtomicFile(new File(c.getFilesDir(), "profile.bin"));
        SharedPreferences p = c.getSharedPreferences("identity", Context.MODE_PRIVATE);
        String id = p.getString("hwid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit() writes synchronously and reports failure. The generated id is still used
            // for this run, but storageError then stops writes so the profile is not tied to an
            // HWID that was never saved.
            if (!p.edit().putString("hwid", id).commit()) {
                storageError = "Не удалось сохранить HWID устройства.";
            }
        }
        hwid = id;
        JSONObject loaded = null;
        try {
            // AtomicFile may leave a ".bak" copy after an interrupted write, so either file counts
            // as an existing profile. If neither exists, loaded stays null and a fresh profile is
            // made by migration.
            if (file.getBaseFile().exists() || new File(file.getBaseFile() + ".bak").exists()) {
                byte[] stored = file.readFully();
                // A non-empty file with a bad size or a version byte other than 1 is treated like
                // a decryption failure and goes to the catch below.
                if (stored.length <= ENCRYPTION_OVERHEAD_BYTES
                        || stored.length > MAX_PROFILE_BYTES || stored[0] != 1) {
                    throw new Exception();
                }
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(
                        Cipher.DECRYPT_MODE, key(false),
                        new GCMParameterSpec(128, Arrays.copyOfRange(stored, 1, 13)));
                loaded = new JSONObject(
                        new String(
                                cipher.doFinal(stored, 13, stored.length - 13),
                                StandardCharsets.UTF_8));
            }
            profile = Profiles.migrate(loaded);
        } catch (Exception ignored) {
            try {
                profile = Profiles.migrate(null);
            } catch (Exception fatal) {
                profile = new JSONObject();
            }
            // The fallback profile is only an in-memory default. Because storageError is now set,
            // persist refuses to write and the unreadable file on disk stays as it was.
            storageError = "Не удалось открыть зашифрованный профиль. Исходный файл сохранён. "
                    + "Не удаляйте данные приложения, если хотите сохранить HWID.";
        }
    }

    /**
     * Holds the application context rather than the caller's, so an activity passed in is not kept
     * alive by the singleton.
     */
    public static synchronized AppStore get(Context c) {
        if (instance == null) instance = new AppStore(c.getApplicationContext());
        return instance;
    }

    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY_ALIAS)) {
            return (SecretKey) store.getKey(KEY_ALIAS, null);
        }
        // Reads never create a key. Only persist, through key(true), creates the AES-256 GCM key
        // on the first write.
        if (!create) throw new IllegalStateException("PROFILE_KEY_MISSING");
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                        KEY_ALIAS,
                        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    private void persist(JSONObject next) throws Exception {
        // A non-null storageError means the file on disk could not be loaded, so writing here
        // would replace it.
        if (storageError != null) throw new IllegalStateException(storageError);
        byte[] plain = next.toString().getBytes(StandardCharsets.UTF_8);
        // Keeps the final file, plaintext plus 29 bytes of overhead, within the same limit the
        // loader accepts.
        if (plain.length > MAX_PROFILE_BYTES - ENCRYPTION_OVERHEAD_BYTES) {
            throw new IllegalStateException(
                    "Подписка слишком большая для хранения на устройстве. "
                            + "Прежний профиль сохранён.");
        }
        FileOutputStream out = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(true));
            byte[] encrypted = cipher.doFinal(plain);
            // The file is opened only after encryption succeeds, so a cipher error never leaves a
            // started write behind.
            out = file.startWrite();
            out.write(1);
            out.write(cipher.getIV());
            out.write(encrypted);
            file.finishWrite(out);
            // The in-memory profile changes only after finishWrite, so memory and disk stay in
            // step when saving fails.
            profile = next;
        } catch (Exception e) {
            // failWrite discards the partial write and keeps the previous file. The caller gets
            // one fixed message, whatever the cause.
            if (out != null) file.failWrite(out);
            throw new IllegalStateException(
                    "Не удалось сохранить зашифрованный профиль. Изменение отменено.");
        }
    }

    public synchronized String hwid() { return hwid; }
    public synchronized String storageError() { return storageError; }
    /**
     * Counts every state except a finished disconnect, so rule changes are blocked while a
     * connection is still being set up or torn down.
     */
    public synchronized boolean active() {
        return status.equals("connecting") || status.equals("connected") || status.equals("disconnecting");
    }

    /**
     * Returns a copy of the profile together with the device identity, version, running checks and
     * connection state. Callers must treat the returned object as a snapshot.
     */
    public synchronized JSONObject snapshot() {
        try {
            // Rebuilding the object from its JSON text gives a deep copy, so callers cannot change
            // the stored profile through the snapshot.
            JSONObject visible = new JSONObject(profile.toString());
            visible.put("hwid", hwid);
            visible.put("version", BuildConfig.VERSION_NAME);
            visible.put("pinging", new JSONArray(pinging));
            visible.put(
                    "connection",
                    new JSONObject()
                            .put("status", status)
                            .put("message", message)
                            .put("startedAt", connectedAt));
            return visible;
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось прочитать состояние приложения.");
        }
    }

    public synchronized JSONObject selectedServer() throws Exception {
        if (storageError != null) throw new IllegalStateException(storageError);
        return Profiles.selectedServer(profile);
    }

    public synchronized JSONObject settings() {
        try {
            return new JSONObject(profile.getJSONObject("settings").toString());
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось прочитать настройки.");
        }
    }

    /**
     * Used by every operation that changes subscriptions or routing rules, which require the VPN
     * to be fully stopped and storage to be writable.
     */
    private void requireDisconnected() {
        if (active()) throw new IllegalStateException(
                "Сначала отключите VPN, чтобы изменить подписку или правила.");
        if (storageError != null) throw new IllegalStateException(storageError);
    }

    public synchronized boolean subscription(JSONObject source) throws Exception {
        requireDisconnected();
        if (source.getJSONArray("servers").length() == 0) {
            throw new IllegalStateException("В подписке нет доступных серверов.");
        }
        JSONObject equivalent = Profiles.equivalentSubscription(
                profile, source.getString("url"));
        // Replacing the URL makes the subscriptionId computed below match the stored entry, so an
        // equivalent address updates that subscription instead of adding a second one.
        if (equivalent != null) {
            // Reuse the URL already stored for an equivalent subscription.
            source.put("url", equivalent.getString("url"));
        }
        // Computed before the write: true only when no stored subscription has this id, which
        // tells the caller whether this was an addition or an update.
        boolean added = Profiles.findSubscription(
                profile, Profiles.subscriptionId(source.getString("url"))) == null;
        persist(Profiles.upsert(profile, source));
        changed();
        return added;
    }

    public synchronized void removeSubscription(String subscriptionId) throws Exception {
        requireDisconnected();
        if (pinging.contains(subscriptionId))
            throw new IllegalStateException("Дождитесь окончания проверки серверов.");
        persist(Profiles.remove(profile, subscriptionId));
        changed();
    }

    public synchronized boolean select(String subscription, String server) throws Exception {
        if (status.equals("connecting") || status.equals("disconnecting")) {
            throw new IllegalStateException(
                    "Дождитесь окончания подключения или отключения VPN.");
        }
        if (storageError != null) throw new IllegalStateException(storageError);
        JSONObject current = profile.optJSONObject("selected");
        if (current != null
                && current.optString("subscriptionId").equals(subscription)
                && current.optString("serverId").equals(server)) {
            // Choosing the server that is already selected writes nothing and fires no change. The
            // false result tells the caller nothing changed.
            return false;
        }
        persist(Profiles.select(profile, subscription, server));
        changed();
        return true;
    }

    public synchronized void settings(JSONObject changes) throws Exception {
        if (storageError != null) throw new IllegalStateException(storageError);
        persist(Profiles.updateSettings(profile, changes));
        changed();
    }

    public synchronized boolean startPing(String subscription) {
        // Returns false when a check for this subscription is already running, which lets callers
        // avoid starting two at once.
        if (!pinging.add(subscription)) return false;
        changed();
        return true;
    }

    public synchronized void endPing(String subscription) {
        pinging.remove(subscription);
        changed();
    }

    public synchronized void routing(String mode, JSONArray apps) throws Exception {
        requireDisconnected();
        if (!Arrays.asList("all", "only", "except").contains(mode)
                || apps.length() > 256) {
            throw new IllegalStateException("Недопустимые правила приложений.");
        }
        for (int i = 0; i < apps.length(); i++) {
            // Each name needs at least two dot-separated parts of letters, digits or underscores.
            // For example, "com.example" passes and "example" fails. Whether the app is installed
            // is checked later, by AppRouting.plan.
            if (!apps.getString(i).matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
                throw new IllegalStateException("Некорректное имя пакета приложения.");
            }
        }
        JSONObject next = new JSONObject(profile.toString());
        next.put("routing", new JSONObject().put("mode", mode).put("apps", apps));
        persist(next);
        changed();
    }

    public synchronized void pings(
            String subscription, String importedAt, Map<String, JSONObject> results,
            String method, long network) throws Exception {
        // No persist call is made here, and listeners are notified only when applyPings reports a
        // change.
        if (Profiles.applyPings(
                profile, subscription, importedAt, results, method,
                System.currentTimeMillis(), network)) changed();
    }

    public synchronized void markFailed(
            String serverId, String reason, long network) {
        // Exceptions are swallowed so that reporting a failed server can never throw back into the
        // caller.
        try {
            if (Profiles.markFailed(
                    profile, serverId, reason, System.currentTimeMillis(),
                    network)) changed();
        } catch (Exception ignored) {}
    }

    public synchronized void connection(String value, String text) {
        // The start time is set only on the change into "connected", so a repeated "connected"
        // report keeps the original time.
        if (!status.equals("connected") && value.equals("connected")) {
            connectedAt = System.currentTimeMillis();
        }
        // Any other status resets the time to 0, which the snapshot shows as "startedAt".
        if (!value.equals("connected")) connectedAt = 0;
        status = value;
        message = text;
        changed();
    }

    public void listen(Runnable listener) { listeners.addIfAbsent(listener); }
    public void unlisten(Runnable listener) { listeners.remove(listener); }

    private void changed() {
        // Listeners are posted rather than called, so they run later on the main thread, outside
        // this object's lock.
        for (Runnable listener : listeners) main.post(listener);
    }
}
