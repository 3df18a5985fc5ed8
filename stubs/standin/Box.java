/*
 * The TV box, played by Robolectric: the README's start. It starts the service stand-in (unless
 * one already answers), creates MainActivity as Android would, and then, until standard input
 * closes or box.seconds pass, advances the main looper in step with real time, moves the videos
 * (BoxVideo stands in for the decoder), takes remote keys and typed text from standard input, and
 * prints the screen's visible text whenever it changes. Commands, one a line:
 *   ok, back, up, down, left, right, key <code>   a remote key
 *   type <text>                                   replaces the focused field's text
 *   tap [<label>]                                 taps the screen, or the button with that label
 *   offline, online                               pulls or puts back the network cable
 *   png <file>                                    writes a picture of the screen
 * It is not a test; JUnitCore runs it because Robolectric needs a runner.
 */
package standin;

import android.app.Activity;
import android.app.Dialog;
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
import java.io.InputStreamReader;
import java.net.BindException;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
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

  @Test
  public void run() throws Exception {
    StandIn service = startService();
    long seconds = Long.getLong("box.seconds", 0);
    Thread reader = new Thread(this::readInput, "box input");
    reader.setDaemon(true);
    reader.start();

    cable(true);   // the box is on a cable
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    String shown = "";
    int toasts = 0;
    long start = System.nanoTime(), last = start;
    boolean open = true;
    while (seconds > 0 ? System.nanoTime() - start < seconds * 1_000_000_000L : open) {
      Thread.sleep(20);
      long now = System.nanoTime(), ms = (now - last) / 1_000_000;
      last += ms * 1_000_000;
      BoxVideo.step(activity.getWindow().getDecorView(), ms);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
      for (String line; (line = input.poll()) != null; ) {
        if (line.equals(EOF)) open = false;
        else command(line.trim());
      }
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
    }
    if (service != null) service.stop();
  }

  private static StandIn startService() throws Exception {
    String data = System.getProperty("standin.data");
    if (data == null) return null;
    new File(data).mkdirs();
    try {
      StandIn service = StandIn.start(new File(data), 443,
          new File(System.getProperty("standin.keystore")), "standin".toCharArray());
      System.out.println("Service stand-in serving " + data);
      return service;
    } catch (BindException e) {
      System.out.println("Port 443 is taken: using the service already there");
      return null;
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
      case "ok": key(KeyEvent.KEYCODE_DPAD_CENTER); break;
      case "back": key(KeyEvent.KEYCODE_BACK); break;
      case "up": key(KeyEvent.KEYCODE_DPAD_UP); break;
      case "down": key(KeyEvent.KEYCODE_DPAD_DOWN); break;
      case "left": key(KeyEvent.KEYCODE_DPAD_LEFT); break;
      case "right": key(KeyEvent.KEYCODE_DPAD_RIGHT); break;
      case "key": key(Integer.parseInt(rest)); break;
      case "type": type(rest); break;
      case "tap": tap(rest); break;
      case "offline": network(false); break;
      case "online": network(true); break;
      case "png": png(new File(rest)); break;
      case "": break;
      default: System.out.println("---- unknown command: " + line);
    }
  }

  private Dialog dialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    return d != null && d.isShowing() ? d : null;
  }

  private View focusRoot() {
    Dialog d = dialog();
    return d != null ? d.getWindow().getDecorView() : activity.getWindow().getDecorView();
  }

  private void key(int code) {
    Dialog d = dialog();
    for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
      KeyEvent event = new KeyEvent(action, code);
      if (d != null) d.dispatchKeyEvent(event);
      else activity.dispatchKeyEvent(event);
    }
  }

  private void type(String text) {
    View focused = focusRoot().findFocus();
    EditText field = focused instanceof EditText ? (EditText) focused : find(focusRoot(), EditText.class, null);
    if (field != null) field.setText(text);
  }

  private void tap(String label) {
    if (!label.isEmpty()) {
      Button button = find(focusRoot(), Button.class, label);
      if (button != null) button.performClick();
      else System.out.println("---- no button " + label);
      return;
    }
    View root = activity.getWindow().getDecorView();
    float x = root.getWidth() / 2f, y = root.getHeight() / 2f;
    root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    root.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
  }

  private static void cable(boolean up) {
    ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
    NetworkInfo cable = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED);
    ReflectionHelpers.setField(cable, "mTypeName", "ETHERNET");
    shadowOf(cm).setActiveNetworkInfo(up ? cable : null);
  }

  private void network(boolean up) {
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
    Dialog d = ShadowDialog.getLatestDialog();
    if (d != null && !d.isShowing()) d = null;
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
