/*
 * A plain stand-in for the content service, written for local runs and tests. It serves HTTPS on
 * 127.0.0.1 (port 443 by default) and keeps all its state in a data folder of files:
 *   codes/<code>         empty until registered; registering writes the device id into it:
 *                          echo DEVICE1 > DATA/codes/K7Q2XM
 *   devices/<id>/<name>  the device's text files (stop.txt, wipe.txt, change1.txt, ...)
 *   devices/<id>/log.txt the web log, one line per POST (also printed to stdout)
 *   content/<file>       media files, served to every device
 * Its certificate is in a PKCS12 keystore that the build makes with keytool, in this form:
 *   keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650
 *     -dname CN=api.playcast.example -ext SAN=dns:api.playcast.example,dns:proxy.playcast.example
 *     -storetype PKCS12 -keystore standin.p12 -storepass standin
 * Alone: java stubs/standin/StandIn.java DATA [port=443] [keystore=target/standin.p12] [password=standin]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.UUID;
import java.util.concurrent.*;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** The content service's protocol over a folder of files. */
public final class StandIn {
    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final byte[] NONE = new byte[0];

    private final File data;
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newFixedThreadPool(4);

    private StandIn(File data, HttpsServer server) { this.data = data; this.server = server; }

    /** Starts serving on 127.0.0.1:port; the keystore holds the certificate and its key. */
    public static StandIn start(File dataDir, int port, File keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) { keys.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        // The default provider: under Robolectric, Conscrypt; the JDK's own then fails there.
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        StandIn standIn = new StandIn(dataDir, server);
        server.createContext("/", standIn::handle);
        server.setExecutor(standIn.threads);
        server.start();
        return standIn;
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            answer(ex, ex.getRequestBody().readAllBytes());
        } catch (Exception e) {
            send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, utf8(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void answer(HttpExchange ex, byte[] body) throws IOException {
        String[] p = ex.getRequestURI().getRawPath().replaceFirst("^/", "").split("/", -1);
        for (int i = 0; i < p.length; i++) {
            p[i] = URLDecoder.decode(p[i].replace("+", "%2B"), StandardCharsets.UTF_8);
            // No traversal: ".", ".." and any segment hiding a separator are refused.
            if (p[i].isEmpty() || p[i].matches("\\.\\.?|.*[/\\\\\\x00].*")) {
                send(ex, p[i].isEmpty() ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_BAD_REQUEST, NONE);
                return;
            }
        }
        boolean get = ex.getRequestMethod().equals("GET"), post = ex.getRequestMethod().equals("POST");
        if (post && p.length == 1 && p[0].equals("pair")) {
            File file;
            do {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < 6; i++) code.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
                file = new File(data, "codes/" + code);
                file.getParentFile().mkdirs();
            } while (!file.createNewFile());
            json(ex, "{\"code\":" + quote(file.getName()) + "}");
        } else if (get && p.length == 2 && p[0].equals("pair")) {
            File file = new File(data, "codes/" + p[1]);
            if (!file.isFile()) { send(ex, HttpURLConnection.HTTP_NOT_FOUND, NONE); return; }
            String id = Files.readString(file.toPath()).trim();
            if (id.isEmpty()) { json(ex, "{\"activated\":false}"); return; }
            String key = UUID.nameUUIDFromBytes(utf8(p[1] + "/" + id)).toString();
            json(ex, "{\"activated\":true,\"deviceId\":" + quote(id) + ",\"apiKey\":" + quote(key) + "}");
        } else if (get && p.length == 3 && p[0].equals("device")) {
            File file = new File(data, "devices/" + p[1] + "/" + p[2]);
            if (!file.exists()) { send(ex, HttpURLConnection.HTTP_NOT_FOUND, NONE); return; }
            byte[] text = Files.readAllBytes(file.toPath()); // a folder throws here: a 500
            ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                    .format(Instant.ofEpochMilli(file.lastModified()).atOffset(ZoneOffset.UTC)));
            send(ex, HttpURLConnection.HTTP_OK, text);
        } else if (get && p.length == 4 && p[0].equals("device") && p[2].equals("content")) {
            File file = new File(data, "content/" + p[3]);
            if (!file.isFile()) { send(ex, HttpURLConnection.HTTP_NOT_FOUND, NONE); return; }
            ex.sendResponseHeaders(HttpURLConnection.HTTP_OK, file.length());
            try (OutputStream out = ex.getResponseBody()) { Files.copy(file.toPath(), out); }
        } else if (post && p.length == 3 && p[0].equals("device") && p[2].equals("log")) {
            String line = new String(body, StandardCharsets.UTF_8).replaceAll("[\r\n]+", " ");
            File log = new File(data, "devices/" + p[1] + "/log.txt");
            log.getParentFile().mkdirs();
            Files.writeString(log.toPath(), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            System.out.println("[" + p[1] + "] " + line);
            send(ex, HttpURLConnection.HTTP_OK, NONE);
        } else {
            send(ex, HttpURLConnection.HTTP_NOT_FOUND, NONE);
        }
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, String text) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, HttpURLConnection.HTTP_OK, utf8(text));
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    /** A JSON string literal; control characters become spaces. */
    private static String quote(String s) {
        return '"' + s.replaceAll("[\\x00-\\x1f]", " ").replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    public static void main(String[] args) throws Exception {
        File data = new File(args.length > 0 ? args[0] : System.getProperty("standin.data", "standin-data"));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        File keystore = new File(args.length > 2 ? args[2] : System.getProperty("standin.keystore", "target/standin.p12"));
        char[] password = (args.length > 3 ? args[3] : "standin").toCharArray();
        data.mkdirs();
        start(data, port, keystore, password);
        System.out.println("stand-in serving " + data + " on 127.0.0.1:" + port);
    }
}
