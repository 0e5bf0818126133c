/*
 * Runs a caller-supplied download probe at most twice, sharing one 12-second deadline, and returns
 * the byte count of the first attempt that finishes in time without an error. Each failed attempt
 * is reported to the journal with a short reason from reason(). There is a pause of at most 250 ms
 * before the retry, and a TLS certificate failure is not retried. Cancellation, through the
 * running flag or a thread interrupt, is checked before and after each attempt and ends the check
 * with Cancelled instead of Failure. The short overload supplies a monotonic nanoTime clock and
 * Thread.sleep, and the long one lets callers supply both.
 */
package com.ixdaza.app;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.LongSupplier;

/**
 * Verifies that traffic can pass through the active proxy by running a download probe, with at
 * most two attempts inside a fixed time budget.
 */
final class ConnectionCheck {
    static final long BUDGET_MS = 12_000;

    interface Download {
        long run(long budgetMs) throws Exception;
    }

    interface Journal {
        void failed(int attempt, String error);
    }

    interface Pause {
        void sleep(long millis) throws InterruptedException;
    }

    static final class Failure extends Exception {
        final String reason;

        Failure(String reason) {
            super(reason);
            this.reason = reason;
        }
    }

    static final class Cancelled extends Exception {}

    static long verify(Download download, BooleanSupplier running, Journal journal)
            throws Failure, Cancelled {
        return verify(
                download, running, journal,
                () -> TimeUnit.NANOSECONDS.toMillis(System.nanoTime()), Thread::sleep);
    }

    static long verify(
            Download download, BooleanSupplier running, Journal journal, LongSupplier clock,
            Pause pause) throws Failure, Cancelled {
        long deadline = clock.getAsLong() + BUDGET_MS;
        // Stays the timeout text if the deadline has passed before any attempt runs, so a Failure
        // always carries a reason.
        String cause = "тайм-аут проверки";
        for (int attempt = 1; attempt <= 2; attempt++) {
            if (!running.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new Cancelled();
            }
            long remaining = deadline - clock.getAsLong();
            if (remaining <= 0) {
                break;
            }
            long bytes = -1;
            Exception failure = null;
            try {
                bytes = download.run(remaining);
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored so code further up can still see the
                // cancellation.
                Thread.currentThread().interrupt();
                throw new Cancelled();
            } catch (Exception opaque) {
                failure = opaque;
            }
            if (!running.getAsBoolean() || Thread.currentThread().isInterrupted()) {
                throw new Cancelled();
            }
            // A download that returns after the deadline is counted as failed, even if it
            // succeeded.
            if (bytes >= 0 && failure == null && clock.getAsLong() <= deadline) {
                return bytes;
            }
            // A late finish is reported as a timeout whatever the exception says.
            cause = clock.getAsLong() > deadline ? "тайм-аут проверки" : reason(failure);
            journal.failed(attempt, cause);
            // Certificate failures are not retried.
            if (attempt == 2 || cause.equals("ошибка проверки сертификата TLS")) {
                break;
            }
            // For example, if attempt 1 fails at 3,000 ms, the pause is min(250, 9,000) = 250 ms,
            // and attempt 2 gets about 8,750 ms. If less than 250 ms is left, the pause uses up
            // what remains and the loop then breaks.
            long backoff = Math.min(250, deadline - clock.getAsLong());
            if (backoff <= 0) {
                break;
            }
            try {
                pause.sleep(backoff);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                throw new Cancelled();
            }
        }
        // A stop requested during the last attempt is reported as Cancelled, not as a failure.
        if (!running.getAsBoolean()) {
            throw new Cancelled();
        }
        throw new Failure(cause);
    }

    static String reason(Exception error) {
        String message = error == null || error.getMessage() == null
                ? ""
                : error.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("certificate") || message.contains("x509")) {
            return "ошибка проверки сертификата TLS";
        }
        if (message.contains("timeout") || message.contains("timed out")
                || message.contains("deadline")) {
            return "тайм-аут проверки";
        }
        if (message.contains("invalid download response")) {
            return "неожиданный ответ проверочного сайта";
        }
        // Checked before the general "eof" rule below, so "unexpected eof" counts as incomplete
        // data and not as a dropped connection. Certificate errors are checked first of all, which
        // makes them win over any other word in the message.
        if (message.contains("body size") || message.contains("unexpected eof")) {
            return "проверочные данные получены не полностью";
        }
        if (message.contains("refused")) {
            return "соединение отклонено";
        }
        if (message.contains("reset") || message.contains("eof")
                || message.contains("closed")) {
            return "соединение прервано";
        }
        if (message.contains("no such host") || message.contains("dns")) {
            return "ошибка разрешения адреса";
        }
        return "передача данных не подтверждена";
    }

    private ConnectionCheck() {}
}
