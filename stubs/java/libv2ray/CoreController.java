/*
 * Stand-in for libv2ray.CoreController of the Xray core library (gomobile binding, served by no
 * registry). It routes no traffic: startLoop reads the "proxy" outbound's address and port from
 * the config, and each measurement opens a TCP connection to that endpoint within the timeout and
 * returns the milliseconds it took. The measured URL is never contacted.
 */
package libv2ray;

public final class CoreController {
    private static final long DELAY_TIMEOUT_MS = 10_000;
    private final CoreCallbackHandler handler;
    private volatile Libv2ray.Endpoint proxy;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public void startLoop(String config, int fd) throws Exception {
        if (fd < 0) throw new Exception("invalid tun file descriptor");
        proxy = Libv2ray.proxy(config);
        handler.startup();
    }

    public void stopLoop() throws Exception {
        if (proxy == null) return;
        proxy = null;
        handler.shutdown();
    }

    public boolean getIsRunning() {
        return proxy != null;
    }

    public long measureDelay(String url) throws Exception {
        return running().connect(DELAY_TIMEOUT_MS);
    }

    public long measureDownload(String url, long attempts, long timeoutMs) throws Exception {
        return running().connect(timeoutMs);
    }

    private Libv2ray.Endpoint running() throws Exception {
        Libv2ray.Endpoint current = proxy;
        if (current == null) throw new Exception("core is not running");
        return current;
    }
}
