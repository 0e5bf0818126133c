/*
 * Runs a one-shot LAN listener that accepts at most one valid transfer frame and then shuts itself
 * down. start binds the socket and starts a daemon thread running loop, which polls accept so it
 * can notice close(), the overall deadline or too many failed attempts. Each connection is read
 * through a Deadline stream, checked by TransferFrame.open with the copied key, and answered with
 * an ACCEPTED or REJECTED reply. loop and close() share closed and active under the object lock,
 * and the listener is called on the server thread.
 */
package com.ixdaza.app;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

/** One-shot server that accepts a single authenticated transfer frame. */
final class TransferServer implements Closeable {
    static final long TTL_MS = TimeUnit.MINUTES.toMillis(5);
    static final int MAX_REJECTED = 20;
    static final int READ_TIMEOUT_MS = 10_000;

    enum End { RECEIVED, EXPIRED, TOO_MANY_ATTEMPTS, CLOSED, FAILED }
    interface Listener {
        void received(TransferFrame.Payload p);
        void ended(End why);
    }

    private final ServerSocket socket;
    private final byte[] key;
    private volatile boolean closed;
    private Socket active;

    private TransferServer(ServerSocket socket, byte[] key) {
        this.socket = socket; this.key = key.clone();
    }

    static TransferServer start(InetAddress lan, byte[] key, long ttlMs, Listener listener) throws IOException {
        return start(lan, key, ttlMs, READ_TIMEOUT_MS, listener);
    }

    static TransferServer start(InetAddress lan, byte[] key, long ttlMs, int readTimeoutMs, Listener listener) throws IOException {
        ServerSocket s = new ServerSocket();
        // Port 0 lets the system pick a free port, readable through port(); the socket is closed
        // if binding fails so it does not leak.
        try { s.bind(new InetSocketAddress(lan, 0), 4); } catch (IOException e) { s.close(); throw e; }
        TransferServer server = new TransferServer(s, key);
        Thread t = new Thread(() -> server.loop(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(ttlMs),
                readTimeoutMs, listener), "hater-transfer");
        t.setDaemon(true); t.start();
        return server;
    }

    int port() { return socket.getLocalPort(); }

    private void loop(long deadline, int readTimeoutMs, Listener listener) {
        End end = End.CLOSED;
        int rejected = 0;
        try {
            // The short accept timeout turns accept into a poll, so closed, the TTL and the
            // rejection count are rechecked every 500 ms.
            socket.setSoTimeout(500);
            while (!closed) {
                if (System.nanoTime() - deadline >= 0) { end = End.EXPIRED; break; }
                if (rejected >= MAX_REJECTED) { end = End.TOO_MANY_ATTEMPTS; break; }
                Socket s;
                try { s = socket.accept(); } catch (SocketTimeoutException ignored) { continue; }
                synchronized (this) {
                    // close() may have run while accept was returning; the new connection is
                    // dropped rather than served.
                    if (closed) { s.close(); break; }
                    active = s;
                }
                try (Socket connection = s) {
                    // Budget for the whole connection is the smaller of the read timeout and the
                    // TTL left, e.g. a 10 000 ms read timeout with 3 000 ms of TTL left gives 3
                    // 000 ms.
                    long socketDeadline = Math.min(System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(readTimeoutMs),
                            deadline);
                    DataInputStream in = new DataInputStream(new BufferedInputStream(new Deadline(connection, socketDeadline)));
                    OutputStream out = connection.getOutputStream();
                    TransferFrame.Payload p;
                    try {
                        p = TransferFrame.parsePayload(TransferFrame.open(key, in));
                    } catch (TransferFrame.Invalid e) {
                        rejected++; out.write(TransferFrame.reply(TransferFrame.REJECTED)); out.flush(); continue;
                    }
                    synchronized (this) {
                        // If close() won the race, the sender gets no ACCEPTED reply and the loop
                        // ends as CLOSED.
                        if (closed) break;
                        out.write(TransferFrame.reply(TransferFrame.ACCEPTED));
                        out.flush(); closed = true; closeQuietly();
                    }
                    // Called outside the lock, so a close() from another thread is not held up by
                    // the listener.
                    listener.received(p);
                    // A successful transfer is reported through received() only.
                    return;
                } catch (IOException e) {
                    // A broken connection counts as a rejected attempt.
                    rejected++;
                } finally {
                    synchronized (this) { active = null; }
                }
            }
        } catch (IOException e) { end = closed ? End.CLOSED : End.FAILED; }
        finally { closeQuietly(); }
        // Reached for every outcome except success; an IOException after close() closed the socket
        // reports CLOSED, any other reports FAILED.
        listener.ended(end);
    }

    @Override public synchronized void close() {
        closed = true; closeQuietly();
        // Closing the live connection makes a read blocked in TransferFrame.open fail; the loop
        // counts it as a rejection, then exits on closed.
        if (active != null) try { active.close(); } catch (IOException ignored) { }
    }
    private void closeQuietly() { try { socket.close(); } catch (IOException ignored) { } }

    /**
     * Limits the total time spent reading one connection, not each read: before every read the
     * socket timeout is reset to the time left, so after 9 800 ms of a 10 000 ms budget the next
     * read may block for at most 200 ms.
     */
    private static final class Deadline extends FilterInputStream {
        private final Socket socket;
        private final long until;
        Deadline(Socket socket, long until) throws IOException {
            super(socket.getInputStream());
            this.socket = socket;
            this.until = until;
        }
        private void arm() throws IOException {
            long ms = TimeUnit.NANOSECONDS.toMillis(until - System.nanoTime());
            if (ms <= 0) throw new SocketTimeoutException("deadline");
            // Clamped to fit the int parameter; ms is at least 1 here, since a timeout of 0 would
            // mean waiting forever.
            socket.setSoTimeout((int) Math.min(Integer.MAX_VALUE, ms));
        }
        @Override public int read() throws IOException { arm(); return super.read(); }
        @Override public int read(byte[] b, int off, int len) throws IOException {
            arm();
            return super.read(b, off, len);
        }
    }
}
