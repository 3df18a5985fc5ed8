package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 1: pairing. */
@RunWith(RobolectricTestRunner.class)
public class PairTest {
  @Rule public Rig rig = new Rig();

  private String code() {
    String[] codes = new File(rig.data, "codes").list();
    return codes == null || codes.length == 0 ? null : codes[0];
  }

  @Test
  public void firstStartPairsWithARegisteredCode() throws Exception {
    rig.start();
    rig.until("code", () -> code() != null && rig.screen().contains(code()));
    assertTrue(rig.screen().contains("Waiting for this code to be registered"));
    assertTrue(rig.screen().contains(Device.ipAddress()));
    Files.writeString(new File(rig.data, "codes/" + code()).toPath(), Rig.ID);
    rig.until("player", () -> rig.screen().contains("Your screen is connected"));
    assertTrue(rig.screen().contains("Screen ID " + Rig.ID));
  }
}
