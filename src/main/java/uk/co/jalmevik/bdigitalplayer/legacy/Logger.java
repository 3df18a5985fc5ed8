/*
 * Keeps the player's log. Each line is stamped with the player's clock, sent to the system log,
 * kept in memory with the oldest entries dropped past MAX_ENTRIES, and shown in the service
 * panel's log box, which holds the last MAX_SCREEN lines. The box can instead show the status
 * lines, or be cleared, without touching the log itself. The log reaches disk only through flush,
 * as log.json in files/bdigital/, and a new Logger reads it back, so a flushed log survives a
 * restart. The listener hears of every change to the box; it is called outside this object's lock,
 * because callers log while holding their own locks.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The player's log, in memory, on disk and in the log box. */
final class Logger {
  /** The most entries kept; the oldest go first. */
  private static final int MAX_ENTRIES = 5000;

  /** The most lines the log box holds. */
  private static final int MAX_SCREEN = 300;

  private final Store.JsonFile file;
  private final ArrayDeque<Entry> entries = new ArrayDeque<Entry>();
  private final ArrayDeque<String> screen = new ArrayDeque<String>();
  private int version;
  private volatile Runnable listener;

  /** One log line: when it was logged, by the player's clock, and what it says. */
  static final class Entry {
    final long time;
    final String message;

    Entry(long time, String message) {
      this.time = time;
      this.message = message;
    }
  }

  /** Reads back whatever the last flush left in files/bdigital/log.json. */
  Logger(Context context) {
    final File dir = new File(context.getFilesDir(), "bdigital");
    Store.mkdirs(dir);
    this.file = new Store.JsonFile(dir, "log");
    final String json = file.read();
    if (json == null) return;
    try {
      final JSONArray a = new JSONArray(json);
      // Items that are not {t, m} objects are skipped, and only the newest MAX_ENTRIES are kept.
      for (int i = Math.max(0, a.length() - MAX_ENTRIES); i < a.length(); i++) {
        final JSONObject o = a.optJSONObject(i);
        if (o != null && o.has("t")) entries.add(new Entry(o.optLong("t"), o.optString("m", "")));
      }
    } catch (JSONException e) {
      Log.w("BDigital", "log was corrupt, starting empty", e);
    }
  }

  /** Called after every change to the log box. */
  void setListener(Runnable listener) {
    this.listener = listener;
  }

  /** Logs a line, with the time now. */
  void log(String message) {
    final long t = Clock.ms();
    Log.i("BDigital", message);
    synchronized (this) {
      entries.add(new Entry(t, message));
      if (entries.size() > MAX_ENTRIES) entries.removeFirst();
      addScreenLine(timeOfDay(t) + " " + message);
      changedScreen();
    }
    notifyListener();
  }

  /** Changes whenever the log box text does; never -1. */
  synchronized int version() {
    return version;
  }

  /** The log box text, one line each, the newest at the bottom. */
  synchronized String screenText() {
    final StringBuilder sb = new StringBuilder();
    for (String line : screen) {
      if (sb.length() > 0) sb.append('\n');
      sb.append(line);
    }
    return sb.toString();
  }

  /** Shows these lines in the log box in place of what it showed. */
  void screenLines(List<String> lines) {
    synchronized (this) {
      screen.clear();
      for (String line : lines) addScreenLine(line);
      changedScreen();
    }
    notifyListener();
  }

  /** Empties the log box; the log itself is kept. */
  void clearScreen() {
    synchronized (this) {
      screen.clear();
      changedScreen();
    }
    notifyListener();
  }

  /** How many entries are kept. */
  synchronized int count() {
    return entries.size();
  }

  /** The entries logged at or after the start of {@code from}, newest first; all when null. */
  synchronized List<Entry> newestFirst(Calendar from) {
    final long since = from == null ? Long.MIN_VALUE : from.getTimeInMillis();
    final List<Entry> out = new ArrayList<Entry>();
    // Every entry is tested, not only the newest run of them, because setting the date can leave
    // older times after newer ones.
    for (Iterator<Entry> it = entries.descendingIterator(); it.hasNext(); ) {
      final Entry e = it.next();
      if (e.time >= since) out.add(e);
    }
    return out;
  }

  /** The last n entries, oldest first. */
  synchronized List<Entry> recent(int n) {
    final List<Entry> out = new ArrayList<Entry>();
    for (Iterator<Entry> it = entries.descendingIterator(); it.hasNext() && out.size() < n; ) {
      out.add(it.next());
    }
    Collections.reverse(out);
    return out;
  }

  /** Writes the log to disk, as a JSON array of {t, m}. */
  void flush() {
    // The file lock keeps two flushes in order, so an older copy never overwrites a newer one.
    // log() takes only this object's lock, so it never waits on the disk.
    synchronized (file) {
      final JSONArray a = new JSONArray();
      synchronized (this) {
        try {
          for (Entry e : entries) a.put(new JSONObject().put("t", e.time).put("m", e.message));
        } catch (JSONException e) {
          // put only refuses non-finite numbers and null keys, which these never are.
          throw new IllegalStateException(e);
        }
      }
      file.write(a.toString());
    }
  }

  /** Under the lock. */
  private void addScreenLine(String line) {
    screen.add(line);
    if (screen.size() > MAX_SCREEN) screen.removeFirst();
  }

  /** Under the lock. */
  private void changedScreen() {
    // MainActivity starts from -1, so the count skips it when it wraps around.
    version++;
    if (version == -1) version = 0;
  }

  private void notifyListener() {
    final Runnable l = listener;
    if (l != null) l.run();
  }

  /** "HH:MM:SS" of an instant, for the log box. */
  private static String timeOfDay(long t) {
    final Calendar c = Clock.at(t);
    return String.format(Locale.US, "%02d:%02d:%02d",
        c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
  }
}
