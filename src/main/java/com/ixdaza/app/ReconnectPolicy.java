/*
 * Holds the pure reconnect decisions: a backoff delay for each failure count, which network to use
 * by rank, and whether a network change calls for reconnecting.
 */
package com.ixdaza.app;

import java.util.Objects;
import java.util.function.ToIntFunction;

final class ReconnectPolicy {
    static final long DEBOUNCE_MS = 1_500;

    private static final long[] BACKOFF_MS =
            { 2_000, 5_000, 10_000, 20_000, 30_000, 30_000, 30_000, 30_000 };

    enum Action { NONE, RECONNECT, WAIT }

    private ReconnectPolicy() {}

    /**
     * Maps failure counts to delays, e.g. 1 gives 2000 ms and 5 to 8 give 30000 ms; 0 or less
     * gives 0, and 9 or more gives -1, meaning no further retry delay.
     */
    static long delayAfter(int failures) {
        if (failures < 1) return 0;
        if (failures > BACKOFF_MS.length) return -1;
        return BACKOFF_MS[failures - 1];
    }

    /**
     * Keeps the active network if its rank is 0 or more; otherwise returns the highest-ranked
     * candidate, the first one on ties, or null when every rank is negative.
     */
    static <T> T selectNetwork(T active, T[] candidates, ToIntFunction<T> rank) {
        if (active != null && rank.applyAsInt(active) >= 0) return active;
        T best = null;
        int bestRank = -1;
        for (T candidate : candidates) {
            int candidateRank = rank.applyAsInt(candidate);
            if (candidateRank > bestRank) {
                best = candidate;
                bestRank = candidateRank;
            }
        }
        return best;
    }

    /**
     * No previous network gives WAIT; the same network without recovery gives NONE; anything else
     * gives RECONNECT.
     */
    static <T> Action decide(T previous, T next, boolean recovered) {
        if (previous == null) return Action.WAIT;
        if (!recovered && Objects.equals(previous, next)) return Action.NONE;
        return Action.RECONNECT;
    }

    /**
     * Ranks: validated non-cellular 3, validated cellular 2, unvalidated non-cellular 1,
     * unvalidated cellular 0.
     */
    static int rank(boolean validated, boolean cellular) {
        return (validated ? 2 : 0) + (cellular ? 0 : 1);
    }
}
