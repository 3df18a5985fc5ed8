/*
 * Tests check Settings. applySetv takes one Name:value command and returns a confirming sentence,
 * null when the command is refused, or a sentence ending in setting ignored. load lays a stored
 * settings object over the defaults, staggerSecond spreads checks over the half minute by serial,
 * and checkEvery counts a check interval in half minutes. kv() keeps its files under the test's
 * temporary folder, so each test starts with nothing stored.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;
import java.io.File;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The settings rules behind jobs 3, 5, 9 and 11: setvalue, the stored settings, check timing. */
public class SettingsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The Kv is given only a files folder: the temporary root.
   */
  private Store.Kv kv() {
    return new Store.Kv(new ContextWrapper(null) {
      @Override public File getFilesDir() {
        return tmp.getRoot();
      }
    });
  }

  /**
   * All fields go in one line, with the restart time as hour:minute without padding, so a single
   * assert shows any field that moved.
   */
  private static String fields(Settings s) {
    return s.stopVal + " " + s.goVal + " " + s.okVal + " " + s.backVal + " " + s.failVal + " "
        + s.checkVal + " " + s.checkWhen + " " + s.restartHour + ":" + s.restartMin;
  }

  @Test
  public void setvalueChangesOnlyItsOwnFieldWithinRange() {
    Settings s = new Settings();
    s.checkWhen = 7;
    assertEquals("StopVal has been set to 2, setting has been saved", s.applySetv("StopVal:2"));
    s.applySetv("GoVal:3");
    s.applySetv("OkVal:4");
    s.applySetv("BackVal:5");
    s.applySetv("FailVal:6");
    assertEquals("CheckVal minute has been set to 2.5, setting has been saved", s.applySetv("CheckVal:2.5"));
    assertEquals("CheckWhen second has been set to 59, setting has been saved", s.applySetv("CheckWhen:59"));
    assertEquals("RestartTime has been set to 5:30, setting has been saved", s.applySetv("RestartTime:5:30"));
    assertEquals("2 3 4 5 6 2.5 59 5:30", fields(s));
    // An hour alone sets the minute to 0.
    assertEquals("RestartTime has been set to 6:0, setting has been saved", s.applySetv("RestartTime:6"));

    // Each of these is out of range, not a finite number, empty, unknown or without a value, and
    // gives null.
    String[] refused = {"StopVal:-1", "GoVal:x", "FailVal:", "CheckVal:0", "CheckVal:-2", "CheckVal:NaN",
        "CheckVal:Infinity", "CheckWhen:60", "CheckWhen:", "RestartTime:24", "RestartTime:23:60",
        "RestartTime:-1:10", "RestartTime", "Colour:4", ""};
    for (String bad : refused) assertNull(bad, s.applySetv(bad));
    // Refused commands leave every field as the last accepted ones set it.
    assertEquals("2 3 4 5 6 2.5 59 6:0", fields(s));
    assertTrue(s.applySetv("IsRoot:1").endsWith("setting ignored"));
    assertEquals("2 3 4 5 6 2.5 59 6:0", fields(s));
  }

  @Test
  public void storedSettingsLayOverTheDefaultsAndComeBackAsSaved() throws Exception {
    Store.Kv kv = kv();
    Settings fresh = Settings.load(kv, "AB");
    // These are the defaults; checkWhen 11 matches what A and B give, (65 + 66) % 30.
    assertEquals("1 1 23 4 30 0.5 11 4:0", fields(fresh));

    // A number is taken, a checkVal that is not a number keeps 0.5, and an engine other than
    // System Player comes back as System Player.
    kv.set("settings", new JSONObject().put("stopVal", 3).put("checkVal", "often").put("engine", "Other"));
    Settings some = Settings.load(kv, "AB");
    assertEquals("3 1 23 4 30 0.5 11 4:0", fields(some));
    assertEquals("System Player", some.engine);

    Settings all = new Settings();
    for (String set : new String[] {"StopVal:2", "GoVal:3", "OkVal:4", "BackVal:5", "FailVal:6",
        "CheckVal:1.5", "CheckWhen:9", "RestartTime:22:45"}) all.applySetv(set);
    all.save(kv);
    // The values are flushed, then read through a new Kv on the same folder.
    kv.flush();
    assertEquals("2 3 4 5 6 1.5 9 22:45", fields(Settings.load(kv(), "AB")));
  }

  @Test
  public void checksAreStaggeredBySerialAndCountedInHalfMinutes() {
    assertEquals(11, Settings.staggerSecond("xxAB"));   // (65 + 66) % 30
    assertEquals(27, Settings.staggerSecond("D1"));
    // A serial shorter than two characters gives 3, as does a sum with remainder 0 below.
    assertEquals(3, Settings.staggerSecond("A"));
    assertEquals(3, Settings.staggerSecond(""));
    assertEquals(3, Settings.staggerSecond("<<"));      // 120 % 30 == 0
    Settings s = new Settings();
    double[] minutes = {0.5, 2, 2.3, 0.2, 0.01};
    int[] every = {1, 4, 5, 1, 1};
    for (int i = 0; i < minutes.length; i++) {
      s.checkVal = minutes[i];
      // Counts are in half minutes and never below one: 2.3 minutes is 4.6 halves and counts as 5,
      // while 0.2 or 0.01 minutes still count as 1.
      assertEquals(every[i], s.checkEvery());
    }
  }
}
