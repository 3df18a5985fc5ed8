/*
 * Tests, through the Rig rule, the panel's date and time dialog and the safe mode shown while the
 * clock reads before 2016. dialog opens the panel with the centre key, opens the dialog and fills
 * its two text fields. setThreeDaysAgo fills them with a date three days back at 10:20 and
 * confirms. The first test checks that bad input is refused and that Cancel leaves the offset
 * alone. The second stores content, sets an early clock, and watches the rotating warnings and how
 * many items play.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 7: the date and time dialog, and safe mode while the clock is before 2016. */
@RunWith(RobolectricTestRunner.class)
public class DateTest {
  @Rule public Rig rig = new Rig();

  /** Opens the dialog from the panel and types a date and a time into it. */
  private void dialog(String date, String time) throws InterruptedException {
    rig.key(KeyEvent.KEYCODE_DPAD_CENTER);
    rig.click("Set Date/Time");
    assertTrue(rig.screen(), rig.screen().contains("[dialog]\nChange Date/Time"));
    // The fields are picked by order: the first is the date, the second the time.
    rig.find(EditText.class, null, 0).setText(date);
    rig.find(EditText.class, null, 1).setText(time);
  }

  /** Sets the clock through the dialog to three days ago at 10:20, in the d/m form that passes too. */
  private long setThreeDaysAgo() throws InterruptedException {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DAY_OF_MONTH, -3);
    // Keeps the day from three days back but sets the time to 10:20:00.000, so the returned millis
    // match what the dialog should set.
    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 10, 20, 0);
    c.set(Calendar.MILLISECOND, 0);
    // Month and day go without leading zeros, a form the dialog must accept besides YYYY-MM-DD.
    dialog(String.format(Locale.US, "%d-%d-%d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
        c.get(Calendar.DAY_OF_MONTH)), "10:20");
    rig.click("Set Date/Time");
    return c.getTimeInMillis();
  }

  @Test
  public void theDialogSetsTheClockAndRefusesBadInput() throws Exception {
    rig.paired().start();
    rig.connected();
    long adjust = Clock.adjustMs();
    // Slashes instead of dashes are refused with a toast; the dialog stays open, and after Cancel
    // the offset is unchanged.
    dialog("2024/01/05", "10:20");
    rig.click("Set Date/Time");
    assertEquals("Use YYYY-MM-DD and HH:MM", ShadowToast.getTextOfLatestToast());
    assertTrue(rig.screen(), rig.screen().contains("[dialog]\nChange Date/Time"));
    rig.click("Cancel");
    assertFalse(rig.screen().contains("[dialog]"));
    assertEquals(adjust, Clock.adjustMs());

    rig.key(KeyEvent.KEYCODE_BACK);
    long set = setThreeDaysAgo();
    // Allows 10 s for the steps taken after the clock was set.
    assertTrue(Math.abs(Clock.ms() - set) < 10_000);
    rig.connected();
    String s = rig.screen();
    // The new time is shown, and neither the dialog nor the panel is left open.
    assertTrue(s, s.contains("\u00b7  10:20\n") && !s.contains("[dialog]") && !s.contains(PanelTest.PANEL));
  }

  @Test
  public void beforeTwoThousandSixteenSafeModePlaysTenStoredFilesAndWarnsUntilTheTimeIsSet()
      throws Exception {
    File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bdigital/content");
    dir.mkdirs();
    JSONObject presentations = new JSONObject();
    for (int p = 0; p < 2; p++) {
      JSONArray items = new JSONArray();
      for (int i = 5 * p; i < 6 + 6 * p; i++) {   // v0..v5 and v5..v11: twelve files
        // Each file is one byte and plays for 5 s; both presentations are saved under changeNo 3
        // as stored content.
        items.put(new JSONObject().put("file", "v" + i + ".mp4").put("runtime", 5));
        Files.write(new File(dir, "v" + i + ".mp4").toPath(), new byte[] {1});
      }
      presentations.put("" + (p + 1), new JSONObject().put("items", items).put("updated", 1));
    }
    Calendar c = Calendar.getInstance();
    c.set(2015, Calendar.JUNE, 1, 12, 0, 0);
    // A clock before 2016 is what puts the player into safe mode.
    Clock.setTo(c.getTimeInMillis());
    rig.paired("content", new JSONObject().put("changeNo", 3).put("presentations", presentations)).start();
    rig.until("badge", () -> rig.screen().contains("Clock not set \u00b7 check the internet connection"));

    rig.key(KeyEvent.KEYCODE_DPAD_CENTER);
    StringBuilder seen = new StringBuilder();
    for (int i = 0; i < 80; i++) {   // seconds of the player's clock
      // Each pass moves the player's clock on 1 s and runs the looper for 250 ms, so the rotating
      // hints all get their turn.
      Clock.setTo(Clock.ms() + 1000);
      rig.run(250);
      seen.append(rig.screen());
    }
    String warn = "Safe Mode, Date/Time not set!";
    for (String hint : new String[] {"\n", " Cannot connect, playing ALL content, if found!\n",
        " Please Reboot the ", " Please Reboot your Broadband router!\n", " Please contact "}) {
      // Each hint must follow the warning text directly at least once.
      assertTrue(hint, seen.indexOf(warn + hint) >= 0);
    }
    rig.click("Show Status");
    String box = rig.engine.logger.screenText();   // the whole of the log box
    // Only ten of the twelve stored files play, starting with v0, so v10 never appears.
    assertTrue(box, box.contains("Playing 10 item(s)\nv0.mp4 for 5 sec(s)") && !box.contains("v10.mp4 for"));

    rig.key(KeyEvent.KEYCODE_BACK);
    // Setting a proper time through the dialog ends safe mode, so the panel no longer shows the
    // warning.
    setThreeDaysAgo();
    rig.connected();
    rig.key(KeyEvent.KEYCODE_DPAD_CENTER);
    assertFalse(rig.screen(), rig.screen().contains(warn));
  }
}
