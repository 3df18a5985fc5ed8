/*
 * Maps the wall clock onto a weekly grid of half-hour slots and answers every timing question the
 * player asks of that grid. resolve picks the presentation for the current slot, and nextStart and
 * describeStart find and phrase the next slot that has content. playbackPosition and spanAt place
 * a moment inside a slot's looping list of runtimes, timed from the start of the current half
 * hour. Every method is static and works from the Calendar or millisecond instant it is given, so
 * callers decide when to ask again.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The schedule grid and everything that depends on the wall clock. Each row names a day of the
 * week, a half-hour slot within that day and the presentation to play there. The lookup is done
 * afresh on every call, so nothing here remembers that a slot was seen before.
 */
final class Schedule {
  private static final String[] DAY_NAMES = {
    "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"
  };

  private Schedule() {}

  /** The index of a half-hour slot within the day, 0 (the first half hour) to 47 (the last). */
  static int slotOf(Calendar calendar) {
    // Minutes 30 to 59 count as the second half of the hour; for example 14:45 gives 14 * 2 + 1 =
    // 29.
    return calendar.get(Calendar.HOUR_OF_DAY) * 2
        + (calendar.get(Calendar.MINUTE) > 29 ? 1 : 0);
  }

  /** 1 (Sunday) to 7 (Saturday), as {@link Calendar#DAY_OF_WEEK} gives it. */
  static int dayOf(Calendar calendar) {
    return calendar.get(Calendar.DAY_OF_WEEK);
  }

  /**
   * Which presentation the schedule calls for at the given wall-clock time, and why not if nothing.
   * A slot the schedule marks with no presentation gets a different message from a day it does not
   * mention at all.
   */
  static Result resolve(List<ChangeFiles.Slot> schedule, Calendar now) {
    final int day = dayOf(now);
    final int slot = slotOf(now);
    boolean coveredToday = false;
    for (ChangeFiles.Slot row : schedule) {
      // The first row matching both day and slot decides the answer, so any later duplicate for
      // that slot is never looked at.
      if (row.day == day && row.slot == slot) {
        // A presentation of zero or less marks a slot that is scheduled but has nothing to play.
        return row.presentation > 0
            ? new Result(row.presentation, "")
            : new Result(null, "No content set to Play");
      }
      // A matching row has already returned by this point, so this only notes that today appears
      // somewhere else in the grid.
      if (row.day == day) coveredToday = true;
    }
    if (schedule.isEmpty()) return new Result(null, "No Schedule found");
    if (!coveredToday) return new Result(null, "No Schedule found for Today");
    // Today has rows, but none of them is for this slot.
    return new Result(null, "No content set to Play");
  }

  /** the presentation ids the schedule places anywhere */
  static Set<Integer> referencedPresentations(List<ChangeFiles.Slot> schedule) {
    Set<Integer> ids = new HashSet<Integer>();
    for (ChangeFiles.Slot row : schedule) {
      // Ids of zero or less mean empty slots and are left out, and the set keeps each id only once
      // however many slots use it.
      if (row.presentation > 0) ids.add(row.presentation);
    }
    return ids;
  }

  /** where in the slot's looping list of runtimes the given time falls */
  static Position playbackPosition(int[] times, Calendar now) {
    // An empty list would make the total zero and the modulo below would divide by zero.
    if (times.length == 0) return new Position(0, 0L, 0L);
    final long[] durations = new long[times.length];
    long total = 0;
    for (int i = 0; i < times.length; i++) {
      // Every duration is at least the fallback 10 seconds, so the total of a non-empty list is
      // always positive.
      durations[i] = effectiveRuntimeMs(times[i]);
      total += durations[i];
    }
    // Time is measured from the start of the current half hour and wrapped by the loop length. For
    // example, 10:47:12.500 with runtimes {20, 40} gives (17 * 60 + 12) * 1000 + 500 = 1032500,
    // and 1032500 % 60000 = 12500, which is entry 0 at 12.5 s with 7.5 s left.
    long pos =
        (((long) (now.get(Calendar.MINUTE) % 30) * 60 + now.get(Calendar.SECOND)) * 1000L
                + now.get(Calendar.MILLISECOND))
            % total;
    for (int i = 0; i < times.length; i++) {
      if (pos < durations[i]) return new Position(i, pos, durations[i] - pos);
      pos -= durations[i];
    }
    return new Position(0, 0L, durations[0]);
  }

  /** the start of the next half-hour after the given instant, in local time */
  static long nextHalfHour(long nowMs) {
    Calendar c = Clock.at(nowMs);
    // Minute 60 relies on the Calendar rolling over into the next hour. 10:12 becomes 10:30, and
    // 10:30:00 exactly becomes 11:00, so the result is always strictly later.
    c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) >= 30 ? 60 : 30);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  /**
   * The next half-hour boundary at which a slot with a presentation opens. Returns null when
   * nothing is set to play this week at all.
   */
  static Calendar nextStart(List<ChangeFiles.Slot> schedule, Calendar now) {
    Set<String> open = new HashSet<String>();
    for (ChangeFiles.Slot row : schedule) {
      // Keys join day and slot, as in "2-29", so one set lookup answers for each candidate half
      // hour.
      if (row.presentation > 0) open.add(row.day + "-" + row.slot);
    }
    if (open.isEmpty()) return null;
    // The caller's calendar is cloned so that it is not moved.
    Calendar at = (Calendar) now.clone();
    at.set(Calendar.SECOND, 0);
    at.set(Calendar.MILLISECOND, 0);
    // The search starts at the first boundary after now, so a slot already in progress is not
    // reported as its own next start. For example, 09:10 starts at 09:30 and 09:45 starts at
    // 10:00.
    if (at.get(Calendar.MINUTE) < 30) {
      at.set(Calendar.MINUTE, 30);
    } else {
      at.set(Calendar.MINUTE, 0);
      at.add(Calendar.HOUR_OF_DAY, 1);
    }
    /* A week is 336 half-hours, one pass over every slot. */
    for (int i = 0; i < 336; i++) {
      if (open.contains(dayOf(at) + "-" + slotOf(at))) return at;
      at.add(Calendar.MINUTE, 30);
    }
    return null;
  }

  /**
   * The start time in words, relative to {@code today}: "today", "tomorrow", or else the weekday.
   */
  static String describeStart(Calendar when, Calendar today) {
    final String hhMm =
        String.format(
            Locale.US, "%02d:%02d", when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
    // The day count is rounded from whole local midnights, so a day that is 23 or 25 hours long
    // still counts as one.
    final double diffMs = midnight(when) - midnight(today);
    final long offset = Math.round(diffMs / 86_400_000.0);
    if (offset == 0) return "today at " + hhMm;
    if (offset == 1) return "tomorrow at " + hhMm;
    // Any other offset, two days or more or in the past, is given by weekday name; DAY_OF_WEEK
    // runs 1 to 7, so subtracting 1 indexes DAY_NAMES.
    return "on " + DAY_NAMES[when.get(Calendar.DAY_OF_WEEK) - 1] + " at " + hhMm;
  }

  /** the start of the given day, in milliseconds */
  private static long midnight(Calendar base) {
    final Calendar copy = (Calendar) base.clone();
    copy.set(Calendar.HOUR_OF_DAY, 0);
    copy.set(Calendar.MINUTE, 0);
    copy.set(Calendar.SECOND, 0);
    copy.set(Calendar.MILLISECOND, 0);
    return copy.getTimeInMillis();
  }

  /** the runtime given to an entry with none of its own */
  static final int FALLBACK_RUNTIME_SECS = 10;

  static long effectiveRuntimeMs(int runtimeSecs) {
    // A runtime of 0 or less gives 10000 ms, and 15 gives 15000 ms.
    return 1_000L * (runtimeSecs > 0 ? runtimeSecs : FALLBACK_RUNTIME_SECS);
  }

  /** {@code presentation} is null when nothing is to play, and {@code reason} then says which */
  static final class Result {
    final Integer presentation;
    final String reason;

    private Result(Integer presentation, String reason) {
      this.presentation = presentation;
      this.reason = reason;
    }
  }

  /**
   * offsetMs plus remainingMs always equals the entry's effective runtime, as playbackPosition
   * builds it.
   */
  static final class Position {
    /** the index of the entry that should be showing */
    final int index;

    /** how far through it we are */
    final long offsetMs;

    /** what is left of it */
    final long remainingMs;

    Position(int index, long offsetMs, long remainingMs) {
      this.index = index;
      this.offsetMs = offsetMs;
      this.remainingMs = remainingMs;
    }
  }

  /** which entry, when it started, and how long it runs from that start */
  static final class Span {
    final int index;
    final long startMs;
    final long runtimeMs;

    Span(int index, long startMs, long runtimeMs) {
      this.index = index;
      this.startMs = startMs;
      this.runtimeMs = runtimeMs;
    }
  }

  /**
   * The entry showing at {@code atMs}, with the instant it started and its runtime, cut short at
   * the next half-hour boundary.
   */
  static Span spanAt(int[] times, long atMs) {
    Position at = playbackPosition(times, Clock.at(atMs));
    // The offset is never more than the time since the half hour began, so startMs never falls
    // before the current slot's start.
    final long startMs = atMs - at.offsetMs;
    // The entry's runtime is offsetMs plus remainingMs, which is zero for an empty list.
    final long entryEndMs = startMs + at.offsetMs + at.remainingMs;
    // The runtime is clipped so the span ends no later than the slot. For example, an entry that
    // started at 10:29:50 with 20 s to run stops at 10:30:00 and is given 10 s.
    return new Span(at.index, startMs, Math.min(entryEndMs, nextHalfHour(atMs)) - startMs);
  }
}
