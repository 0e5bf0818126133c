/*
 * Keeps a bounded, process-wide list of connection events, each prefixed with the current time,
 * and joins it into one text block for display. Both methods lock the class, so writers and
 * readers on different threads never interleave.
 */
package com.ixdaza.app;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;

final class ConnectionLog {
    private static final int LIMIT = 80;
    private static final Deque<String> EVENTS = new ArrayDeque<>();
    private ConnectionLog() {}
    static synchronized void add(String message) {
        EVENTS.addLast(new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date())
                + "  " + message);
        while (EVENTS.size() > LIMIT) EVENTS.removeFirst();
    }
    static synchronized String text() {
        StringBuilder result = new StringBuilder();
        for (String event : EVENTS) {
            result.append(event).append('\n');
        }
        // An empty log returns a fixed placeholder message instead of an empty string.
        return result.length() == 0 ? "Событий пока нет: журнал заполняется после подключения VPN.\n"
                : result.toString();
    }
}
