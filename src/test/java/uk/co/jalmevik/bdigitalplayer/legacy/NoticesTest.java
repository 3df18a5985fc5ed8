/*
 * Pins down the rules of Notices without an Android runtime. compute picks at most one notice from
 * an Input, and badge picks at most one short line shown over playback. The first test sets every
 * condition at once and then clears them one at a time, so each assertion shows which condition
 * outranks those still set. The other tests check the download notice's wording and progress, and
 * the order of the badges.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of Notices: which notice or badge wins. */
public class NoticesTest {
  /**
   * Null when compute chooses no notice, as while playing.
   */
  private static String kind(Notices.Input s) {
    Notices.Notice n = Notices.compute(s);
    return n == null ? null : n.kind;
  }

  @Test
  public void computeFollowsItsPriorityOrder() {
    Notices.Input s = new Notices.Input(); // everything asks for the screen at once
    s.isFail = s.isStop = s.held = s.playing = true;
    s.download = new Notices.Download(2, 4, 0.5);
    s.clockOk = false;
    s.connection = Notices.OFFLINE;
    s.noneReason = "No Schedule found for Today";
    s.waitingFor = 3;
    // expired outranks every other condition set here.
    assertEquals("expired", kind(s));
    s.isFail = false;
    assertEquals("paused", kind(s));
    s.isStop = false;
    assertEquals("held", kind(s));
    s.held = false;
    assertNull(kind(s)); // playing
    s.playing = false;
    assertEquals("downloading", kind(s));
    s.download = null;
    assertEquals("loading", kind(s)); // not refreshed yet
    s.refreshed = true;
    assertEquals("clock", kind(s));
    s.clockOk = null;
    assertEquals("loading", kind(s));
    s.clockOk = true;
    assertEquals("offline", kind(s));
    s.connection = Notices.SERVER;
    assertEquals("unreachable", kind(s));
    s.hasContent = true; // stored content and nothing awaited: the connection does not matter
    s.waitingFor = null;
    Notices.Notice idle = Notices.compute(s);
    assertEquals("idle", idle.kind);
    // When nextStart is not set, the idle body opens with the seven-day message.
    assertTrue(idle.body, idle.body.startsWith("There's no content scheduled for this screen in the next 7 days."));
    s.nextStart = "tomorrow at 10:00";
    // With nextStart set, the body ends by saying when content starts.
    assertTrue(Notices.compute(s).body.endsWith(" for this time. Your content will start tomorrow at 10:00."));
    s.scheduleEmpty = true;
    // scheduleEmpty turns idle into setup.
    assertEquals("setup", kind(s));
    s.noneReason = "";
    s.waitingFor = 3;
    assertEquals("unreachable", kind(s)); // awaited content and no connection
    s.connection = Notices.OK;
    assertEquals("waiting", kind(s));
    s.waitingFor = null;
    // compute returns the very same object for a default Input as for this one, so that case is a
    // shared notice.
    assertSame(Notices.compute(new Notices.Input()), Notices.compute(s)); // scheduled, nothing to play yet
  }

  @Test
  public void downloadNoticeSaysWhatAndHowFar() {
    Notices.Input s = new Notices.Input();
    s.download = new Notices.Download(2, 4, 0.5);
    Notices.Notice n = Notices.compute(s);
    assertEquals("Getting your content ready", n.title);
    // The figures fit (item - 1 + fraction) / count: item 2 of 4 at half is (1 + 0.5) / 4 = 0.375,
    // shown as 38%. progress holds the rounded 0.38.
    assertEquals("Downloading 2 of 4 \u00b7 38%", n.progressDetail);
    assertEquals(0.38, n.progress, 1e-9);
    s.hasContent = true;
    s.download = new Notices.Download(1, 1, 0.25);
    n = Notices.compute(s);
    assertEquals("Updating your content", n.title);
    // With a single item the count is left out, and (0 + 0.25) / 1 gives 25%.
    assertEquals("Downloading \u00b7 25%", n.progressDetail);
    // wiped changes the title again while content is stored.
    s.wiped = true;
    assertEquals("Refreshing your content", Notices.compute(s).title);
  }

  @Test
  public void badgeShowsOnlyDuringPlaybackFirstMatchWins() {
    Notices.Input s = new Notices.Input();
    s.download = new Notices.Download(1, 2, 0.5);
    s.connection = Notices.OFFLINE;
    s.clockOk = false;
    s.missingSome = true;
    // No badge shows while nothing is playing, however many conditions are set.
    assertNull(Notices.badge(s));
    s.playing = true;
    // Download comes first: item 1 of 2 at half is (0 + 0.5) / 2, or 25%.
    assertEquals("Updating content \u00b7 25%", Notices.badge(s));
    s.download = null;
    assertEquals("Offline \u00b7 showing saved content", Notices.badge(s));
    s.connection = Notices.SERVER;
    assertEquals("Reconnecting \u00b7 showing saved content", Notices.badge(s));
    s.connection = Notices.OK;
    assertEquals("Clock not set \u00b7 check the internet connection", Notices.badge(s));
    s.clockOk = null;
    // clockOk null means unknown and gives no clock badge, so the missing badge is next.
    assertEquals("Some content is still downloading", Notices.badge(s));
    s.missingSome = false;
    assertNull(Notices.badge(s));
  }
}
