/*
 * Downloads a subscription document over HTTPS with device-identifying headers and returns it as
 * parsed JSON. The public fetch checks the URL and hwid on the caller's thread, runs fetchInternal
 * on one shared worker thread, and waits up to the total timeout. The in-flight connection is
 * published through an AtomicReference, so a timeout or interrupt can disconnect it from the
 * waiting thread. fetchInternal follows up to three same-origin redirects, enforces encoding and
 * size limits, and passes the body and headers to ProfileCodec. Failures surface as IOException,
 * and SafeFetchException carries messages written for the user.
 */
package com.ixdaza.app;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public final class SubscriptionClient {
    public static final int TIMEOUT_MS = 15_000;
    public static final String USER_AGENT = "IxdaZa/0.1 (Android; Xray subscription client)";

    /**
     * One worker thread and a queue that holds one task: while one fetch runs and another waits, a
     * third submission is rejected, and fetch reports it as already in progress. Daemon threads do
     * not keep the process alive.
     */
    private static final ExecutorService EXECUTOR = new ThreadPoolExecutor(
        1, 1, 30L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1), runnable -> {
            Thread thread = new Thread(runnable, "hater-subscription");
            thread.setDaemon(true);
            return thread;
        });

    private SubscriptionClient() {
    }

    /**
     * Uses the platform release and manufacturer plus model as device strings, the default URL
     * connection and the 15-second total timeout.
     */
    public static JSONObject fetch(String value, String hwid) throws IOException {
        return fetch(
            value,
            hwid,
            Build.VERSION.RELEASE,
            Build.MANUFACTURER + " " + Build.MODEL,
            SubscriptionClient::defaultConnection,
            TIMEOUT_MS
        );
    }

    /**
     * Both checks run before anything is queued, so an invalid URL or hwid never occupies the
     * worker.
     */
    static JSONObject fetch(
        String value,
        String hwid,
        String osVersion,
        String deviceModel,
        ConnectionFactory factory,
        int totalTimeoutMs
    ) throws IOException {
        URI uri = validateUrl(value);
        // The hwid must be 10 to 64 characters of ASCII letters, digits, '=' or '-'; null fails
        // the same way.
        if (hwid == null || !hwid.matches("[a-zA-Z0-9=-]{10,64}")) {
            throw new IOException("Не удалось получить постоянный идентификатор устройства.");
        }
        AtomicReference<HttpURLConnection> activeConnection = new AtomicReference<>();
        Future<JSONObject> task;
        try {
            task = EXECUTOR.submit(() -> {
                try {
                    return fetchInternal(
                        uri,
                        hwid,
                        activeConnection,
                        osVersion,
                        deviceModel,
                        factory,
                        totalTimeoutMs
                    );
                } finally {
                    // Runs on the worker whether the fetch returned or threw, so a connection
                    // still published gets closed; getAndSet means this call and the caller's
                    // disconnect close it only once.
                    disconnect(activeConnection);
                }
            });
        } catch (RejectedExecutionException error) {
            throw new IOException("Загрузка подписки уже выполняется. Дождитесь её завершения.");
        }
        try {
            // The same budget bounds the whole wait, redirects included, and each connection also
            // gets it as its connect and read timeout.
            return task.get(totalTimeoutMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException error) {
            // cancel(true) interrupts the worker, which the interrupt checks in fetchInternal
            // observe; disconnecting the published connection also unblocks a read stuck in socket
            // I/O.
            task.cancel(true);
            disconnect(activeConnection);
            throw new IOException("Сервис подписки не ответил за 15 секунд. Повторите попытку.");
        } catch (InterruptedException error) {
            task.cancel(true);
            disconnect(activeConnection);
            // Catching InterruptedException cleared the interrupt flag, so it is restored here for
            // callers further up the stack.
            Thread.currentThread().interrupt();
            throw new IOException("Загрузка подписки отменена.");
        } catch (ExecutionException error) {
            // Only SafeFetchException messages reach the user unchanged; any other failure, such
            // as a TLS or socket error, is replaced by one generic message.
            if (error.getCause() instanceof SafeFetchException) {
                throw new IOException(error.getCause().getMessage());
            }
            throw new IOException(
                "Не удалось безопасно загрузить подписку. Проверьте интернет, HTTPS-сертификат и доступность сервиса."
            );
        }
    }

    private static JSONObject fetchInternal(
        URI origin,
        String hwid,
        AtomicReference<HttpURLConnection> activeConnection,
        String osVersion,
        String deviceModel,
        ConnectionFactory factory,
        int totalTimeoutMs
    ) throws Exception {
        URI current = origin;
        // The redirect counter counts earlier hops, so there are at most four requests: the first
        // plus three redirects.
        for (int redirect = 0; redirect <= 3; redirect++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new SafeFetchException("Загрузка подписки отменена.");
            }
            HttpsURLConnection connection = factory.open(current);
            // Publishing the connection before configuring it lets a timeout on the calling thread
            // disconnect a connection that is still being set up.
            activeConnection.set(connection);
            // Re-check after publishing the connection so a cancellation in between is not lost.
            if (Thread.currentThread().isInterrupted()) {
                throw new SafeFetchException("Загрузка подписки отменена.");
            }
            // Redirects are followed by hand so that each Location is validated and origin-checked
            // before a request, with the hwid header, goes to it.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(totalTimeoutMs);
            connection.setReadTimeout(totalTimeoutMs);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setRequestProperty("Accept", "application/json, text/plain;q=0.9");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("Cache-Control", "no-store");
            connection.setRequestProperty("x-hwid", hwid);
            connection.setRequestProperty("x-device-os", "Android");
            connection.setRequestProperty("x-ver-os", headerValue(osVersion, "Android"));
            connection.setRequestProperty(
                "x-device-model",
                headerValue(deviceModel, "Android device")
            );

            // getResponseCode sends the request and blocks until the status line and headers
            // arrive.
            int status = connection.getResponseCode();
            Map<String, String> headers = new HashMap<>();
            // The status line arrives with a null key and is skipped; repeated headers are joined
            // with comma and space, and keys keep the case the connection reports.
            for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    headers.put(entry.getKey(), String.join(", ", entry.getValue()));
                }
            }
            try {
                // Runs before the status is examined, so redirect and error responses are checked
                // as well.
                ProfileCodec.checkHwidHeaders(headers);
            } catch (IOException error) {
                throw new SafeFetchException(error.getMessage());
            }
            if (status == 301 || status == 302 || status == 303 || status == 307
                || status == 308) {
                // On the fourth response, a redirect is an error instead of another hop.
                if (redirect == 3) {
                    throw new SafeFetchException("Сервис подписки перенаправляет запрос слишком много раз.");
                }
                String location = connection.getHeaderField("Location");
                if (location == null) {
                    throw new SafeFetchException("Сервис вернул некорректное перенаправление подписки.");
                }
                try {
                    current = validateUrl(current.resolve(location).toString());
                } catch (Exception error) {
                    throw new SafeFetchException("Небезопасное перенаправление подписки отклонено.");
                }
                // The comparison is against the original URL, not the previous hop, so a chain of
                // redirects cannot drift to another host or port.
                if (!sameOrigin(origin, current)) {
                    throw new SafeFetchException(
                        "Перенаправление на другой адрес отклонено для защиты подписки и идентификатора устройства."
                    );
                }
                connection.disconnect();
                // Clears the reference only if it still holds this connection, so a concurrent
                // disconnect is not undone.
                activeConnection.compareAndSet(connection, null);
                continue;
            }
            if (status < 200 || status >= 300) {
                if (status == 401 || status == 403) {
                    throw new SafeFetchException("Сервис отказал в доступе к подписке. Проверьте ссылку и срок действия.");
                }
                if (status == 404) {
                    throw new SafeFetchException("Подписка не найдена или недоступна для этого устройства.");
                }
                if (status == 429) {
                    throw new SafeFetchException("Слишком много запросов. Подождите перед обновлением подписки.");
                }
                throw new SafeFetchException("Не удалось загрузить подписку: HTTP " + status + ".");
            }
            String encoding = connection.getHeaderField("Content-Encoding");
            // The request asked for identity and the body is read without decompression, so any
            // other encoding is refused.
            if (encoding != null && !encoding.isEmpty() && !encoding.equalsIgnoreCase("identity")) {
                throw new SafeFetchException("Сервис вернул неподдерживаемое сжатие подписки.");
            }
            // getContentLengthLong returns -1 when the length is unknown, which passes here; the
            // read loop then enforces the cap.
            if (connection.getContentLengthLong() > ProfileCodec.MAX_BYTES) {
                throw new SafeFetchException("Размер подписки превышает 4 МиБ.");
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Stop early when the fetch has been cancelled.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new SafeFetchException("Загрузка подписки отменена.");
                    }
                    // Checking before the write keeps the body within the cap.
                    if (body.size() + read > ProfileCodec.MAX_BYTES) {
                        throw new SafeFetchException("Размер подписки превышает 4 МиБ.");
                    }
                    body.write(buffer, 0, read);
                }
            }
            // A declared length must match the bytes actually received.
            long declaredLength = connection.getContentLengthLong();
            // A length of -1, meaning unknown, skips this comparison.
            if (declaredLength >= 0 && declaredLength != body.size()) {
                throw new SafeFetchException("Подписка загружена не полностью. Повторите обновление; прежние серверы сохранены.");
            }

            JSONObject document;
            try {
                document = ProfileCodec.parse(
                    ProfileCodec.decodeUtf8(body.toByteArray()),
                    headers
                );
            } catch (IOException error) {
                throw new SafeFetchException(error.getMessage());
            }
            // The stored url is the original validated URL, not a redirect target; importedAt is
            // an ISO-8601 UTC instant.
            document.put("url", origin.toASCIIString());
            document.put("importedAt", Instant.now().toString());
            return document;
        }
        // Reached only if the loop ends without returning or throwing.
        throw new SafeFetchException("Не удалось загрузить подписку.");
    }

    static URI validateUrl(String value) throws IOException {
        // Control characters are checked before trimming, so even a trailing newline is rejected;
        // the length cap bounds the regex and the URI parsing.
        if (value == null || value.length() > 8192 || value.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
            throw new IOException("Введите корректную HTTPS-ссылку подписки.");
        }
        try {
            URI uri = new URI(value.trim());
            // getPort is -1 when no port is given, so only an explicit out-of-range port fails;
            // user info such as user:pass@ and any fragment are refused.
            if (!"https".equalsIgnoreCase(uri.getScheme())
                || uri.getHost() == null
                || uri.getHost().isEmpty()
                || uri.getRawUserInfo() != null
                || uri.getRawFragment() != null
                || uri.getPort() != -1 && (uri.getPort() < 1 || uri.getPort() > 65535)) {
                throw new IllegalArgumentException();
            }
            String path = uri.getRawPath();
            return new URI("https://" + uri.getHost().toLowerCase(Locale.ROOT)
                + (uri.getPort() == -1 || uri.getPort() == 443 ? "" : ":" + uri.getPort())
                + (path == null || path.isEmpty() ? "/" : path)
                + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()));
        } catch (Exception error) {
            // Every failure, including the IllegalArgumentException above and URISyntaxException,
            // maps to this one message.
            throw new IOException("Нужна HTTPS-ссылка без логина, пароля и фрагмента после #.");
        }
    }

    static boolean sameOrigin(URI first, URI second) {
        return first.getScheme().equalsIgnoreCase(second.getScheme())
            && first.getHost().equalsIgnoreCase(second.getHost())
            && (first.getPort() == -1 ? 443 : first.getPort())
                == (second.getPort() == -1 ? 443 : second.getPort());
    }

    /**
     * Opens the connection for one URL; fetchInternal calls it once per hop.
     */
    interface ConnectionFactory {
        HttpsURLConnection open(URI uri) throws IOException;
    }

    private static String headerValue(String value, String fallback) {
        if (value == null) {
            return fallback;
        }
        // Keeps only printable ASCII from space through tilde, trims, falls back when nothing
        // remains and caps the result at 200 characters; a model name with a non-ASCII letter
        // simply loses that letter.
        String clean = value.replaceAll("[^\\x20-\\x7e]", "").trim();
        return clean.isEmpty() ? fallback : clean.substring(0, Math.min(clean.length(), 200));
    }

    private static HttpsURLConnection defaultConnection(URI uri) throws IOException {
        // The cast relies on validateUrl producing only https URLs, which open as
        // HttpsURLConnection.
        return (HttpsURLConnection) new URL(uri.toASCIIString()).openConnection();
    }

    private static void disconnect(AtomicReference<HttpURLConnection> activeConnection) {
        HttpURLConnection current = activeConnection.getAndSet(null);
        if (current != null) {
            current.disconnect();
        }
    }

    /**
     * Marks failures whose message is written for the user; fetch passes these through and
     * replaces all other messages.
     */
    private static final class SafeFetchException extends IOException {
        SafeFetchException(String message) {
            super(message);
        }
    }
}
