/*
 * Keeps everything the player stores on disk, in two parts. Content moves media files forward from
 * a download folder in cache, to staging with stage, then to the live folder with commitStaged. Kv
 * holds the state in a single JSONObject in memory and saves it through JsonFile. JsonFile writes
 * a synced temporary file and renames it into place, keeping the previous file as a backup. All Kv
 * saves run one after another on the shared WRITER thread, so callers never wait on disk I/O.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Everything the player keeps on disk, under files/bdigital/ and a download folder in cache. */
final class Store {
  /**
   * One thread is shared by every Kv, so its scheduled saves never run at the same time.
   */
  private static final ScheduledExecutorService WRITER =
      Executors.newSingleThreadScheduledExecutor();

  private Store() {}

  static void mkdirs(File dir) {
    if (!dir.isDirectory() && !dir.mkdirs()) Log.w("BDigital", "could not create " + dir);
  }

  /** the whole file, as text */
  static String readText(File file) throws IOException {
    FileInputStream in = new FileInputStream(file);
    try {
      // The length is taken once, before reading. If the file shrinks, the loop stops at end of
      // stream and decodes only the bytes it got; bytes added after this point are ignored.
      final int size = (int) file.length();
      final byte[] buf = new byte[size];
      int off = 0;
      while (off < size) {
        final int n = in.read(buf, off, size - off);
        if (n < 0) break;
        off += n;
      }
      return new String(buf, 0, off, "UTF-8");
    } finally {
      in.close();
    }
  }

  /** durable: synced to disk before this returns */
  static void writeBytes(File file, byte[] data) throws IOException {
    final FileOutputStream out = new FileOutputStream(file);
    try {
      out.write(data);
      // Syncing before close means a later rename can never expose a file whose bytes are not yet
      // on disk.
      out.getFD().sync();
    } finally {
      out.close();
    }
  }

  /** a rename where one is possible, a copy and delete where it is not */
  private static boolean move(File from, File to) {
    if (from.renameTo(to)) return true;
    try { /* renameTo does not cross filesystems */
      final InputStream in = new FileInputStream(from);
      try {
        final OutputStream out = new FileOutputStream(to);
        try {
          final byte[] buf = new byte[65536];
          for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } finally {
          out.close();
        }
      } finally {
        in.close();
      }
      // The copy still counts as a move when the source cannot be deleted.
      if (!from.delete()) Log.w("BDigital", "could not delete " + from);
      return true;
    } catch (IOException e) {
      Log.w("BDigital", "could not move " + from + " to " + to, e);
      // On failure the source is left in place and the caller sees false.
      return false;
    }
  }

  private static void deleteTree(File dir) {
    final File[] entries = dir.listFiles();
    if (entries != null) {
      // listFiles gives null for a plain file, so files skip straight to the delete below, and
      // folders are emptied before they are deleted.
      for (File f : entries) deleteTree(f);
    }
    if (dir.exists() && !dir.delete()) Log.w("BDigital", "could not delete " + dir);
  }

  /** the live content folder, the staging folder and the download folder */
  static final class Content {
    private final File content, staging, temp;

    Content(Context context) {
      final File root = new File(context.getFilesDir(), "bdigital");
      this.content = new File(root, "content");
      this.staging = new File(root, "staging");
      /* downloads are written here first, in cache, before being staged */
      this.temp = new File(context.getCacheDir(), "bdigital-downloads");
      init();
    }

    private void init() {
      final File[] dirs = {content.getParentFile(), content, staging, temp};
      for (File dir : dirs) {
        mkdirs(dir);
        // The false ownerOnly flag grants traverse and read rights to every user, not only the
        // app.
        dir.setExecutable(true, false);
        dir.setReadable(true, false);
      }
    }

    /** the names of the files in the live folder */
    synchronized List<String> list() {
      final List<String> out = new ArrayList<String>();
      final File[] entries = content.listFiles();
      if (entries != null) {
        // Only regular files are listed; subfolders are skipped.
        for (File f : entries) if (f.isFile()) out.add(f.getName());
      }
      return out;
    }

    boolean has(String name) {
      return new File(content, name).exists();
    }

    /** a staged file, of the right length when an expected length is given */
    boolean hasStaged(String name, Long expectedBytes) {
      final File s = new File(staging, name);
      // A file of the wrong length counts as not staged, so a partial copy is caught; a null
      // length skips that check.
      return s.exists() && (expectedBytes == null || s.length() == expectedBytes);
    }

    /** a fresh file in the download folder to download to */
    File tempFile(String name) {
      mkdirs(temp);
      // The timestamp prefix keeps a new download from reusing the name of an earlier attempt
      // still on disk, unless both start in the same millisecond.
      return new File(temp, System.currentTimeMillis() + "-" + name);
    }

    /** move a finished download into the staging folder */
    boolean stage(File downloaded, String name) {
      mkdirs(staging);
      return move(downloaded, new File(staging, name));
    }

    /** move a staged file into the live folder, world-readable */
    synchronized void commitStaged(String name) {
      final File src = new File(staging, name);
      // With nothing staged this does nothing, so a repeated commit is harmless.
      if (!src.exists()) return;
      mkdirs(content);
      final File dest = new File(content, name);
      // The file is made readable only when the move succeeded.
      if (move(src, dest)) dest.setReadable(true, false);
    }

    synchronized void remove(String name) {
      // The name is removed from both the live and staging folders, so a staged copy cannot be
      // committed later.
      for (File dir : new File[] {content, staging}) {
        final File f = new File(dir, name);
        if (f.exists() && !f.delete()) Log.w("BDigital", "could not delete " + f);
      }
    }

    /** everything goes, and the folders are put back */
    synchronized void wipe() {
      for (File dir : new File[] {content, staging, temp}) deleteTree(dir);
      // deleteTree removed the folders themselves, so init creates them again with their
      // permissions.
      init();
    }

    /** deletes whatever is left in the download folder, returning how many files went */
    int cleanTemp() {
      int n = 0;
      // Only the download folder is swept, and only its top level; a non-empty subfolder fails to
      // delete and is not counted.
      final File[] entries = temp.listFiles();
      if (entries != null) {
        for (File f : entries) if (f.delete()) n++;
      }
      return n;
    }

    int stagedCount() {
      final String[] s = staging.list();
      // All entries count, folders included, and a missing folder counts as 0.
      return s == null ? 0 : s.length;
    }

    String pathFor(String name) {
      final File f = new File(content, name);
      // Null means the file is not live, even when it is staged.
      return f.exists() ? f.getAbsolutePath() : null;
    }
  }

  /** the outcome of one download */
  static final class DownloadResult {
    final boolean ok;

    /** the HTTP status, or null when there was none */
    final Integer status;

    final boolean network;

    final String error;

    DownloadResult(boolean ok, Integer status, boolean network, String error) {
      this.ok = ok;
      this.status = status;
      this.network = network;
      this.error = error;
    }
  }

  /** a JSON key-value store kept in state.json */
  static final class Kv {
    private final JsonFile file;
    private JSONObject data;
    private ScheduledFuture<?> pending;

    Kv(Context context) {
      final File dir = new File(context.getFilesDir(), "bdigital");
      mkdirs(dir);
      this.file = new JsonFile(dir, "state");
      this.data = new JSONObject();
      final String json = file.read();
      if (file.readBackup) {
        Log.w("BDigital", "state.json was missing or damaged, using state.bak.json");
      }
      // Without any readable file, the store starts from the empty object set above.
      if (json != null) {
        try {
          this.data = new JSONObject(json);
        } catch (JSONException e) {
          Log.w("BDigital", "state was corrupt, starting empty", e);
        }
      }
    }

    synchronized String getString(String k, String d) {
      // The has check makes a missing key return the caller's default exactly.
      return data.has(k) ? data.optString(k, d) : d;
    }

    synchronized boolean getBool(String k, boolean d) {
      return data.optBoolean(k, d);
    }

    synchronized long getLong(String k, long d) {
      return data.optLong(k, d);
    }

    synchronized int getInt(String k, int d) {
      return data.optInt(k, d);
    }

    synchronized JSONObject getObject(String k) {
      return data.optJSONObject(k);
    }

    synchronized JSONArray getArray(String k) {
      return data.optJSONArray(k);
    }

    /** writes are coalesced and saved half a second after the first change */
    synchronized void set(String k, Object v) {
      try {
        data.put(k, v);
      } catch (JSONException e) {
        // put refuses non-finite numbers, and the error is raised unchecked to the caller.
        throw new IllegalArgumentException(e);
      }
      schedule();
    }

    synchronized void remove(String k) {
      data.remove(k);
      schedule();
    }

    void flush() {
      // The file's lock holds from the snapshot to its write, so flushes write in the order they
      // took their snapshots and an older one never overwrites a newer one.
      synchronized (file) {
        final String json;
        synchronized (this) {
          // cancel(false) does not interrupt a save that is already running. The snapshot is
          // taken under this lock and written outside it, so setters never wait on the disk.
          if (pending != null) pending.cancel(false);
          pending = null;
          json = data.toString();
        }
        file.write(json);
      }
    }

    private void schedule() {
      // While a save is still pending, a new change only joins it, because that save snapshots the
      // data when it runs. For example, changes at 0 ms and 200 ms are both written by the one
      // save at 500 ms.
      if (pending != null && !pending.isDone()) return;
      pending = WRITER.schedule(new Runnable() {
        public void run() {
          // This runs on WRITER and takes the Kv lock inside flush, so it waits for any setter
          // that holds it.
          flush();
        }}, 500, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * One JSON file kept as {@code <name>.json} with a {@code <name>.bak.json} backup, written
   * through {@code <name>.tmp.json}.
   */
  static final class JsonFile {
    private final File dir;
    private final String name;

    /** whether the last read came from the backup */
    boolean readBackup;

    JsonFile(File dir, String name) {
      this.dir = dir;
      this.name = name;
    }

    /**
     * The text of the live file, the backup when the live one is missing or damaged, or null when
     * there is neither.
     */
    String read() {
      this.readBackup = false;
      // The live file is tried first and the backup second; the first one that reads and parses
      // wins.
      for (int gen = 0; gen < 2; gen++) {
        final File f = new File(dir, name + ((gen == 0) ? ".json" : ".bak.json"));
        try {
          if (!f.exists()) continue;
          final String text = Store.readText(f);
          if (isWholeJson(text)) {
            // The flag is cleared at the start of each read, so it describes only the latest call.
            this.readBackup = gen > 0;
            return text;
          }
        } catch (IOException ignored) {
          /* a file this could not read is treated as damaged */
        }
      }
      return null;
    }

    /**
     * A file truncated mid-write can still start with a brace, so the whole text has to parse as an
     * object or array.
     */
    private static boolean isWholeJson(String text) {
      try {
        final Object v = new JSONTokener(text).nextValue();
        return v instanceof JSONObject || v instanceof JSONArray;
      } catch (JSONException e) {
        return false;
      }
    }

    /**
     * The new text is written to a temporary file and synced before it replaces anything; the
     * current file is then kept as the backup.
     */
    synchronized void write(String text) {
      try {
        final File tmp = new File(dir, name + ".tmp.json");
        // The new text is fully on disk before any existing file is touched.
        Store.writeBytes(tmp, text.getBytes("UTF-8"));
        final File current = new File(dir, name + ".json");
        if (current.exists()) {
          final File backup = new File(dir, this.name + ".bak.json");
          // Between this rename and the next one there is no live file. A read in that window
          // falls back to the backup, which holds the previous contents.
          if (!current.renameTo(backup)) {
            Log.w("BDigital", "could not keep backup of " + this.name);
          }
        }
        if (!tmp.renameTo(current)) Log.w("BDigital", "could not save " + this.name);
      } catch (IOException e) {
        // Save failures are logged and not thrown, so flush returns normally even when nothing was
        // written.
        Log.w("BDigital", "could not save " + name, e);
      }
    }
  }
}
