/*
 * Stand-in for libv2ray.Libv2ray of the Xray core library (gomobile binding, served by no
 * registry). See CoreController: the stand-in only reaches the proxy outbound's endpoint by TCP.
 */
package libv2ray;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Libv2ray {
    private static String assetsDirectory;

    private Libv2ray() {}

    public static void initCoreEnv(String assets, String key) {
        assetsDirectory = assets;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static long measureOutboundDownload(String config, String url, long timeoutMs)
            throws Exception {
        return proxy(config).connect(timeoutMs);
    }

    /** The address and port of the outbound tagged "proxy". */
    static Endpoint proxy(String config) throws Exception {
        JSONArray outbounds = new JSONObject(config).getJSONArray("outbounds");
        for (int index = 0; index < outbounds.length(); index++) {
            JSONObject outbound = outbounds.getJSONObject(index);
            if (!"proxy".equals(outbound.optString("tag"))) continue;
            JSONObject settings = outbound.getJSONObject("settings");
            JSONArray servers = settings.has("vnext")
                    ? settings.getJSONArray("vnext") : settings.getJSONArray("servers");
            JSONObject server = servers.getJSONObject(0);
            return new Endpoint(server.getString("address"), server.getInt("port"));
        }
        throw new Exception("config has no proxy outbound");
    }

    static final class Endpoint {
        final String address;
        final int port;

        Endpoint(String address, int port) {
            this.address = address;
            this.port = port;
        }

        long connect(long timeoutMs) throws Exception {
            long started = System.nanoTime();
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port),
                        (int) Math.max(1, Math.min(Integer.MAX_VALUE, timeoutMs)));
            } catch (SocketTimeoutException timeout) {
                throw new Exception("dial tcp " + address + ":" + port + ": i/o timeout");
            } catch (ConnectException refused) {
                throw new Exception("dial tcp " + address + ":" + port + ": connection refused");
            }
            return Math.max(1, (System.nanoTime() - started) / 1_000_000);
        }
    }
}
