/*
 * Plays schedules with Clock set to chosen local times and checks what the media surface shows.
 * surface finds the MediaSurface in the window depth first. shown reports a visible top ImageView
 * as "image"; otherwise it reports the file name of the VideoView that video finds visible and
 * playing. playsAt moves the clock, waits until the engine's now-playing item and the surface
 * agree, then checks the item's index and its offset into the item. The other tests check the
 * notices shown when nothing can play and the badges shown during playback.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;
import java.util.Base64;
import java.util.Calendar;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 2: play the schedule. */
@RunWith(RobolectricTestRunner.class)
public class PlayTest {
  /** A real 1x1 PNG. */
  static final byte[] PNG = Base64.getDecoder().decode(
      "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

  @Rule public Rig rig = new Rig();

  /** Wednesday 15 January 2025 at hour:00, local time, plus ms. */
  static long wednesday(int hour, long ms) {
    Calendar c = Calendar.getInstance();
    c.clear();
    // clear() zeroes the milliseconds, so only ms is added.
    c.set(2025, Calendar.JANUARY, 15, hour, 0, 0);
    return c.getTimeInMillis() + ms;
  }

  private static MediaSurface surface(View v) {
    if (v instanceof MediaSurface) return (MediaSurface) v;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        MediaSurface s = surface(((ViewGroup) v).getChildAt(i));
        if (s != null) return s;
      }
    }
    return null;
  }

  /** The surface's video in view and playing, or null. */
  private VideoView video() {
    MediaSurface s = surface(rig.activity.getWindow().getDecorView());
    VideoView shown = null;
    // If several VideoViews are visible and playing, the last one wins; hidden or paused ones are
    // skipped.
    for (int i = 0; i < s.getChildCount(); i++) {
      View v = s.getChildAt(i);
      if (v instanceof VideoView && v.getVisibility() == View.VISIBLE && ((VideoView) v).isPlaying()) {
        shown = (VideoView) v;
      }
    }
    return shown;
  }

  /** What the media surface shows: "image" (its image view, drawn above the videos), the video's file, or "". */
  private String shown() {
    MediaSurface s = surface(rig.activity.getWindow().getDecorView());
    // The last child is drawn on top, so a visible ImageView there covers any video.
    View top = s.getChildAt(s.getChildCount() - 1);
    if (top instanceof ImageView && top.getVisibility() == View.VISIBLE) return "image";
    VideoView v = video();
    // Only the last path segment, the file name, is compared.
    return v == null ? "" : Uri.parse(shadowOf(v).getVideoURIString()).getLastPathSegment();
  }

  private Engine.NowPlaying playsAt(long at, String name, int index) throws Exception {
    Clock.setTo(at);
    // Images report only "image" from shown(), so .png names are compared against that.
    String kind = name.endsWith(".png") ? "image" : name;
    rig.until(name, () -> {
      Engine.NowPlaying n = rig.engine.view().now;
      return n != null && n.name.equals(name) && shown().equals(kind);
    });
    Engine.NowPlaying n = rig.engine.view().now;
    assertEquals(index, n.index);
    // Each call sets the clock 1 s into its item, and the wait lets a little more time pass, so
    // the offset falls in [1000, 4000).
    assertTrue("offset " + n.offsetMs, n.offsetMs >= 1000 && n.offsetMs < 4000);
    return n;
  }

  @Test
  public void playsItemsInOrderPlacedByTheWallClock() throws Exception {
    // The items play back to back from 10:00 in a 20 s loop: a.png 0–6 s, v.mp4 6–14 s, b.png
    // 14–20 s. Each time below is 1 s into its item, and 21 s wraps back to a.png.
    long half = wednesday(10, 0);
    Clock.setTo(half - 10_000); // v.mp4, then b.png: every item below starts afresh
    rig.paired();
    rig.content("a.png", PNG);
    rig.content("v.mp4", new byte[] {1});
    rig.content("b.png", PNG);
    rig.schedule(1, "a.png,6", "v.mp4,8", "b.png,6");
    rig.start();
    rig.until("playback", () -> rig.engine.view().now != null);
    playsAt(half + 1000, "a.png", 0);
    Engine.NowPlaying v = playsAt(half + 7000, "v.mp4", 1);
    assertTrue(video().getCurrentPosition() >= v.offsetMs); // joined where the clock is, not at 0
    playsAt(half + 15_000, "b.png", 2);
    playsAt(half + 21_000, "a.png", 0);
  }

  @Test
  public void noticeSaysWhyNothingPlays() throws Exception {
    // Wednesday at 12:00:05.
    Clock.setTo(wednesday(12, 5000));
    rig.paired("missingAttempts", new JSONObject().put("gone.png", 9));
    rig.start();
    rig.until("setup notice", () -> rig.screen().contains("Your screen is connected"));

    rig.put("change1.txt", "presentation 1\ngone.png,10");
    rig.put("change2.txt", "schedule\n5,20,1"); // Thursday 10:00 only
    rig.check();
    rig.until("idle notice", () -> rig.screen().contains("Nothing scheduled right now"));
    // Thursday 10:00 is the next slot, which the notice calls tomorrow.
    assertTrue(rig.screen().contains("Your content will start tomorrow at 10:00."));

    rig.schedule(3, "gone.png,10"); // now every slot, but its file is not there
    rig.check();
    rig.until("waiting notice", () -> rig.screen().contains("Waiting for content"));
  }

  @Test
  public void badgeShowsMissingOfflineAndUpdatingDuringPlayback() throws Exception {
    long now = Clock.ms();
    // Moves the clock to the start of the current 30 s window plus (stagger % 30 + 1) s. A stagger
    // of 7, for example, gives 8 s in, one second past this ID's check.
    Clock.setTo(now - now % 30_000 + (Settings.staggerSecond(Rig.ID) % 30 + 1) * 1000L); // a check just passed
    rig.paired("missingAttempts", new JSONObject().put("gone.png", 9));
    rig.content("a.png", PNG);
    // gone.png is scheduled but never stored, so only a.png plays and the missing badge shows.
    rig.schedule(1, "a.png,10", "gone.png,10");
    rig.start();
    rig.until("missing badge", () -> rig.screen().contains("Some content is still downloading"));
    assertEquals("a.png", rig.engine.view().now.name);

    rig.network(false);
    rig.until("offline badge", () -> rig.screen().contains("Offline \u00b7 showing saved content"));

    rig.content("b.png", PNG);
    rig.schedule(3, "a.png,10", "b.png,10");
    rig.network(true); // back online, a check follows
    // The updating badge is caught while it shows; the test then waits for the check to end and
    // the badge to clear.
    String screen = rig.screenWhen(v -> v.badge != null && v.badge.startsWith("Updating content"));
    assertTrue(screen, screen.contains("Updating content \u00b7 "));
    rig.until("no badge", () -> !rig.checking() && rig.engine.view().badge == null
        && !rig.screen().contains("Updating content"));
  }
}
