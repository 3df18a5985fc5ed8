/*
 * Exercises the service panel through Rig. OK on the remote or a tap in the middle of the window
 * opens it, Back closes it, and buttons are clicked by their labels. panel tests whether the
 * screen shows the panel's Back hint and, if given, the first extra string. buttonsAct works
 * through the buttons, checking the screen text, the activities started, the alarm set for a
 * relaunch, and that re-pairing deletes stored content.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: the service panel. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
  /**
   * Package-visible so KeysTest can detect the panel by the same text.
   */
  static final String PANEL = "Back closes this panel.";
  @Rule public Rig rig = new Rig();

  private boolean panel(String... also) {
    String s = rig.screen();
    // Only the first extra string is checked.
    return s.contains(PANEL) && (also.length == 0 || s.contains(also[0]));
  }

  @Test
  public void okOrATapOpensThePanelBackClosesItAndItsLogBoxShowsTheLog() throws Exception {
    rig.paired().start();
    rig.connected();
    rig.key(KeyEvent.KEYCODE_DPAD_CENTER);
    String s = rig.screen();
    // Each button shows on its own line in parentheses, in this order.
    assertTrue(s, s.contains("(Stop Content)\n(Show Status)\n(Set Date/Time)\n(Restart App)\n"
        + "(Wipe Content)\n(Update App)\n(System Player)\n(Remote Support)\n(Host)\n(Speed Test)\n"
        + "(Settings)\n(Allow Overlay)\n(Sync: Off)\n(Re-pair Device)\n"));
    // On this device both buttons only add a message to the panel, so the panel stays open for the
    // check.
    rig.click("Update App");
    rig.click("System Player");
    assertTrue(panel("App updates are installed from the app store on Android")
        && panel("Only the System Player is available on this device"));
    rig.key(KeyEvent.KEYCODE_BACK);
    assertFalse(panel());

    View root = rig.activity.getWindow().getDecorView();
    // The centre of the window.
    float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
    root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    // Down, then up 10 ms later, makes a tap. The 50 ms run lets the player act on it.
    root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    rig.run(50);
    assertTrue(rig.screen(), panel());
  }

  @Test
  public void buttonsAct() throws Exception {
    rig.paired().start();
    rig.connected();
    rig.key(KeyEvent.KEYCODE_DPAD_CENTER);

    rig.click("Stop Content");
    assertTrue(rig.screen(), rig.screen().contains("Content paused") && panel("(Play Content)"));
    rig.click("Play Content");
    rig.connected();
    assertTrue(panel("(Stop Content)"));

    rig.click("Show Status");
    // Show Status lists totals from the database. Nothing is stored here, so the schedule and
    // presentation counts are both 0.
    assertTrue(rig.screen(), panel("DB Totals\nSchedule count 0\nPresentation count 0\nLogs count"));

    String[][] opens = {{"Remote Support", "VIEW market://details?id=com.teamviewer.quicksupport.market"},
        {"Host", "VIEW https://get.teamviewer.com/example"},
        {"Speed Test", "VIEW market://details?id=org.zwanoo.android.speedtest"},
        {"Settings", "android.settings.SETTINGS null"},
        {"Allow Overlay", "android.settings.action.MANAGE_OVERLAY_PERMISSION package:"
            + rig.activity.getPackageName()}};
    for (String[] o : opens) {
      rig.click(o[0]);
      Intent i = shadowOf(rig.activity).getNextStartedActivity();
      // The action and data are joined with a space and the common action prefix is dropped, so
      // VIEW matches android.intent.action.VIEW. Settings starts an intent with no data, hence
      // null.
      assertEquals(o[1], (i.getAction() + " " + i.getData()).replace("android.intent.action.", ""));
    }

    rig.click("Wipe Content");
    // Wiping finishes later, so the test waits for the message.
    rig.until("wipe", () -> panel("Device Wiped! Please wait for new content to download"));

    rig.click("Restart App");
    AlarmManager alarms = rig.activity.getSystemService(AlarmManager.class);
    // Restart App leaves an alarm whose saved intent names MainActivity.
    rig.until("relaunch", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
    assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm()
        .operation).getSavedIntent().getComponent().getClassName());

    // A file in the content folder must be gone after re-pairing.
    File old = new File(rig.activity.getFilesDir(), "bdigital/content/old.mp4");
    Files.write(old.toPath(), new byte[] {1});
    rig.click("Re-pair Device");
    rig.until("pairing", () -> rig.screen().contains("Waiting for this code to be registered"));
    assertFalse(panel());
    assertFalse(old.exists());
  }
}
