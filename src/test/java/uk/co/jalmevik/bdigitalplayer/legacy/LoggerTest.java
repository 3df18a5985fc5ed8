/*
 * Checks how Logger stores and orders entries. Each test sets Clock to fixed local dates before
 * logging, then reads entries back newest first from a date, reloads them through a new Logger
 * after flush, or checks that the store keeps at most 5,000 entries. setUp records Clock's current
 * offset and deletes both log files under bdigital in the app's files folder, so no test reads
 * entries left by another. restore puts the clock offset back afterwards.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
  private Application app;
  private long foundAdjust;

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Kept so restore can rebuild the same offset, by setting Clock to the system time plus this
    // value.
    foundAdjust = Clock.adjustMs();
    // Both the log and its backup are removed, so a new Logger cannot read back a file written by
    // an earlier test.
    for (String n : new String[] {"log.json", "log.bak.json"}) {
      new File(new File(app.getFilesDir(), "bdigital"), n).delete();
    }
  }

  @After
  public void restore() {
    Clock.setTo(System.currentTimeMillis() + foundAdjust);
  }

  /**
   * Gives 10:00 local time on that day. month is Calendar's zero-based constant, so at(2020,
   * Calendar.MARCH, 5) is 5 March 2020.
   */
  private static long at(int year, int month, int day) {
    final Calendar c = Calendar.getInstance();
    // clear() zeroes the seconds and milliseconds, so the returned value is exact.
    c.clear();
    c.set(year, month, day, 10, 0);
    return c.getTimeInMillis();
  }

  private static List<String> messages(List<Logger.Entry> entries) {
    final List<String> out = new ArrayList<>();
    for (Logger.Entry e : entries) out.add(e.message);
    return out;
  }

  @Test
  public void newestFirstStartsAtTheDate() {
    final Logger logger = new Logger(app);
    Clock.setTo(at(2020, Calendar.JANUARY, 1));
    logger.log("old");
    Clock.setTo(at(2020, Calendar.MARCH, 5));
    logger.log("new");
    logger.log("newer");
    // This is midnight at the start of 5 March. Both later entries are at 10:00 that day, so they
    // pass and the January entry does not. Passing null sets no lower bound.
    final Calendar from = Calendar.getInstance();
    from.clear();
    from.set(2020, Calendar.MARCH, 5);
    assertEquals(List.of("newer", "new"), messages(logger.newestFirst(from)));
    assertEquals(List.of("newer", "new", "old"), messages(logger.newestFirst(null)));
  }

  @Test
  public void aFlushedLogIsReadBack() {
    final Logger logger = new Logger(app);
    logger.log("first");
    logger.log("second");
    logger.flush();
    // A fresh Logger on the same app reads only what flush wrote. recent returns entries oldest
    // first.
    final List<Logger.Entry> back = new Logger(app).recent(10);
    assertEquals(List.of("first", "second"), messages(back));
    // The time stamp comes back from disk unchanged.
    assertEquals(logger.recent(1).get(0).time, back.get(1).time);
  }

  @Test
  public void theOldestEntriesAreDropped() {
    final Logger logger = new Logger(app);
    for (int i = 0; i < 5_003; i++) logger.log("line " + i);
    assertEquals(5_000, logger.count());
    assertEquals(List.of("line 3", "line 4"), messages(logger.recent(5_000).subList(0, 2)));
    logger.flush();
    final Logger back = new Logger(app);
    assertEquals(5_000, back.count());
    assertEquals("line 3", back.recent(5_000).get(0).message);
  }
}
