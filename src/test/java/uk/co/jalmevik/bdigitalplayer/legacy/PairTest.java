/*
 * Drives pairing through Rig. A code appears on screen, and writing the screen ID to a file named
 * for that code under codes in the rig's data folder registers it, after which the player screen
 * shows. A plain file where the codes folder should be makes the service error message appear;
 * deleting it lets the retry succeed. message searches the window's view tree breadth first for a
 * TextView whose text contains a given part.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.util.ArrayDeque;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: pairing. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {
  @Rule public Rig rig = new Rig();

  @Test
  public void firstStartPairsWithARegisteredCode() throws Exception {
    rig.start();
    rig.until("code", () -> rig.code() != null);
    assertTrue(rig.screen().contains("Waiting for this code to be registered"));
    // The pairing screen also shows the device's IP address.
    assertTrue(rig.screen().contains(Device.ipAddress()));
    Files.writeString(new File(rig.data, "codes/" + rig.code()).toPath(), Rig.ID);
    rig.until("player", () -> rig.screen().contains("Your screen is connected"));
    assertTrue(rig.screen().contains("Screen ID " + Rig.ID));
  }

  @Test
  public void aServiceErrorShowsTheOrangeMessageAndRetries() throws Exception {
    File codes = new File(rig.data, "codes");
    Files.writeString(codes.toPath(), "");   // the service fails while a file stands there
    rig.start();
    rig.until("server message", () -> rig.screen().contains("isn't responding right now"));
    assertEquals(0xFFF7941D, message("isn't responding").getCurrentTextColor());
    codes.delete();
    rig.until("code after the retry", () -> rig.code() != null);
  }

  @Test
  public void anUnknownCodeIsReplacedByANewOne() throws Exception {
    // A stored code with isActivated false is dropped, and a new code is requested.
    rig.paired("isActivated", false, "code", "OLDONE").start();
    rig.until("new code", () -> rig.code() != null);
    assertFalse(rig.screen().contains("OLDONE"));
  }

  private TextView message(String part) {
    // Breadth first, so the matching TextView nearest the root wins. If no view matches, the test
    // fails with the part as its message.
    ArrayDeque<View> views = new ArrayDeque<>();
    views.add(rig.activity.getWindow().getDecorView());
    while (!views.isEmpty()) {
      View v = views.poll();
      if (v instanceof TextView && ((TextView) v).getText().toString().contains(part)) return (TextView) v;
      if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views.add(((ViewGroup) v).getChildAt(i));
    }
    throw new AssertionError(part);
  }
}
