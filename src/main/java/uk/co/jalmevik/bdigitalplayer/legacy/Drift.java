/*
 * Measures how far a looping video has slipped from the clock. The elapsed time since the run
 * started says where in the loop the video should be; the error is the reported position minus
 * that, taken to the nearest loop. A video that has just wrapped to the start while the clock
 * says it is still at the end is a few milliseconds ahead, not nearly a whole duration behind.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

/** The drift of a looping video from where the clock says it should be. */
final class Drift {
  private Drift() {}

  /**
   * How far the video is from where it should be, in ms, positive when it is ahead.
   *
   * @param position the video's reported position, ms
   * @param elapsedMs the time since the run started, ms
   * @param duration one loop of the video, ms, greater than zero
   * @return the error taken to the nearest loop, between minus and plus half a duration
   */
  static double error(int position, long elapsedMs, int duration) {
    final double expected = Math.floorMod(elapsedMs, (long) duration);
    final double raw = position - expected;
    // Whole loops are taken off. For a 5000 ms video, position 10 against an expected 4990 is
    // -4980 raw, which becomes +20: the video wrapped 20 ms early.
    return raw - duration * (double) Math.round(raw / duration);
  }
}
