/*
 * The player's own wall clock. Every time the player plays by comes from here, as the system clock
 * plus an offset. The Set Date/Time dialog moves the clock through setTo, which keeps the change as
 * an offset from the system clock; a sync master serves its time with that same offset. A sync
 * slave follows its master instead: while an offset is being followed it replaces the set one, and
 * follow(null) goes back to the set one. The state is static and volatile, so any thread can read
 * the clock without a lock. The offsets live in memory only, so a restart starts from the system
 * clock again.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** The time the player plays by, and the formats it shows times in. */
final class Clock {
  /** What setTo added to the system clock, ms. */
  private static volatile long adjust;

  /** The master's offset from the system clock while following one, ms; null when not following. */
  private static volatile Long following;

  private Clock() {}

  /** The player's time now, ms since the epoch. */
  static long ms() {
    // The field is read once, so a follow(null) on another thread cannot land between the test and
    // the unboxing.
    final Long f = following;
    return System.currentTimeMillis() + (f != null ? f : adjust);
  }

  /** The player's time now, in the local time zone. */
  static Calendar now() {
    return at(ms());
  }

  /** The given instant, in the local time zone. */
  static Calendar at(long ms) {
    final Calendar c = Calendar.getInstance();
    c.setTimeInMillis(ms);
    return c;
  }

  /**
   * Sets the player's date and time. While a master is followed, its clock still wins, and the new
   * time shows once following stops.
   */
  static void setTo(long ms) {
    adjust = ms - System.currentTimeMillis();
  }

  /** How far setTo has moved the clock from the system clock, ms; what a master serves with. */
  static long adjustMs() {
    return adjust;
  }

  /** Runs on a master's clock, given as its offset from the system clock; null stops following. */
  static void follow(Long offsetMs) {
    following = offsetMs;
  }

  /** A number as settings show it: 0.5 stays "0.5", and 2.0 becomes "2". */
  static String num(double d) {
    // Whole numbers beyond the long range keep the double's own text.
    if (d == Math.rint(d) && Math.abs(d) < Long.MAX_VALUE) return Long.toString((long) d);
    return Double.toString(d);
  }

  /** An hour and minute as "HH:MM", for example 4 and 0 as "04:00". */
  static String formatHM(int h, int m) {
    return String.format(Locale.US, "%02d:%02d", h, m);
  }

  /** An instant as the status lines and web log show it, "dd/MM/yyyy HH:mm:ss". */
  static String describe(long ms) {
    return format("dd/MM/yyyy HH:mm:ss", ms);
  }

  /** An instant as log lines carry it, "dd/MM/yyyy HH:mm:ss". */
  static String formatLogTime(long ms) {
    return format("dd/MM/yyyy HH:mm:ss", ms);
  }

  private static String format(String pattern, long ms) {
    // SimpleDateFormat is not thread-safe, so each call makes its own.
    return new SimpleDateFormat(pattern, Locale.US).format(new Date(ms));
  }
}
