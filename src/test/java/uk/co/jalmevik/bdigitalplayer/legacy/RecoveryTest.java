/*
 * Checks recovery from videos that stop advancing or fail to play, driving time by hand. play
 * moves Clock and the main looper in 250 ms steps: it runs the rig when videos should advance, or
 * only idles the looper when they should not. Progress is read from the logger's screen text by
 * counting phrases with Rig.count. A change in now.key shows that the content was restarted.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.BoxVideo;

/** Job 10: playback recovery. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryTest {
  @Rule public Rig rig = new Rig();

  /** Runs the player for ms, the wall clock keeping pace; videos move only when moving is set. */
  private void play(long ms, boolean moving) {
    for (long t = 0; t < ms; t += 250) {
      // The wall clock moves with the looper, so timed checks see both kinds of time pass.
      Clock.setTo(Clock.ms() + 250);
      if (moving) rig.run(250);
      else shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    }
  }

  /** The log box of the service panel. */
  private String log() {
    return rig.engine.logger.screenText();
  }

  private String key() {
    return rig.engine.view().now.key;
  }

  @Test
  public void stuckVideoIsRestartedAfterEightSecondsAndFiveInARowRestartTheApp() throws Exception {
    rig.paired();
    rig.content("v.mp4", new byte[] {1});
    rig.schedule(1, "v.mp4,600");
    rig.start();
    rig.until("video", () -> rig.engine.view().now != null);
    play(3000, true);
    String key = key();
    // Counted before the stall so that any restarts already logged are not included.
    int restarts = Rig.count(log(), "Restarted content, failed to play!");
    play(7000, false);
    // 7 s without progress, under the 8 s limit, keeps the same content key.
    assertEquals(key, key());
    play(2500, false); // the watchdog looks once a second
    // By 9.5 s of stall the restart has happened and the key has changed.
    assertNotEquals(key, key());
    assertEquals(restarts + 1, Rig.count(log(), "Restarted content, failed to play!"));
    // Four more stalls of about 9 s each, 37 s in all, make five restarts in a row.
    play(4 * 9000 + 1000, false);
    assertTrue(log(), log().contains("Restarted App ErrCount is 5!"));
  }

  /** A video in view that was prepared: a good file. */
  private static boolean prepared(View v) {
    if (v instanceof VideoView && v.getVisibility() == View.VISIBLE) {
      // A duration equal to BoxVideo.LENGTH_MS marks a video prepared from a good file.
      return ((VideoView) v).getDuration() == BoxVideo.LENGTH_MS;
    }
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (prepared(((ViewGroup) v).getChildAt(i))) return true;
    }
    return false;
  }

  @Test
  public void fileFailingThreeTimesIsDownloadedAgainAtTheNextCheck() throws Exception {
    rig.paired();
    rig.content("a.png", PlayTest.PNG);
    rig.content("v.mp4", new byte[0]); // an empty file fails to play
    rig.schedule(1, "a.png,5", "v.mp4,5");
    rig.start();
    rig.until("playback", () -> rig.engine.view().now != null);
    rig.content("v.mp4", new byte[] {1}); // the service's copy is good now
    String gone = "Content v.mp4 keeps failing, it will be downloaded again";
    // Up to 400 steps of 250 ms, 100 s in all, before the assertion shows the log.
    for (int i = 0; i < 400 && !log().contains(gone); i++) play(250, true);
    assertTrue(log(), log().contains(gone));
    // The third failure in a row brings the re-download message.
    assertEquals(3, Rig.count(log(), "(v.mp4) failed to play!"));

    rig.check();
    // The web log shows v.mp4 downloaded a second time.
    assertEquals(2, Rig.count(rig.webLog(), "Downloaded v.mp4"));
    View root = rig.activity.getWindow().getDecorView();
    for (int i = 0; i < 200 && !prepared(root); i++) play(250, true);
    assertTrue(prepared(root));
    // No further failure is logged once the new copy plays.
    assertEquals(3, Rig.count(log(), "(v.mp4) failed to play!"));
  }
}
