/*
 * Runs the VPN connection as a foreground Android VpnService. A START command establishes a TUN
 * interface and then runs connect() on the shared CORE_WORKER thread: it resolves the server over
 * the physical network, starts the libv2ray core on the TUN descriptor, checks that data passes
 * and publishes the status through AppStore. SWITCH, network callbacks, the periodic health check
 * and retries reuse the open TUN and only restart the core. Every asynchronous step captures the
 * operation counter and is dropped once the counter moves, so newer commands quietly supersede
 * older attempts. Store updates and reconnect scheduling run on the main looper, and core and TUN
 * work runs on CORE_WORKER.
 */
package com.ixdaza.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import libv2ray.CoreCallbackHandler;
import libv2ray.CoreController;
import libv2ray.Libv2ray;

import org.json.JSONObject;

/**
 * Shared state is split by thread. The tunnel, the core and failedReconnects are touched on
 * CORE_WORKER. waitingForNetwork, reconnectTarget, reconnectMessage and lastNetworkState are
 * touched on the main looper. The volatile flags and counters are read from both threads.
 */
public final class IxdaZaService extends VpnService {
    public static final String START = "com.ixdaza.app.START";
    public static final String STOP = "com.ixdaza.app.STOP";
    public static final String SWITCH = "com.ixdaza.app.SWITCH";
    private static final String CHANNEL = "hater-vpn-connection";
    private static final int NOTIFICATION = 8;
    private static final String HEALTH_URL = "https://cp.cloudflare.com/generate_204";
    /**
     * The executor is static, so a service instance that has been destroyed and a newly created
     * one queue on the same single thread. Their core starts, stops and TUN closes therefore never
     * overlap.
     */
    private static final ExecutorService CORE_WORKER = Executors.newSingleThreadExecutor();
    /**
     * Incremented in each onCreate. currentService() compares against it, so tasks still queued by
     * an older instance see false and do nothing.
     */
    private static final AtomicLong SERVICE_GENERATION = new AtomicLong();
    private final ExecutorService resolver = Executors.newSingleThreadExecutor();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Stays true from the moment a health check is queued until it finishes, so slow measurements
     * do not pile up on CORE_WORKER.
     */
    private final AtomicBoolean healthQueued = new AtomicBoolean();
    /**
     * Set by the first accepted START and cleared only in stopResources' main-thread step. It
     * rejects duplicate STARTs while no stop is pending and gates SWITCH, reconnects and network
     * handling to a session that was actually started.
     */
    private final AtomicBoolean startQueued = new AtomicBoolean();
    private ParcelFileDescriptor tunnel;
    private CoreController core;
    private AppStore store;
    private ConnectivityManager connectivity;
    private ConnectivityManager.NetworkCallback networkCallback;
    private volatile Network underlying;
    private volatile boolean cancelled;
    private volatile boolean coreShutdown;
    private volatile boolean destroyed;
    /**
     * Generation of the current attempt. Starting, switching, reconnecting or a network
     * WAIT/RECONNECT increments it, and any work that captured an older value stops applying its
     * results.
     */
    private volatile long operation;
    private volatile int lastStartId;
    private long serviceGeneration;
    private int failedReconnects;
    private boolean waitingForNetwork;
    /**
     * Handle of the physical network a reconnect is already planned for. It stops repeated
     * callbacks about the same network from scheduling again, and cancelReconnect clears it.
     */
    private Long reconnectTarget;
    private String reconnectMessage;
    private String lastNetworkState;
    private volatile boolean logNextHealth;
    /**
     * The message is read when the task runs, not when it is posted, so the last scheduleReconnect
     * call decides the text.
     */
    private final Runnable reconnectTask = () -> beginReconnect(reconnectMessage);

    /**
     * Creates the notification channel and starts a 30-second health check. The check only fires
     * while this instance is current, not cancelled and reported as "connected", and only when no
     * earlier check is still queued.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        store = AppStore.get(this);
        serviceGeneration = SERVICE_GENERATION.incrementAndGet();
        connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Подключение VPN", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Состояние HATER VPN и кнопка отключения");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        // Периодически проверяем связь через работающее ядро, пока VPN подключён.
        clock.scheduleWithFixedDelay(() -> {
            if (destroyed || !currentService() || cancelled
                    || !"connected".equals(store.snapshot().optJSONObject("connection").optString("status"))
                    || !healthQueued.compareAndSet(false, true))
                return;
            // The operation value is captured before queueing. If a switch or reconnect starts
            // before the worker gets to this task, the check is skipped.
            long pending = operation;
            CORE_WORKER.execute(() -> {
                // Stays -1 when there is no running core, when the core has reported shutdown, or
                // when measureDelay throws. All of these count as a failed check.
                long delay = -1;
                try {
                    if (pending != operation || destroyed || cancelled) return;
                    CoreController activeCore = core;
                    if (activeCore != null && !coreShutdown && activeCore.getIsRunning()) {
                        delay = activeCore.measureDelay(HEALTH_URL);
                    }
                } catch (Exception ignored) {
                } finally {
                    healthQueued.set(false);
                }
                // The attempt is checked again after the measurement, because it can take long
                // enough for a stop or reconnect to begin.
                if (pending != operation || destroyed || cancelled) return;
                if (delay >= 0) {
                    // Успешную проверку пишем в журнал только первый раз после смены состояния сети.
                    if (logNextHealth) {
                        logNextHealth = false;
                        ConnectionLog.add("Проверка связи: " + delay + " мс");
                    }
                } else {
                    ConnectionLog.add("Проверка связи не прошла");
                    // The reconnect is scheduled on the main thread, where reconnect state lives,
                    // with no delay.
                    main.post(() -> {
                        if (activeAttempt(pending))
                            scheduleReconnect(0, "Связь с сервером потеряна — переподключаемся…");
                    });
                }
            });
        }, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * Always returns START_NOT_STICKY, so the system does not recreate the service on its own
     * after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        // A null intent is treated as a stop request rather than a start.
        if (intent == null || STOP.equals(intent.getAction())) {
            requestStop("VPN отключён. Обычное подключение восстановлено.");
            return START_NOT_STICKY;
        }
        if (SWITCH.equals(intent.getAction())) {
            // A switch is only accepted from an established "connected" session. While connecting
            // or reconnecting the request is ignored.
            if (destroyed || !currentService() || cancelled || !startQueued.get()
                    || !"connected".equals(store.snapshot().optJSONObject("connection").optString("status"))) {
                return START_NOT_STICKY;
            }
            cancelReconnect();
            waitingForNetwork = false;
            // Bumping operation invalidates any in-flight health check or reconnect. restart() is
            // called with reconnecting=false, so a failed switch stops the VPN instead of
            // retrying.
            long pending = ++operation;
            store.connection("connecting", "Переключаем сервер…");
            ConnectionLog.add("Смена сервера");
            CORE_WORKER.execute(() -> restart(pending, false, null));
            return START_NOT_STICKY;
        }
        if (START.equals(intent.getAction()) || VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
            // compareAndSet lets only one START through until stopResources clears the flag, unless
            // a stop is pending: then this START cancels it. This covers both the app's START and
            // the system's always-on SERVICE_INTERFACE action.
            if (destroyed || !startQueued.compareAndSet(false, true) && !cancelled) return START_NOT_STICKY;
            long pending = ++operation;
            cancelled = false;
            store.connection("connecting", "Подготавливаем защищённое подключение…");
            ConnectionLog.add(VpnService.SERVICE_INTERFACE.equals(intent.getAction())
                    ? "Запуск постоянной VPN системой" : "Подключение");
            // Сразу переводим сервис в foreground, подключение идёт в фоне.
            Notification notification = notification("Подключение…");
            // On API 34 and later, startForeground needs an explicit service type, so the
            // special-use type is passed there.
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIFICATION, notification);
            }
            // The connection runs on CORE_WORKER so onStartCommand returns right away, and it
            // queues behind any stop that is still pending.
            CORE_WORKER.execute(() -> connect(pending));
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    /**
     * Steps run in a fixed order: permission, network, DNS, TUN, network callback, core, data
     * check, capability check. activeAttempt is rechecked after each blocking step, so a stop or
     * newer operation ends the attempt silently without reporting an error.
     */
    private void connect(long pending) {
        long started = System.nanoTime();
        try {
            if (!activeAttempt(pending)) return;
            // A non-null prepare() result means the user has not granted VPN consent. The failure
            // is non-retryable.
            if (VpnService.prepare(this) != null) {
                throw new UserFailure("Разрешение Android на VPN не получено. Нажмите «Подключить» ещё раз.", false, false);
            }
            JSONObject server = store.selectedServer();
            JSONObject routing = store.snapshot().getJSONObject("routing");
            // physicalNetwork() throws a noNetwork failure when there is no non-VPN internet
            // network. connect treats it like any other error and stops.
            underlying = physicalNetwork();
            ConnectionLog.add("Сеть: " + describe(underlying));
            // Адрес сервера разрешаем через физическую сеть до создания TUN.
            JSONObject connectableServer = resolveServer(underlying, server);
            if (!activeAttempt(pending)) return;
            // Every IPv4 and IPv6 route goes into the TUN, so traffic cannot take a path outside
            // the VPN while the core restarts.
            VpnService.Builder builder = new VpnService.Builder()
                    .setSession("HATER VPN")
                    .setMtu(1500)
                    .addAddress("172.30.255.2", 30)
                    .addAddress("fdfe:dcba:9876::2", 126)
                    .addRoute("0.0.0.0", 0).addRoute("::", 0)
                    .addDnsServer("1.1.1.1").addDnsServer("2606:4700:4700::1111")
                    .setConfigureIntent(openIntent());
            if (Build.VERSION.SDK_INT >= 29) builder.setMetered(false);
            // Per-app include or exclude rules must be added before establish(), because the
            // builder is consumed there.
            configureApps(builder, routing);
            // Явно объявляем базовую сеть VPN.
            builder.setUnderlyingNetworks(new Network[]{underlying});
            // establish() returns null when VPN permission was revoked in the meantime.
            tunnel = builder.establish();
            if (tunnel == null) throw new UserFailure("Android отозвал разрешение на VPN. Подключитесь заново.", false, false);
            ConnectionLog.add("TUN создан");
            // The callback is registered only after the TUN exists. From then on, network changes
            // go through onNetworkEvent instead of failing the attempt.
            watchNetwork();
            if (!activeAttempt(pending)) return;
            startCore(connectableServer);
            if (!activeAttempt(pending)) return;
            publishActive(pending, "connecting", "Проверяем, проходят ли данные через сервер…", false);
            // The original server object is passed here, not the resolved one, so markFailed uses
            // its id.
            long checkDelay = verifyServer(server, pending);
            if (!activeAttempt(pending)) return;
            ConnectionLog.add("Данные через сервер проходят: " + checkDelay + " мс");
            // A final check that the network measured at the start is still a non-VPN internet
            // network. If it is not, the attempt fails with a retryable message.
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(underlying);
            if (capabilities == null || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                throw new UserFailure("Сеть изменилась во время подключения. Подключитесь к VPN заново.");
            }
            failedReconnects = 0;
            // Elapsed time is cut to whole milliseconds before dividing. For example, 2 345 678
            // 901 ns becomes 2345 ms, then 2.345, and is logged as "2.3 с".
            double seconds = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) / 1000.0;
            ConnectionLog.add(String.format(Locale.ROOT, "Подключено за %.1f с", seconds));
            publishActive(pending, "connected", String.format(Locale.forLanguageTag("ru"), "VPN подключён за %.1f с. Правила приложений применены.",
                        seconds), true);
        } catch (ConnectionCheck.Cancelled ignored) {
            // The network changed during verification, so the attempt turns into an immediate
            // reconnect rather than an error.
            recoverChangedNetwork(pending);
        } catch (Exception exception) {
            // Failures are reported only for the current attempt. Errors from superseded attempts
            // are dropped.
            if (activeAttempt(pending)) {
                String message = exception instanceof UserFailure
                        ? exception.getMessage()
                        : "Не удалось подключиться к VPN. Проверьте сервер и интернет, затем повторите попытку.";
                ConnectionLog.add("Ошибка: " + message);
                failAttempt(message, pending);
            }
        }
    }

    /** Выполняется в фоновой очереди: переключает сервер без освобождения уже работающего TUN. */
    private void restart(long pending, boolean reconnecting, Network measuredNetwork) {
        // Called for both SWITCH and reconnects. It keeps the existing TUN and routes and replaces
        // only the core, so traffic stays inside the VPN the whole time.
        if (pending != operation || cancelled || destroyed || !currentService()) return;
        long started = System.nanoTime();
        try {
            // The tunnel can already be closed by stopResources. Reconnecting without it is
            // impossible, so this failure is non-retryable.
            if (tunnel == null) {
                throw new UserFailure("VPN-интерфейс закрыт. Подключитесь заново.", false, false);
            }
            JSONObject server = store.selectedServer();
            // A network passed in by beginReconnect is used only while it is still physical.
            // Otherwise the best current one is looked up, and physicalNetwork() throws a
            // noNetwork failure if there is none.
            underlying = measuredNetwork != null && physical(measuredNetwork)
                    ? measuredNetwork : physicalNetwork();
            // The live VPN's underlying network is updated before DNS, so the system's view
            // follows the network actually used.
            setUnderlyingNetworks(new Network[]{underlying});
            ConnectionLog.add((reconnecting ? "Переподключение" : "Перезапуск ядра") + ": сеть " + describe(underlying));
            JSONObject connectableServer = resolveServer(underlying, server);
            if (pending != operation || cancelled || destroyed || !currentService()) return;
            // startCore stops the previous core itself, so the old core keeps running through the
            // DNS lookup and a lookup failure leaves it in place.
            startCore(connectableServer);
            publishActive(pending, "connecting", "Проверяем, проходят ли данные через сервер…", false);
            long checkDelay = verifyServer(server, pending);
            if (pending != operation || cancelled || destroyed || !currentService()) return;
            ConnectionLog.add("Данные через сервер проходят: " + checkDelay + " мс");
            failedReconnects = 0;
            double seconds = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started) / 1000.0;
            ConnectionLog.add(String.format(Locale.ROOT, "Готово за %.1f с", seconds));
            publishActive(pending, "connected", String.format(Locale.forLanguageTag("ru"),
                            reconnecting ? "VPN снова подключён за %.1f с." : "Сервер переключён за %.1f с.",
                            seconds), true);
        } catch (ConnectionCheck.Cancelled ignored) {
            recoverChangedNetwork(pending);
        } catch (Exception exception) {
            if (activeAttempt(pending)) {
                String message = exception instanceof UserFailure failure ? failure.getMessage()
                        : "Не удалось подключиться к VPN. Проверьте сервер и интернет, затем повторите попытку.";
                ConnectionLog.add("Ошибка: " + message);
                UserFailure failure = exception instanceof UserFailure item ? item : null;
                // Only reconnects retry, and only for retryable failures or unexpected exceptions.
                // A failed switch, or a failure marked non-retryable, stops the VPN.
                if (reconnecting && (failure == null || failure.retryable) && !cancelled && !destroyed && currentService()) {
                    retryLater(message, failure != null && failure.noNetwork, pending);
                } else {
                    failAttempt(message, pending);
                }
            }
        }
    }

    /**
     * Runs on CORE_WORKER. The lookup itself runs on the resolver thread through
     * Network.getAllByName, so it is bound to the given network rather than to the VPN.
     */
    private JSONObject resolveServer(Network network, JSONObject server) throws Exception {
        // Разрешение адреса в отдельном потоке, не дольше 10 секунд.
        Future<InetAddress[]> lookup = resolver.submit(() -> network.getAllByName(server.getString("address")));
        InetAddress[] addresses;
        try {
            // A timeout, an interruption or any lookup exception becomes one retryable
            // UserFailure.
            addresses = lookup.get(10, TimeUnit.SECONDS);
        } catch (Exception ignored) {
            // Interrupting the resolver task keeps a stuck lookup from blocking the next one on
            // the single resolver thread.
            lookup.cancel(true);
            throw new UserFailure("Не удалось разрешить адрес VPN-сервера. Проверьте интернет.");
        }
        InetAddress endpoint;
        try {
            // ServerEndpoint decides which of the returned addresses to use. Its own failure
            // message is passed to the user as a retryable failure.
            endpoint = ServerEndpoint.pick(addresses);
        } catch (ServerEndpoint.Failure exception) {
            throw new UserFailure(exception.getMessage());
        }
        ConnectionLog.add("Адрес сервера найден (" + (endpoint instanceof Inet4Address ? "IPv4" : "IPv6") + ")");
        return ServerEndpoint.resolved(server, endpoint);
    }

    /**
     * Wraps ConnectionCheck.verify around a download measured through the running core. The second
     * lambda reports whether the attempt is still active and the captured network is still the
     * current physical one. Each attempt's result is logged.
     */
    private long verifyServer(JSONObject server, long pending)
            throws UserFailure, ConnectionCheck.Cancelled {
        // The network is captured once, so a later change of underlying is detected as a mismatch
        // instead of being followed silently.
        Network network = underlying;
        try {
            return ConnectionCheck.verify(
                    attempts -> core.measureDownload(ServerProbe.CHECK_URL, 1, attempts),
                    () -> activeAttempt(pending) && physical(network) && Objects.equals(handle(network), handle(physicalNetworkOrNull())),
                    (attempt, delay) -> ConnectionLog.add("Проверка данных " + attempt + "/2: " + delay));
        } catch (ConnectionCheck.Failure exception) {
            // A failure that arrives after the attempt went stale becomes Cancelled. The caller's
            // recovery then finds the attempt inactive and does nothing.
            if (!activeAttempt(pending)) throw new ConnectionCheck.Cancelled();
            // Отмечаем сбой сервера в этой сети, если сеть за время проверки не сменилась.
            main.post(() -> {
                if (activeAttempt(pending) && physical(network)
                        && Objects.equals(handle(network), handle(physicalNetworkOrNull()))) {
                    // The failure is stored with the network handle, so the server is marked
                    // failed only for the network it was checked on.
                    store.markFailed(server.optString("id"), "Проверка не завершена", network.getNetworkHandle());
                }
            });
            throw new UserFailure("Не удалось подтвердить передачу данных через VPN: "
                    + exception.reason + ". Повторите подключение или выберите другой сервер.");
        }
    }

    /**
     * The single validity test for asynchronous work: the attempt is still the latest one, the
     * session is not cancelled or destroyed, and this instance is the current one.
     */
    private boolean activeAttempt(long pending) {
        return pending == operation && !cancelled && !destroyed && currentService();
    }

    /** Останавливает VPN с ошибкой, если попытка ещё актуальна. */
    private void failAttempt(String message, long pending) {
        // Setting cancelled on the main thread blocks any further reconnect scheduling. The
        // teardown is then queued on CORE_WORKER and still skipped if a newer operation began.
        main.post(() -> {
            if (!activeAttempt(pending)) return;
            cancelled = true;
            CORE_WORKER.execute(() -> {
                if (pending == operation) stopResources(message, true);
            });
        });
    }

    /** Сеть сменилась во время проверки: сразу запускаем переподключение. */
    private void recoverChangedNetwork(long pending) {
        // The attempt is checked again on the main thread, because operation may have moved while
        // the post was queued.
        main.post(() -> {
            if (activeAttempt(pending))
                scheduleReconnect(0, "Сеть изменилась во время проверки — переподключаемся…");
        });
    }

    /**
     * The config is built before the old core is stopped, so a profile error leaves the running
     * core in place. coreShutdown is reset for the new controller and then set by its shutdown
     * callback, which makes later health checks count as failures.
     */
    private void startCore(JSONObject server) throws Exception {
        String config = ProfileCodec.buildConfig(server);
        CoreRuntime.init(this);
        stopCore();
        coreShutdown = false;
        CoreController started = Libv2ray.newCoreController(new CoreCallbackHandler() {
            @Override public long startup() { return 0; }
            @Override public long shutdown() { coreShutdown = true; return 0; }
            @Override public long onEmitStatus(long l, String s) { return 0; }
        });
        core = started;
        // The core receives the TUN file descriptor. The tunnel must be open here: connect
        // established it and restart checked it.
        started.startLoop(config, tunnel.getFd());
        if (!core.getIsRunning()) throw new UserFailure("Не удалось запустить VPN-ядро.");
        ConnectionLog.add("Ядро запущено");
    }

    /**
     * Errors from stopLoop are ignored, and core is cleared either way so the next start begins
     * fresh.
     */
    private void stopCore() {
        CoreController running = core;
        if (running == null) return;
        try { running.stopLoop(); } catch (Exception ignored) {}
        core = null;
    }

    /**
     * Builds a log label from the transport and validation state. It returns a placeholder for a
     * null network or a network the system no longer knows.
     */
    private String describe(Network network) {
        if (network == null) return "нет";
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
        if (capabilities == null) return "пропала #" + network;
        String base = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "мобильная"
                : capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet" : null;
        String name = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                ? (base == null ? "VPN" : "VPN поверх " + base) : base != null ? base : "другая";
        // Метка нужна только для журнала.
        String validation = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ? ""
                : " (без проверки Android)";
        return name + " #" + network + validation;
    }

    /**
     * Handles are compared as nullable Long values through Objects.equals, so a missing network
     * compares equal only to another missing one.
     */
    private static Long handle(Network network) {
        return network == null ? null : network.getNetworkHandle();
    }

    /** Планирует переподключение, заменяя уже запланированное. */
    private void scheduleReconnect(long delayMillis, String message) {
        // A reconnect is planned only while a started session is current and not cancelled. A null
        // message leaves the store text set by retryLater untouched.
        if (destroyed || cancelled || !currentService() || !startQueued.get()) return;
        reconnectMessage = message;
        main.removeCallbacks(reconnectTask);
        main.postDelayed(reconnectTask, delayMillis);
    }

    private void cancelReconnect() {
        main.removeCallbacks(reconnectTask);
        reconnectTarget = null;
    }

    /**
     * Runs on the main thread from reconnectTask. It invalidates every in-flight attempt, then
     * queues restart with reconnecting=true. If no physical network exists, replacement is null
     * and restart's own lookup produces a noNetwork failure, which leads to waiting.
     */
    private void beginReconnect(String message) {
        if (destroyed || cancelled || !currentService() || !startQueued.get()) return;
        long pending = ++operation;
        waitingForNetwork = false;
        reconnectTarget = null;
        Network replacement = physicalNetworkOrNull();
        // Если физической сети нет, оставляем прежнее значение underlying.
        if (replacement != null) underlying = replacement;
        if (message != null) store.connection("connecting", message);
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION, notification("Переподключение…"));
        CORE_WORKER.execute(() -> restart(pending, true, replacement));
    }

    /**
     * Delivered on the main looper for every callback. The log line is written only when the
     * described state changes. That change also arms logNextHealth, so the next successful health
     * check is logged once.
     */
    private void onNetworkEvent() {
        if (destroyed || cancelled || !currentService() || !startQueued.get()) return;
        Network active = connectivity.getActiveNetwork();
        Network physical = physicalNetworkOrNull();
        ReconnectPolicy.Action action = ReconnectPolicy.decide(
                handle(physical), handle(underlying), waitingForNetwork);
        String state = "Сеть: " + describe(physical)
                + (Objects.equals(handle(active), handle(physical))
                ? "" : ", активная по Android: " + describe(active))
                + (action == ReconnectPolicy.Action.RECONNECT ? " → переподключение"
                : action == ReconnectPolicy.Action.WAIT ? " → ждём сеть" : "");
        if (!state.equals(lastNetworkState)) {
            lastNetworkState = state;
            logNextHealth = true;
            ConnectionLog.add(state);
        }
        switch (action) {
            // Entered once per outage. The operation bump cancels the current attempt, the network
            // callbacks later produce RECONNECT, and the core is left as it is.
            case WAIT -> {
                if (!waitingForNetwork) {
                    waitingForNetwork = true;
                    operation++; // текущие попытки становятся неактуальными
                    cancelReconnect();
                    store.connection("connecting", "Нет сети. VPN ждёт подключения, трафик не идёт мимо VPN.");
                }
            }
            case RECONNECT -> {
                Long target = handle(physical);
                // Repeated callbacks for the same new network do nothing until cancelReconnect or
                // beginReconnect clears reconnectTarget.
                if (target.equals(reconnectTarget)) return;
                reconnectTarget = target;
                operation++;
                store.connection("connecting", "Сеть изменилась — переподключаемся…");
                // The underlying network is switched right away, and the reconnect runs 1.5 s
                // later. Further events for a different network replace the pending task.
                setUnderlyingNetworks(new Network[]{physical});
                scheduleReconnect(1_500, "Сеть изменилась — переподключаемся…");
            }
            default -> { }
        }
    }

    /**
     * Registered at most once per session and removed in stopResources. The request admits only
     * non-VPN internet networks, so the service's own TUN does not trigger events.
     */
    private void watchNetwork() {
        if (networkCallback != null) return;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                onNetworkEvent();
            }

            @Override public void onLost(Network network) {
                onNetworkEvent();
            }

            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
                onNetworkEvent();
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        connectivity.registerNetworkCallback(request, networkCallback, main);
    }

    /**
     * Runs on CORE_WORKER after a failed reconnect. The core is stopped, but the TUN stays open so
     * traffic stays blocked until the next try.
     */
    private void retryLater(String message, boolean noNetwork, long pending) {
        if (!activeAttempt(pending)) return;
        stopCore(); // ядро останавливаем до следующей попытки
        if (!activeAttempt(pending)) return;
        if (tunnel == null) {
            failAttempt(message, pending);
            return;
        }
        // With no network, no timer is set. The next onNetworkEvent starts the reconnect.
        if (noNetwork) {
            ConnectionLog.add("Нет сети, ждём");
            main.post(() -> {
                if (pending != operation || cancelled || destroyed) return;
                waitingForNetwork = true;
                store.connection("connecting", "Нет сети. VPN ждёт подключения, трафик не идёт мимо VPN.");
            });
            return;
        }
        // The counter grows with each consecutive failure and is reset by any successful connect
        // or restart. A negative delay from ReconnectPolicy means giving up. The log shows whole
        // seconds, so a delay of 2500 ms is written as 2.
        long delay = ReconnectPolicy.delayAfter(++failedReconnects);
        if (delay < 0) {
            failedReconnects = 0;
            ConnectionLog.add("Переподключиться не удалось, VPN остановлен");
            failAttempt("VPN не удалось восстановить. " + message, pending);
            return;
        }
        ConnectionLog.add("Повтор через " + delay / 1000 + " с (попытка " + failedReconnects + ")");
        main.post(() -> {
            if (pending != operation || cancelled || destroyed) return;
            store.connection("connecting", "Не удалось переподключиться, повторим через " + delay / 1000
                    + " с. Трафик не идёт мимо VPN.");
            scheduleReconnect(delay, null);
        });
    }

    /**
     * A network counts as physical only when the system still reports capabilities for it with
     * both NOT_VPN and INTERNET.
     */
    private boolean physical(Network network) {
        return physical(network == null ? null : connectivity.getNetworkCapabilities(network));
    }

    private static boolean physical(NetworkCapabilities capabilities) {
        return capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    private Network physicalNetworkOrNull() {
        return ServerProbe.physicalOrNull(connectivity);
    }

    /**
     * The failure is retryable and flagged noNetwork, so a reconnect waits for a network instead
     * of stopping.
     */
    private Network physicalNetwork() throws UserFailure {
        Network selected = physicalNetworkOrNull();
        if (selected == null) throw new UserFailure("Нет доступного Wi-Fi или мобильного интернета.", true, true);
        return selected;
    }

    /**
     * AppRouting builds the plan from the routing settings, this app's package name, and a check
     * for whether each package is installed. Invalid settings become a non-retryable failure. A
     * plan is either an allow list or a deny list, and the builder gets only one kind.
     */
    private void configureApps(VpnService.Builder builder, JSONObject routing) throws Exception {
        AppRouting.Plan plan;
        try {
            plan = AppRouting.plan(
                    routing,
                    getPackageName(),
                    packageName -> {
                        try {
                            getPackageManager().getApplicationInfo(packageName, 0);
                            return true;
                        } catch (PackageManager.NameNotFoundException ignored) {
                            return false;
                        }
                    });
        } catch (IllegalArgumentException exception) {
            throw new UserFailure(exception.getMessage(), false, false);
        }
        for (String application : plan.packages) {
            if (plan.allowList) builder.addAllowedApplication(application);
            else builder.addDisallowedApplication(application);
        }
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT reuses one immutable intent that opens MainActivity.
     */
    private PendingIntent openIntent() {
        return PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private Notification notification(String text) {
        // Request code 1 keeps the stop intent separate from the open intent. It delivers STOP to
        // onStartCommand.
        Intent stopIntent = new Intent(this, IxdaZaService.class).setAction(STOP);
        PendingIntent stopPendingIntent = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_vpn_notification)
                .setContentTitle("HATER VPN")
                .setContentText(text)
                .setContentIntent(openIntent())
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .addAction(new Notification.Action.Builder(null, "Отключить", stopPendingIntent).build())
                .build();
    }

    /**
     * Runs on the main thread. The captured operation lets a START arriving before the teardown
     * runs cancel that teardown.
     */
    private void requestStop(String saveMessage) {
        cancelled = true;
        cancelReconnect();
        long pending = operation;
        if (currentService() && store.active()) store.connection("disconnecting", "Отключаем VPN…");
        CORE_WORKER.execute(() -> { if (pending == operation) stopResources(saveMessage, false); });
    }

    /**
     * Runs on CORE_WORKER. It unregisters the network callback, stops the core and closes the TUN
     * in that order. A failure in stopping or closing replaces the message with an error, and the
     * result is reported as a failure.
     */
    private void stopResources(String saveMessage, boolean failed) {
        long finished = operation;
        int finishedStartId = lastStartId;
        cancelled = true;
        failedReconnects = 0;
        ConnectivityManager.NetworkCallback callback = networkCallback;
        networkCallback = null;
        if (callback != null) {
            try { connectivity.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
        }
        boolean faultReported = false;
        CoreController running = core;
        if (running != null) {
            try { running.stopLoop(); } catch (Exception ignored) { faultReported = true; }
            core = null;
        }
        ParcelFileDescriptor currentTunnel = tunnel;
        if (currentTunnel != null) {
            try {
                currentTunnel.close();
            }
            catch (Exception ignored) { faultReported = true; }
            tunnel = null;
        }
        if (saveMessage != null) ConnectionLog.add("Отключено: " + saveMessage);
        if (faultReported)
            saveMessage = "Ошибка завершения VPN. Проверьте отключение в системных настройках Android.";
        String finalMessage = saveMessage;
        boolean finalFailure = failed || faultReported;
        main.post(() -> {
            // A START accepted after this teardown was queued bumps operation, and then this step
            // leaves the new session's state alone.
            if (!currentService() || operation != finished) return;
            cancelReconnect();
            waitingForNetwork = false;
            lastNetworkState = null;
            // Clearing this flag is what allows the next START to be accepted.
            startQueued.set(false);
            if (finalMessage != null) {
                store.connection(finalFailure ? "error" : "disconnected", finalMessage);
            } else if (store.active()) {
                store.connection("disconnected", "VPN отключён. Обычное подключение восстановлено.");
            }
            // Не останавливаем сервис, если после этой остановки пришла новая команда.
            if (destroyed || lastStartId != finishedStartId) return;
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelfResult(finishedStartId);
        });
    }

    private boolean currentService() {
        return SERVICE_GENERATION.get() == serviceGeneration;
    }

    /** Применяет результат только если сервис и попытка ещё актуальны. */
    private void publishActive(long pending, String status, String text, boolean sticky) {
        // Only the "connected" update passes sticky=true, which refreshes the ongoing notification
        // text.
        main.post(() -> {
            if (destroyed || !currentService() || cancelled || operation != pending) return;
            store.connection(status, text);
            if (sticky) {
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                        .notify(NOTIFICATION, notification("Подключено"));
            }
        });
    }

    /**
     * Called when the user or system withdraws VPN permission or another VPN takes over. It
     * follows the normal stop path with an explanatory message.
     */
    @Override
    public void onRevoke() {
        requestStop("Android отключил HATER VPN: разрешение отозвано или выбран другой VPN.");
    }

    /**
     * The instance timers are shut down, but the static CORE_WORKER still runs the final teardown.
     * With a null message, the store is touched only if this instance is still current and
     * store.active() reports an active connection.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        cancelled = true;
        clock.shutdownNow();
        resolver.shutdownNow();
        CORE_WORKER.execute(() -> stopResources(null, false));
        super.onDestroy();
    }

    /**
     * retryable decides whether a failed reconnect is retried. noNetwork makes the retry wait for
     * a network callback instead of a timer. The one-argument form is retryable and not noNetwork.
     */
    private static final class UserFailure extends Exception {
        final boolean retryable;
        final boolean noNetwork;

        UserFailure(String message) {
            this(message, true, false);
        }

        UserFailure(String message, boolean retryable, boolean noNetwork) {
            super(message);
            this.retryable = retryable;
            this.noNetwork = noNetwork;
        }
    }
}
