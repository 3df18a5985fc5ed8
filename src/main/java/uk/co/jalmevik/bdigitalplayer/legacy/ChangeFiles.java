/*
 * Reads the numbered change files the service hands out and merges a run of them into one update.
 * The first line's first word, lower-cased and cut to four letters, is a file's kind, and the rest
 * of that line is its field. Three kinds carry content on their further lines: a schedule of
 * "day,slot,presentation" rows, a presentation of "file,runtime[,effect[,effectSecs]]" items, and
 * a list of "name[,bytes]" files to fetch even when unscheduled. Every other kind is a command,
 * which the engine runs or defers. A line that does not parse is skipped with a warning naming the
 * file and line, so one bad row never loses the rest of the file.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Parsing of single change files and the merging of several into one update. */
final class ChangeFiles {
  private ChangeFiles() {}

  /**
   * Parses change file number {@code no}. {@code ageMs} is how long ago the file was issued, or
   * null when unknown; it is kept for the command time window.
   */
  static ChangeFile parse(int no, String text, Long ageMs) {
    final String name = "change" + no + ".txt";
    final String[] lines = text.split("\r?\n", -1);
    // Blank lines are ignored, so the header is the first line with anything on it.
    int head = 0;
    while (head < lines.length && lines[head].trim().isEmpty()) head++;
    final String first = head < lines.length ? lines[head].trim() : "";
    final String[] parts = first.split("\\s+", 2);
    final String word = parts[0].toLowerCase(Locale.ROOT);
    final String kind = word.length() > 4 ? word.substring(0, 4) : word;
    final String field = parts.length > 1 ? parts[1].trim() : "";
    final ChangeFile f = new ChangeFile(no, kind, field, ageMs);

    if (kind.equals("pres")) {
      try {
        f.presentationId = Integer.parseInt(field);
      } catch (NumberFormatException e) {
        // Without an id the items have nowhere to go, so the file adds nothing.
        f.warnings.add(name + " line " + (head + 1) + " skipped: presentation id not a number");
        return f;
      }
    } else if (!kind.equals("sche") && !kind.equals("file")) {
      // A command has only its first line.
      return f;
    }

    for (int i = head + 1; i < lines.length; i++) {
      final String line = lines[i].trim();
      if (line.isEmpty()) continue;
      final String[] p = line.split(",", -1);
      for (int j = 0; j < p.length; j++) p[j] = p[j].trim();
      final String problem = addLine(f, p);
      if (problem != null) f.warnings.add(name + " line " + (i + 1) + " skipped: " + problem);
    }
    return f;
  }

  /** Adds one content line to the file; returns why it was skipped, or null when it was kept. */
  private static String addLine(ChangeFile f, String[] p) {
    try {
      switch (f.kind) {
        case "sche":
          {
            if (p.length != 3) return "expected day,slot,presentation";
            final int day = Integer.parseInt(p[0]);
            final int slot = Integer.parseInt(p[1]);
            if (day < Calendar.SUNDAY || day > Calendar.SATURDAY) return "day " + day + " out of range";
            if (slot < 0 || slot > 47) return "slot " + slot + " out of range";
            f.slots.add(new Slot(day, slot, Integer.parseInt(p[2])));
            return null;
          }
        case "pres":
          {
            if (p.length < 2 || p.length > 4) return "expected file,runtime[,effect[,effectSecs]]";
            // A missing effect is empty and a missing effect time is 0.
            f.items.add(
                new Item(
                    p[0],
                    Integer.parseInt(p[1]),
                    p.length > 2 ? p[2] : "",
                    p.length > 3 ? Integer.parseInt(p[3]) : 0));
            return null;
          }
        default:
          {
            if (p.length > 2) return "expected name[,bytes]";
            // null bytes means the expected length is unknown.
            f.files.put(p[0], p.length > 1 ? Long.valueOf(p[1]) : null);
            return null;
          }
      }
    } catch (NumberFormatException e) {
      return "not a number";
    }
  }

  /**
   * Merges parsed files, given in number order. The last schedule wins, later presentations
   * replace earlier ones with the same id, forced files add up and commands keep their order.
   */
  static Update collect(List<ChangeFile> files) {
    final Update u = new Update();
    final Set<String> kinds = new HashSet<>();
    for (ChangeFile f : files) {
      kinds.add(f.kind);
      u.warnings.addAll(f.warnings);
      switch (f.kind) {
        case "sche":
          u.schedule = f.slots;
          break;
        case "pres":
          if (f.presentationId != null) u.presentations.put(f.presentationId, f.items);
          break;
        case "file":
          u.forcedFiles.putAll(f.files);
          break;
        default:
          // Unknown kinds go along too; the engine logs them as unknown commands.
          u.commands.add(f);
      }
    }
    u.distinctItems = kinds.size();
    return u;
  }

  /** One parsed change file. */
  static final class ChangeFile {
    /** the change number, as in change{no}.txt */
    final int no;

    /** the first word of the first line, lower-cased and cut to four letters */
    final String kind;

    /** the rest of the first line, trimmed: a presentation id or a command's argument */
    final String field;

    /** how long ago the file was issued, or null when unknown */
    final Long ageMs;

    private Integer presentationId;
    private final List<Slot> slots = new ArrayList<>();
    private final List<Item> items = new ArrayList<>();
    private final Map<String, Long> files = new LinkedHashMap<>();
    private final List<String> warnings = new ArrayList<>();

    private ChangeFile(int no, String kind, String field, Long ageMs) {
      this.no = no;
      this.kind = kind;
      this.field = field;
      this.ageMs = ageMs;
    }
  }

  /** What a run of change files adds up to. */
  static final class Update {
    /** the schedule of the last file that carried one, or null when none did */
    List<Slot> schedule;

    /** presentation id to its items, the latest file winning for each id */
    final Map<Integer, List<Item>> presentations = new LinkedHashMap<>();

    /** files to fetch even when unscheduled, name to expected bytes or null */
    final Map<String, Long> forcedFiles = new LinkedHashMap<>();

    /** the command files, unknown kinds included, in file order */
    final List<ChangeFile> commands = new ArrayList<>();

    /** the skipped lines, each naming its file and line */
    final List<String> warnings = new ArrayList<>();

    /** how many different kinds the files had */
    int distinctItems;

    private Update() {}
  }

  /** One schedule row: the presentation to play in a half hour of the week. */
  static final class Slot {
    /** 1 (Sunday) to 7 (Saturday) */
    final int day;

    /** 0 (the first half hour) to 47 (the last) */
    final int slot;

    /** the presentation id; zero or less marks an empty slot */
    final int presentation;

    Slot(int day, int slot, int presentation) {
      this.day = day;
      this.slot = slot;
      this.presentation = presentation;
    }
  }

  /** One presentation item: a file, how many seconds it shows, and its transition. */
  static final class Item {
    final String file;
    final int runtime;

    /** the transition's name, empty when none was given */
    final String effect;

    /** the transition's length in seconds, 0 when none was given */
    final int effectSecs;

    Item(String file, int runtime, String effect, int effectSecs) {
      this.file = file;
      this.runtime = runtime;
      this.effect = effect;
      this.effectSecs = effectSecs;
    }
  }
}
