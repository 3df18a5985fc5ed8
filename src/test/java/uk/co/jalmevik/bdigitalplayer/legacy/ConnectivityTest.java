/*
 * Tests how the pairing screen and the player react when the service or the network is lost and
 * comes back, using the Rig rule's server and network switch. serviceBack starts a new server on
 * the same data folder and port, so a code written while it was down is served afterwards.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandIn;

/** Job 12: connectivity, in pairing and in the player. */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityTest {
  /**
   * Tail of the offline message that the screen text is matched against.
   */
  static final String OFFLINE = "right now. Please check the internet connection. Retrying";
  @Rule public Rig rig = new Rig();

  private void serviceBack() throws Exception {
    rig.service = StandIn.start(rig.data, 443, new File(System.getProperty("standin.keystore")),
        "standin".toCharArray());
  }

  @Test
  public void inPairingOfflineShowsTheMessageAndBackRetriesAtOnce() throws Exception {
    // Stopping the server before start makes the first Get code attempt fail.
    rig.service.stop();
    rig.start();
    rig.until("failure", () -> rig.screen().contains(OFFLINE));
    // The next try after a failure is 10 s away; coming back must not wait for it.
    long failed = rig.engine.logger.recent(1).get(0).time;
    assertTrue(rig.engine.logger.recent(1).get(0).message.startsWith("Get code failed"));
    serviceBack();
    rig.network(true);
    rig.until("code", () -> rig.code() != null);
    // Less than 10 s since the failure shows the code came from the network returning, not from
    // the retry timer.
    assertTrue(Clock.ms() - failed < 10_000);
    assertTrue(rig.screen().contains("Waiting for this code to be registered"));

    String code = rig.code();
    rig.service.stop();
    rig.network(false);
    rig.until("offline message", () -> rig.screen().contains(OFFLINE));
    // The code is activated while offline; the player can only learn of it once both the service
    // and the network are back.
    Files.writeString(new File(rig.data, "codes/" + code).toPath(), Rig.ID);
    serviceBack();
    rig.network(true);
    rig.until("player", () -> rig.screen().contains("Your screen is connected"));
  }

  @Test
  public void inThePlayerADropShowsTheBadgeAndTheReturnStartsACheck() throws Exception {
    rig.schedule(1, "a.mp4,60");
    rig.content("a.mp4", new byte[] {1, 2, 3});
    rig.paired().start();
    rig.until("playback", () -> rig.engine.view().now != null && !rig.checking());
    // Away from the check seconds, so that no check starts by itself for a while.
    long now = Clock.ms();
    // Puts the clock 10 s past this device's stagger second, counted from the last 30 s boundary;
    // a stagger second of 27, for example, lands 37 s after it.
    Clock.setTo(now - now % 30_000 + (Settings.staggerSecond(Rig.ID) % 30 + 10) * 1000L);
    rig.network(false);
    assertTrue(rig.screen(), rig.screen().contains("Offline \u00b7 showing saved content"));
    int checks = Rig.count(rig.webLog(), "Check for updates - ");
    rig.network(true);
    // 1.6 s after reconnecting, a check has either started or already logged its line.
    rig.run(1600);
    assertTrue(rig.checking() || Rig.count(rig.webLog(), "Check for updates - ") > checks);
    rig.until("check", () -> !rig.checking() && !rig.screen().contains("Offline"));
  }
}
