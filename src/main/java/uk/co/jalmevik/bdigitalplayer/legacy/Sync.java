package uk.co.jalmevik.bdigitalplayer.legacy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps every screen playing the same moment.
 *
 * One screen is the master; the rest are slaves, and a slave works out how far
 * its clock is from the master's and passes that offset on to follow it.
 *
 * The class holds no Android code. It is handed {@link Deps} (how to read the
 * clock, what to follow, how to save config) and a {@link Socket} (how to speak
 * the network).
 */
final class Sync {

    /** UDP port every screen agrees on, so any two can find each other. */
    static final int PORT = 47820;

    static final String OFF = "off";
    static final String MASTER = "master";
    static final String SLAVE = "slave";

    /** How often a slave asks the master for the time. */
    private static final long PING_EVERY_MS = 1000;
    /** How often a master announces that it is the master. */
    private static final long HELLO_EVERY_MS = 2000;
    /** How often the tick runs. */
    static final long TICK_MS = 250;

    /** Readings kept by a slave. Only the last few, so one hiccup cannot jump the offset. */
    private static final int SAMPLES = 8;
    /** A peer quieter than this is forgotten. */
    private static final long FORGET_MS = 10000;
    /** A master quieter than this is warned about once. */
    private static final long QUIET_MS = 5000;

    /** Where a master announces itself. */
    private static final String BROADCAST = "255.255.255.255";

    interface Deps {
        /** The current time, ms. */
        long now();
        /** Offset added to the time this screen serves as a master. */
        long clockAdjust();
        /** Who this screen says it is on the network. */
        String deviceId();
        /** Follow the master's clock offset, ms; null to stop following. */
        void follow(Double offsetMs);
        void saveConfig(Config config);
        /** A peer was heard from, or the state changed by anything else. */
        void changed();
        void log(String message);
        /** This screen's address on the network, "" when there isn't one. */
        String localIp();
        /** Run the task repeatedly. The returned call stops it. */
        Runnable every(long intervalMs, Runnable task);
        void open(int port, Receiver receiver, Opened opened);
    }

    interface Receiver {
        void onMessage(Message message);
    }

    interface Opened {
        void opened(Socket socket);
        void failed(String reason);
    }

    /** The network. */
    interface Socket {
        /** Send text to an address. Best effort: a send may be lost and is never retried. */
        void send(String targetIp, int targetPort, String text);
        void ping(String masterIp, int masterPort, String deviceId);
        /** A master answers every ping. The offset is added to this screen's answers. */
        void serveTime(boolean asMaster, long offsetMs);
        void close();
    }

    /** One received packet, with the time it arrived. */
    static final class Message {
        final String host;
        final int port;
        final String data;
        final long at;

        Message(String host, int port, String data, long at) {
            this.host = host;
            this.port = port;
            this.data = data;
            this.at = at;
        }
    }

    /**
     * What this screen should do.
     *
     * A slave follows its master by {@code masterId}; {@code masterIp} is the
     * last address the master was heard at.
     */
    static final class Config {

        static final Config NONE = new Config(OFF, "", "");

        final String role;
        final String masterId;
        final String masterIp;

        Config(String role, String masterId, String masterIp) {
            this.role = role;
            this.masterId = masterId;
            this.masterIp = masterIp;
        }

        static Config master() {
            return new Config(MASTER, "", "");
        }

        Config withMasterIp(String masterIp) {
            return new Config(role, masterId, masterIp);
        }

        Config withMasterId(String masterId) {
            return new Config(role, masterId, masterIp);
        }

        boolean isOff() {
            return OFF.equals(role);
        }

        /** Who a slave says it follows: its id when it has one, else the address. */
        String who() {
            return masterId.isEmpty() ? masterIp : masterId;
        }

        JSONObject toJson() {
            try {
                return new JSONObject()
                        .put("role", role)
                        .put("masterId", masterId)
                        .put("masterIp", masterIp);
            } catch (JSONException e) {
                // role, masterId and masterIp are strings.
                throw new IllegalStateException(e);
            }
        }

        /** Missing fields default to empty, and an unknown role to off. */
        static Config fromJson(JSONObject json) {
            if (json == null) return NONE;
            String role = json.optString("role", OFF);
            if (!MASTER.equals(role) && !SLAVE.equals(role)) role = OFF;
            return new Config(role,
                    json.optString("masterId", ""),
                    json.optString("masterIp", ""));
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof Config)) return false;
            Config config = (Config) other;
            return role.equals(config.role)
                    && masterId.equals(config.masterId)
                    && masterIp.equals(config.masterIp);
        }

        @Override
        public int hashCode() {
            return (role + "|" + masterId + "|" + masterIp).hashCode();
        }

        @Override
        public String toString() {
            return "{role: " + role + ", masterId: " + masterId + ", masterIp: " + masterIp + "}";
        }
    }

    static final class Peer {
        final String id;
        final String ip;
        /** When this was last heard. */
        final long seen;

        Peer(String id, String ip, long seen) {
            this.id = id;
            this.ip = ip;
            this.seen = seen;
        }
    }

    private static final class Sample {
        final double offset;
        final double delay;

        Sample(double offset, double delay) {
            this.offset = offset;
            this.delay = delay;
        }
    }

    volatile Config config;
    private final Deps deps;

    /** Keyed by the id each peer calls itself. */
    final Map<String, Peer> masters = new ConcurrentHashMap<>();
    final Map<String, Peer> slaves = new HashMap<>();

    /** The clock offset to the master, ms. Null until the first reply. */
    Double offsetMs = null;
    /** The network delay behind that reading, ms. */
    double delayMs = 0;
    /** When the last reply from the master arrived. */
    long lastReplyAt = 0;

    private Socket socket;
    private boolean opening = false;
    private boolean browsing = false;
    private boolean stopped = false;
    private Runnable stopTimer;

    private List<Sample> samples = new ArrayList<>();
    private long lastHello = 0;
    private long lastPing = 0;
    /** When the tick last ran. */
    private long lastTick = 0;
    /** Why the network port could not be opened, "" when it has not failed. */
    private String failedOpen = "";

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            tick();
        }
    };

    private final Receiver receiver = new Receiver() {
        @Override
        public void onMessage(Message message) {
            Sync.this.onMessage(message);
        }
    };

    Sync(Deps deps, Config config) {
        this.deps = deps;
        this.config = config;
    }

    void start() {
        stopped = false;
        update();
    }

    void stop() {
        stopped = true;
        closeSocket();
    }

    /** Change what this screen is. Discards anything measured against the old master. */
    void setConfig(Config config) {
        Config previous = this.config;
        this.config = config;

        if (!previous.role.equals(config.role) || !previous.masterIp.equals(config.masterIp)) {
            samples = new ArrayList<>();
            offsetMs = null;
            lastReplyAt = 0;
            slaves.clear();
            deps.follow(null);
        }

        update();
        deps.changed();
    }

    /** Turn the network on while looking for masters, even though this screen is off. */
    void browse(boolean browsing) {
        this.browsing = browsing;
        update();
    }

    List<Peer> mastersSeen() {
        ArrayList<Peer> list = new ArrayList<>(masters.values());
        Collections.sort(list, new Comparator<Peer>() {
            @Override
            public int compare(Peer a, Peer b) {
                int byId = a.id.compareToIgnoreCase(b.id);
                return byId != 0 ? byId : a.id.compareTo(b.id);
            }
        });
        return list;
    }

    /** The status line, or null when there is nothing worth showing. */
    String status() {
        return status(deps.now());
    }

    String status(final long now) {
        Config config = this.config;

        if (!failedOpen.isEmpty() && !config.isOff()) {
            return "Sync unavailable: " + failedOpen;
        }

        if (MASTER.equals(config.role)) {
            String ip = deps.localIp();
            List<String> ids = new ArrayList<>(slaves.keySet());
            Collections.sort(ids);
            return "Sync master"
                    + (ip.isEmpty() ? "" : " at " + ip)
                    + ", " + (ids.isEmpty() ? "no slaves yet" : "followed by " + join(ids));
        }

        if (SLAVE.equals(config.role)) {
            String who = config.who();
            if (lastReplyAt == 0) return "Sync slave of " + who + ", waiting for the master";
            if (now - lastReplyAt > QUIET_MS) return "Sync slave of " + who + ", master not answering";
            long ms = Math.round(offsetMs == null ? 0 : offsetMs);
            return "Sync slave of " + who + ", clock " + (ms >= 0 ? "+" : "") + ms + " ms";
        }

        return null;
    }

    // Keeping the network open

    /**
     * Open the port while this screen syncs or browses, and close it otherwise.
     * An open port is told whether to serve time as a master.
     */
    private void update() {
        if (stopped) return;

        Config config = this.config;
        if (config.isOff() && !browsing) {
            closeSocket();
            return;
        }

        if (socket != null) {
            socket.serveTime(MASTER.equals(config.role), deps.clockAdjust());
            return;
        }
        if (opening) return;
        opening = true;

        deps.open(PORT, receiver, new Opened() {
            @Override
            public void opened(Socket socket) {
                opening = false;
                if (stopped) {
                    socket.close();
                    return;
                }
                Sync.this.socket = socket;
                failedOpen = "";
                stopTimer = deps.every(TICK_MS, tick);
                update();
                deps.changed();
            }

            @Override
            public void failed(String reason) {
                opening = false;
                failedOpen = reason;
                deps.log("Sync could not open the network port: " + reason);
                deps.changed();
            }
        });
    }

    private void closeSocket() {
        if (stopTimer != null) stopTimer.run();
        stopTimer = null;
        if (socket != null) socket.close();
        socket = null;
    }

    // The tick

    /**
     * Runs every {@link #TICK_MS}: announces a master, pings from a slave,
     * forgets quiet peers and warns once about a quiet master.
     */
    private void tick() {
        if (socket == null) return;

        long now = deps.now();
        long previousTick = lastTick;
        lastTick = now;
        Config config = this.config;

        // A master says what it is, so a slave can find it without knowing its address.
        if (MASTER.equals(config.role) && now - lastHello >= HELLO_EVERY_MS) {
            lastHello = now;
            socket.send(BROADCAST, PORT, "BDS1 HELLO " + deps.deviceId());
        }

        // A slave talks to the master directly.
        if (SLAVE.equals(config.role) && !config.masterIp.isEmpty() && now - lastPing >= PING_EVERY_MS) {
            lastPing = now;
            socket.ping(config.masterIp, PORT, deps.deviceId());
        }

        boolean changed = false;
        if (forget(masters, now)) changed = true;
        if (forget(slaves, now)) changed = true;

        if (SLAVE.equals(config.role) && lastReplyAt != 0
                && now - lastReplyAt > QUIET_MS && previousTick - lastReplyAt <= QUIET_MS) {
            deps.log("Sync master " + config.who() + " is not answering");
            changed = true;
        }

        if (changed) deps.changed();
    }

    // Arriving messages

    void onMessage(Message message) {
        String[] parts = message.data.trim().split("\\s+");
        if (!parts[0].equals("BDS1")) return;
        Config config = this.config;
        String kind = part(parts, 1);

        if (kind.equals("HELLO")) {
            String id = part(parts, 2);
            if (id.isEmpty() || id.equals(deps.deviceId())) return;
            Peer before = masters.get(id);
            masters.put(id, new Peer(id, message.host, message.at));
            if (SLAVE.equals(config.role)) {
                // The master is followed by id. Its address is kept up to date.
                if (config.masterId.equals(id) && !config.masterIp.equals(message.host)) {
                    deps.log("Sync master " + id + " is now at " + message.host);
                    setConfig(config.withMasterIp(message.host));
                    deps.saveConfig(this.config);
                } else if (config.masterId.isEmpty() && config.masterIp.equals(message.host)) {
                    // Followed by address, and the master there has just said
                    // who it is. Remember its id.
                    this.config = config.withMasterId(id);
                    deps.saveConfig(this.config);
                }
            }
            if (before == null || !before.ip.equals(message.host)) deps.changed();
            return;
        }

        if (kind.equals("PING")) {
            if (!MASTER.equals(config.role)) return;
            // The slave's id follows the send time; fall back to its address.
            String id = part(parts, 3);
            if (id.isEmpty()) id = message.host;
            boolean known = slaves.containsKey(id);
            slaves.put(id, new Peer(id, message.host, message.at));
            if (!known) {
                deps.log("Sync slave " + id + " (" + message.host + ") joined");
                deps.changed();
            }
            return;
        }

        if (kind.equals("PONG")) {
            if (!SLAVE.equals(config.role)) return;
            // Only the master we are following.
            if (!message.host.equals(config.masterIp)) return;

            double sent = number(part(parts, 2));
            double received = number(part(parts, 3));
            double replied = number(part(parts, 4));
            if (!finite(sent) || !finite(received) || !finite(replied)) return;

            // NTP. The master's clock runs ahead by this, negative when it is behind.
            double offset = ((received - sent) + (replied - message.at)) / 2;
            double delay = (message.at - sent) - (replied - received);
            // A negative delay is nonsense; drop it.
            if (delay < 0) return;

            // Only the latest few readings, so one slow round trip cannot drag
            // the answer about. Then use whichever had the shortest delay: that
            // is the least asymmetric, which is where NTP-style estimates err.
            Sample sample = new Sample(offset, delay);
            List<Sample> kept = samples.subList(Math.max(0, samples.size() - (SAMPLES - 1)), samples.size());
            List<Sample> replaced = new ArrayList<>(kept);
            replaced.add(sample);
            samples = replaced;

            Sample best = samples.get(0);
            for (Sample item : samples) {
                if (item.delay < best.delay) best = item;
            }

            boolean first = lastReplyAt == 0;
            boolean resumed = !first && message.at - lastReplyAt > QUIET_MS;
            lastReplyAt = message.at;
            delayMs = best.delay;
            Double previous = offsetMs;
            offsetMs = best.offset;
            deps.follow(best.offset);

            // Log the first reply, and one after a silence, not every second.
            if (first || resumed) {
                deps.log("Sync: following " + config.who()
                        + ", clock " + (best.offset >= 0 ? "+" : "") + Math.round(best.offset) + " ms");
            }
            // And refresh the status line, but not for each reply that moved
            // the rounded number by nothing.
            if (first || resumed || previous == null
                    || Math.round(previous) != Math.round(best.offset)) {
                deps.changed();
            }
        }
    }

    // Settings

    /**
     * Read the {@code Sync} setting: off, master, or slave:&lt;master id&gt;.
     *
     * A slave keeps the address it already knew for that master, else takes
     * the one the master was heard at in {@code peers}, else none.
     *
     * Returns null on a setting that means nothing.
     */
    static Config fromSetting(String value, Config previous, String ourDeviceId, Map<String, Peer> peers) {
        String[] parts = value.split(":", -1);
        String role = parts[0].trim();
        String name = parts.length > 1 ? parts[1].trim() : "";

        if (role.equals(OFF)) return Config.NONE;
        if (role.equals(MASTER)) return Config.master();
        if (!role.equals(SLAVE)) return null;

        // A screen is never synced with itself.
        if (name.isEmpty() || name.equals(ourDeviceId)) return null;

        Peer heard = peers == null ? null : peers.get(name);
        String ip;
        if (SLAVE.equals(previous.role) && previous.masterId.equals(name)) ip = previous.masterIp;
        else if (heard != null) ip = heard.ip;
        else ip = "";
        return new Config(SLAVE, name, ip);
    }

    /** The log line for a setting that means nothing. */
    static String settingIgnored(String setting) {
        return "Ignored invalid setting Sync:" + setting;
    }

    /** The log line for a setting that was saved. */
    static String settingSaved(Config config, boolean slavesHandled, String needed) {
        return "Sync has been set to "
                + (SLAVE.equals(config.role) ? "follow " + config.masterId : config.role)
                + ", setting has been saved"
                + (slavesHandled ? "" : ", but " + needed + " screens can't sync yet");
    }

    private static String part(String[] parts, int index) {
        return index < parts.length ? parts[index] : "";
    }

    /** Parses a number, NaN when it is empty or not a number. */
    private static double number(String value) {
        if (value.isEmpty()) return Double.NaN;
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    private static boolean finite(double value) {
        return !Double.isNaN(value) && !Double.isInfinite(value);
    }

    private static String join(List<String> ids) {
        StringBuilder out = new StringBuilder();
        for (String id : ids) {
            if (out.length() > 0) out.append(", ");
            out.append(id);
        }
        return out.toString();
    }

    /** Forget anything quiet for longer than {@link #FORGET_MS}. */
    private static boolean forget(Map<String, Peer> peers, long now) {
        boolean changed = false;
        Iterator<Peer> iterator = peers.values().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().seen > FORGET_MS) {
                iterator.remove();
                changed = true;
            }
        }
        return changed;
    }
}
