package uk.co.jalmevik.bdigitalplayer.legacy;

import static android.view.KeyEvent.KEYCODE_BACK;
import static android.view.KeyEvent.KEYCODE_DPAD_CENTER;
import static android.view.KeyEvent.KEYCODE_DPAD_DOWN;
import static android.view.KeyEvent.KEYCODE_DPAD_LEFT;
import static android.view.KeyEvent.KEYCODE_DPAD_RIGHT;
import static android.view.KeyEvent.KEYCODE_PROG_RED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: remote keys. */
@RunWith(RobolectricTestRunner.class)
public class KeysTest {
  @Rule public Rig rig = new Rig();

  private boolean press(int code) {
    return rig.key(code);
  }

  private boolean panel() {
    return rig.screen().contains(PanelTest.PANEL);
  }

  @Test
  public void okBackDpadAndTheConfiguredKeys() throws Exception {
    rig.paired("settings", new JSONObject().put("okVal", 100).put("backVal", 101)).start();
    rig.connected();
    assertTrue(press(KEYCODE_DPAD_RIGHT));   // taken, and nothing opens
    assertFalse(panel());
    press(KEYCODE_DPAD_CENTER);
    // The up of the OK that opened the panel does not click the button it focused.
    assertTrue(rig.screen(), panel() && rig.screen().contains("(Stop Content)"));
    assertFalse(press(KEYCODE_DPAD_DOWN));   // left to the focus navigation: down to Remote Support
    press(KEYCODE_DPAD_CENTER);   // clicks the focused button
    Intent opened = shadowOf(rig.activity).getNextStartedActivity();
    assertEquals("market://details?id=com.teamviewer.quicksupport.market",
        opened == null ? rig.screen() : opened.getDataString());
    press(101);
    assertFalse(panel());
    press(100);
    assertTrue(panel());
    press(100);   // an OK key the platform would not click with: the player clicks the first button
    assertTrue(rig.screen(), rig.screen().contains("(Play Content)"));
    press(KEYCODE_BACK);
    assertFalse(panel() || rig.activity.isFinishing());
    press(KEYCODE_BACK);
    assertTrue(rig.activity.isFinishing());
  }

  private void presses(int n, long apart) {
    for (int i = 0; i < n; i++) {
      press(KEYCODE_PROG_RED);
      rig.run(apart);
    }
  }

  /** Whether the unknown key now opens the panel; a known key after it ends any learning. */
  private boolean redIsOk() {
    press(KEYCODE_PROG_RED);
    boolean open = panel();
    press(open ? KEYCODE_BACK : KEYCODE_DPAD_LEFT);
    return open;
  }

  @Test
  public void fivePressesOfAnUnknownKeyWithinThreeSecondsMakeItOk() throws Exception {
    rig.paired().start();
    rig.connected();
    presses(5, 800);   // the fifth 3.4 s after the first
    assertFalse(redIsOk());
    presses(4, 100);
    press(KEYCODE_DPAD_LEFT);   // a known key starts the count again
    presses(1, 100);
    assertFalse(redIsOk());
    presses(5, 600);   // the fifth 2.6 s after the first
    assertTrue(redIsOk());
  }
}
