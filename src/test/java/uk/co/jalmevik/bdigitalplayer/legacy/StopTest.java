package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 4: remote stop, go and wipe. */
@RunWith(RobolectricTestRunner.class)
public class StopTest {
  @Rule public Rig rig = new Rig();
  private static final String PAUSED = "This screen is paused";

  /**
   * False when state.json is missing or unreadable, since Rig.state then gives an empty object.
   */
  private static boolean storedStop() {
    return Rig.state().optBoolean("isStop");
  }

  /**
   * Playing needs both an item in the engine's view and no paused notice.
   */
  private boolean playing() {
    return rig.engine.view().now != null && !rig.screen().contains(PAUSED);
  }

  /**
   * Counts a line in the device's log as the service holds it.
   */
  private int seen(String line) {
    return Rig.count(rig.webLog(), line);
  }

  @Test
  public void stopPausesTheScreenAndGoPlaysAgain() throws Exception {
    rig.schedule(1, "a.mp4,10");
    rig.content("a.mp4", new byte[2000]);
    rig.paired().start();
    rig.until("playback", this::playing);
    rig.put("stop.txt", "stop");
    rig.check();
    rig.until("paused notice", () -> rig.screen().contains(PAUSED));
    assertEquals(null, rig.engine.view().now);
    rig.until("stored stop", StopTest::storedStop);
    rig.put("stop.txt", null);
    rig.check();
    rig.until("playback again", this::playing);
    rig.until("stored go", () -> !storedStop());
  }

  @Test
  public void aStoredStopHoldsAndStopOrGoNeedsItsCountOfChecksInARow() throws Exception {
    // This is a stored stop with both counts at 2, so the player starts paused.
    rig.paired("isStop", true, "settings", new JSONObject().put("stopVal", 2).put("goVal", 2)).start();
    rig.until("paused notice", () -> rig.screen().contains(PAUSED));
    rig.until("go count", () -> seen("Device Go Count is 1") == 1);
    rig.put("stop.txt", "stop");
    rig.check();   // present again: the go count starts over
    rig.put("stop.txt", null);
    rig.check();
    // There are two single go counts, the first broken by the stop, so the screen stays paused.
    assertEquals(2, seen("Device Go Count is 1"));
    assertTrue(rig.screen().contains(PAUSED));
    // The second absent check in a row turns the screen back on.
    rig.check();
    rig.until("the screen to play", () -> rig.screen().contains("Your screen is connected"));
    assertEquals(1, seen("Device OFF STOP!"));

    rig.put("stop.txt", "stop");
    rig.check();
    rig.put("stop.txt", null);
    rig.check();   // absent: the stop count starts over
    rig.put("stop.txt", "stop");
    rig.check();
    // The same holds for stop: the absent check reset the run, so there are two first counts and
    // the screen still plays.
    assertEquals(2, seen("Device Stop Count is 1"));
    assertFalse(rig.screen().contains(PAUSED));
    rig.check();
    rig.until("paused notice", () -> rig.screen().contains(PAUSED));
    assertEquals(1, seen("Device ON STOP!"));
  }

  @Test
  public void aNewFirstLineInWipeTxtWipesTheContent() throws Exception {
    rig.schedule(1, "a.mp4,10");
    rig.content("a.mp4", new byte[2000]);
    rig.put("wipe.txt", "w1\nissued by the portal");
    rig.paired().start();
    rig.until("playback", this::playing);   // the first value, at change 0, is only recorded
    // The same first line with another note is no wipe.
    rig.put("wipe.txt", "w1\nanother note");
    rig.check();
    assertTrue(playing());
    assertEquals(0, seen("Device has been Wiped!"));

    rig.put("change1.txt", null);
    rig.put("change2.txt", null);
    // w2 is a new first line, seen by the next check.
    rig.put("wipe.txt", "w2");
    rig.check();
    rig.until("wipe", () -> seen("Device has been Wiped!") == 1);
    rig.until("playback to end", () -> rig.engine.view().now == null);
    assertFalse(Rig.stored("content/a.mp4").exists());
    // The warning shows once the panel is open, in green.
    rig.engine.openPanel();
    rig.until("warning", () -> rig.screen().contains("Device Wiped! Please wait for new content"));
    assertEquals(Engine.GREEN, rig.engine.view().warnColor);
  }
}
