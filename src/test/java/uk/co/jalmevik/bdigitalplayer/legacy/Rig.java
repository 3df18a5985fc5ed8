package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import standin.Box;
import standin.BoxVideo;
import standin.StandIn;

/**
 * What the job tests share: the service stand-in on a fresh data folder, and the player as the
 * program joins it (MainActivity, and the Engine that App makes), driven in Robolectric time.
 */
class Rig extends ExternalResource {
  static final String ID = "D1";
  final TemporaryFolder tmp = new TemporaryFolder();
  File data;
  StandIn service;
  ActivityController<MainActivity> controller;
  MainActivity activity;
  Engine engine;

  @Override protected void before() throws Throwable {
    tmp.create();
    data = tmp.newFolder("data");
    service = StandIn.start(data, 443, new File(System.getProperty("standin.keystore")),
        "standin".toCharArray());
  }

  @Override protected void after() {
    if (engine != null) {
      engine.restart();
      // The process would end here; its IO threads end instead, so none reaches the next test.
      for (String name : new String[] {"io", "logIo"}) {
        ((java.util.concurrent.ExecutorService) field(name)).shutdownNow();
      }
    }
    service.stop();
    Clock.follow(null);
    Clock.setTo(System.currentTimeMillis());
    tmp.delete();
  }

  /** The player's stored state before it starts, as pairing leaves it, plus extra keys. */
  Rig paired(Object... keyValues) throws Exception {
    JSONObject state = new JSONObject().put("isActivated", true).put("device_id", ID)
        .put("checkLast", System.currentTimeMillis()).put("firstRun", 1);
    for (int i = 0; i < keyValues.length; i += 2) state.put((String) keyValues[i], keyValues[i + 1]);
    stored("").mkdirs();
    Files.writeString(stored("state.json").toPath(), state.toString());
    return this;
  }

  Rig start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    engine = App.engine(activity);
    return this;
  }

  /** A device file on the service, such as stop.txt or change1.txt; null removes it. */
  void put(String name, String text) throws IOException {
    File f = new File(data, "devices/" + ID + "/" + name);
    f.getParentFile().mkdirs();
    if (text == null) f.delete();
    else Files.writeString(f.toPath(), text);
  }

  void content(String name, byte[] bytes) throws IOException {
    File f = new File(data, "content/" + name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), bytes);
  }

  /** Every week slot plays presentation 1, whose items are given as "file,runtime" lines. */
  void schedule(int firstChange, String... items) throws IOException {
    put("change" + firstChange + ".txt", "presentation 1\n" + String.join("\n", items));
    StringBuilder s = new StringBuilder("schedule");
    for (int d = 1; d <= 7; d++) for (int h = 0; h < 48; h++) s.append('\n').append(d).append(',').append(h).append(",1");
    put("change" + (firstChange + 1) + ".txt", s.toString());
  }

  /** The pairing code on screen that the service issued, or null. */
  String code() {
    String[] codes = new File(data, "codes").list();
    if (codes != null) for (String c : codes) if (screen().contains(c)) return c;
    return null;
  }

  String webLog() {
    File f = new File(data, "devices/" + ID + "/log.txt");
    try {
      return f.exists() ? Files.readString(f.toPath()) : "";
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** A file the player keeps, under files/bdigital/. */
  static File stored(String name) {
    return new File(RuntimeEnvironment.getApplication().getFilesDir(), "bdigital/" + name);
  }

  /** The player's saved state, empty until it is first written. */
  static JSONObject state() {
    try {
      return new JSONObject(Files.readString(stored("state.json").toPath()));
    } catch (Exception e) {
      return new JSONObject();
    }
  }

  /** Whether the app asked to be relaunched and its process to end, as Device.restartApp does. */
  static boolean restarted() {
    AlarmManager alarms = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    return shadowOf(alarms).peekNextScheduledAlarm() != null
        && ShadowProcess.wasKilled(android.os.Process.myPid());
  }

  /** Pulls or puts back the network cable, as the box does. */
  void network(boolean up) {
    Box.cable(up);
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    run(50);
  }

  /** A remote key as the box sends it, down and up; whether the down was taken. */
  boolean key(int code) {
    boolean taken = Box.key(activity, code);
    run(50);
    return taken;
  }

  /** The open dialog's window, else the activity's. */
  View top() {
    return Box.top(activity);
  }

  /** The n-th visible view of this type on top, with this text when label is given. */
  <T extends View> T find(Class<T> type, String label, int n) {
    return find(top(), type, label, new int[] {n});
  }

  private static <T extends View> T find(View v, Class<T> type, String label, int[] n) {
    if (v.getVisibility() != View.VISIBLE) return null;
    if (type.isInstance(v) && (label == null || label.equals(((TextView) v).getText().toString()))
        && n[0]-- == 0) return type.cast(v);
    for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
      T t = find(((ViewGroup) v).getChildAt(i), type, label, n);
      if (t != null) return t;
    }
    return null;
  }

  /** Taps the button with this label once it shows. */
  void click(String label) throws InterruptedException {
    until("(" + label + ")", () -> find(Button.class, label, 0) != null);
    find(Button.class, label, 0).performClick();
    run(50);
  }

  void connected() throws InterruptedException {
    until("player", () -> screen().contains("Your screen is connected"));
  }

  /**
   * Runs the player until the view shows what is wanted, then holds the engine still (its lock)
   * while the screen is drawn, so a passing state is seen; returns the screen.
   */
  String screenWhen(Predicate<Engine.View> wanted) {
    long end = System.currentTimeMillis() + 30_000;
    while (System.currentTimeMillis() < end) {
      synchronized (engine) {
        if (wanted.test(engine.view())) {
          run(100);
          return screen();
        }
      }
      if (!checking()) run(50);
    }
    throw new AssertionError("not seen:\n" + screen());
  }

  String screen() {
    return Box.screenText(activity);
  }

  /** Runs the player for ms of its time, videos moving with it. */
  void run(long ms) {
    for (long done = 0; done < ms; done += 50) {
      BoxVideo.step(activity.getWindow().getDecorView(), 50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
  }

  /** Runs the player until ok holds, for up to 30 s of real time, while the IO threads work. */
  void until(String what, BooleanSupplier ok) throws InterruptedException {
    long end = System.currentTimeMillis() + 30_000;
    while (!ok.getAsBoolean()) {
      if (System.currentTimeMillis() > end) throw new AssertionError("no " + what + " in:\n" + screen());
      run(50);
      Thread.sleep(10);
    }
  }

  /** One of the engine's private fields. */
  Object field(String name) {
    try {
      Field f = Engine.class.getDeclaredField(name);
      f.setAccessible(true);
      synchronized (engine) { return f.get(engine); }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  boolean checking() {
    return (Boolean) field("checking");
  }

  /** Lets the running update check end, then moves the clock to the next check second. */
  void check() throws Exception {
    until("end of the running check", () -> !checking());
    int before = count(webLog(), "Check for updates - ");
    int second = Settings.staggerSecond(ID) % 30;
    long now = Clock.ms(), at = now - now % 30_000 + second * 1000L;
    while (at - 300 <= now) at += 30_000;
    Clock.setTo(at - 300);
    until("update check", () -> count(webLog(), "Check for updates - ") > before && !checking());
  }

  static int count(String text, String part) {
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }
}
