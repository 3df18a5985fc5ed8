/*
 * Exercises Net against a local HTTPS server on loopback port 443, using the key store named by
 * the standin.keystore system property. answer records each request as host, path and X-Key value
 * in seen, and serves the paths listed in its comment. The down field makes it drop requests for
 * one host, or for every host with "*", which drives Net's move from one base to the next. The
 * first test follows that failover and the listener. The second checks statuses that are not 200,
 * that a failed download leaves the file alone, the redirect limit, that POST does not follow
 * redirects, and which headers follow a redirect.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Net's failover, statuses and redirects; both names lead here, on 127.0.0.1:443. */
@RunWith(RobolectricTestRunner.class)
public class NetTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Synchronized because the server's handler thread adds to it while the test thread reads and
   * clears it.
   */
  private final List<String> seen = Collections.synchronizedList(new ArrayList<>());
  /**
   * Volatile so the handler thread sees the test's change at once.
   */
  private volatile String down = "";
  private HttpsServer server;

  @Before
  public void serve() throws Exception {
    // Net.base() throws IndexOutOfBoundsException while no bases are installed, so the engine is
    // created only in that case.
    try {
      Net.base();
    } catch (IndexOutOfBoundsException none) {
      App.engine(RuntimeEnvironment.getApplication());   // installs the bases, as the player does
    }
    char[] pass = "standin".toCharArray();
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    // The same password opens both the store and its key.
    kmf.init(KeyStore.getInstance(new File(System.getProperty("standin.keystore")), pass), pass);
    SSLContext tls = SSLContext.getInstance("TLS");
    // Passing null for the trust managers and the random source leaves them at their defaults; the
    // server needs only its own key.
    tls.init(kmf.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/", this::answer);
    server.start();
  }

  @After
  public void stop() { server.stop(0); }

  private static String other(String host) {
    // Maps either name to the other one. The tests use it to predict where failover and the away
    // redirect go.
    return host.startsWith("api.") ? "proxy.playcast.example" : "api.playcast.example";
  }

  /** ok: 200; status: 418; hop/N: N relative redirects; away: to the other name; gone: 404. */
  private void answer(HttpExchange ex) throws IOException {
    // The port is stripped from Host so the name compares equal to Net.host().
    String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":.*", "");
    String path = ex.getRequestURI().getPath().substring(1);
    // X-Key is recorded as null when the header was not sent, which shows whether a header
    // followed a redirect.
    seen.add(host + "/" + path + " " + ex.getRequestHeaders().getFirst("X-Key"));
    // Throwing from the handler ends the exchange with no response, which Net receives as an I/O
    // error.
    if (down.equals("*") || down.equals(host)) throw new IOException("dropped");
    // hop/N redirects to the relative "N-1", which resolves against /hop/. So hop/5 goes to hop/4
    // and on down to hop/0 in five hops. hop/0 and every other path get no Location.
    String to = path.equals("away") ? "https://" + other(host) + "/ok"
        : path.startsWith("hop/") && !path.endsWith("/0") ? "" + (Integer.parseInt(path.substring(4)) - 1) : null;
    if (to != null) ex.getResponseHeaders().set("Location", to);
    byte[] body = (path.equals("hop/0") ? "landed" : path.equals("ok") || to != null ? "fine" : "teapot")
        .getBytes(StandardCharsets.UTF_8);
    ex.sendResponseHeaders(to != null ? 302 : path.equals("gone") ? 404 : path.equals("status") ? 418 : 200,
        body.length);
    ex.getResponseBody().write(body);
    ex.close();
  }

  @Test
  public void anIoErrorMovesToTheNextBaseAndTellsTheListener() throws Exception {
    List<String> told = new ArrayList<>();
    Net.setListener(told::add);
    // first is whichever base Net is on now, and second is the other one.
    String first = Net.host(), second = other(first);
    down = first;
    // The request to first fails, Net retries on second, and host() then reports second.
    assertEquals("fine", Net.call("ok", "GET", null, null).body);
    assertEquals(second, Net.host());
    assertEquals(Arrays.asList("https://" + second + "/"), told);
    seen.clear();
    Net.call("ok", "GET", null, null);   // starts at the base that worked
    assertEquals(Arrays.asList(second + "/ok null"), seen);

    down = second;
    File f = tmp.newFile();
    // download fails over in the same way, back to first, and the listener is told a second time.
    assertEquals(200, Net.download("ok", null, f, null));
    assertEquals(first, Net.host());
    assertEquals(2, told.size());

    down = "*";
    // With every base down the call throws, and the current base stays where it was.
    assertThrows(IOException.class, () -> Net.call("ok", "GET", null, null));
    assertEquals(first, Net.host());
  }

  @Test
  public void statusesComeBackAndRedirectsAreFollowedForGetsOnly() throws Exception {
    String base = Net.host();
    Net.Response r = Net.call("status", "GET", null, null);
    assertEquals(418, r.status);
    assertEquals("teapot", r.body);
    assertFalse(r.ok());
    File f = tmp.newFile();
    Files.writeString(f.toPath(), "kept");
    // A 404 download returns its status and leaves the existing file contents alone.
    assertEquals(404, Net.download("gone", null, f, null));
    assertEquals("kept", Files.readString(f.toPath()));
    assertEquals(base, Net.host());

    Map<String, String> key = Collections.singletonMap("X-Key", "k");
    seen.clear();
    assertEquals("landed", Net.call("hop/5", "GET", key, null).body);
    // hop/5 takes five redirects, so the sixth request, index 5, is hop/0. It still carries X-Key
    // because every hop stays on the same host.
    assertEquals(base + "/hop/0 k", seen.get(5));
    // hop/6 needs six redirects, one more than the five that hop/5 shows Net following.
    assertEquals("too many redirects",
        assertThrows(IOException.class, () -> Net.call("hop/6", "GET", null, null)).getMessage());
    // POST gets the 302 back instead of following it.
    assertEquals(302, Net.call("hop/1", "POST", null, new byte[0]).status);

    seen.clear();
    // The away redirect crosses to the other name, and X-Key is not sent there, so it shows as
    // null in seen.
    assertEquals("fine", Net.call("away", "GET", key, null).body);
    assertEquals(Arrays.asList(base + "/away k", other(base) + "/ok null"), seen);
    List<Double> progress = new ArrayList<>();
    // download follows redirects too, and the last progress value it reports is 1.0.
    assertEquals(200, Net.download("hop/2", key, f, progress::add));
    assertEquals("landed", Files.readString(f.toPath()));
    assertEquals(1.0, progress.get(progress.size() - 1), 0);
  }
}
