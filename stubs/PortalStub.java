// A stand-in for the game portal's web API, which can't be had here: it answers get_bankinfo,
// signup_submitter and login_submitter on 127.0.0.1, keeps accounts in memory, and holds the private
// half of the RSA key pair whose public half is GlobalVariable.pubKey. The app keeps calling its fixed
// https://api.gameportal.example URLs; Java's https.proxyHost and https.proxyPort send them here, where
// each CONNECT is tunnelled to a TLS server with a self-signed certificate for that host (made by keytool).
// On its own: java stubs/PortalStub.java [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Starts an HTTPS server on a free loopback port, using a key pair and certificate that keytool
 * writes to a temporary PKCS12 store, then listens on the given port as a proxy. Each accepted
 * connection runs on its own daemon thread. The proxy reads the request headers up to the blank
 * line, answers 200, and pipes bytes both ways to the HTTPS server. handle picks its answer by the
 * query's page parameter, and a queued body in faults is used once ahead of the normal answer.
 * Sign-up keys accounts by useracc and answers -4 for a repeat; otherwise it stores the next
 * user_id, starting at 1001. Login answers -2 for an unknown user or wrong password; otherwise it
 * returns a random session_id with the stored user_id.
 */
public class PortalStub {
    private static final String PRIVATE_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDU3B3DZ/rA6kuhgOJV9JnbBw/p+lvB0dneG8nDgQ9wNgEi2refi3sKZmSXXYGWxVXYaHxUDFV7s90SWRR+ZgadKI+4HreX2BZSHJ5p6LKVia/PENTXQrvc1L/19AetX5EMefBdtVLTkTZgbNefH/4Yd6dMPtwi6fHxQkNJ/QFO2PN6fedQNukPzX2jnwwag+k3YV9p1wpjpLsAlTfFjnEIZQUoietTX3Sv6xdXKN/fdYaYs9lq+OCdKc4uSjlF1MMivWUjVagetWuE2w2q4jx8yxEIJq07fP/oEHLVKid//PQ5fBQVgg42zXeMsdBFVVwXQ64IWMp/s+fb4TAtGmV9DcEJSAJKpmXFBDV8TsyJbeM/JsdZ2CaDLXgmRu9LI1JYuEj/k/FvIKEo5Lg4Ohstt6lydGyMnf0gKGyNLo8JTmq9ET7uy83SIQ1nRYKvNRsIgybxg0sTUY5XfpHC5yvB5cjETLCGIxS1UCBKI5NGlNUtjkgPmexogPyGxLpMi+BZ28i2a+1ftDgoVSKOpn2EXRzrN0GBzUbvyqBk9ME0o39k8iwCr6TAxfkDb/C0b8BPIWfDCJLvn9tQ9/DIPxLGWWF57b/s1igExD9KlUKqHjlKqRQ3NB53urF+hhEndGvY+9gdOg/rlYSwJShu9Ba3Z28uGOJ3QcBk7CIZ4z/cvzB6JKhK9mhHQXHAvZI3rWT+4vD2Man3nMWvQQD0L1NfLZCucT0kSJq4Q4E5a4/CVs7qH/DqXejF37m6GkqbJiVmnSRTGvgaf5H5o/DE6ByxXfmeeDdJ+LGjcwLWEBco6ekjySOFgpVpYrBAZDoebLkOJJYdEhbjFVj8IS0T3AER7mW5K/NIxARPm5VnvFJZcURd7qH8tdlBxF8mwoUZE/DCVT1IkjCg/FsgvsiLwQa7pWDL3gJfRKTJopxTNBpJC4ba7XKql9mgXsWi42ntoMxd2QhYuP535kOoO9dYa6Zt7zZxSzVV/l0XdWr62JlW4TMzgJn9kLl7U+IHA9olZc18hEq73KfE0rR5/ofCS5uOFmQNsQ2zmipY59BxuSffsYjaL1Jxlk7br116ChWRnfL7HJIhNgDH8w37j06XG+zL4eFq8SKN64CNmot7N0w2PFouN5UCZocpmRHUA07dmGSxd1TCd/xMjzBbba+2Nwr2zFFo/Dz6Y8FEg4Tg51x0fwZ6P29Zhzx4PGv8grqr8cjd3iUGBaICYRWLruUQeANLX1klM61o2ayIGkAuDAd58z3vyqXAWCy82JJbr+krLMVOb+WV1ldtbuvFplkF2B+c4VRYB51aHNQet8QFQrqh4DjeKpfh/3lmNUvImReFr+XSiooLSNzilEBDkjko7GssMQJQ6rAUJENKDTSvgKrdTodd+IYr8lC1TsVKGKKemPKEzzoL+PIO/8kV7Ws4Y8vZFCJImrsNj9UHYA4Nw7tLzsIy2y4J8FcqJ4xoiPnJvexaz9SOsLC+r2HAVCQ8f4XaS0XQC2fBp0U1v1E1tN/UjVWfO7Wx1K7cYhuUyrT3Tlu3augp2Qg1fn/KQfklsfNNRM3Wo1VjshBGPVE4";

    // currency, currency_name, type: only type 2 is offered at sign-up
    private static final String[][] BANKS = {
        {"1", "IDR", "2"}, {"2", "USD", "2"}, {"3", "THB", "1"}, {"4", "IDR", "2"}, {"5", "MYR", "2"}};

    // username -> the sign-up's fields, with the user_id given to it
    public final Map<String, Map<String, String>> accounts = new ConcurrentHashMap<>();
    // page -> a body answered once in place of the portal's own answer, as a portal in trouble might
    public final Map<String, String> faults = new ConcurrentHashMap<>();
    private final AtomicInteger lastUserId = new AtomicInteger(1000);
    private final SSLContext tls;
    private final HttpsServer server;
    private final ServerSocket proxy;

    public PortalStub(int port) throws IOException, GeneralSecurityException, InterruptedException {
        tls = selfSigned();
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (!proxy.isClosed()) {
                try {
                    Socket client = proxy.accept();
                    daemon(() -> tunnel(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    public static void main(String[] args) throws Exception {
        PortalStub stub = new PortalStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Portal stand-in on 127.0.0.1:" + stub.port() + " (use it as the HTTPS proxy)");
    }

    public int port() {
        return proxy.getLocalPort();
    }

    // Trusts the stand-in's certificate, for a client such as the tests
    public SSLContext tls() {
        return tls;
    }

    public void stop() throws IOException {
        proxy.close();
        server.stop(0);
    }

    private static SSLContext selfSigned() throws IOException, GeneralSecurityException, InterruptedException {
        File store = new File(System.getProperty("java.io.tmpdir"), "portal-stub-" + UUID.randomUUID() + ".p12");
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-keystore", store.getPath(), "-storepass", "portal", "-keyalg", "RSA", "-validity", "2",
                "-dname", "CN=api.gameportal.example", "-ext", "SAN=dns:api.gameportal.example")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool could not make the certificate");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "portal".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "portal".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    // Answers a proxy's CONNECT, then passes the bytes both ways between the client and the TLS server
    private void tunnel(Socket client) {
        try {
            InputStream in = client.getInputStream();
            for (int ends = 0; ends < 4; ) {
                int b = in.read();
                if (b < 0) throw new EOFException();
                ends = b == "\r\n\r\n".charAt(ends) ? ends + 1 : b == '\r' ? 1 : 0;
            }
            Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
            daemon(() -> pipe(target, client));
            pipe(client, target);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException closed) {
            // the other side went away
        }
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    // What the portal does with the keys that the app hands on: web_id**username**password**ip**from**session**userid
    public static String decrypt(String keys) throws GeneralSecurityException {
        byte[] sealed = Base64.getMimeDecoder().decode(keys.replace('.', '+').replace('_', '/').replace('-', '='));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY))));
        return new String(cipher.doFinal(sealed), UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String page = form(exchange.getRequestURI().getRawQuery()).getOrDefault("page", "");
        Map<String, String> params = form(new String(exchange.getRequestBody().readAllBytes(), UTF_8));
        String answer = faults.remove(page);
        if (answer == null) switch (page) {
            case "get_bankinfo": answer = bankInfo(); break;
            case "signup_submitter": answer = signup(params); break;
            case "login_submitter": answer = login(params); break;
            default: exchange.sendResponseHeaders(404, -1); exchange.close(); return;
        }
        byte[] body = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String bankInfo() {
        StringBuilder data = new StringBuilder();
        for (String[] bank : BANKS) {
            data.append(data.length() == 0 ? "" : ",").append(String.format(
                    "{\"currency\":\"%s\",\"currency_name\":\"%s\",\"type\":\"%s\"}", (Object[]) bank));
        }
        return "{\"code\":\"1\",\"data\":[" + data + "]}";
    }

    private String signup(Map<String, String> params) {
        if (accounts.putIfAbsent(params.getOrDefault("useracc", ""), params) != null) {
            return "{\"code\":\"-4\"}";
        }
        params.put("user_id", String.valueOf(lastUserId.incrementAndGet()));
        return "{\"code\":\"1\"}";
    }

    private String login(Map<String, String> params) {
        Map<String, String> account = accounts.get(params.getOrDefault("username", ""));
        if (account == null || !account.get("password").equals(params.get("password"))) {
            return "{\"code\":\"-2\"}";
        }
        return "{\"code\":\"1\",\"data\":{\"session_id\":\"" + UUID.randomUUID()
                + "\",\"user_id\":\"" + account.get("user_id") + "\"}}";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return fields;
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
        }
        return fields;
    }
}
