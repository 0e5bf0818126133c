/*
 * Sends one encrypted frame to the device named by a scanned code and waits for a single reply.
 * The payload is sealed with the code's key and a fresh random nonce. The socket then connects to
 * the code's raw IPv4 address and port within `connectMillis`, writes the frame, and reads the
 * reply within `ackMillis`. Each way this can go wrong becomes a `Failure` carrying a user-facing
 * message: sealing error, connect error, reply timeout, broken or malformed exchange, or a reply
 * other than `ACCEPTED`.
 */
package com.ixdaza.app;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.net.SocketFactory;

/**
 * Single-frame TCP transfer to the code's LAN endpoint; a rejecting reply becomes a Failure.
 * The address is used as given, without a hostname lookup.
 */
final class TransferClient {
    static final class Failure extends Exception {
        Failure(String message) {
            super(message);
        }
    }

    private TransferClient() {
    }

    static void send(TransferCode code, byte[] payload, SocketFactory socketFactory, int connectMillis,
            int ackMillis, SecureRandom random) throws Failure {
        // A fresh nonce is drawn for every send, even to the same code.
        byte[] nonce = new byte[TransferFrame.NONCE_BYTES];
        random.nextBytes(nonce);
        byte[] sealed;
        try {
            sealed = TransferFrame.seal(code.key, payload, nonce);
        } catch (GeneralSecurityException failed) {
            throw new Failure("Не удалось зашифровать подписку для передачи.");
        }
        try (Socket socket = socketFactory.createSocket()) {
            try {
                // `getByAddress` builds the address from the four stored bytes, so no name lookup
                // happens here.
                InetAddress address = InetAddress.getByAddress(code.host);
                socket.connect(new InetSocketAddress(address, code.port), connectMillis);
            } catch (IOException failed) {
                throw new Failure("Не удалось соединиться с «" + code.name + "». Телефон и устройство "
                        + "должны быть в одной Wi-Fi сети (не гостевой), а код на экране — ещё действовать.");
            }
            // Set after connecting, so `ackMillis` bounds each blocking read of the reply and not
            // the connect.
            socket.setSoTimeout(ackMillis);
            OutputStream output = socket.getOutputStream();
            output.write(sealed);
            output.flush();
            DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            int reply = TransferFrame.readReply(input);
            // Only ACCEPTED counts; any other value is treated as a rejected, stale code.
            if (reply != TransferFrame.ACCEPTED) {
                throw new Failure("«" + code.name + "» не приняло подписку: код устарел. Покажите на "
                        + "устройстве новый код и отсканируйте снова.");
            }
        } catch (Failure failed) {
            throw failed;
        } catch (SocketTimeoutException failed) {
            throw new Failure("«" + code.name + "» не ответило вовремя. Проверьте, что на нём открыт "
                    + "экран приёма, и повторите.");
        } catch (TransferFrame.Invalid | IOException failed) {
            throw new Failure("Передача на «" + code.name + "» прервалась. Покажите новый код и повторите.");
        }
    }
}
