/*
 * Checks, through the Rig rule, that the boot broadcast launches MainActivity in a new task. It
 * also checks that the panel's Allow Overlay button sends the user to the settings screen and
 * reports the permission on return once it has been granted there.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Job 13: the player starts by itself when the device has booted, once overlays are allowed. */
@RunWith(RobolectricTestRunner.class)
public class BootTest {
  @Rule public Rig rig = new Rig();

  @Test
  public void bootCompletedStartsThePlayer() {
    Application app = RuntimeEnvironment.getApplication();
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));   // to what the manifest registers
    // Idling the main looper delivers the broadcast before the started activity is read.
    shadowOf(Looper.getMainLooper()).idle();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
    // Starting an activity from outside an activity context needs FLAG_ACTIVITY_NEW_TASK.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
  }

  @Test
  public void theOverlayButtonAsksForThePermissionAndTellsOnReturn() throws Exception {
    rig.paired().start();
    rig.connected();
    rig.key(KeyEvent.KEYCODE_DPAD_CENTER);
    rig.click("Allow Overlay");
    rig.controller.pause().stop();   // the settings screen is in front
    // Granting the permission while the activity is stopped stands for the user allowing it in
    // settings.
    ShadowSettings.setCanDrawOverlays(true);
    rig.controller.restart().resume();
    // Lets the player's timers run for 1100 ms after resume before the screen is read.
    rig.run(1100);
    String s = rig.screen();
    assertTrue(s, s.contains("(Overlay: On)")
        && s.endsWith("Display over other apps is allowed\n" + PanelTest.PANEL + "\n"));
  }
}
