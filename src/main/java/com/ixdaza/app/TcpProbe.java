/*
 * Measures how many milliseconds it takes to open a TCP connection to a host and port. The wait is
 * bounded by the earlier of the caller's deadline and a budget, which defaults to 4000 ms. Name
 * resolution runs on a small shared daemon pool so that `measure` can stop waiting for a slow
 * resolver, and a full pool fails at once instead of queueing. Resolved addresses are
 * deduplicated, IPv4 addresses are moved to the front, and they are tried in order, each getting
 * an equal share of the time left. `checkDeadline` runs between steps and turns interruption into
 * `InterruptedIOException` and expiry into `SocketTimeoutException`.
 */
package com.ixdaza.app;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.SocketFactory;

/** Bounded DNS+TCP reachability probe. */
final class TcpProbe {
    /**
     * Four fixed threads and a queue of four allow at most eight lookups running or waiting at
     * once; a ninth submit is rejected, and `measure` reports that as a busy DNS service.
     */
    private static final ThreadPoolExecutor DNS = new ThreadPoolExecutor(4, 4, 30L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<Runnable>(4), runnable -> {
                Thread thread = new Thread(runnable, "hater-ping-dns");
                // Daemon threads keep a resolver call that never returns from holding the JVM
                // open.
                thread.setDaemon(true);
                return thread;
            });

    static {
        // Lets even the four core threads exit after 30 idle seconds, so the pool costs nothing
        // between probes.
        DNS.allowCoreThreadTimeOut(true);
    }

    private TcpProbe() {
    }

    interface Resolver {
        InetAddress[] resolve(String host) throws IOException;
    }

    /**
     * Measures the time to the first successful TCP connect, IPv4 addresses first, while a deadline
     * bounds DNS and connect waits.
     */
    static long measure(String host, int port, Resolver resolver, SocketFactory socketFactory,
            long activationDeadline) throws IOException {
        return measure(host, port, resolver, socketFactory, activationDeadline, 4_000L);
    }

    static long measure(String host, int port, Resolver resolver, SocketFactory socketFactory,
            long activationDeadline, long budgetMillis) throws IOException {
        long started = System.nanoTime();
        // Both values are on the `System.nanoTime` clock, so `activationDeadline` must come from
        // that clock too. For example, a 4000 ms budget gives started + 4,000,000,000 ns, and an
        // earlier activation deadline replaces it.
        long deadline = Math.min(activationDeadline, started + TimeUnit.MILLISECONDS.toNanos(budgetMillis));
        checkDeadline(deadline);
        Future<InetAddress[]> lookup;
        try {
            lookup = DNS.submit(() -> resolver.resolve(host));
        } catch (RejectedExecutionException busy) {
            throw new IOException("Служба DNS занята.");
        }
        InetAddress[] resolved;
        try {
            resolved = lookup.get(Math.max(1L, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag, which catching `InterruptedException` cleared, before
            // reporting cancellation.
            Thread.currentThread().interrupt();
            throw interrupted();
        } catch (TimeoutException ignored) {
            throw timeout();
        } catch (ExecutionException failed) {
            throw new IOException("Не удалось определить адрес сервера.");
        } finally {
            // After a timeout or interruption the lookup may still be running; `cancel(true)`
            // interrupts its pool thread, and `purge` removes cancelled tasks from the queue so
            // they stop taking queue slots.
            if (!lookup.isDone()) {
                lookup.cancel(true);
            }
            DNS.purge();
        }
        checkDeadline(deadline);
        LinkedHashSet<InetAddress> unique = new LinkedHashSet<>();
        if (resolved != null) {
            for (InetAddress address : resolved) {
                if (address != null) {
                    unique.add(address);
                }
            }
        }
        List<InetAddress> addresses = new ArrayList<>(unique);
        // `List.sort` is stable, so addresses within each family keep the resolver's order.
        addresses.sort(Comparator.comparingInt(address -> address instanceof Inet4Address ? 0 : 1));
        if (addresses.isEmpty()) {
            throw new IOException("У сервера нет доступных адресов.");
        }
        for (int index = 0; index < addresses.size(); index++) {
            checkDeadline(deadline);
            long remaining = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
            // Splits the time left evenly over the addresses not yet tried. For example, 3000 ms
            // left with 3 addresses gives 1000 ms; if that attempt fails after 200 ms, 2800 ms
            // over 2 gives 1400 ms. The floor of 1 matters because a connect timeout of 0 means
            // wait forever.
            int attemptTimeout = (int) Math.max(1L, Math.min(Integer.MAX_VALUE,
                    remaining / (addresses.size() - index)));
            try (Socket socket = socketFactory.createSocket()) {
                checkDeadline(deadline);
                socket.connect(new InetSocketAddress(addresses.get(index), port), attemptTimeout);
                checkDeadline(deadline);
                // The result is at least 1 ms, so a very fast connect never reports 0.
                return Math.max(1L, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
            } catch (IOException failed) {
                // Checked first, so a failure after the deadline is reported as a timeout rather
                // than as an unreachable server.
                checkDeadline(deadline);
                if (index == addresses.size() - 1) {
                    throw new IOException("Сервер недоступен.");
                }
            }
        }
        throw new IOException("Сервер недоступен.");
    }

    private static void checkDeadline(long deadline) throws IOException {
        // Interruption is checked before the clock, so a cancelled probe is reported as cancelled
        // even when the time has also run out.
        if (Thread.currentThread().isInterrupted()) {
            throw interrupted();
        }
        if (System.nanoTime() >= deadline) {
            throw timeout();
        }
    }

    private static InterruptedIOException interrupted() {
        return new InterruptedIOException("Проверка пинга отменена.");
    }

    private static SocketTimeoutException timeout() {
        return new SocketTimeoutException("Время проверки пинга истекло.");
    }
}
