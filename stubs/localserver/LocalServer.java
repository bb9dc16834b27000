/*
 * Stand-in for the remote servers the app talks to: the maker's content server (configuration files under
 * AppLibraryApp.serverHost), the Runpod-style inference server (run / status / health and the signing relay's
 * runJob.py / checkStatus.py), the feedback upload, the users' gallery server (the *.py scripts) and the web
 * translation fallback (translate_a/single, handing the text back).
 * One small HTTPS server on 127.0.0.1 with a certificate it makes for itself (JDK keytool); the start command and
 * the tests start it, trust it and point AppLibraryApp.serverHost at host().
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;

public class LocalServer {

    private static final char[] PASSWORD = "localserver".toCharArray();

    private final HttpsServer server;
    private final SSLContext sslContext;
    /** The server's key store file (PKCS12), kept while the process runs as its trust store. */
    private final File store;
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    public final InferenceServer inference = new InferenceServer();
    public final UsersContentServer usersContent = new UsersContentServer();
    /** Feedback uploads by job id: the files of each upload, split by the sizes the query gives. */
    public final Map<String, byte[][]> feedback = new ConcurrentHashMap<String, byte[][]>();

    private LocalServer(File store) throws Exception {
        this.store = store;
        this.sslContext = createSslContext(store);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    route(exchange);
                } catch (Exception e) {
                    reply(exchange, 500, "{\"message\":\"" + e + "\"}");
                } finally {
                    exchange.close();
                }
            }
        });
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static LocalServer start() throws Exception {
        LocalServer localServer = new LocalServer(File.createTempFile("localserver", ".p12"));
        localServer.server.start();
        return localServer;
    }

    public void stop() {
        server.stop(0);
        inference.shutdown();
    }

    /** host:port, the value for AppLibraryApp.serverHost. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Makes this process's HTTPS clients trust the server: HttpsURLConnection and SSLContext.getDefault through the
     * defaults set here, and clients that make their own trust manager from the default TrustManagerFactory (OkHttp,
     * so Picasso) through the javax.net.ssl.trustStore it reads, the server's key store.
     */
    public void trustInThisProcess() {
        SSLContext.setDefault(sslContext);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        System.setProperty("javax.net.ssl.trustStore", store.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
    }

    /** Serves content at path (e.g. "/tattoo/blockConfig.txt"). */
    public void putFile(String path, String content) {
        files.put(path, content.getBytes(StandardCharsets.UTF_8));
    }

    /** Stops serving content at path. */
    public void removeFile(String path) {
        files.remove(path);
    }

    private void route(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        byte[] body = readAll(exchange.getRequestBody());
        if (path.startsWith("/runpod/")) {
            String auth = exchange.getRequestHeaders().getFirst("authorization");
            Object[] answer = inference.handle(path.substring("/runpod/".length()), query, body, auth);
            reply(exchange, (Integer) answer[0], (String) answer[1]);
        } else if (path.startsWith("/usersContent/")) {
            Object[] answer = usersContent.handle(path.substring("/usersContent/".length()), query, body);
            send(exchange, (Integer) answer[0], answer[1] instanceof byte[] ? (byte[]) answer[1]
                    : String.valueOf(answer[1]).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/feedback")) {
            reply(exchange, 200, storeFeedback(query, body));
        } else if (path.equals("/translate_a/single")) {
            // Stand-in for the web translation fallback: no translation model can be had, so the text comes back
            // unchanged, as one segment [translation, source] of the answer's first element.
            reply(exchange, 200, new JSONArray().put(new JSONArray().put(new JSONArray().put(query.get("q"))
                    .put(query.get("q")))).toString());
        } else if (files.containsKey(path)) {
            send(exchange, 200, files.get(path));
        } else {
            reply(exchange, 404, "{\"message\":\"not found\"}");
        }
    }

    private String storeFeedback(Map<String, String> query, byte[] body) {
        String id = query.get("id");
        if (id == null || !InferenceServer.hash("<salt-prefix>" + id + "<salt-suffix>").equals(query.get("hash"))) {
            return "wrong hash";
        }
        int count = 0;
        while (query.containsKey("file" + count)) {
            count++;
        }
        byte[][] parts = new byte[count][];
        int offset = 0;
        for (int i = 0; i < count; i++) {
            int size = Integer.parseInt(query.get("file" + i));
            if (offset + size > body.length) {
                return "wrong size";
            }
            parts[i] = new byte[size];
            System.arraycopy(body, offset, parts[i], 0, size);
            offset += size;
        }
        feedback.put(id, parts);
        return "ok";
    }

    static Map<String, String> parseQuery(String rawQuery) throws IOException {
        Map<String, String> result = new HashMap<String, String>();
        if (rawQuery == null) {
            return result;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        while ((read = in.read(buffer)) > 0) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        send(exchange, code, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** A self-signed certificate for 127.0.0.1, made with the JDK's keytool. */
    private static SSLContext createSslContext(File store) throws Exception {
        store.delete();
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localserver", "-keyalg", "RSA",
                "-keysize", "2048", "-validity", "30", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", new String(PASSWORD),
                "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
        readAll(process.getInputStream());
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(store);
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
            store.deleteOnExit();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
        return context;
    }
}
