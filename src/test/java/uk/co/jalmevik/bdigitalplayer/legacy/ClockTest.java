package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ClockTest {
  private long foundAdjust;

  @Before
  public void keep() {
    foundAdjust = Clock.adjustMs();
  }

  @After
  public void restore() {
    Clock.follow(null);
    Clock.setTo(System.currentTimeMillis() + foundAdjust);
  }

  /** ms() minus the system clock, within the few ms the reads took */
  private static void assertOffset(long expected) {
    final long before = System.currentTimeMillis();
    final long ms = Clock.ms();
    final long after = System.currentTimeMillis();
    assertTrue("offset " + (ms - before), ms >= before + expected && ms <= after + expected);
  }

  @Test
  public void setToMovesTheClockByAnOffset() {
    final long target = System.currentTimeMillis() - 3_600_000;
    Clock.setTo(target);
    final long ms = Clock.ms();
    assertTrue(ms >= target && ms < target + 1000);
    assertTrue(Math.abs(Clock.adjustMs() + 3_600_000) < 1000);
    assertOffset(Clock.adjustMs());
  }

  @Test
  public void followingOverridesTheSetTimeUntilStopped() {
    Clock.setTo(System.currentTimeMillis() + 60_000);
    final long adjust = Clock.adjustMs();
    Clock.follow(5_000L);
    assertOffset(5_000);
    // A master is still served with the set offset, not the followed one.
    assertEquals(adjust, Clock.adjustMs());
    Clock.setTo(System.currentTimeMillis() - 60_000);
    assertOffset(5_000);
    final long newAdjust = Clock.adjustMs();
    Clock.follow(null);
    assertOffset(newAdjust);
  }

  @Test
  public void driftIsPlainWithinALoop() {
    assertEquals(50, Drift.error(1_050, 11_000, 5_000), 0);
    assertEquals(-100, Drift.error(1_000, 6_100, 5_000), 0);
  }

  @Test
  public void driftAcrossTheLoopWrapIsSmall() {
    // Wrapped early: the video is back at 10 while the clock says 4990.
    assertEquals(20, Drift.error(10, 9_990, 5_000), 0);
    // Not wrapped yet: still at 4990 while the clock says 10 into the next loop.
    assertEquals(-20, Drift.error(4_990, 10_010, 5_000), 0);
  }
}
