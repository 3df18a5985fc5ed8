/*
 * Tests housekeeping through the Rig rule, seeding the saved state with Rig.paired key and value
 * pairs. It covers cache cleaning at the check minute, the daily restart, wiping content after a
 * reboot loop, pausing content after days without contact, and recording uncaught errors.
 * content() builds stored content as a past check leaves it, so each test can tell whether the
 * player plays, pauses or wipes it.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandIn;

/** Job 11: housekeeping. */
@RunWith(RobolectricTestRunner.class)
public class HousekeepingTest {
  @Rule public Rig rig = new Rig();
  private static final long DAY = 86_400_000L;

  /** Stored content as a past check leaves it: a.mp4 in every slot, the file on disk. */
  private static JSONObject content() throws Exception {
    Rig.stored("content").mkdirs();
    // A 2000 byte a.mp4 is written into stored content before the state that names it is returned.
    Files.write(Rig.stored("content/a.mp4").toPath(), new byte[2000]);
    JSONArray slots = new JSONArray();
    // Seven days of 48 slots, with every slot pointing at presentation 1.
    for (int d = 1; d <= 7; d++) for (int s = 0; s < 48; s++) {
      slots.put(new JSONObject().put("day", d).put("slot", s).put("presentation", 1));
    }
    JSONObject item = new JSONObject().put("file", "a.mp4").put("runtime", 10);
    return new JSONObject().put("changeNo", 3).put("schedule", slots).put("presentations",
        new JSONObject().put("1", new JSONObject().put("items", new JSONArray().put(item)).put("updated", 1)));
  }

  @Test
  public void cacheIsCleanedAtTheCheckMinuteAndTheDailyRestartSkipsTheStartDay() throws Exception {
    // D1 checks at second 27, so the cache goes at minute 27; the restart is set to the same minute.
    rig.paired("settings", new JSONObject().put("restartHour", 4).put("restartMin", 27)).start();
    File cached = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bdigital-downloads/1-x.mp4");
    Files.write(cached.toPath(), new byte[10]);
    // Clock.now() is a calendar on the player's clock; it is moved to 04:26:58, two seconds before
    // the restart minute.
    Calendar at = Clock.now();
    at.set(Calendar.HOUR_OF_DAY, 4);
    at.set(Calendar.MINUTE, 26);
    at.set(Calendar.SECOND, 58);
    rig.check();
    // After the jump the cached download must be removed within minute 27, as the next assertion
    // confirms.
    Clock.setTo(at.getTimeInMillis());
    rig.until("cache cleaned", () -> !cached.exists());
    assertEquals(27, Clock.now().get(Calendar.MINUTE));
    rig.check();   // any restart queued at 04:27 would have run before this check
    // No restart on the start day, even though 04:27 has passed.
    assertFalse(Rig.restarted());

    // A day later, the same minute does bring the restart.
    Clock.setTo(at.getTimeInMillis() + DAY);
    rig.until("daily restart", Rig::restarted);
    assertTrue(rig.engine.logger.screenText().contains("Restarted App at 04:27"));
  }

  @Test
  public void elevenQuickStartsInARowWipeTheContent() throws Exception {
    // A restartTime five seconds ago and a rebootCount of 10 make this start the eleventh quick
    // one. Content is wiped, nothing plays, a.mp4 is deleted and the count goes back to 0.
    rig.paired("restartTime", System.currentTimeMillis() - 5000, "rebootCount", 10, "content", content());
    rig.start();
    rig.until("empty screen", () -> rig.screen().contains("Your screen is connected"));
    assertNull(rig.engine.view().now);
    assertFalse(Rig.stored("content/a.mp4").exists());
    assertTrue(rig.engine.logger.screenText().contains("Device Wiped due to Reboot Loop"));
    rig.until("count reset", () -> Rig.state().optInt("rebootCount", -1) == 0);
  }

  @Test
  public void noContactForFailValDaysPausesContentUntilContactReturns() throws Exception {
    // Last contact was three days and a minute ago, beyond a failVal of 2 days, and the server is
    // down, so content pauses behind a connection notice.
    rig.paired("checkLast", System.currentTimeMillis() - 3 * DAY - 60_000, "content", content(),
        "settings", new JSONObject().put("failVal", 2));
    rig.service.stop();
    rig.start();
    rig.until("connection notice", () -> rig.screen().contains("Connection problem"));
    assertNull(rig.engine.view().now);
    // With the server back, a check resumes playback and logs the fail count reset, 3 here.
    rig.service = StandIn.start(rig.data, 443, new File(System.getProperty("standin.keystore")),
        "standin".toCharArray());
    rig.check();
    rig.until("playback", () -> rig.engine.view().now != null && !rig.screen().contains("Connection problem"));
    rig.until("reset line", () -> rig.webLog().contains("FailCount RESET was 3"));
  }

  @Test
  public void anUncaughtErrorIsRecordedWithTheLastLogLines() throws Exception {
    rig.paired().start();
    rig.until("first lines", () -> rig.engine.logger.screenText().contains("Checking Date/Time"));
    // The exception escapes a plain thread, so the default uncaught handler gets it and is
    // expected to store errorCount and the last log lines in the state.
    Thread crash = new Thread(() -> {
      throw new IllegalStateException("boom");
    });
    crash.start();
    crash.join();
    JSONObject state = Rig.state();
    assertEquals(1, state.getInt("errorCount"));
    JSONArray errors = state.getJSONArray("errors");
    // The newest error is the last entry in errors; its lines hold the version line and the
    // message marked UNCAUGHT ERROR.
    String lines = errors.getJSONObject(errors.length() - 1).getJSONArray("lines").toString();
    assertTrue(lines.contains("Version is 3.0.2-legacy"));
    assertTrue(lines.contains(",UNCAUGHT ERROR boom"));
  }
}
