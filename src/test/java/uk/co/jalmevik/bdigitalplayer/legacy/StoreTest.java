/*
 * Robolectric tests check Store. Kv keeps keys in files/bdigital/state.json, which a new Kv reads
 * back, and falls back to state.bak.json when the main file will not parse. Content takes a file
 * from a download temp file through staging to live, and cleanTemp, wipe and list count what each
 * folder holds.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules of Store the jobs rest on: state that survives, and files moved forward in steps. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
  private final Context app = RuntimeEnvironment.getApplication();

  @Test
  public void kvReadsBackWhatItSavedAndFallsBackToTheBackup() throws Exception {
    Store.Kv kv = new Store.Kv(app);
    kv.set("device_id", "D1");
    kv.set("checkLast", 1234567890123L);
    kv.set("settings", new JSONObject().put("okVal", 100));
    kv.flush();
    // The second flush writes the removal as well as the new key, so checkLast reads back as the
    // default.
    kv.remove("checkLast");
    kv.set("isStop", true);
    kv.flush();
    Store.Kv again = new Store.Kv(app);
    assertEquals("D1", again.getString("device_id", ""));
    assertEquals(0, again.getLong("checkLast", 0));
    assertTrue(again.getBool("isStop", false));
    assertEquals(100, again.getObject("settings").getInt("okVal"));

    // A save cut short leaves a damaged file: the one before it is read instead.
    File dir = new File(app.getFilesDir(), "bdigital");
    Files.writeString(new File(dir, "state.json").toPath(), "{\"device_id\":\"D2\",\"isSt");
    // JsonFile reads state.json and, when it does not parse, the backup, flagging readBackup.
    Store.JsonFile file = new Store.JsonFile(dir, "state");
    assertEquals("D1", new JSONObject(file.read()).getString("device_id"));
    assertTrue(file.readBackup);
    assertEquals("D1", new Store.Kv(app).getString("device_id", ""));
    new File(dir, "state.bak.json").delete();
    // With the backup gone too, read gives null and Kv shows only defaults.
    assertNull(file.read());
    assertEquals("", new Store.Kv(app).getString("device_id", ""));
  }

  /**
   * Writes 3 bytes into the temp file the store hands out for this name.
   */
  private static File download(Store.Content store, String name) throws Exception {
    File f = store.tempFile(name);
    Files.write(f.toPath(), new byte[] {1, 2, 3});
    return f;
  }

  @Test
  public void contentMovesFromDownloadToStagingToLiveAndIsWipedAndCleaned() throws Exception {
    Store.Content store = new Store.Content(app);
    // A name with a space is kept as it is.
    assertTrue(store.stage(download(store, "a b.mp4"), "a b.mp4"));
    // hasStaged checks the size when one is given; null takes any size.
    assertTrue(store.hasStaged("a b.mp4", 3L) && store.hasStaged("a b.mp4", null));
    assertFalse(store.hasStaged("a b.mp4", 4L));   // a partial copy is not staged
    assertFalse(store.has("a b.mp4"));
    // Staged is not yet live: has and pathFor see only committed files.
    assertNull(store.pathFor("a b.mp4"));

    // Commit moves the file live and out of staging.
    store.commitStaged("a b.mp4");
    assertFalse(store.hasStaged("a b.mp4", null));
    assertEquals(3, new File(store.pathFor("a b.mp4")).length());
    assertEquals(Arrays.asList("a b.mp4"), store.list());

    download(store, "left.mp4");
    download(store, "over.mp4");
    assertEquals(2, store.cleanTemp());   // the download folder only
    assertEquals(0, store.cleanTemp());
    // Cleaning temp leaves the live file.
    assertTrue(store.has("a b.mp4"));

    assertTrue(store.stage(download(store, "b.mp4"), "b.mp4"));
    download(store, "c.mp4");
    // Wipe empties live, staging and temp alike.
    store.wipe();
    assertEquals(0, store.list().size() + store.stagedCount() + store.cleanTemp());
    assertTrue(store.stage(download(store, "d.mp4"), "d.mp4"));   // the folders are back
    store.commitStaged("d.mp4");
    assertEquals(Arrays.asList("d.mp4"), store.list());
  }
}
