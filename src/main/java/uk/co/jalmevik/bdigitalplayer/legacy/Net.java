/*
 * Sends HTTP requests and file downloads against an ordered list of base addresses, moving on to
 * the next base whenever a request throws an I/O error. install fills that list and replaces the
 * process-wide HTTPS socket factory, so it has to run before any request; base() would throw on an
 * empty list. call and download both start at the shared active index and walk the list once,
 * wrapping round. On success they record the working index through use, which tells the listener
 * when it changes. exec and downloadUrl each run their own redirect loop over connections built by
 * open, and the TLS helpers at the end combine the system roots with bundled ones.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Plain HttpURLConnection requests against the service's base addresses.
 *
 * When a request to one base fails, the next one is tried, and the one that
 * worked is kept for later requests.
 */
final class Net {
    /**
     * Told the new base address whenever a request succeeds on a base other than the active one;
     * it runs on the thread that made that request.
     */
    interface Listener {
        void onBaseChanged(String newBase);
    }

    /**
     * Receives the downloaded share of the body, from 0 to 1, after each chunk; it is only called
     * when the server sent a positive content length.
     */
    interface Progress {
        void onProgress(double fraction);
    }

    /**
     * Result of call: body decoded as UTF-8, the final status code, and Last-Modified as given by
     * HttpURLConnection.getLastModified, which is 0 when the header is absent.
     */
    static final class Response {
        String body;
        int status;
        long lastModified;

        /**
         * True only for 2xx; a 3xx can reach the caller, for example a redirect answering a
         * request other than GET, which exec does not follow.
         */
        boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    /** An HTTP failure, carrying the status code. */
    static final class HttpError extends IOException {
        final int status;

        HttpError(String message, int status) {
            super(message);
            this.status = status;
        }
    }

    /**
     * Candidate bases in failover order, written only by install and read by everything else
     * afterwards.
     */
    private static final List<String> BASES = new ArrayList<>();
    /**
     * Index into BASES of the base last known to work, where every request starts; volatile so a
     * switch made on one thread is seen by the next request on another.
     */
    private static volatile int active = 0;
    private static volatile Listener listener;

    private Net() {}

    /**
     * Appends to BASES on every call, so it is meant to run once. The bases are added before the
     * TLS setup, so if that setup fails they are still present and only the log records the
     * fallback to platform defaults.
     */
    static void install(Context context) {
        // The API address is only used from API 16 up; the proxy is always there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            BASES.add("https://api.playcast.example/");
        }
        BASES.add("https://proxy.playcast.example/");

        try {
            // Server chains pass if either the device roots or the two bundled certificates
            // validate them; see ExtraRootsTrustManager.
            ExtraRootsTrustManager trust = new ExtraRootsTrustManager(systemTrust(), bundledTrust(context));
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new TrustManager[]{trust}, null);
            // Becomes the default for every HttpsURLConnection created afterwards in this process,
            // not only the ones opened here.
            HttpsURLConnection.setDefaultSSLSocketFactory(new ModernTlsSocketFactory(ctx.getSocketFactory()));
        } catch (Exception e) {
            Log.e("Playcast", "could not set up TLS, using the system defaults", e);
        }
    }

    static void setListener(Listener l) {
        listener = l;
    }

    static String base() {
        return BASES.get(active);
    }

    /**
     * Removes the scheme and every slash, so a base made of scheme, host and trailing slash yields
     * the bare host; any path segments would be run together.
     */
    static String host() {
        return base().replace("https://", "").replace("/", "");
    }

    /**
     * Tries each base once, starting at the active one and wrapping: with two bases and active at
     * 1, the order is 1 then 0. Only an IOException moves on. Any HTTP status, 4xx and 5xx
     * included, comes back as a Response, counts as success and makes that base active. If every
     * base throws, the last exception is rethrown.
     */
    static Response call(String path, String method, Map<String, String> headers, byte[] body) throws IOException {
        // Snapshot of active, so a switch by another thread mid-loop doesn't change this walk.
        int start = active;
        IOException last = null;
        for (int i = 0; i < BASES.size(); i++) {
            int index = (start + i) % BASES.size();
            try {
                // Path is appended directly to a base that ends in a slash, so a leading slash on
                // path would give a double slash; 20 seconds applies to both connect and read.
                Response response = exec(BASES.get(index) + path, method, headers, body, 20000);
                use(index);
                return response;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Same walk as call, streaming a GET into destination with 60-second timeouts. A non-2xx final
     * status is returned, not thrown, so it does not move to another base and still marks this one
     * active; the returned status is the only sign of it.
     */
    static int download(String path, Map<String, String> headers, File destination, Progress progress) throws IOException {
        int start = active;
        IOException last = null;
        for (int i = 0; i < BASES.size(); i++) {
            int index = (start + i) % BASES.size();
            try {
                int status = downloadUrl(BASES.get(index) + path, headers, destination, progress);
                use(index);
                return status;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last;
    }

    /**
     * Only a real change of index reaches the listener; repeated successes on the active base are
     * silent.
     */
    private static void use(int index) {
        if (index == active) {
            return;
        }
        active = index;
        // Read once into a local so a concurrent setListener can't change it between the null
        // check and the call.
        Listener l = listener;
        if (l != null) {
            l.onBaseChanged(BASES.get(index));
        }
    }

    /**
     * Each pass opens a fresh connection with the same method, headers and body, so up to five
     * redirects are followed; a sixth redirect ends in the too-many-redirects IOException, which
     * makes call try the next base.
     */
    private static Response exec(String url, String method, Map<String, String> headers, byte[] body, int timeoutMs) throws IOException {
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection conn = open(url, method, headers, timeoutMs);
            try {
                // Fixed-length streaming sends Content-Length up front without buffering the body,
                // and it has to be set before getOutputStream starts the request.
                if (body != null) {
                    conn.setDoOutput(true);
                    conn.setFixedLengthStreamingMode(body.length);
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(body);
                    } finally {
                        out.close();
                    }
                }
                Response response = new Response();
                response.status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                // Only GETs follow redirects; the headers are dropped when the host changes.
                if (response.status >= 300 && response.status < 400 && location != null && "GET".equals(method)) {
                    // Location may be relative, so it is resolved against the current URL; a
                    // malformed value throws MalformedURLException, an IOException, which moves
                    // call on to the next base.
                    String next = new URL(new URL(url), location).toString();
                    if (!sameHost(url, next)) {
                        // Once dropped, the caller's headers stay dropped for the remaining hops,
                        // even if a later redirect returns to the first host.
                        headers = null;
                    }
                    url = next;
                    continue;
                }
                response.lastModified = conn.getLastModified();
                // HttpURLConnection throws from getInputStream for 4xx and 5xx, so the error
                // stream is read there; it is null when the server sent no body, giving an empty
                // string.
                InputStream stream = response.status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                response.body = stream == null ? "" : readAll(stream);
                return response;
            } finally {
                // Runs on every path, including the continue after a redirect, so each hop's
                // connection is released before the next opens.
                conn.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * Unlike exec, any 3xx with a Location is followed, since the method is always GET.
     */
    private static int downloadUrl(String url, Map<String, String> headers, File destination, Progress progress) throws IOException {
        for (int hop = 0; hop < 6; hop++) {
            HttpURLConnection conn = open(url, "GET", headers, 60000);
            try {
                int status = conn.getResponseCode();
                String location = conn.getHeaderField("Location");
                if (status >= 300 && status < 400 && location != null) {
                    String next = new URL(new URL(url), location).toString();
                    if (!sameHost(url, next)) {
                        headers = null;
                    }
                    url = next;
                    continue;
                }
                // Returned before destination is opened, so a failed status leaves an existing
                // file untouched.
                if (status < 200 || status >= 300) {
                    return status;
                }
                // -1 when the length is unknown, which turns off the progress reports below.
                long total = conn.getContentLength();
                InputStream in = conn.getInputStream();
                // FileOutputStream truncates an existing file at destination before the first byte
                // is written.
                OutputStream out = new FileOutputStream(destination);
                try {
                    byte[] buffer = new byte[65536];
                    long done = 0;
                    long started = System.currentTimeMillis();
                    int read;
                    // read returns -1 at end of stream, which ends the loop.
                    while ((read = in.read(buffer)) > 0) {
                        out.write(buffer, 0, read);
                        done += read;
                        if (total > 0 && progress != null) {
                            // Clamped to 1 in case more bytes arrive than were declared; 32768 of
                            // 65536 bytes reports 0.5.
                            progress.onProgress(Math.min(1d, (double) done / total));
                        }
                        // Give up on any download that takes longer than half an hour.
                        if (System.currentTimeMillis() - started > 30 * 60 * 1000L) {
                            // Checked only between chunks; a single stalled read is bounded by the
                            // read timeout set in open instead.
                            throw new IOException("timed out");
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                return status;
            } finally {
                conn.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * Configures a connection without sending anything; the request goes out at getResponseCode or
     * getOutputStream.
     */
    private static HttpURLConnection open(String url, String method, Map<String, String> headers, int timeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // Own the redirect loop above, for the host check.
        conn.setInstanceFollowRedirects(false);
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        conn.setUseCaches(false);
        conn.setRequestMethod(method);
        conn.setRequestProperty(
                "User-Agent",
                "PlaycastPlayer/3.0.2-legacy (Android " + Build.VERSION.RELEASE + ")");
        // Set after User-Agent, so a User-Agent entry in the map replaces the default one.
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                conn.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return conn;
    }

    /**
     * Compares hosts only, ignoring case, scheme and port, so a redirect to another port on the
     * same host keeps the headers. A URL that fails to parse counts as a different host.
     */
    private static boolean sameHost(String base, String url) {
        try {
            return new URL(base).getHost().equalsIgnoreCase(new URL(url).getHost());
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads to end of stream and decodes as UTF-8 whatever charset the response declares; the
     * stream is closed on every path.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Initialising with a null KeyStore makes the factory use the platform's default trusted
     * roots.
     */
    private static X509TrustManager systemTrust() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init((KeyStore) null);
        return firstX509(tmf.getTrustManagers());
    }

    /**
     * Builds trust from an in-memory store holding only the two raw certificate resources;
     * load(null, null) creates the empty store. Each alias carries its array index so the second
     * entry doesn't overwrite the first.
     */
    private static X509TrustManager bundledTrust(Context context) throws Exception {
        KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
        keys.load(null, null);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        int[] files = {R.raw.isrg_root_x1, R.raw.usertrust_rsa};
        for (int i = 0; i < files.length; i++) {
            InputStream stream = context.getResources().openRawResource(files[i]);
            try {
                keys.setCertificateEntry("bdigital-root-" + i, cf.generateCertificate(stream));
            } finally {
                stream.close();
            }
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keys);
        return firstX509(tmf.getTrustManagers());
    }

    /**
     * An IllegalStateException from here aborts the TLS setup in install, which then logs and
     * keeps platform defaults.
     */
    private static X509TrustManager firstX509(TrustManager[] managers) {
        for (TrustManager manager : managers) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    /**
     * The device's own roots first, and the bundled ones as a fallback.
     */
    private static final class ExtraRootsTrustManager implements X509TrustManager {
        private final X509TrustManager system;
        private final X509TrustManager bundled;

        ExtraRootsTrustManager(X509TrustManager system, X509TrustManager bundled) {
            this.system = system;
            this.bundled = bundled;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client certificates are judged by the system roots alone.
            system.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A chain is accepted when either manager accepts it, and the bundled roots are
            // consulted only after the system check fails.
            try {
                system.checkServerTrusted(chain, authType);
                return;
            } catch (CertificateException systemError) {
                try {
                    bundled.checkServerTrusted(chain, authType);
                } catch (CertificateException ignored) {
                    // Neither trusted it. Throw the system error rather than
                    // whichever happened to be checked last.
                    throw systemError;
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // System issuers first, then bundled: 150 system and 2 bundled give 152 entries, with
            // the bundled two at indexes 150 and 151.
            X509Certificate[] systemIssuers = system.getAcceptedIssuers();
            X509Certificate[] bundledIssuers = bundled.getAcceptedIssuers();
            X509Certificate[] all =
                    Arrays.copyOf(systemIssuers, systemIssuers.length + bundledIssuers.length);
            System.arraycopy(bundledIssuers, 0, all, systemIssuers.length, bundledIssuers.length);
            return all;
        }
    }

    /** Enables every protocol version from TLSv1 to TLSv1.3 that the socket supports. */
    private static final class ModernTlsSocketFactory extends SSLSocketFactory {
        private static final List<String> WANTED = Arrays.asList("TLSv1", "TLSv1.1", "TLSv1.2", "TLSv1.3");
        private final SSLSocketFactory delegate;

        ModernTlsSocketFactory(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        /**
         * Keeps the socket's supported protocols that appear in WANTED, in the socket's own order;
         * when none match, its existing setting is left as it was. Sockets that aren't SSLSocket
         * pass through unchanged.
         */
        private Socket enable(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket ssl = (SSLSocket) socket;
                List<String> enabled = new ArrayList<>();
                for (String protocol : ssl.getSupportedProtocols()) {
                    if (WANTED.contains(protocol)) {
                        enabled.add(protocol);
                    }
                }
                if (!enabled.isEmpty()) {
                    ssl.setEnabledProtocols(enabled.toArray(new String[0]));
                }
            }
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Cipher suites come straight from the delegate; only protocol versions are changed by
            // this factory.
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Every createSocket overload goes through enable, so no way of opening a connection skips
         * the protocol setup.
         */
        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enable(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket() throws IOException {
            return enable(delegate.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enable(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enable(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enable(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enable(delegate.createSocket(address, port, localAddress, localPort));
        }
    }
}
