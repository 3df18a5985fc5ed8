/*
 * The TV box, played by Robolectric: the README's start. It starts the service stand-in (unless
 * one already answers), creates MainActivity as Android would, with its windows out of touch mode
 * as a TV box's are, and then, until standard input closes or box.seconds pass, advances the main
 * looper in step with real time, moves the videos (BoxVideo stands in for the decoder), takes
 * remote keys and typed text from standard input, and prints the screen's visible text whenever it
 * changes and each screen the player opens. Commands, one a line:
 *   ok, back, up, down, left, right, key <code>   a remote key
 *   type <text>                                   replaces the focused field's text
 *   tap [<label>]                                 taps the screen, or the button with that label
 *   offline, online                               pulls or puts back the network cable; the
 *                                                 stand-in this box started stops answering
 *   png <file>                                    writes a picture of the screen
 * When the player ends its process, the box starts it again as a new process, as Android does:
 * a new JVM that takes over its stored files (box.files), the rest of box.seconds and, through
 * this one, standard input. This one stays to serve the stand-in and pass input on.
 * It is not a test; JUnitCore runs it because Robolectric needs a runner.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import uk.co.jalmevik.bdigitalplayer.legacy.MainActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Box {
  private static final String EOF = "\0";

  private final LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
  private Activity activity;
  /** The stand-in this box started, else null; whether it answers, as the cable is in or out. */
  private StandIn service;
  private boolean wired = true;
  /** The player's new process once this one has ended, and its standard input. */
  private Process next;
  private Writer nextInput;

  @Test
  public void run() throws Exception {
    startService();
    long seconds = Long.getLong("box.seconds", 0);
    Thread reader = new Thread(this::readInput, "box input");
    reader.setDaemon(true);
    reader.start();

    String carried = System.getProperty("box.files");
    if (carried != null) {   // what the player's last process stored
      Path from = Path.of(carried);
      Files.move(from, RuntimeEnvironment.getApplication().getFilesDir().toPath(),
          StandardCopyOption.REPLACE_EXISTING);
      Files.delete(from.getParent());
    }
    InstrumentationRegistry.getInstrumentation().setInTouchMode(false);   // a TV box's windows
    cable(true);   // the box is on a cable
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String shown = null;   // the first screen is always shown
    int toasts = 0;
    long start = System.nanoTime(), last = start;
    boolean open = true;
    // Once the player has a new process, this one runs as long as that does.
    while (next != null ? next.isAlive()
        : seconds > 0 ? System.nanoTime() - start < seconds * 1_000_000_000L : open) {
      Thread.sleep(20);
      long now = System.nanoTime(), ms = (now - last) / 1_000_000;
      last += ms * 1_000_000;
      if (next == null) {
        BoxVideo.step(activity.getWindow().getDecorView(), ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
      }
      for (String line; (line = input.poll()) != null; ) {
        if (line.equals(EOF)) open = false;
        if (next != null) pass(line);
        else if (open) {
          command(line.trim());
          shadowOf(Looper.getMainLooper()).idle();   // what the command did shows to the next one
        }
      }
      if (next != null) continue;
      shadowOf(Looper.getMainLooper()).idle();
      String screen = screenText(activity);
      if (!screen.equals(shown)) {
        shown = screen;
        System.out.println("---- screen ----\n" + screen);
      }
      if (ShadowToast.shownToastCount() != toasts) {
        toasts = ShadowToast.shownToastCount();
        System.out.println("---- toast: " + ShadowToast.getTextOfLatestToast());
      }
      List<String> opened = new ArrayList<>();   // the newest comes first
      for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
        ComponentName c = i.getComponent();
        opened.add(0, "---- opens " + (c != null ? c.flattenToShortString()
            : i.getAction() + (i.getData() != null ? " " + i.getData() : "")));
      }
      opened.forEach(System.out::println);
      if (ShadowProcess.wasKilled(android.os.Process.myPid())) {
        relaunch(seconds > 0 ? Math.max(1, seconds - (System.nanoTime() - start) / 1_000_000_000L) : 0);
      }
    }
    if (service != null && wired) service.stop();
  }

  private void startService() throws Exception {
    String data = System.getProperty("standin.data");
    if (data == null) return;
    new File(data).mkdirs();
    try {
      service = serve();
      System.out.println("Service stand-in serving " + data);
    } catch (BindException e) {
      System.out.println("Port 443 is taken: using the service already there");
    }
  }

  private static StandIn serve() throws Exception {
    return StandIn.start(new File(System.getProperty("standin.data")), 443,
        new File(System.getProperty("standin.keystore")), "standin".toCharArray());
  }

  /** Stops or starts again the stand-in this box started, as the cable is pulled or put back. */
  private void wire(boolean up) throws Exception {
    if (service == null || up == wired) return;
    if (up) service = serve();
    else service.stop();
    wired = up;
  }

  /**
   * The player asked for its process to end: it is started again in a new JVM with the same
   * settings and the files it stored, as Android starts a new process.
   */
  private void relaunch(long seconds) throws Exception {
    Path files = Files.createTempDirectory("box").resolve("files");
    Files.move(RuntimeEnvironment.getApplication().getFilesDir().toPath(), files);
    List<String> command = new ArrayList<>();
    command.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
    for (String arg : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
      if (!arg.startsWith("-Dbox.") && !arg.startsWith("-Dstandin.data=")) command.add(arg);
    }
    if (seconds > 0) command.add("-Dbox.seconds=" + seconds);
    command.addAll(List.of("-Dbox.files=" + files, "-classpath", System.getProperty("java.class.path"),
        "org.junit.runner.JUnitCore", Box.class.getName()));
    next = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.INHERIT)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
    nextInput = new OutputStreamWriter(next.getOutputStream(), StandardCharsets.UTF_8);
    System.out.println("---- the player's process ended; the box started it again");
  }

  /** Passes a line of input on to the player's new process; the cable's stand-in stays here. */
  private void pass(String line) throws Exception {
    if (line.trim().matches("offline|online")) wire(line.trim().equals("online"));
    try {
      if (line.equals(EOF)) nextInput.close();
      else {
        nextInput.write(line + "\n");
        nextInput.flush();
      }
    } catch (IOException e) {
      // The new process has ended.
    }
  }

  private void readInput() {
    try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
      for (String line; (line = in.readLine()) != null; ) input.add(line);
    } catch (Exception e) {
      // Input that can't be read counts as closed.
    }
    input.add(EOF);
  }

  private void command(String line) throws Exception {
    String word = line.split(" ", 2)[0], rest = line.substring(word.length()).trim();
    switch (word) {
      case "ok": key(activity, KeyEvent.KEYCODE_DPAD_CENTER); break;
      case "back": key(activity, KeyEvent.KEYCODE_BACK); break;
      case "up": key(activity, KeyEvent.KEYCODE_DPAD_UP); break;
      case "down": key(activity, KeyEvent.KEYCODE_DPAD_DOWN); break;
      case "left": key(activity, KeyEvent.KEYCODE_DPAD_LEFT); break;
      case "right": key(activity, KeyEvent.KEYCODE_DPAD_RIGHT); break;
      case "key": key(activity, Integer.parseInt(rest)); break;
      case "type": type(rest); break;
      case "tap": tap(rest); break;
      case "offline": network(false); break;
      case "online": network(true); break;
      case "png": png(new File(rest)); break;
      case "": break;
      default: System.out.println("---- unknown command: " + line);
    }
  }

  /** The open dialog, or null. */
  public static Dialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    return d != null && d.isShowing() ? d : null;
  }

  /**
   * A remote key, down and up, as Android delivers it: to the window on top, the open dialog's or
   * else the activity's, which hands it to the dialog or the activity. A D-pad move that neither
   * takes moves the focus in that window. Whether the down was taken.
   */
  public static boolean key(Activity activity, int code) {
    View root = top(activity);
    boolean taken = root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT
        : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT
        : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP
        : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN : 0;
    View focused = root.findFocus();
    if (!taken && direction != 0 && focused != null) {
      View to = focused.focusSearch(direction);
      if (to != null) to.requestFocus(direction);
    }
    top(activity).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    return taken;
  }

  /** The window on top: the open dialog's, else the activity's. */
  public static View top(Activity activity) {
    Dialog d = dialog();
    return (d != null ? d.getWindow() : activity.getWindow()).getDecorView();
  }

  private void type(String text) {
    View focused = top(activity).findFocus();
    EditText field = focused instanceof EditText ? (EditText) focused : find(top(activity), EditText.class, null);
    if (field != null) {
      field.setText(text);
      field.setSelection(text.length());   // the cursor ends after what was typed
    }
  }

  private void tap(String label) {
    if (!label.isEmpty()) {
      Button button = find(top(activity), Button.class, label);
      if (button != null) button.performClick();
      else System.out.println("---- no button " + label);
      return;
    }
    View root = activity.getWindow().getDecorView();
    float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
    root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
  }

  /** Plugs the box's network cable in or pulls it out; the player hears of it by broadcast. */
  public static void cable(boolean up) {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkInfo cable = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
    ReflectionHelpers.setField(cable, "mTypeName", "ETHERNET");
    shadowOf(cm).setActiveNetworkInfo(up ? cable : null);
  }

  private void network(boolean up) throws Exception {
    wire(up);
    cable(up);
    activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
  }

  private void png(File file) throws Exception {
    View root = activity.getWindow().getDecorView();
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    root.draw(canvas);
    Dialog d = dialog();
    if (d != null) {
      View top = d.getWindow().getDecorView();
      canvas.translate((root.getWidth() - top.getWidth()) / 2f, (root.getHeight() - top.getHeight()) / 2f);
      top.draw(canvas);
    }
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("---- wrote " + file);
  }

  /** The visible text of the activity and its open dialog. */
  public static String screenText(Activity activity) {
    StringBuilder text = new StringBuilder();
    collect(activity.getWindow().getDecorView(), text);
    Dialog d = dialog();
    if (d != null) {
      text.append("[dialog]\n");
      collect(d.getWindow().getDecorView(), text);
    }
    return text.toString();
  }

  /** The visible text under view, a line each; a long text shows its last lines. */
  private static void collect(View view, StringBuilder out) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView) {
      String text = ((TextView) view).getText().toString().trim();
      String[] lines = text.split("\n");
      if (lines.length > 12) text = "…\n" + String.join("\n", java.util.Arrays.copyOfRange(lines, lines.length - 12, lines.length));
      if (!text.isEmpty()) out.append(view instanceof EditText ? "[" + text + "]" : view instanceof Button ? "(" + text + ")" : text).append('\n');
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends View> T find(View view, Class<T> type, String label) {
    if (view.getVisibility() != View.VISIBLE) return null;
    if (type.isInstance(view) && (label == null || ((TextView) view).getText().toString().equals(label))) return (T) view;
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type, label);
        if (found != null) return found;
      }
    }
    return null;
  }
}
