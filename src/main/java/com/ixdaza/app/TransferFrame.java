/*
 * Builds, seals, opens and checks the frames that carry a list of subscription links between
 * devices. payload() encodes the sender name and subscriptions as versioned JSON and runs the
 * result through parsePayload before returning it. seal() encrypts those bytes with AES-GCM, using
 * the magic as associated data, and prepends the magic, the nonce and the ciphertext length.
 * open() reads that layout back from a stream and checks the magic and the size before decrypting.
 * reply() and readReply() exchange an unencrypted one-byte status behind the magic.
 */
package com.ixdaza.app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Пакет передачи подписок, зашифрованный AES-GCM. */
final class TransferFrame {
    static final int MAX_SUBSCRIPTIONS = 10;
    static final int MAX_URL = 4096;
    static final int MAX_TITLE = 120;
    static final int ACCEPTED = 0;
    static final int REJECTED = 1;

    /**
     * Twelve bytes is the GCM nonce length; the 16-byte tag matches the 128-bit tag length passed
     * to GCMParameterSpec.
     */
    static final int NONCE_BYTES = 12;
    static final int TAG_BYTES = 16;
    static final int MAX_PLAIN = 16 * 1024;
    static final byte[] MAGIC = "H8R1".getBytes(StandardCharsets.US_ASCII);

    static final class Subscription {
        final String url;
        final String title;

        Subscription(String url, String title) {
            this.url = url;
            this.title = title == null ? "" : title;
        }
    }

    static final class Payload {
        final String from;
        final List<Subscription> subscriptions;

        Payload(String from, List<Subscription> subscriptions) {
            this.from = from;
            this.subscriptions = Collections.unmodifiableList(subscriptions);
        }
    }

    static final class Invalid extends Exception {
        Invalid(String message) {
            super(message);
        }
    }

    private TransferFrame() {
    }

    /**
     * The nonce must be exactly NONCE_BYTES long, because open reads that many. Example: a
     * 100-byte payload gives 116 bytes of ciphertext with the tag, so the frame is 4 + 12 + 4 +
     * 116 = 136 bytes.
     */
    static byte[] seal(byte[] key, byte[] payload, byte[] nonce) throws GeneralSecurityException {
        if (payload.length > MAX_PLAIN) throw new GeneralSecurityException("payload too large");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(MAGIC);
        byte[] encrypted = cipher.doFinal(payload);
        // Layout: magic, nonce, big-endian int ciphertext length, ciphertext with the tag appended
        // by doFinal.
        return ByteBuffer.allocate(MAGIC.length + NONCE_BYTES + 4 + encrypted.length)
                .put(MAGIC).put(nonce).putInt(encrypted.length).put(encrypted).array();
    }

    static byte[] open(byte[] key, DataInputStream in) throws IOException, Invalid {
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) throw new Invalid("Неизвестный формат передачи.");
        byte[] nonce = new byte[NONCE_BYTES];
        in.readFully(nonce);
        // readInt is big-endian, which matches ByteBuffer.putInt's default order in seal.
        int size = in.readInt();
        // Шифротекст: не меньше двух байт JSON плюс тег.
        if (size < TAG_BYTES + 2 || size > MAX_PLAIN + TAG_BYTES) throw new Invalid("Неверный размер передачи.");
        // Because of the bounds check above, a negative or huge length never reaches this
        // allocation; at most 16400 bytes are allocated.
        byte[] encrypted = new byte[size];
        in.readFully(encrypted);
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
            cipher.updateAAD(MAGIC);
            return cipher.doFinal(encrypted);
        } catch (GeneralSecurityException e) {
            throw new Invalid("Передача не расшифровалась: код устарел или чужой.");
        }
    }

    static byte[] reply(int status) {
        // Five bytes: the magic, then the status (ACCEPTED or REJECTED), truncated to one byte.
        return ByteBuffer.allocate(MAGIC.length + 1).put(MAGIC).put((byte) status).array();
    }

    static int readReply(DataInputStream in) throws IOException, Invalid {
        byte[] magic = new byte[MAGIC.length];
        in.readFully(magic);
        if (!Arrays.equals(magic, MAGIC)) throw new Invalid("Устройство ответило не по протоколу HATER VPN.");
        // read() returns -1 at end of stream; any byte 0–255 is returned without checking it
        // against the known statuses.
        int status = in.read();
        if (status < 0) throw new EOFException();
        return status;
    }

    static byte[] payload(String from, List<Subscription> subscriptions) throws Exception {
        JSONArray array = new JSONArray();
        for (Subscription subscription : subscriptions) {
            JSONObject item = new JSONObject().put("url", subscription.url);
            // An empty title is left out, and parsePayload turns a missing title back into "".
            if (!subscription.title.isEmpty()) item.put("title", subscription.title);
            array.put(item);
        }
        byte[] encoded = new JSONObject()
                .put("v", 1)
                .put("from", TransferCode.sanitize(from))
                .put("subscriptions", array)
                .toString().getBytes(StandardCharsets.UTF_8);
        // The sender validates its own output with the receiver's rules, so more than 10 links or
        // a non-https link fail here as Invalid instead of on the other device.
        parsePayload(encoded);
        return encoded;
    }

    static Payload parsePayload(byte[] bytes) throws Invalid {
        try {
            JSONObject json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            // optInt gives 0 when "v" is missing or not a number, so such frames are rejected as
            // another version.
            if (json.optInt("v") != 1) {
                throw new Invalid("Передача от другой версии HATER VPN. Обновите приложение на обоих устройствах.");
            }
            JSONArray array = json.optJSONArray("subscriptions");
            if (array == null || array.length() == 0 || array.length() > MAX_SUBSCRIPTIONS) {
                throw new Invalid("В передаче нет подписок.");
            }
            ArrayList<Subscription> result = new ArrayList<>();
            for (int index = 0; index < array.length(); index++) {
                JSONObject item = array.optJSONObject(index);
                String url = item == null ? "" : item.optString("url");
                if (url.length() > MAX_URL || !url.regionMatches(true, 0, "https://", 0, 8)
                        || url.length() <= 8 || url.matches(".*\\s.*")) {
                    throw new Invalid("В передаче неверная ссылка подписки.");
                }
                // A missing title reads as "". Titles are cut to 120 characters rather than
                // rejected.
                String title = item.optString("title");
                if (title.length() > MAX_TITLE) title = title.substring(0, MAX_TITLE);
                result.add(new Subscription(url, title));
            }
            return new Payload(TransferCode.sanitize(json.optString("from")), result);
        } catch (Invalid e) {
            throw e;
        } catch (Exception e) {
            throw new Invalid("Передача повреждена.");
        }
    }
}
