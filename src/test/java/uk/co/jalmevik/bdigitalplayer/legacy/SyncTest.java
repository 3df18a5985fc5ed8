package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.VideoView;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.Box;
import standin.BoxVideo;

/** Job 8: screen sync, with the test playing the other screen over UDP on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
  @Rule public Rig rig = new Rig();

  @Test
  public void menuMakesMasterOffAndSlaveThatFollowsTheMastersClock() throws Exception {
    rig.paired().start();
    rig.schedule(1, "a.mp4,60", "b.mp4,60");
    rig.content("a.mp4", new byte[] {1});
    rig.content("b.mp4", new byte[] {1});
    rig.check();
    Clock.setTo(halfHour() + 1000); // a.mp4 plays here, b.mp4 on the master
    try (DatagramSocket peer = new DatagramSocket(null)) {
      peer.setReuseAddress(true);
      peer.bind(new InetSocketAddress("127.0.0.2", Sync.PORT));
      peer.setSoTimeout(5);
      for (int code : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
        rig.activity.dispatchKeyEvent(new KeyEvent(code, KeyEvent.KEYCODE_DPAD_CENTER));
      }
      rig.click("Sync: Off");
      rig.until("search", () -> rig.screen().contains("Looking for masters on this network..."));

      // Master: announces itself, answers a ping with its clock, and lists the slave on the green
      // line.
      try (DatagramSocket all = new DatagramSocket(null)) {
        all.setReuseAddress(true);
        all.bind(new InetSocketAddress(Sync.PORT));
        all.setSoTimeout(5);
        rig.click("Make This the Master");
        rig.until("announcement", () -> "BDS1 HELLO D1".equals(receive(all)));
      }
      rig.until("master line", () -> rig.screen().contains("no slaves yet"));
      String[] got = {null};
      hear(peer, "BDS1 PING 123 S2", () -> (got[0] = receive(peer)) != null);
      String[] pong = got[0].split(" ");
      assertTrue(pong[1] + pong[2], pong[1].equals("PONG") && pong[2].equals("123"));
      assertTrue(Math.abs(Long.parseLong(pong[3]) - Clock.ms()) < 5000);
      rig.until("slave listed", () -> rig.screen().contains("followed by S2"));

      rig.click("Sync: Master");
      rig.click("Sync Off");
      rig.until("off", () -> rig.screen().contains("(Sync: Off)"));
      assertFalse(rig.screen().contains("Sync master"));

      // Follow by address: a bad one shows the error line and keeps the dialog.
      rig.click("Sync: Off");
      rig.click("Follow a Master by IP");
      type("300.1.1.1");
      rig.click("Follow");
      assertTrue(rig.screen().contains("Type the IP address of the master screen, like 192.168.1.20"));
      type("127.0.0.3");
      rig.click("Follow");
      rig.until("slave by ip", () -> rig.screen().contains("Sync slave of 127.0.0.3, waiting for the master"));

      // Follow a master heard on the network, which answers the ping with a clock at 75 s into a
      // half hour, where b.mp4 is 15 s in.
      rig.click("Sync: Slave");
      hear(peer, "BDS1 HELLO M2", () -> rig.find(Button.class, "Follow M2 (127.0.0.2)", 0) != null);
      rig.click("Follow M2 (127.0.0.2)");
      rig.until("ping", () -> (got[0] = receive(peer)) != null && got[0].contains(" PING "));
      long start = halfHour() + 3_600_000 + 60_000;
      long d = start + 15_000 - System.currentTimeMillis(), sent = Long.parseLong(got[0].split(" ")[2]);
      // Received as it was sent, so the wait before this reply counts as the master's own.
      send(peer, "BDS1 PONG " + sent + " " + (sent + d) + " " + (System.currentTimeMillis() + d));
      rig.until("clock line", () -> rig.screen().contains("Sync slave of M2, clock +"));
      Matcher n = Pattern.compile("clock \\+(\\d+) ms").matcher(rig.screen());
      assertTrue(n.find());
      assertTrue(n.group(1), Math.abs(Long.parseLong(n.group(1)) - d) < 200);
      assertTrue(Math.abs(Clock.ms() - System.currentTimeMillis() - d) < 200);

      // Playback starts b.mp4 at a shared instant, where the master's clock has it.
      VideoView[] v = {null};
      rig.until("b.mp4 playing", () -> (v[0] = playing("b.mp4")) != null);
      long expected = (Clock.ms() - start) % BoxVideo.LENGTH_MS;
      assertTrue(v[0].getCurrentPosition() + " vs " + expected,
          Math.abs(v[0].getCurrentPosition() - expected) < 3000);
    }
  }

  /** The start of the system clock's half hour. */
  private static long halfHour() {
    Calendar c = Calendar.getInstance();
    c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / 30 * 30);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  private static void send(DatagramSocket s, String text) {
    byte[] b = text.getBytes(StandardCharsets.UTF_8);
    try {
      s.send(new DatagramPacket(b, b.length, new InetSocketAddress("127.0.0.1", Sync.PORT)));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** Sends text to the player, again every second or so, until ok holds. */
  private void hear(DatagramSocket s, String text, BooleanSupplier ok) throws InterruptedException {
    int[] n = {0};
    rig.until(text, () -> {
      if (n[0]++ % 20 == 0) send(s, text);
      return ok.getAsBoolean();
    });
  }

  /** A packet that has arrived, or null. */
  private static String receive(DatagramSocket s) {
    DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
    try {
      s.receive(p);
      return new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
    } catch (SocketTimeoutException e) {
      return null;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private List<View> views() {
    List<View> out = new ArrayList<>();
    Dialog d = Box.dialog();
    if (d != null) collect(d.getWindow().getDecorView(), out);
    collect(rig.activity.getWindow().getDecorView(), out);
    return out;
  }

  private static void collect(View v, List<View> out) {
    if (v.getVisibility() != View.VISIBLE) return;
    out.add(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
  }

  private void type(String text) {
    for (View v : views()) if (v instanceof EditText) ((EditText) v).setText(text);
  }

  private VideoView playing(String name) {
    for (View v : views()) {
      if (v instanceof VideoView && ((VideoView) v).isPlaying()
          && shadowOf((VideoView) v).getVideoURIString().endsWith(name)) return (VideoView) v;
    }
    return null;
  }
}
