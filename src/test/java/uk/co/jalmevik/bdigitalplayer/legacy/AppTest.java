/*
 * Checks through the Rig rule that the back-on-screen line is logged once, after a stop and
 * restart, and not after a plain pause. It also checks that a second MainActivity gets the same
 * engine without a second version line.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** App: one engine started once a process, and a note when the player is back on screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Rule public Rig rig = new Rig();

  /**
   * Counts log entries whose message equals line exactly, over everything newestFirst(null)
   * returns.
   */
  private int logged(String line) {
    int n = 0;
    for (Logger.Entry e : rig.engine.logger.newestFirst(null)) if (e.message.equals(line)) n++;
    return n;
  }

  @Test
  public void oneEngineStartsOnceAndNotesTheReturnOnce() throws Exception {
    rig.paired().start();
    String back = "Player is back on screen after another app was opened";
    // Only the stop and restart round trip counts as a return; the pause and resume after it must
    // add no line.
    rig.controller.pause().stop();
    rig.controller.restart().resume();
    rig.controller.pause().resume();
    assertEquals(1, logged(back));
    // The same engine and still a single version line show that no second engine started.
    MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals(rig.engine, App.engine(second));
    assertEquals(1, logged("Version is " + Engine.APP_VERSION));
  }
}
