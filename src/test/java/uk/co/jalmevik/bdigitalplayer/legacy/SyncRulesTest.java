/*
 * Tests check Sync, with this class standing in for both its Deps and its Socket. now is a
 * hand-moved clock, follow records the offset a slave adopts, every keeps the repeating task in
 * tick to be run by hand, open succeeds or fails with openFails, and send records each text.
 * Messages go in through onMessage as BDS1 text lines from an address and port, so the tests reach
 * the config rules, how a slave picks its clock offset, and what a master lists and forgets.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

/** The rules of Sync, driven through a Deps and Socket of the test's own. */
public class SyncRulesTest implements Sync.Deps, Sync.Socket {
  /**
   * The master's address in slave configs; PONGs from elsewhere are dropped.
   */
  private static final String M = "9.9.9.9";
  private long now = 1_000_000;
  /**
   * Null until follow is called, and again after follow(null).
   */
  private Double followed;
  /**
   * Set by every() and cleared by the canceller it returns.
   */
  private Runnable tick;
  /**
   * Null lets open succeed; any text makes it fail with that reason.
   */
  private String openFails;
  private final List<String> sent = new ArrayList<>();

  @Test
  public void configFromJsonAndFromSetting() throws Exception {
    Sync.Config slave = new Sync.Config(Sync.SLAVE, "M2", "1.1.1.1");
    // No JSON or an empty object is NONE; an unknown role is OFF, and a missing masterIp is empty.
    assertEquals(Sync.Config.NONE, Sync.Config.fromJson(null));
    assertEquals(Sync.Config.NONE, Sync.Config.fromJson(new JSONObject()));
    assertEquals(Sync.OFF, Sync.Config.fromJson(new JSONObject("{role:boss}")).role);
    assertEquals(new Sync.Config(Sync.SLAVE, "M2", ""),
        Sync.Config.fromJson(new JSONObject("{role:slave,masterId:M2}")));
    // toJson and fromJson round-trip a full config.
    assertEquals(slave, Sync.Config.fromJson(new JSONObject(slave.toJson().toString())));

    List<String> bad = List.of("boss", "slave", "slave:", "slave:D1");
    // Unknown words, slave with no id or an empty one, and slave of this device's own id are all
    // refused with null.
    for (String s : bad) assertNull(s, Sync.fromSetting(s, slave, "D1", null));
    assertEquals(Sync.Config.NONE, Sync.fromSetting("off", slave, "D1", null));
    assertEquals(Sync.Config.master(), Sync.fromSetting("master", slave, "D1", null));
    // A known master keeps its address, a new one takes where it was heard, else none.
    var heard = Collections.singletonMap("M2", new Sync.Peer("M2", "2.2.2.2", 0));
    assertEquals(slave, Sync.fromSetting("slave: M2", slave, "D1", heard));
    assertEquals(slave.withMasterIp("2.2.2.2"), Sync.fromSetting("slave:M2", Sync.Config.NONE, "D1", heard));
    assertEquals(slave.withMasterIp(""), Sync.fromSetting("slave:M2", Sync.Config.master(), "D1", null));
  }

  @Test
  public void slaveFollowsTheShortestDelayOfItsLastEightReadings() {
    Sync sync = start(new Sync.Config(Sync.SLAVE, "M2", M));
    assertEquals("Sync slave of M2, waiting for the master", sync.status());
    pong(sync, 100, 50);
    assertEquals(50, followed, 0);
    // Delay 10 is shorter than 100, so its offset, 80, is followed.
    pong(sync, 10, 80);
    assertEquals("Sync slave of M2, clock +80 ms", sync.status());
    // Not from the master, a negative delay, not a number: all dropped.
    sync.onMessage(new Sync.Message("8.8.8.8", Sync.PORT, "BDS1 PONG " + now + " 0 0", now + 1));
    // Sent at 0 and back at 100, but held 500 ms by the master: a delay of 100 − 500 = −400.
    sync.onMessage(new Sync.Message(M, Sync.PORT, "BDS1 PONG 0 0 500", 100));
    sync.onMessage(new Sync.Message(M, Sync.PORT, "BDS1 PONG x 0 0", now));
    // That makes nine readings in all, so the last eight still hold delay 10 and 80 stays.
    for (int i = 0; i < 7; i++) pong(sync, 200, -500);
    assertEquals(80, followed, 0);
    // The eighth delay-200 reading pushes delay 10 out; all eight give −500.
    pong(sync, 200, -500);
    assertEquals("Sync slave of M2, clock -500 ms", sync.status());
    // The last reply came at now + 200; 5001 ms on, the master counts as not answering.
    assertEquals("Sync slave of M2, master not answering", sync.status(now + 200 + 5001));
    sync.setConfig(new Sync.Config(Sync.SLAVE, "M3", "7.7.7.7"));
    // A new master drops the followed offset.
    assertNull(followed);
    assertEquals("Sync slave of M3, waiting for the master", sync.status());
  }

  @Test
  public void masterStatusAndForgettingQuietPeers() {
    Sync sync = start(Sync.Config.master());
    sync.onMessage(new Sync.Message("10.0.0.7", Sync.PORT, "BDS1 PING 5", now));
    // A PING without an id is listed by address, one with an id by that id.
    sync.onMessage(new Sync.Message("10.0.0.8", Sync.PORT, "BDS1 PING 5 B", now));
    sync.onMessage(new Sync.Message("10.0.0.9", Sync.PORT, "BDS1 HELLO M2", now));
    sync.onMessage(new Sync.Message("10.0.0.1", Sync.PORT, "BDS1 HELLO D1", now));
    assertEquals("Sync master at 10.0.0.5, followed by 10.0.0.7, B", sync.status());
    now += 10_000;
    // 10 s on, the tick sends only this master's announcement, and the peers heard at the start
    // are still kept.
    tick.run();
    assertEquals(List.of("BDS1 HELLO D1"), sent);
    assertEquals("M2", sync.mastersSeen().get(0).id);
    now += 1;
    // One more ms, and the slaves and masters heard 10001 ms ago are forgotten.
    tick.run();
    assertEquals("Sync master at 10.0.0.5, no slaves yet", sync.status());
    assertEquals(0, sync.mastersSeen().size());
    sync.setConfig(Sync.Config.NONE);
    assertNull(sync.status());

    openFails = "in use";
    // A socket that fails to open shows its reason in the status; with sync off, the status stays
    // null.
    assertEquals("Sync unavailable: in use", start(Sync.Config.master()).status());
    assertNull(start(Sync.Config.NONE).status());
  }

  private Sync start(Sync.Config config) {
    Sync sync = new Sync(this, config);
    sync.start();
    return sync;
  }

  /** A reply from the master whose clock is offset ahead, after a round trip of delay ms. */
  private void pong(Sync sync, long delay, long offset) {
    now += 1000;
    // With delay 100 and offset 50, sent at t: the master stamps t + 100 twice and the reply lands
    // at t + 100, so the round trip less the master's hold is 100 and the offset ((t + 100 − t) +
    // (t + 100 − (t + 100))) / 2 = 50.
    long at = now + delay / 2 + offset;
    sync.onMessage(new Sync.Message(M, Sync.PORT, "BDS1 PONG " + now + " " + at + " " + at, now + delay));
  }

  @Override public long now() { return now; }
  @Override public long clockAdjust() { return 0; }
  @Override public String deviceId() { return "D1"; }
  @Override public void follow(Double offsetMs) { followed = offsetMs; }
  @Override public void saveConfig(Sync.Config config) {}
  @Override public void changed() {}
  @Override public void log(String message) {}
  @Override public String localIp() { return "10.0.0.5"; }
  /**
   * Keeps the one task Sync repeats; the test runs it by hand as time moves.
   */
  @Override public Runnable every(long intervalMs, Runnable task) {
    tick = task;
    return () -> tick = null;
  }
  /**
   * Hands this class back as the open socket, or reports openFails.
   */
  @Override public void open(int port, Sync.Receiver receiver, Sync.Opened opened) {
    if (openFails == null) opened.opened(this);
    else opened.failed(openFails);
  }
  @Override public void send(String targetIp, int targetPort, String text) { sent.add(text); }
  @Override public void ping(String masterIp, int masterPort, String deviceId) {}
  @Override public void serveTime(boolean asMaster, long offsetMs) {}
  @Override public void close() {}
}
