/*
 * Exercises Api against a StandIn HTTPS server on port 443 that answers from a temporary data
 * folder, so each test shapes the answers by writing or breaking files under that folder. setUp
 * installs Net once per process and starts a fresh server for each test. The After method stops
 * it; noConnection stops it early to cut the connection. The assertions cover pairing codes, the
 * three kinds of text fetch, length-checked downloads into Store.Content, and web log appends.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandIn;

/** Api against the service stand-in from stubs/, reached through Net's own addresses. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();
  private Context app;
  /**
   * Folder the server answers from; paths written under it become the served paths.
   */
  private File data;
  /**
   * Server for the current test; null once it has been stopped.
   */
  private StandIn standIn;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    try {
      // When Net.base() throws IndexOutOfBoundsException, Net is taken as not yet installed, so
      // install runs only then and later tests in the same process reuse that install.
      Net.base();
    } catch (IndexOutOfBoundsException none) {
      Net.install(app);
    }
    data = tmp.newFolder("data");
    // The keystore path comes from the standin.keystore system property; if that property is
    // unset, new File gets null and throws.
    File keystore = new File(System.getProperty("standin.keystore"));
    standIn = StandIn.start(data, 443, keystore, "standin".toCharArray());
  }

  @After
  public void stopStandIn() throws Exception {
    // The null check and the reset let noConnection call this early, so the later call from After
    // does nothing.
    if (standIn != null) standIn.stop();
    standIn = null;
  }

  /**
   * Writes text under the served folder after creating its parent folders, and returns the file so
   * a test can compare its modification time.
   */
  private File put(String path, String text) throws IOException {
    File f = new File(data, path);
    f.getParentFile().mkdirs();
    return Files.writeString(f.toPath(), text).toFile();
  }

  @Test
  public void pairsAndKnowsAnUnknownCode() throws Exception {
    // Until codes/<code> exists, the status is expected to be neither activated nor unknown.
    String code = Api.getCode();
    assertEquals(6, code.length());
    Api.Activation waiting = Api.checkStatus(code);
    assertFalse(waiting.activated);
    assertFalse(waiting.unknownCode);
    // Writing the device id into codes/<code> activates the code; the trailing newline is expected
    // to be trimmed from deviceId.
    put("codes/" + code, "DEV 1\n");
    Api.Activation done = Api.checkStatus(code);
    assertTrue(done.activated);
    assertEquals("DEV 1", done.deviceId);
    assertNotNull(done.apiKey);
    // A code the server never issued is reported as unknown, not as still waiting.
    Api.Activation unknown = Api.checkStatus("NOPE99");
    assertTrue(unknown.unknownCode);
    assertFalse(unknown.activated);
  }

  @Test
  public void serverErrorOnPairingIsAnHttpError() throws Exception {
    put("codes", ""); // a file where the folder should be: the stand-in answers 500
    try {
      Api.getCode();
      fail();
    } catch (Net.HttpError e) {
      assertEquals(500, e.status);
      assertTrue(Api.errorMessage(e).contains("500"));
    }
  }

  @Test
  public void textKinds() throws Exception {
    File stop = put("devices/D1/stop.txt", "stop");
    Api.TextFetch found = Api.fetchDeviceText("D1", "stop.txt");
    // Kind 0 means found. The times are compared in whole seconds because the served modification
    // time keeps only seconds.
    assertEquals(0, found.kind);
    assertEquals("stop", found.text);
    assertEquals(stop.lastModified() / 1000, found.lastModified / 1000);

    Api.TextFetch absent = Api.fetchDeviceText("D1", "wipe.txt");
    // Kind 1 means absent: a 404 that is not a network failure.
    assertEquals(1, absent.kind);
    assertEquals(404, absent.status);
    assertFalse(absent.network);

    new File(data, "devices/D1/change1.txt").mkdirs(); // unreadable as text: a 500
    Api.TextFetch failed = Api.fetchDeviceText("D1", "change1.txt");
    // Kind 2 means failed; for an HTTP failure, status holds the code and message is "HTTP " plus
    // the code.
    assertEquals(2, failed.kind);
    assertEquals(500, failed.status);
    assertFalse(failed.network);
    assertEquals("HTTP 500", failed.message);
  }

  @Test
  public void noConnection() throws Exception {
    // With the server gone, a fetch is kind 2 with network set and status 0, and getCode throws a
    // plain IOException rather than Net.HttpError.
    stopStandIn();
    Api.TextFetch none = Api.fetchDeviceText("D1", "stop.txt");
    assertEquals(2, none.kind);
    assertTrue(none.network);
    assertEquals(0, none.status);
    try {
      Api.getCode();
      fail();
    } catch (IOException e) {
      assertFalse(e instanceof Net.HttpError);
    }
  }

  @Test
  public void downloadChecksLengthAndStages() throws Exception {
    // The served file holds six bytes, and the space in its name checks that such a name is still
    // found.
    put("content/a b.jpg", "abcdef");
    Store.Content store = new Store.Content(app);

    // Declaring 5 bytes for a 6 byte file fails with an error naming both lengths, no status and
    // no network flag. It leaves no temporary file for cleanTemp to remove and no staged copy.
    Store.DownloadResult wrong = Api.download(store, "D1", "a b.jpg", 5L, null);
    assertFalse(wrong.ok);
    assertNull(wrong.status);
    assertFalse(wrong.network);
    assertTrue(wrong.error, wrong.error.contains("5") && wrong.error.contains("6"));
    assertEquals(0, store.cleanTemp()); // the temporary file is already gone
    assertFalse(store.hasStaged("a b.jpg", null));

    // A name absent from content/ gives status 404 as an Integer; null is passed where no length
    // is checked.
    Store.DownloadResult missing = Api.download(store, "D1", "b.jpg", null, null);
    assertEquals(Integer.valueOf(404), missing.status);
    assertFalse(missing.network);

    // With the right length the download succeeds, and the staged copy is recorded with that
    // length.
    assertTrue(Api.download(store, "D1", "a b.jpg", 6L, null).ok);
    assertTrue(store.hasStaged("a b.jpg", 6L));
  }

  @Test
  public void webLogAppends() throws Exception {
    // The non-ASCII character checks that the line lands in devices/D1/log.txt as UTF-8, with a
    // newline appended.
    assertTrue(Api.webLog("D1", "hello ü"));
    assertEquals("hello ü\n", Files.readString(new File(data, "devices/D1/log.txt").toPath()));
  }
}
