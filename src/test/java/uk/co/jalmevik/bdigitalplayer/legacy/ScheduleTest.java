/*
 * Tests check the Schedule rules on a fixed local week: which presentation a half-hour slot plays
 * and why none plays, where a loop of item runtimes stands at a given moment, when the next
 * playing slot starts, and how that start is worded. Times are built with at() and slots with
 * slot(), and each day number picks the matching date of that week.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;

/** The rules of Schedule that the playing job rests on. */
public class ScheduleTest {
  /** Day 1 (Sunday 12 January 2025) to 7 (Saturday), local time. */
  private static Calendar at(int day, int hour, int minute, int second, int ms) {
    Calendar c = Calendar.getInstance();
    // Clearing drops the instant the calendar was made with, so every field not set below is zero
    // and the same arguments always give the same time.
    c.clear();
    c.set(2025, Calendar.JANUARY, 11 + day, hour, minute, second);
    c.set(Calendar.MILLISECOND, ms);
    return c;
  }

  private static Calendar at(int day, int hour, int minute) {
    return at(day, hour, minute, 0, 0);
  }

  private static ChangeFiles.Slot slot(int day, int slot, int presentation) {
    return new ChangeFiles.Slot(day, slot, presentation);
  }

  /**
   * One string covers both outcomes: the presentation when the slot plays one, else the reason
   * Schedule gives.
   */
  private static String reason(List<ChangeFiles.Slot> rows, Calendar now) {
    Schedule.Result r = Schedule.resolve(rows, now);
    return r.presentation != null ? "plays " + r.presentation : r.reason;
  }

  @Test
  public void resolveGivesTheSlotsPresentationOrWhyNone() {
    List<ChangeFiles.Slot> rows = Arrays.asList(slot(4, 29, 7), slot(4, 29, 8), slot(4, 30, 0), slot(2, 10, 5));
    assertEquals("plays 7", reason(rows, at(4, 14, 30))); // 14:30 is slot 29; the first row wins
    assertEquals("plays 7", reason(rows, at(4, 14, 59)));
    assertEquals("No content set to Play", reason(rows, at(4, 14, 29))); // slot 28, not listed
    assertEquals("No content set to Play", reason(rows, at(4, 15, 0))); // listed with presentation 0
    // Day 5 has no rows at all, which is told apart from a day whose rows miss the slot.
    assertEquals("No Schedule found for Today", reason(rows, at(5, 14, 30)));
    assertEquals("No Schedule found", reason(Collections.emptyList(), at(4, 14, 30)));
  }

  private static void assertPosition(int index, long offset, long remaining, Schedule.Position p) {
    assertEquals(index + "/" + offset + "/" + remaining, p.index + "/" + p.offsetMs + "/" + p.remainingMs);
  }

  @Test
  public void playbackPositionLoopsTheRuntimesFromTheHalfHour() {
    int[] times = {20, 40};
    // 10:47:12.5 is 1032.5 s into the half hour; the 60 s loop of 20 + 40 puts it 12.5 s into the
    // first item, 7.5 s from its end.
    assertPosition(0, 12_500, 7_500, Schedule.playbackPosition(times, at(4, 10, 47, 12, 500)));
    // 1055 s into the half hour is 35 s into the loop, so 15 s into the second item, which began
    // at 20 s.
    assertPosition(1, 15_000, 25_000, Schedule.playbackPosition(times, at(4, 10, 47, 35, 0)));
    // The loop starts over at 11:00, so 5 s after it is 5 s into the first item.
    assertPosition(0, 5_000, 15_000, Schedule.playbackPosition(times, at(4, 11, 0, 5, 0)));
    // A runtime of 0 or less runs for 10 s.
    assertPosition(1, 2_000, 3_000, Schedule.playbackPosition(new int[] {0, 5}, at(4, 10, 0, 12, 0)));
    // With no items, the position and the span's runtime are all zero.
    assertPosition(0, 0, 0, Schedule.playbackPosition(new int[0], at(4, 10, 0, 12, 0)));
    assertEquals(0, Schedule.spanAt(new int[0], at(4, 10, 0, 12, 0).getTimeInMillis()).runtimeMs);
  }

  private static String next(List<ChangeFiles.Slot> rows, Calendar now) {
    // Null when nextStart finds nothing, else the start in words relative to now.
    Calendar next = Schedule.nextStart(rows, now);
    return next == null ? null : Schedule.describeStart(next, now);
  }

  @Test
  public void nextStartIsTheNextOpenSlotInWords() {
    List<ChangeFiles.Slot> rows = Arrays.asList(slot(4, 20, 1), slot(4, 21, 0), slot(5, 21, 2), slot(1, 0, 3));
    assertEquals("today at 10:00", next(rows, at(4, 9, 10)));
    Calendar now = at(4, 10, 10);
    assertEquals("tomorrow at 10:30", next(rows, now)); // not the slot in progress, nor an empty one
    // nextStart leaves the calendar it is given at 10:10.
    assertEquals(10, now.get(Calendar.MINUTE));
    // From Thursday 11:00 the next playing slot is Sunday's first, three days on, so the weekday
    // is named.
    assertEquals("on Sunday at 00:00", next(rows, at(5, 11, 0)));
    assertEquals("tomorrow at 00:00", next(rows, at(7, 23, 45))); // round the end of the week
    assertEquals("on Wednesday at 10:00", next(Arrays.asList(slot(4, 20, 1)), at(4, 10, 0))); // next week
    assertNull(next(Arrays.asList(slot(4, 20, 0)), now));
  }

  @Test
  public void describeStartCountsCalendarDaysAcrossSummerTime() {
    TimeZone london = TimeZone.getTimeZone("Europe/London");
    Calendar today = Calendar.getInstance(london);
    today.clear();
    today.set(2025, Calendar.MARCH, 30, 12, 0); // the clocks went forward: a 23-hour day
    Calendar when = (Calendar) today.clone();
    // Between the midnights of 30 and 31 March lie only 23 hours, so a count of whole 24-hour
    // spans would say today; the count has to go by dates.
    when.set(2025, Calendar.MARCH, 31, 10, 0);
    assertEquals("tomorrow at 10:00", Schedule.describeStart(when, today));
    when.set(2025, Calendar.APRIL, 1, 10, 0);
    // Two dates on, the day is named instead of tomorrow.
    assertEquals("on Tuesday at 10:00", Schedule.describeStart(when, today));
  }

  @Test
  public void spanIsCutShortAtTheHalfHour() {
    long t = at(4, 10, 29, 50, 0).getTimeInMillis(); // 1790 s into the half hour
    Schedule.Span s = Schedule.spanAt(new int[] {70}, t); // the item began at 1750 s
    assertEquals(t - 40_000, s.startMs);
    // 1750 s plus 70 s would pass 1800 s, so the span is cut to the 50 s left in the half hour.
    assertEquals(50_000, s.runtimeMs);
    t = at(4, 10, 47, 12, 500).getTimeInMillis();
    s = Schedule.spanAt(new int[] {20, 40}, t);
    // This is the same moment as the first position case: item 0, begun 12.5 s before, 20 s long.
    assertEquals(0, s.index);
    assertEquals(t - 12_500, s.startMs);
    assertEquals(20_000, s.runtimeMs);
  }
}
