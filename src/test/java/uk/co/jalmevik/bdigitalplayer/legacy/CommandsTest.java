/*
 * Drives the player through the Rig rule with change files that each hold one command, and reads
 * the replies the player appends to the device's web log. cmd backdates each file against
 * Clock.ms(), so the five-minute freshness rule can be tested, and seen counts reply lines by how
 * they start. Fresh actions must reply exactly once. Old actions are ignored with a notice, while
 * old setvalue settings still apply. Restart and update act only when recent and not batched with
 * other change files.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: remote commands from change files. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
  @Rule public Rig rig = new Rig();
  /**
   * Ten minutes, twice the five-minute limit for commands.
   */
  private static final long OLD = 10 * 60_000;

  /** change{n}.txt holding one command, issued ageMs before the player's time now. */
  private void cmd(int n, String text, long ageMs) throws Exception {
    rig.put("change" + n + ".txt", text);
    // The age is measured from Clock.ms(), the player's clock, which can differ from the system
    // clock.
    new File(rig.data, "devices/" + Rig.ID + "/change" + n + ".txt").setLastModified(Clock.ms() - ageMs);
  }

  /** Web log lines starting with start (a copied log holds other lines' text). */
  private int seen(String start) {
    // Prefixing both strings with a newline counts only matches at the start of a line, so log
    // text copied inside another line is not counted.
    return Rig.count("\n" + rig.webLog(), "\n" + start);
  }

  @Test
  public void freshCommandsReplyToTheWebLogOnce() throws Exception {
    // A copylog date two days ahead of the player's clock, in d/M/yyyy form.
    String later = new SimpleDateFormat("d/M/yyyy", Locale.US).format(new Date(Clock.ms() + 2 * 86_400_000L));
    String[] commands = {"copylog", "copylog " + later, "status", "getvalues", "version",
        "extp /data/a.txt", "extf /data/b.txt", "setvalue CheckVal:0.4", "setvalue RestartTime:5:30",
        "setvalue RestartTime:25", "setvalue Sync:off"};
    for (int i = 0; i < commands.length; i++) cmd(i + 1, commands[i], 0);
    // The missing file makes the check fail and run over the same change files twice, so the
    // single replies below show that commands are not repeated on the second read.
    rig.schedule(12, "gone.mp4,10");   // never there: the update is held back, the files read again
    rig.paired().start();
    rig.check();
    assertEquals(2, seen("Check failed with Missing Content gone.mp4 in schedule"));
    String[] replies = {"Info|Datetime ", "Values|Datetime ", "Log from D1|Log end", "Version 3.0.2-legacy",
        "Upload File command is not supported on Android, ignored /data/a.txt",
        "Upload File command is not supported on Android, ignored /data/b.txt"};
    for (String reply : replies) assertEquals(reply, 1, seen(reply));
    // Both copylog commands send a log, including the one carrying a date.
    assertEquals(2, seen("Log from D1|"));
    String log = rig.webLog();
    // The copied log starts with a dd/MM/yyyy timestamp after the device line.
    assertTrue(log.matches("(?s).*\nLog from D1\\|\\d\\d/\\d\\d/\\d{4} .*"));
    // getvalues in change2 replies before setvalue in change8 applies, so it still shows 0.5.
    assertTrue(log.contains("|ChangeNo 1|") && log.contains("|Check minute value is 0.5|"));
    rig.until("sync reply", () -> seen("Sync has been set to off, setting has been saved") == 1);

    cmd(14, "getvalues", 0);
    rig.check();
    assertTrue(rig.webLog().contains("|Check minute value is 0.4|"));
    // RestartTime:25 came after 5:30 but did not replace it, so 05:30 stands.
    assertTrue(rig.webLog().contains("|Device will restart at 05:30 every day|"));
  }

  @Test
  public void commandsOlderThanFiveMinutesAreIgnoredButSettingsApply() throws Exception {
    String[] commands = {"status", "getvalues", "copylog", "version", "extp /data/a.txt", "setvalue CheckVal:0.4"};
    for (int i = 0; i < commands.length; i++) cmd(i + 1, commands[i], OLD);
    // Four minutes is within the limit, so this status replies and marks that the old files have
    // been handled.
    cmd(commands.length + 1, "status", 4 * 60_000);
    rig.paired().start();
    rig.until("the recent status", () -> seen("Info|Datetime ") == 1);
    for (String what : new String[] {"Status", "Get Values", "Copy Log", "Version", "Upload File"}) {
      assertEquals(what, 1, seen(what + " command ignored, issued more than 5 minutes ago"));
    }
    assertEquals(0, seen("Values|Datetime ") + seen("Log from D1") + seen("Version 3.0.2-legacy"));
    cmd(commands.length + 2, "getvalues", 0);
    rig.check();   // a setting is state, not an action: an old one is applied too
    assertTrue(rig.webLog().contains("|Check minute value is 0.4|"));
  }

  @Test
  public void restartAndUpdateActOnlyAloneAndRecent() throws Exception {
    // Restart and update arrive in the same batch as status. Neither acts: no restart is seen
    // below, and the only update notice comes from file 5.
    cmd(1, "status", 0);
    cmd(2, "restart", 0);
    cmd(3, "update", 0);
    rig.paired().start();
    rig.until("status", () -> seen("Info|Datetime ") == 1);
    // Update on its own but old: ignored with a notice.
    cmd(4, "update", OLD);
    rig.check();
    assertEquals(1, seen("Update App command ignored, issued more than 5 minutes ago"));
    cmd(5, "update", 0);
    rig.check();
    assertEquals(1, seen("Update App command is not supported on Android yet"));
    cmd(6, "restart", OLD);
    rig.check();
    assertEquals(1, seen("Restart command ignored, issued more than 5 minutes ago"));
    assertFalse(Rig.restarted());
    cmd(7, "restart", 0);
    rig.check();
    // The restart is waited for with until rather than asserted at once.
    rig.until("restart", Rig::restarted);
    assertEquals(1, seen("Restarted App by remote!"));
  }
}
