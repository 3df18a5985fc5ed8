package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the service panel. Its key, tap and click helpers serve the other job tests too. */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
  static final String PANEL = "Back closes this panel.";
  @Rule public Rig rig = new Rig();

  /** A remote key as the box sends it, down and up; whether the down was taken. */
  static boolean key(Rig rig, int code) {
    boolean taken = rig.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    rig.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    rig.run(50);
    return taken;
  }

  /** The open dialog's window, else the activity's. */
  static View top(Rig rig) {
    Dialog d = ShadowDialog.getLatestDialog();
    return (d != null && d.isShowing() ? d.getWindow() : rig.activity.getWindow()).getDecorView();
  }

  /** The n-th visible view of this type under v, with this text when label is given. */
  static <T extends View> T find(View v, Class<T> type, String label, int[] n) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (type.isInstance(v) && (label == null || label.equals(((TextView) v).getText().toString()))
        && n[0]-- == 0) return type.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), type, label, n);
      if (t != null) return t;
    }
    return null;
  }

  static void click(Rig rig, String label) {
    View b = find(top(rig), android.widget.Button.class, label, new int[1]);
    assertNotNull("no (" + label + ") in:\n" + rig.screen(), b);
    b.performClick();
    rig.run(50);
  }

  static void connected(Rig rig) throws InterruptedException {
    rig.until("player", () -> rig.screen().contains("Your screen is connected"));
  }

  private boolean panel(String... also) {
    String s = rig.screen();
    return s.contains(PANEL) && (also.length == 0 || s.contains(also[0]));
  }

  @Test
  public void okOrATapOpensThePanelBackClosesItAndItsLogBoxShowsTheLog() throws Exception {
    rig.paired().start();
    connected(rig);
    key(rig, KeyEvent.KEYCODE_DPAD_CENTER);
    String s = rig.screen();
    assertTrue(s, s.contains("(Stop Content)\n(Show Status)\n(Set Date/Time)\n(Restart App)\n"
        + "(Wipe Content)\n(Update App)\n(System Player)\n(Remote Support)\n(Host)\n(Speed Test)\n"
        + "(Settings)\n(Allow Overlay)\n(Sync: Off)\n(Re-pair Device)\n"));
    click(rig, "Update App");
    click(rig, "System Player");
    assertTrue(panel("App updates are installed from the app store on Android")
        && panel("Only the System Player is available on this device"));
    key(rig, KeyEvent.KEYCODE_BACK);
    assertFalse(panel());

    View root = rig.activity.getWindow().getDecorView();
    float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
    root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
    rig.run(50);
    assertTrue(rig.screen(), panel());
  }

  @Test
  public void buttonsAct() throws Exception {
    rig.paired().start();
    connected(rig);
    key(rig, KeyEvent.KEYCODE_DPAD_CENTER);

    click(rig, "Stop Content");
    assertTrue(rig.screen(), rig.screen().contains("Content paused") && panel("(Play Content)"));
    click(rig, "Play Content");
    connected(rig);
    assertTrue(panel("(Stop Content)"));

    click(rig, "Show Status");
    assertTrue(rig.screen(), panel("DB Totals\nSchedule count 0\nPresentation count 0\nLogs count"));

    String[][] opens = {{"Remote Support", "VIEW market://details?id=com.teamviewer.quicksupport.market"},
        {"Host", "VIEW https://get.teamviewer.com/example"},
        {"Speed Test", "VIEW market://details?id=org.zwanoo.android.speedtest"},
        {"Settings", "android.settings.SETTINGS null"},
        {"Allow Overlay", "android.settings.action.MANAGE_OVERLAY_PERMISSION package:"
            + rig.activity.getPackageName()}};
    for (String[] o : opens) {
      click(rig, o[0]);
      Intent i = shadowOf(rig.activity).getNextStartedActivity();
      assertEquals(o[1], (i.getAction() + " " + i.getData()).replace("android.intent.action.", ""));
    }

    click(rig, "Wipe Content");
    rig.until("wipe", () -> panel("Device Wiped! Please wait for new content to download"));

    click(rig, "Restart App");
    AlarmManager alarms = rig.activity.getSystemService(AlarmManager.class);
    rig.until("relaunch", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
    assertEquals(MainActivity.class.getName(), shadowOf(shadowOf(alarms).peekNextScheduledAlarm()
        .operation).getSavedIntent().getComponent().getClassName());

    File old = new File(rig.activity.getFilesDir(), "bdigital/content/old.mp4");
    Files.write(old.toPath(), new byte[] {1});
    click(rig, "Re-pair Device");
    rig.until("pairing", () -> rig.screen().contains("Waiting for this code to be registered"));
    assertFalse(panel());
    assertFalse(old.exists());
  }
}
