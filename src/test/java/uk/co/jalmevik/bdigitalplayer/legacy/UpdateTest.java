/*
 * Tests the player's update check under Robolectric through the shared Rig. One test finds a timed
 * check that downloads two files, shows their progress, commits the change in a set order and
 * later reloads presentation 1. The other shows how content that goes missing ten times is skipped
 * while a wrong-sized file holds the whole update back.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: check for updates. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
  @Rule public Rig rig = new Rig();

  private boolean playing(String name) {
    Engine.NowPlaying n = rig.engine.view().now;
    return n != null && n.name.equals(name);
  }

  /** The player's clock at the next check second, less ms. */
  private static long beforeCheck(long ms) {
    int second = Settings.staggerSecond(Rig.ID) % 30;
    // Puts the check second inside the current 30-second window, e.g. now 65_500 and second 7 give
    // 67_000; the loop then moves on whole windows until the result is still ahead of now.
    long now = Clock.ms(), at = now - now % 30_000 + second * 1000L;
    while (at - ms <= now) at += 30_000;
    // With ms 300 this gives 66_700, just before the check; with ms -1000 it gives 68_000, a
    // second after.
    return at - ms;
  }

  @Test
  public void checkAtItsSecondDownloadsCommitsAndReloads() throws Exception {
    rig.paired();
    rig.start();
    rig.until("first check", () -> rig.webLog().contains("Check for updates - ") && !rig.checking());

    Clock.setTo(beforeCheck(-1000)); // a second after the check second
    rig.content("a.png", PlayTest.PNG);
    rig.content("v.mp4", new byte[200_000]);
    rig.schedule(1, "a.png,10", "v.mp4,10");
    rig.run(1000);
    // A second past the check second, the next check is about 29 seconds away, so a 1000 ms run
    // must log no change file.
    assertFalse(rig.webLog().contains("change file"));

    Clock.setTo(beforeCheck(300));
    String screen = rig.screenWhen(v -> v.notice != null && v.notice.kind.equals("downloading"));
    assertTrue(screen, screen.contains("Getting your content ready"));
    assertTrue(screen, screen.matches("(?s).*Downloading [12] of 2 \u00b7 \\d+%.*"));
    rig.until("playback", () -> (playing("a.png") || playing("v.mp4"))
        && !rig.screen().contains("Getting your content ready"));
    String log = rig.webLog();
    int at = 0;
    for (String line : new String[] {"Loading 2 change files", "Updating Schedule", "Updating Presentation 1",
        "Downloading Content a.png 1 of 2", "Downloaded a.png", "Downloading Content v.mp4 2 of 2",
        "Downloaded v.mp4", "Updated a.png", "Updated v.mp4", "Updated presentation 1", "Change No set to 3"}) {
      // Searching from the last match's index makes each line count only if it comes after the one
      // before it.
      at = log.indexOf(line, at);
      assertTrue(line + " in order in:\n" + log, at >= 0);
    }

    rig.content("b.png", PlayTest.PNG);
    rig.put("change3.txt", "presentation 1\nb.png,10");
    rig.check();
    rig.until("reloaded", () -> playing("b.png"));
  }

  private String lastFailure() {
    String log = rig.webLog();
    int at = log.lastIndexOf("Check failed with ");
    // An empty string means no check has failed yet.
    return at < 0 ? "" : log.substring(at, log.indexOf('\n', at));
  }

  @Test
  public void missingTenTimesIsSkippedOtherFailuresHoldTheUpdateBack() throws Exception {
    // Starting gone.png at eight missing attempts makes the next two checks its ninth and tenth.
    rig.paired("missingAttempts", new JSONObject().put("gone.png", 8));
    rig.content("a.png", PlayTest.PNG);
    rig.schedule(1, "a.png,10");
    rig.start();
    rig.until("a.png", () -> playing("a.png"));

    rig.content("b.png", PlayTest.PNG);
    rig.content("sized.bin", new byte[3]);
    rig.schedule(3, "b.png,10", "gone.png,10");
    rig.put("change5.txt", "file\nsized.bin,5");
    rig.check(); // ninth 404 for gone.png, and sized.bin has the wrong length
    assertTrue(lastFailure(), lastFailure().contains("Missing Content gone.png in schedule"));
    assertTrue(lastFailure(), lastFailure().contains("Missing Content sized.bin in schedule"));
    rig.check(); // the tenth 404 is skipped, but the wrong length still holds the update back
    assertEquals("Check failed with Missing Content sized.bin in schedule", lastFailure());
    assertFalse(rig.webLog().contains("Change No set to 6"));
    rig.run(1000);
    assertTrue(playing("a.png"));

    // Five bytes now match the length in the "sized.bin,5" line, so the next check can commit.
    rig.content("sized.bin", new byte[5]);
    rig.check();
    assertTrue(rig.webLog().contains("Skipped missing content gone.png after 10 attempts"));
    assertTrue(rig.webLog().contains("Change No set to 6"));
    rig.until("b.png", () -> playing("b.png"));
  }
}
