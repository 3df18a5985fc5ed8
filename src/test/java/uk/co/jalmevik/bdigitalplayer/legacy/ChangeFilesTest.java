/*
 * Tests ChangeFiles.parse, which turns one change file's number, text and optional age into a
 * ChangeFile, and collect, which merges a list of those into one Update. The header word picks the
 * kind without regard to case. Schedule, presentation and file bodies are parsed line by line, and
 * any other word keeps its first four letters, lowercased, as a command kind. collect applies
 * files in list order: later schedules and presentations replace earlier ones, file lists merge,
 * commands accumulate and bad lines become warnings.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import org.junit.Test;

/** Parsing of change files and how collect merges them. */
public class ChangeFilesTest {

  @Test
  public void parsesEachKind() {
    // CRLF line ends and an empty line between slots are accepted, leaving exactly two slots.
    ChangeFiles.Update sched = ChangeFiles.collect(Arrays.asList(
        ChangeFiles.parse(1, "Schedule\r\n1,0,5\r\n\r\n7,47,0\r\n", 1000L)));
    assertEquals(2, sched.schedule.size());
    ChangeFiles.Slot s = sched.schedule.get(1);
    assertEquals(7, s.day);
    assertEquals(47, s.slot);
    assertEquals(0, s.presentation);

    ChangeFiles.Update pres = ChangeFiles.collect(Arrays.asList(
        ChangeFiles.parse(2, "presentation 12\na.mp4,20\nb.jpg,10,fade,2\n", null)));
    ChangeFiles.Item b = pres.presentations.get(12).get(1);
    assertEquals("a.mp4", pres.presentations.get(12).get(0).file);
    assertEquals("", pres.presentations.get(12).get(0).effect);
    assertEquals("b.jpg", b.file);
    assertEquals(10, b.runtime);
    assertEquals("fade", b.effect);
    assertEquals(2, b.effectSecs);
    assertNull(pres.schedule);

    ChangeFiles.Update files = ChangeFiles.collect(Arrays.asList(
        ChangeFiles.parse(3, "file\nx.mp4,1234\ny.png\n", null)));
    assertEquals(Long.valueOf(1234), files.forcedFiles.get("x.mp4"));
    assertNull(files.forcedFiles.get("y.png"));
    assertEquals(2, files.forcedFiles.size());

    // Doubled and trailing spaces around the field are trimmed, while no and ageMs are kept as
    // given.
    ChangeFiles.ChangeFile setv = ChangeFiles.parse(4, "SetValue  CheckVal:2 \r\n", 5L);
    assertEquals("setv", setv.kind);
    assertEquals("CheckVal:2", setv.field);
    assertEquals(4, setv.no);
    assertEquals(Long.valueOf(5), setv.ageMs);
    ChangeFiles.ChangeFile copy = ChangeFiles.parse(5, "copylog 3/7/2024", null);
    assertEquals("copy", copy.kind);
    assertEquals("3/7/2024", copy.field);
    // A command with no argument gets an empty field.
    assertEquals("", ChangeFiles.parse(6, "status", null).field);
  }

  @Test
  public void badLinesAreSkippedWithAWarning() {
    ChangeFiles.Update u = ChangeFiles.collect(Arrays.asList(
        ChangeFiles.parse(3, "schedule\n1,0,5\n\n8,0,5\n1,x,5\n1,2\n2,1,6\n", null),
        ChangeFiles.parse(4, "presentation abc\na.mp4,20\n", null)));
    assertEquals(2, u.schedule.size());
    assertEquals(6, u.schedule.get(1).presentation);
    assertEquals(Arrays.asList(
        "change3.txt line 4 skipped: day 8 out of range",
        "change3.txt line 5 skipped: not a number",
        "change3.txt line 6 skipped: expected day,slot,presentation",
        "change4.txt line 1 skipped: presentation id not a number"), u.warnings);
    assertEquals(0, u.presentations.size());
  }

  @Test
  public void collectMergesInFileOrder() {
    // Schedule 5 replaces schedule 1, and file 6's presentation 1 replaces file 2's. The file
    // lists merge, and b.mp4 takes the later size 30 but keeps its first place in the order.
    // Commands keep file order, an unknown word and its file number included.
    ChangeFiles.Update u = ChangeFiles.collect(Arrays.asList(
        ChangeFiles.parse(1, "schedule\n1,0,1\n", null),
        ChangeFiles.parse(2, "presentation 1\nold.mp4,5\n", null),
        ChangeFiles.parse(3, "restart", null),
        ChangeFiles.parse(4, "file\na.mp4,10\nb.mp4,20\n", null),
        ChangeFiles.parse(5, "schedule\n2,3,1\n", null),
        ChangeFiles.parse(6, "presentation 1\nnew.mp4,7\n", null),
        ChangeFiles.parse(7, "status", null),
        ChangeFiles.parse(8, "file\nb.mp4,30\nc.mp4\n", null),
        ChangeFiles.parse(9, "bogus thing", null)));
    assertEquals(1, u.schedule.size());
    assertEquals(2, u.schedule.get(0).day);
    assertEquals(1, u.presentations.get(1).size());
    assertEquals("new.mp4", u.presentations.get(1).get(0).file);
    assertEquals(Arrays.asList("a.mp4", "b.mp4", "c.mp4"),
        Arrays.asList(u.forcedFiles.keySet().toArray()));
    assertEquals(Long.valueOf(30), u.forcedFiles.get("b.mp4"));
    assertEquals(3, u.commands.size());
    assertEquals("rest", u.commands.get(0).kind);
    assertEquals("stat", u.commands.get(1).kind);
    assertEquals("bogu", u.commands.get(2).kind);
    assertEquals(9, u.commands.get(2).no);
  }

  @Test
  public void distinctItemsCountsKinds() {
    // distinctItems counts kinds, not files: two restarts count once. Status and stat share the
    // kind stat, so the second case counts restart, schedule and stat. An empty list counts 0.
    assertEquals(1, ChangeFiles.collect(Arrays.asList(
        ChangeFiles.parse(1, "restart", null),
        ChangeFiles.parse(2, "Restart", null))).distinctItems);
    assertEquals(3, ChangeFiles.collect(Arrays.asList(
        ChangeFiles.parse(1, "restart", null),
        ChangeFiles.parse(2, "schedule\n1,0,1\n", null),
        ChangeFiles.parse(3, "status", null),
        ChangeFiles.parse(4, "stat", null))).distinctItems);
    assertEquals(0, ChangeFiles.collect(Arrays.<ChangeFiles.ChangeFile>asList()).distinctItems);
  }
}
