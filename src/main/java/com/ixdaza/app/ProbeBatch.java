/*
 * Runs a caller-supplied latency check over a JSON array of servers on background threads and
 * returns, keyed by each server's "id", an object holding either pingMs or pingError. The calling
 * thread runs a loop under one guard lock that starts rows up to the concurrency limit, marks rows
 * that overrun the per-row timeout, sends batched partial results to an optional Progress
 * callback, and sleeps until a worker finishes or the next deadline. Workers record their results
 * under the same lock and wake the loop. The returned map follows input order, and any row left
 * without a result is filled in as a timeout.
 */
package com.ixdaza.app;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProbeBatch {
    static final int MAX_IN_FLIGHT = 12;

    // Extra time added to the whole batch deadline.
    private static final long GRACE_MS = 30_000L;

    /**
     * A negative return means no answer; thrown exceptions are turned into error messages by the
     * worker.
     */
    interface Check {
        long measure(JSONObject server, long timeoutMs) throws Exception;
    }

    interface Progress {
        void results(Map<String, JSONObject> completed) throws Exception;
    }

    /**
     * Its message becomes the row's pingError as is.
     */
    static final class Reason extends Exception {
        Reason(String message) {
            super(message);
        }
    }

    private ProbeBatch() {}

    static Map<String, JSONObject> run(JSONArray servers, Check check,
                                       int concurrency, long timeoutMs)
            throws Exception {
        // The given concurrency becomes the limit, with MAX_IN_FLIGHT as the thread cap.
        return run(servers, check, concurrency, MAX_IN_FLIGHT, timeoutMs);
    }

    static Map<String, JSONObject> run(JSONArray servers, Check check,
                                       int limit, int maxInFlight, long timeoutMs)
            throws Exception {
        return run(servers, check, limit, maxInFlight, timeoutMs, null);
    }

    static Map<String, JSONObject> run(JSONArray servers, Check check,
                                       int limit, int maxInFlight, long timeoutMs,
                                       Progress progress) throws Exception {
        int total = servers.length();
        Map<String, JSONObject> results = new LinkedHashMap<>();
        Map<String, JSONObject> pending = new LinkedHashMap<>();
        // An empty array returns an empty map without creating threads or calling progress.
        if (total == 0) return results;
        int concurrency = Math.max(1, limit);
        // A limit below 1 counts as 1, and the thread cap is never below it: limit 4 with
        // maxInFlight 12 runs at most 4 live rows on at most 12 threads.
        int flight = Math.max(concurrency, maxInFlight);
        long timeoutNanos = TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        // Example: 25 servers, concurrency 10 and a 3000 ms timeout give 3 rounds, so the batch
        // deadline is 9000 + 30000 = 39000 ms.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(
                batchRounds(total, concurrency) * timeoutMs + GRACE_MS);
        Object guard = new Object();
        long[] started = new long[total];
        boolean[] finished = new boolean[total];
        // active[0] counts rows started and not finished; active[1] counts worker threads not yet
        // returned. A timed-out row frees its concurrency slot, but its thread still uses a flight
        // slot until check returns.
        int[] active = {0, 0};
        // Daemon threads keep a hung check from holding the process open.
        ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "hater-server-check");
            thread.setDaemon(true);
            return thread;
        });
        Map<String, JSONObject> collected;
        Map<String, JSONObject> unreported;
        try {
            synchronized (guard) {
                int next = 0;
                long lastProgressNanos = System.nanoTime();
                while (true) {
                    long nowNanos = System.nanoTime();
                    // Rows running longer than the timeout are reported as timed out.
                    for (int index = 0; index < next; index++) {
                        if (!finished[index]
                                && nowNanos - started[index] >= timeoutNanos) {
                            // Marking the row finished here makes the worker drop its later
                            // result.
                            finished[index] = true;
                            active[0]--;
                            JSONObject timeout = failure("Тайм-аут");
                            record(results, pending, id(servers, index), timeout);
                        }
                    }
                    // lastProgressNanos holds the earliest time of the next callback: progress is
                    // sent at most once per 100 ms and runs while guard is held, so workers wait
                    // until it returns.
                    if (progress != null && !pending.isEmpty()
                            && nowNanos - lastProgressNanos >= 0L) {
                        progress.results(new LinkedHashMap<>(pending));
                        pending.clear();
                        lastProgressNanos = System.nanoTime()
                                + TimeUnit.MILLISECONDS.toNanos(100L);
                    }
                    // The deadline is checked after the timeout sweep, so overdue rows are still
                    // recorded before the loop exits.
                    if (nowNanos - deadlineNanos >= 0L) break;
                    while (next < total && active[0] < concurrency
                            && active[1] < flight) {
                        int index = next++;
                        JSONObject server = servers.getJSONObject(index);
                        started[index] = System.nanoTime();
                        active[0]++;
                        active[1]++;
                        executor.execute(() -> {
                            JSONObject measured;
                            try {
                                long pingMs = check.measure(server, timeoutMs);
                                // A zero reading is raised to 1 ms, so a success never reports 0.
                                measured = pingMs < 0L
                                        ? failure("Не отвечает")
                                        : success(Math.max(1L, pingMs));
                            } catch (SocketTimeoutException
                                    | TimeoutException ignored) {
                                measured = failure("Тайм-аут");
                            } catch (
                                    UnknownHostException ignored) {
                                measured = failure("Адрес не найден");
                            } catch (Reason reason) {
                                measured = failure(reason.getMessage());
                            } catch (Exception ignored) {
                                measured = failure("Не отвечает");
                            }
                            synchronized (guard) {
                                // The thread slot is freed even when its row already timed out.
                                active[1]--;
                                if (!finished[index]) {
                                    finished[index] = true;
                                    active[0]--;
                                    // A result that arrives after the row's timeout is still
                                    // recorded as a timeout.
                                    if (System.nanoTime() - started[index]
                                            > timeoutNanos) {
                                        measured = failure("Тайм-аут");
                                    }
                                    record(results, pending, id(servers, index),
                                            measured);
                                }
                                // Wakes the loop so it can start the next row or exit.
                                guard.notifyAll();
                            }
                        });
                    }
                    // Threads of timed-out rows may still be running here; shutdownNow below
                    // interrupts them.
                    if (next == total && active[0] == 0) break;
                    long waitUntil = deadlineNanos;
                    if (progress != null && !pending.isEmpty()) {
                        waitUntil = Math.min(waitUntil, lastProgressNanos);
                    }
                    // Wake up no later than the earliest row timeout.
                    for (int index = 0; index < next; index++) {
                        if (!finished[index]
                                && started[index] + timeoutNanos - waitUntil < 0L) {
                            waitUntil = started[index] + timeoutNanos;
                        }
                    }
                    long remainingNanos = waitUntil - System.nanoTime();
                    // A deadline already passed loops straight back to the sweep instead of
                    // waiting.
                    if (remainingNanos <= 0L) continue;
                    // timedWait releases guard while sleeping, letting workers record results.
                    TimeUnit.NANOSECONDS.timedWait(guard, remainingNanos);
                }
                // Copies are taken under the lock because late workers can still write to results
                // and pending after the loop exits.
                collected = new LinkedHashMap<>(results);
                unreported = new LinkedHashMap<>(pending);
            }
        } finally {
            executor.shutdownNow();
        }
        Map<String, JSONObject> ordered = new LinkedHashMap<>();
        // Rows cut off by the batch deadline become timeouts and are also sent in the final
        // progress call; servers sharing an id collapse into one entry.
        for (int index = 0; index < total; index++) {
            String id = id(servers, index);
            JSONObject result = collected.containsKey(id) ? collected.get(id)
                    : failure("Тайм-аут");
            ordered.put(id, result);
            if (!collected.containsKey(id)) unreported.put(id, result);
        }
        if (progress != null && !unreported.isEmpty()) progress.results(unreported);
        return ordered;
    }

    private static void record(Map<String, JSONObject> results,
                               Map<String, JSONObject> pending,
                               String id, JSONObject result) {
        results.put(id, result);
        pending.put(id, result);
    }

    private static String id(JSONArray servers, int index) {
        return servers.optJSONObject(index).optString("id");
    }

    static JSONObject success(long pingMs) {
        try {
            // Both keys are always present, with JSONObject.NULL in the unused one.
            return new JSONObject().put("pingMs", pingMs).put("pingError", JSONObject.NULL);
        } catch (Exception error) {
            // put declares a checked JSONException, wrapped here so callers need no handler.
            throw new IllegalStateException(error);
        }
    }

    static JSONObject failure(String error) {
        try {
            return new JSONObject().put("pingMs", JSONObject.NULL).put("pingError", error);
        } catch (Exception exception) {
            throw new IllegalStateException(exception);
        }
    }

    private static long batchRounds(int total, int concurrency) {
        // Ceiling division: 25 servers at concurrency 10 give (25 + 9) / 10 = 3 rounds.
        return (total + concurrency - 1) / concurrency;
    }
}
