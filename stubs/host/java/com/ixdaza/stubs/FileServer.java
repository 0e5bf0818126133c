/*
 * Stand-in for the subscription service and the update feed: an HTTPS server on this machine that
 * serves a folder. GET /a/b answers the file root/a/b with its Content-Length, or 404. A sidecar
 * "b.headers" with "Name: value" lines adds those response headers (profile-title,
 * subscription-userinfo, ...). Its TLS key is stubs/server/server.p12 (see README.md there), read
 * from the working directory, which is the project folder under Maven. Its port is also the TCP
 * endpoint that the Xray core stand-in (stubs/java/libv2ray) reaches.
 * Manual run: java ... com.ixdaza.stubs.FileServer FOLDER PORT (serves on 198.51.100.7).
 */
package com.ixdaza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class FileServer implements AutoCloseable {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final HttpsServer server;
    private final Path root;

    private FileServer(HttpsServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Serves root on host:port (port 0 picks a free one) until close(). */
    public static FileServer start(File root, String host, int port) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/server/server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory managers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(host, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        FileServer files = new FileServer(server, root.toPath().toAbsolutePath().normalize());
        server.createContext("/", files::answer);
        server.start();
        return files;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        try {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (!"GET".equals(exchange.getRequestMethod()) || !file.startsWith(root)
                    || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            Path headers = file.resolveSibling(file.getFileName() + ".headers");
            if (Files.isRegularFile(headers)) {
                for (String line : Files.readAllLines(headers)) {
                    int colon = line.indexOf(':');
                    if (colon > 0) {
                        exchange.getResponseHeaders().add(line.substring(0, colon).trim(),
                                line.substring(colon + 1).trim());
                    }
                }
            }
            byte[] body = Files.readAllBytes(file);
            // -1 announces an empty body as Content-Length: 0; 0 would mean chunked.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    public static void main(String[] args) throws Exception {
        FileServer server = start(new File(args[0]), "198.51.100.7", Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on https://198.51.100.7:" + server.port());
    }
}
