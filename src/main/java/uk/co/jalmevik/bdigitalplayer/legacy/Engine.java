/*
 * Runs a signage player. It first pairs the device with the server by polling with a code. Once
 * paired, it plays the presentation the stored schedule picks for the current wall-clock time and
 * keeps every item in step with that clock. It also checks the server for stop, go, wipe and
 * numbered change files, downloads the files those need, and runs remote commands. A 250 ms tick
 * on the main thread drives playback and the once-a-second work. Pairing, update checks and
 * cleanup run on one IO executor, and web log lines on a second. Shared fields are guarded by the
 * Engine monitor, and every change reaches the host through changed(), which hands out a cloned
 * View.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's state and logic: pairing, the playback tick, update checks, remote commands,
 * screen sync and the menu.
 *
 * Threads: the main thread runs the tick and the item timer, the IO executor runs pairing,
 * update checks and file work, and the log IO executor sends web log lines.
 */
final class Engine {

    // -- Screens --
    static final int BOOTING = 0, PAIRING = 1, PLAYER = 2;

    // -- Navigation results of classifyKey --
    static final String UP = "up", DOWN = "down", LEFT = "left", RIGHT = "right";
    /**
     * These are the exact strings classifyKey returns, so callers compare against these constants
     * rather than their own literals.
     */
    static final String OK = "ok", BACK = "back";

    // -- Warning bar colours --
    static final int RED = 0xFFFF0000, YELLOW = 0xFFC8C800, GREEN = 0xFF00C800;

    /**
     * One day in milliseconds. noteContact divides elapsed time by it, and isExpired multiplies
     * failVal by it. With a failVal of 3, the device expires after more than 259,200,000 ms
     * without contact.
     */
    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    // -- Files shown as images rather than videos --
    private static final Pattern IMAGE = Pattern.compile("(?i).*\\.(jpe?g|png|gif|webp)$");

    // -- The key codes classifyKey recognises --
    private static final Set<Integer> OK_CODES = new HashSet<>(Arrays.asList(
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
    /**
     * The keys that mean BACK. settings.backVal is tested before this set, so a configured key
     * works alongside these codes.
     */
    private static final Set<Integer> BACK_CODES = new HashSet<>(Arrays.asList(
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE, KeyEvent.KEYCODE_MENU));
    /**
     * The direction keys. classifyKey only consults them after the OK and BACK checks, so a code
     * that is also the configured okVal or backVal is read as that key instead.
     */
    private static final Map<Integer, String> NAV_CODES = new HashMap<>();
    static {
        NAV_CODES.put(KeyEvent.KEYCODE_DPAD_LEFT, LEFT); NAV_CODES.put(KeyEvent.KEYCODE_DPAD_UP, UP);
        NAV_CODES.put(KeyEvent.KEYCODE_DPAD_RIGHT, RIGHT); NAV_CODES.put(KeyEvent.KEYCODE_DPAD_DOWN, DOWN);
    }

    // -- The text we show --
    private static final String SERVER_PAIRING = "BDigital isn't responding right now. Retrying automatically…";
    /**
     * pairingError picks SERVER_PAIRING only for an HTTP error with status 500 or above. Every
     * other IOException shows this message, and onConnectivity also shows it when the device goes
     * offline during pairing.
     */
    private static final String OFFLINE_PAIRING = "Can't connect to BDigital right now. Please check the internet connection. Retrying automatically…";

    /**
     * The snapshot the screens draw.  Written under the Engine lock and handed out as a copy
     * by view().
     */
    static final class View implements Cloneable {
        /**
         * Stays BOOTING until start() chooses pairing or the player.
         */
        int phase = BOOTING;
        String code = "";
        String ip = "";
        String pairingMessage = "";
        String deviceId = "";
        String status = "";
        String engine = "System Player";
        Notices.Notice notice;
        String badge;
        /**
         * null whenever nothing should be playing. syncPlayback compares its key with the key it
         * computes to decide whether the screen must switch.
         */
        NowPlaying now;
        /**
         * The item after now, so the screen can prepare it. It is null for a one-item playlist.
         */
        MediaRef next;
        String warnText;
        int warnColor;
        boolean contentStopped;
        boolean panelFull;
        boolean dateDialog;
        boolean syncMenu;
        boolean syncIpDialog;
        String sync;   // null = no sync status line

        @Override protected View clone() {
            // A shallow copy. The engine replaces now and next with new objects rather than
            // changing them, so a screen holding an earlier copy keeps the values it was given.
            try { return (View) super.clone(); } catch (CloneNotSupportedException e) { throw new IllegalStateException(e); }
        }
    }

    /** An item with a file to play: what the screen needs to draw it. */
    static class MediaRef {
        /**
         * The playlist key, item index and reloadNonce joined by '#', for example "12@1700#3#0". A
         * different key, even for the same file, makes the screen start the item again.
         */
        final String key;
        final String name;
        final String path;
        final boolean isImage;

        MediaRef(String key, String name, String path, boolean isImage) {
            this.key = key; this.name = name; this.path = path; this.isImage = isImage;
        }
    }

    /** What is playing on the screen now, where in it, and its place in the playlist. */
    static final class NowPlaying extends MediaRef {
        /**
         * How far into this item the wall clock already is when it became current, taken from
         * Schedule.playbackPosition. Screens that start late can therefore seek in rather than
         * start from zero.
         */
        final long offsetMs;
        final long runtimeMs;
        /**
         * Position in the playlist and its length, for display. index wraps back to 0 after count
         * - 1.
         */
        final int index;
        final int count;

        NowPlaying(String key, String name, String path, boolean isImage, long offsetMs, long runtimeMs, int index, int count) {
            super(key, name, path, isImage);
            this.offsetMs = offsetMs; this.runtimeMs = runtimeMs;
            this.index = index; this.count = count;
        }
    }

    // =====================================================================
    // State
    // =====================================================================

    private final Context app;
    private final Store.Kv kv;
    private final Store.Content store;
    final Logger logger;
    /**
     * volatile because the main-thread post in changed(), back() and pressButton read it without
     * taking the Engine lock.
     */
    private volatile Host host;
    /**
     * Created once by startSync and then read from several threads without the lock, hence
     * volatile.
     */
    private volatile Sync sync;

    /**
     * Runs the tick, the item timer, sync's repeating work and host callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so pairing tasks, update checks, restarts and file cleanup never run at the
     * same time as each other.
     */
    private final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
    /**
     * Kept separate from io so web log lines sent while a check is blocking io, such as the
     * overlap warnings in checkUpdate, go out at once.
     */
    private final ExecutorService logIo = Executors.newSingleThreadExecutor();

    /**
     * Changed only under the Engine lock. Screens only ever see the copies view() returns.
     */
    private final View state = new View();
    private Settings settings = new Settings();
    /**
     * Always replaced as a whole, never edited in place. runCheck can therefore work from a
     * snapshot while playback keeps reading the old object.
     */
    private ContentState content = ContentState.empty();
    /**
     * null when nothing is loaded. Its key shows which presentation version is loaded, or "safe"
     * in safe mode.
     */
    private Playlist playlist;
    private boolean foreground = true;
    /**
     * At most one pairing task is pending. schedulePair cancels the previous one before scheduling
     * another.
     */
    private ScheduledFuture<?> pairFuture;
    /**
     * ticking false stops the tick from posting itself again. changePosted is true while one
     * onEngineChange post is waiting to run.
     */
    private boolean ticking, changePosted;

    // The second and minute last processed, so each runs once.
    private long lastSecond = -1;
    /**
     * -1 until the first second runs, which marks the starting minute as seen without running
     * onMinute for it.
     */
    private int lastMinute = -1;

    // Seconds ticked since the player started.
    private long secondsTicked = 0;
    /**
     * The day the player started, as dayKey gives it. It keeps the daily restart from firing on
     * the same day the app came up.
     */
    private String startDay = "";

    // null = not checked yet, true = date/time believable, false = safe mode.
    private Boolean clockOk = null;
    /**
     * Counts ten-second safe-mode steps and picks which hint is shown; see checkTime.
     */
    private int safeModeCount = 0;

    /**
     * Saved under "isStop" so a stopped device comes back stopped after a restart.
     */
    private boolean isStop = false;
    /**
     * Holds the check's stop decision between runCheck deciding it and afterCheck applying it, so
     * status lines report the decided state. It is null at all other times.
     */
    private Boolean pendingStop = null;
    /**
     * Set by afterCheck once isExpired() holds. It pauses playback until a later check finds
     * contact again.
     */
    private boolean isFail = false;
    /**
     * Wall-clock time of the last server reply, saved as "checkLast". isExpired and noteContact
     * measure from it.
     */
    private long lastContact = 0;

    /**
     * Counts network failures during fetches and downloads. It is kept only in memory and reported
     * in the "stat" blob.
     */
    private int failTotal = 0;
    /**
     * Consecutive checks that found stop.txt, compared with settings.stopVal. goCo does the same
     * for checks that found it absent while stopped, against goVal.
     */
    private int stopCo = 0;
    private int goCo = 0;

    /**
     * Counts check slots; a check starts when it reaches settings.checkEvery().
     */
    private int checkCo = 0;
    private long lastCheckMark = -1;   // the whole second of the last check, so it fires once in it
    /**
     * true from checkUpdate starting a check until afterCheck finishes it. While true, further
     * triggers only count in checkBusy, and wipe and clean requests are deferred.
     */
    private boolean checking = false;
    /**
     * checkStage and checkLevel are written by the running check and quoted in the overlap log
     * lines, which shows where a slow check is stuck.
     */
    private String checkStage = "";
    private int checkLevel = 0;
    /**
     * Triggers that found a check already running. It is reset by a new check and by any server
     * contact, and reaching 60 restarts the app.
     */
    private int checkBusy = 0;

    // Work requested while a check is running, done once it has finished.
    private boolean wipeAfterUpdate = false;
    /**
     * Set when the minute cleanup falls during a check. afterCheck then runs cleanTemp once it is
     * done.
     */
    private boolean cleanAfterUpdate = false;

    // -- Inputs to the notice shown on screen --
    private boolean deviceWiped = false;
    /**
     * Connection state for the notice: 0 = connected, 1 = unreachable, 2 = server error. It
     * changes only through setConnection.
     */
    private int connection = Notices.OK;
    /**
     * Download progress for the notice, or null when nothing is downloading.
     */
    private Notices.Download download;
    // The reason the schedule gave for having nothing to play, "" when it has something.
    private String lastNoneReason = "";
    // The presentation whose files are not here yet.
    private Integer waitingFor;
    /**
     * false until the first doRefresh or safe-mode load after startPlayer has decided what to
     * show. It also gates the "still waiting" shortcut in doRefresh.
     */
    private boolean refreshed = false;
    /**
     * true when the last load found some listed files absent, which drives the yellow warning and
     * the notice.
     */
    private boolean missingSome = false;

    // Count of 404 download failures per file.
    private Map<String, Integer> missingAttempts = new HashMap<>();

    /**
     * Makes the startup lines go to the web log once per pairing. runCheck sets it on the IO
     * thread and unpair clears it.
     */
    private volatile boolean startupLogged = false;

    // Set when the overlay settings were opened, so the result is logged on return.
    private boolean overlayCheckPending = false;
    // Files found missing, to be downloaded on the next check.
    private final Set<String> missingFiles = new LinkedHashSet<>();
    // Change file numbers whose commands have run.
    private Set<Integer> executed = new HashSet<>();

    // -- Playback progress: how the watchdog knows a video has frozen --
    private final Map<String, Integer> fileErrors = new HashMap<>();
    /**
     * Files already deleted for refetching after repeated errors. A file is only redownloaded this
     * way once per run of the app.
     */
    private final Set<String> redownloaded = new HashSet<>();
    /**
     * Increasing it changes every playback key, so the screen restarts the current item even
     * though nothing else changed.
     */
    private int reloadNonce = 0;
    /**
     * Monotonic time of the last sign of progress. The watchdog measures its 8-second window from
     * here.
     */
    private long lastProgressAt = 0;
    /**
     * -1 means the current item has reported no position yet. playingLines then reports it as not
     * playing.
     */
    private long lastProgressPos = -1;
    /**
     * Consecutive 8-second windows without progress. Any progress report sets it back to 0.
     */
    private int videoErrCount = 0;
    // Survives restarts: how many times the watchdog has restarted the whole app.
    private int playbackRestarts = 0;
    // Learning a new OK key: five presses of an unknown key within 3 seconds.
    private int okCount = 0;
    /**
     * Monotonic time of the first unknown press in the current learning attempt.
     */
    private long okStart = 0;

    /** The screen hosting the engine. */
    interface Host {
        /**
         * Always called on the main thread, via the post in changed().
         */
        void onEngineChange();
        Activity activity();
        void exitApp();
    }

    /**
     * Keeps only the application context, so the engine does not hold on to a screen. Logger
     * changes call changed(), so new log lines reach the host.
     */
    Engine(Context context) {
        this.app = context.getApplicationContext();
        this.kv = new Store.Kv(app);
        this.store = new Store.Content(app);
        this.logger = new Logger(app);
        logger.setListener(this::changed);
        Net.setListener(url -> log("Connecting to BDigital through "
                + url.replace("https://", "").replace("/", "")));
    }

    /**
     * Calls changed() so a newly attached screen draws the current state straight away.
     */
    void setHost(Host host) { this.host = host; changed(); }

    // =====================================================================
    // View
    // =====================================================================

    /** A consistent copy of everything the screens draw. */
    synchronized View view() { return state.clone(); }

    /** The monotonic clock, for deadlines that must not move when the date is set. */
    private static long mono() { return SystemClock.elapsedRealtime(); }

    /** Recomputes the notice and tells the host, at most one pending post at a time. */
    private void changed() {
        // The notice is recomputed on every call, even when a post is already waiting. Only the
        // host callback is coalesced, so the callback always draws the latest notice.
        synchronized (this) {
            if (state.phase == PLAYER) {
                Notices.Input input = noticeInput();
                state.notice = Notices.compute(input);
                state.badge = Notices.badge(input);
            } else {
                state.notice = null;
                state.badge = null;
            }
            // For example, three changes in a row cause a single onEngineChange, which reads the
            // state as it is after the third change.
            if (changePosted) return;
            changePosted = true;
        }
        main.post(() -> {
            // The flag is cleared before the host is called, so a change made during
            // onEngineChange posts a new callback instead of being lost.
            synchronized (this) { changePosted = false; }
            Host h = host;
            if (h != null) h.onEngineChange();
        });
    }

    /** What the notice model needs to know.  Under the lock. */
    private Notices.Input noticeInput() {
        // Built from several fields, so it is only called under the lock from changed(), where
        // they cannot change halfway through.
        Notices.Input input = new Notices.Input();
        input.playing = playlist != null && !playlist.items.isEmpty() && !state.contentStopped;
        input.isStop = isStop;
        input.isFail = isFail;
        input.held = state.contentStopped;
        input.clockOk = clockOk;
        input.refreshed = refreshed;
        input.connection = connection;
        input.failDays = settings.failVal;
        input.download = download;
        input.wiped = deviceWiped;
        input.hasContent = !content.presentations.isEmpty();
        input.noneReason = lastNoneReason;
        boolean empty = true;
        // Slots with presentation 0 or less do not count, so a schedule made only of such slots is
        // treated as empty.
        for (ChangeFiles.Slot s : content.schedule) if (s.presentation > 0) empty = false;
        input.scheduleEmpty = empty;
        input.waitingFor = waitingFor;
        input.missingSome = missingSome;
        // The next start time is only worked out when the schedule gave a reason for playing
        // nothing and has real slots to look ahead to.
        if (!lastNoneReason.isEmpty() && !empty) {
            Calendar now = Clock.now();
            Calendar next = Schedule.nextStart(content.schedule, now);
            input.nextStart = next == null ? null : Schedule.describeStart(next, now);
        }
        return input;
    }

    private void log(String message) {
        logger.log(message);
    }

    // =====================================================================
    // Startup
    // =====================================================================

    synchronized void start() {
        // Restarts less than 15 seconds apart count towards a reboot loop.
        long lastStart = kv.getLong("restartTime", 0);
        // Example: if the last start was at 10:00:00 and this one is at 10:00:10, the 10-second
        // gap is under 15,000 ms, so the count goes up. A longer gap sets it back to 0.
        // startPlayer wipes the device once the count passes 10, that is, after eleven quick
        // restarts in a row.
        long now = System.currentTimeMillis();
        kv.set("restartTime", now);
        kv.set("rebootCount", (now - lastStart) < 15_000 ? kv.getInt("rebootCount", 0) + 1 : 0);

        // Read once at start and again on every connectivity change, for the pairing and status
        // screens.
        state.ip = Device.ipAddress();

        // Both the activation flag and a device id are needed. Either one missing sends the device
        // back to pairing.
        if (kv.getBool("isActivated", false)
                && !kv.getString("device_id", "").isEmpty()) {
            startPlayer();
        } else {
            startPairing();
        }
    }

    /**
     * The overlay result is logged a second after the screen comes back, and only once per trip to
     * the settings. The pending flag is cleared first, so a second resume does not log again.
     */
    synchronized void setForeground(boolean shown) {
        // Back from the overlay settings: log whether the permission is now given.
        if (shown && overlayCheckPending) {
            overlayCheckPending = false;
            main.postDelayed(() -> {
                String line = overlayLine();
                if (line != null) log(line);
                changed();
            }, 1000);
        }
        // Repeated reports of the same visibility are ignored, so only real transitions restart
        // playback.
        if (shown == foreground) return;
        foreground = shown;
        if (state.phase != PLAYER) return;
        if (shown) {
            // Time spent in the background must not count as a frozen video. reloadNonce also
            // makes the screen start the current item afresh, and the forced refresh reloads the
            // content.
            lastProgressAt = mono();
            reloadNonce++;
            refreshContent(true);
        }
    }

    // =====================================================================
    // Pairing
    // =====================================================================

    private synchronized void startPairing() {
        // stopTimers drops the tick and any pending pairing task, so pairing never runs alongside
        // playback work.
        stopTimers();
        String code = kv.getString("code", "");
        state.phase = PAIRING;
        state.code = code;
        state.pairingMessage = "";
        changed();
        // A stored code is polled at once, so a restart during pairing keeps the code already
        // shown. Without one, a new code is requested.
        if (!code.isEmpty()) schedulePairPoll(0);
        else schedulePair(this::requestCode, 0);
    }

    /**
     * Runs on io. The code is saved before polling starts, so a restart reuses it. On failure it
     * shows a message and retries every 10 seconds until a code arrives.
     */
    private void requestCode() {
        try {
            String code = Api.getCode();
            kv.set("code", code);
            synchronized (this) { state.code = code; state.pairingMessage = ""; }
            changed();
            schedulePairPoll(0);
        } catch (IOException e) {
            log("Get code failed with " + Api.errorMessage(e));
            synchronized (this) { state.pairingMessage = pairingError(e); }
            changed();
            schedulePair(this::requestCode, 10_000);
        }
    }

    private static String pairingError(IOException e) {
        return (e instanceof Net.HttpError && ((Net.HttpError) e).status >= 500)
                ? SERVER_PAIRING : OFFLINE_PAIRING;
    }

    private void schedulePairPoll(long ms) { schedulePair(this::pollActivation, ms); }

    /**
     * cancel(false) lets a task that has already started finish, and drops only one that has not
     * started yet.
     */
    private synchronized void schedulePair(Runnable r, long ms) {
        if (pairFuture != null) pairFuture.cancel(false);
        pairFuture = io.schedule(r, ms, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns without rescheduling when there is no code or the phase has left PAIRING. That is
     * what ends the polling loop once the player starts.
     */
    private void pollActivation() {
        String code;
        synchronized (this) {
            code = state.code;
            if (code.isEmpty() || state.phase != PAIRING) return;
        }
        try {
            Api.Activation a = Api.checkStatus(code);
            // The credentials and "checkLast" are flushed before the player starts, so expiry
            // counts from pairing. startPlayer is posted to the main thread because it starts the
            // main-thread tick.
            if (a.activated) {
                kv.set("device_id", a.deviceId);
                kv.set("token", a.apiKey);
                kv.set("isActivated", true);
                kv.set("checkLast", Clock.ms());
                kv.flush();
                main.post(this::startPlayer);
                return;
            }
            // The server no longer knows this code. A new code is requested on the same thread,
            // and requestCode schedules its own follow-up poll, which is why this path returns
            // before the 5-second poll below.
            if (a.unknownCode) {
                kv.remove("code");
                synchronized (this) { state.code = ""; state.pairingMessage = "That code has expired. Getting a new one…"; }
                changed();
                requestCode();
                return;
            }
            // -- Not paired yet --
            synchronized (this) { state.pairingMessage = ""; }
            changed();
        } catch (IOException e) {
            log("Check activation failed with " + Api.errorMessage(e));
            synchronized (this) { state.pairingMessage = pairingError(e); }
            changed();
        }
        // The next poll is 5 seconds away, both when the device is not paired yet and after a
        // failed request.
        schedulePairPoll(5000);
    }

    // =====================================================================
    // Player
    // =====================================================================

    private synchronized void startPlayer() {
        // Called once pairing succeeds or at start. stopTimers cancels the pairing task and any
        // previous tick before a new tick loop begins.
        stopTimers();
        String deviceId = kv.getString("device_id", "");
        settings = Settings.load(kv, deviceId);
        content = ContentState.fromJson(kv.getObject("content"));
        isStop = kv.getBool("isStop", false);
        lastContact = kv.getLong("checkLast", 0);
        // No contact recorded yet: count from now.
        if (lastContact == 0) lastContact = Clock.ms();
        missingAttempts = readCounts(kv.getObject("missingAttempts"));
        executed = readInts(kv.getArray("executed"));
        playbackRestarts = kv.getInt("playbackRestarts", 0);
        // Recorded so onMinute skips the daily restart on the day the app started.
        startDay = dayKey(Clock.now());
        // A missing or zero "firstRun" means this is the first player start since install or since
        // unpair removed it. The status then reads "First Run".
        boolean firstBoot = kv.getInt("firstRun", 0) == 0;
        kv.set("firstRun", 1);
        refreshed = false;

        state.phase = PLAYER;
        state.deviceId = deviceId;
        state.engine = settings.engine;
        state.panelFull = false;
        state.status = firstBoot ? "First Run" : "Loading";
        state.pairingMessage = "";
        changed();

        log("BDigital Device Loading ...");
        log("Version is " + APP_VERSION);
        log("Android Version is " + Device.osVersion());
        log("Android Build Number is " + Device.build());
        log("Device will restart at " + Clock.formatHM(settings.restartHour, settings.restartMin) + " every day");
        log("Using " + settings.engine + " engine");
        log("Change number is " + content.changeNo);
        log("Checking Date/Time ...");

        // Reached after more than 10 starts each less than 15 seconds after the one before, as
        // counted in start(). The content is wiped and the count reset.
        if (kv.getInt("rebootCount", 0) > 10) {
            wipe("Device Wiped due to Reboot Loop");
            log("Device Wiped due to Reboot Loop");
            kv.set("rebootCount", 0);
        }
        // A stop saved from before the restart takes effect at once, before any check runs.
        if (isStop) {
            clearVideos("Device is ON STOP!");
            setWarn("Device is ON STOP! Please contact BDigital to resolve this ...", RED);
        }

        // Sync is started before the tick is posted, so the first second already has sync status
        // to show.
        startSync();
        ticking = true;
        main.post(tick);
    }

    // =====================================================================
    // Screen sync
    // =====================================================================

    synchronized void openPanel() {
        // Ignored outside the player and when the panel is already open, so there is no redundant
        // change.
        if (state.phase != PLAYER || state.panelFull) return;
        state.panelFull = true;
        changed();
    }

    /**
     * Closing the panel also stops the search for masters and closes every dialog and the sync
     * menu, so none of them is left open behind a closed panel.
     */
    synchronized void closePanel() {
        Sync s = sync;
        if (s != null) s.browse(false);
        state.panelFull = false;
        state.dateDialog = false;
        state.syncMenu = false;
        state.syncIpDialog = false;
        changed();
    }

    private void startSync() {
        // Only the first startPlayer creates Sync. After a re-pair, the same instance keeps
        // running with its saved config.
        if (sync != null) return;
        Sync.Config cfg = Sync.Config.fromJson(kv.getObject("sync"));
        sync = new Sync(new Sync.Deps() {
            @Override public void open(int port, Sync.Receiver receiver, Sync.Opened callback) {
                // The socket is given the main handler, so pings and the open callback arrive on
                // the main thread.
                SyncSocket.open(app, port, receiver, main, callback);
            }
            @Override public String deviceId() {
                synchronized (Engine.this) { return state.deviceId; }
            }
            @Override public String localIp() {
                synchronized (Engine.this) { return state.ip; }
            }
            @Override public long now() { return System.currentTimeMillis(); }
            @Override public long clockAdjust() { return Clock.adjustMs(); }
            // A null offset stops following. Otherwise it is rounded to whole milliseconds for
            // Clock.
            @Override public void follow(Double offsetMs) {
                Clock.follow(offsetMs == null ? null : Math.round(offsetMs));
            }
            @Override public void saveConfig(Sync.Config c) { kv.set("sync", c.toJson()); }
            // Each run posts the next one before running tick, so the interval is measured from
            // start to start. The returned Runnable removes whichever run is pending, which stops
            // the repetition.
            @Override public Runnable every(long intervalMs, Runnable tick) {
                // Re-posts itself every interval until the returned Runnable cancels it.
                Runnable r = new Runnable() {
                    @Override public void run() { main.postDelayed(this, intervalMs); tick.run(); }
                };
                main.postDelayed(r, intervalMs);
                return () -> main.removeCallbacks(r);
            }
            @Override public void changed() { syncChanged(); }
            @Override public void log(String s) { Engine.this.log(s); }
        }, cfg);

        // Only master and slave roles are logged; an off config starts silently.
        if (cfg.role.equals(Sync.MASTER)) {
            log("Sync: this screen is the master");
        } else if (cfg.role.equals(Sync.SLAVE)) {
            log("Sync: this screen follows " + cfg.who());
        }
        sync.start();
        syncChanged();
    }

    /** Sync reports from other threads; the status line is updated on the main thread. */
    private void syncChanged() {
        // Sync may report from other threads. Hopping to the main thread means state.sync is only
        // written on one thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            main.post(this::syncChanged);
            return;
        }
        synchronized (this) {
            Sync s = sync;
            String line = s == null ? null : s.status();
            // An unchanged line is not posted again, unless the sync menu is open.
            if ((line != null ? line.equals(state.sync) : state.sync == null)
                    && !state.syncMenu) return;
            state.sync = line;
        }
        changed();
    }

    /**
     * Read without the lock, which is why sync is volatile.
     */
    boolean inSyncGroup() {
        Sync s = sync;
        return s != null && !s.config.isOff();
    }

    /**
     * Stops the tick and item timer and cancels pairing. Work already queued on io is not
     * affected.
     */
    private synchronized void stopTimers() {
        ticking = false;
        main.removeCallbacks(tick);
        main.removeCallbacks(itemTimer);
        if (pairFuture != null) pairFuture.cancel(false);
        pairFuture = null;
    }

    // =====================================================================
    // The 250ms tick: item timer + 1-second work
    // =====================================================================

    private final Runnable tick = new Runnable() {
        // ticking is read under the lock, so stopTimers takes effect at the next run. The next run
        // is posted before the work, so the cadence holds even when tick() is slow.
        @Override public void run() {
            synchronized (Engine.this) {
                if (!ticking) return;
                main.postDelayed(this, 250);
            }
            tick();
        }
    };

    /**
     * Does nothing in the background or outside the player. Playback is synced four times a
     * second, while the once-a-second work runs only when the whole second changes.
     */
    private synchronized void tick() {
        if (!foreground || state.phase != PLAYER) return;

        Calendar now = Clock.now();
        try {
            syncPlayback(now);
            // A whole-second value from the wall clock. If the date jumps, it differs from
            // lastSecond and the second's work runs at once.
            long s = now.getTimeInMillis() / 1000;
            if (s != lastSecond) {
                lastSecond = s;
                onSecond(now);
            }
        } catch (RuntimeException e) {
            // One bad second must not stop every second after it.
            log("Second check failed with " + Api.errorMessage(e));
        }
    }

    /** The once-a-second work: the clock, the update check, minutes and the watchdog. */
    private void onSecond(Calendar now) {
        // Counts seconds processed rather than elapsed time, so a date change does not disturb the
        // ten-second safe-mode steps.
        secondsTicked++;

        checkTime(now);

        // Update checks fall on the checkWhen second and 30 seconds after it.
        int second = now.get(Calendar.SECOND), checkSecond = settings.checkWhen % 30;
        long mark = now.getTimeInMillis() / 1000;
        if ((second == checkSecond || second == checkSecond + 30) && mark != lastCheckMark) {
            lastCheckMark = mark;
            // With checkEvery() returning 4, for example, only every fourth slot starts a check,
            // which is one check every two minutes.
            if (++checkCo >= settings.checkEvery()) {
                checkCo = 0;
                checkUpdate();
            }
        }

        // Minute work, once per new minute; the minute we start in is skipped.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        boolean firstPass = lastMinute == -1;
        if (minute != lastMinute) {
            lastMinute = minute;
            if (!firstPass) onMinute(now);
        }

        watchdog();
    }

    /** A year before 2016 means the date/time is not set: safe mode plays whatever is on disk. */
    private void checkTime(Calendar now) {
        // The branch below runs on any change to true, including the first second after
        // startPlayer while clockOk is still null. That is what does the first content load and
        // the first update check.
        if (now.get(Calendar.YEAR) >= 2016) {
            if (!Boolean.TRUE.equals(clockOk)) {
                // The warning is cleared only when leaving safe mode. After a normal start there
                // is no safe-mode warning to remove.
                boolean wasUnsure = Boolean.FALSE.equals(clockOk);
                clockOk = true;
                if (wasUnsure) setWarn(null, 0);
                log("Date/Time is correct, reset Weekday");
                refreshContent(true);
                checkUpdate();
            }
            return;
        }

        // On entering safe mode, the step count restarts and content is reloaded forcibly, which
        // loads the safe-mode playlist.
        if (!Boolean.FALSE.equals(clockOk)) { clockOk = false; safeModeCount = 0; refreshContent(true); }
        // The safe mode warning is refreshed every ten seconds.
        if (secondsTicked % 10 != 1) return;
        // The count is 1 on the first step, with no hint. The hints appear at 2, 4, 6 and
        // 8. After 8 the count becomes 1, so the next step is 2 and the cycle repeats.
        safeModeCount++;
        String hint = null;
        switch (safeModeCount) {
            case 2:
                hint = "Cannot connect, playing ALL content, if found!"; break;
            case 4:
                hint = "Please Reboot the BDigital WIFI router/switch!"; break;
            case 6:
                hint = "Please Reboot your Broadband router!"; break;
            case 8:
                hint = "Please contact BDigital support!"; break;
            default: break;
        }
        if (safeModeCount >= 8) safeModeCount = 1;   // keep repeating the hints
        setWarn("Safe Mode, Date/Time not set!" + (hint == null ? "" : " " + hint), RED);
    }

    /**
     * The unforced refresh each minute moves playback to a new schedule slot within a minute of it
     * starting. It does nothing when the key is unchanged.
     */
    private void onMinute(Calendar now) {
        refreshContent(false);

        // The temp cache is cleaned at the check minute.
        if (now.get(Calendar.MINUTE) == settings.checkWhen) {
            if (!checking) {
                io.execute(this::cleanTemp);
            } else {
                log("Currently Checking for Updates, will Clean Cache after check update has finished!");
                cleanAfterUpdate = true;
            }
        }

        // The daily restart, not on the day the player started.
        if (now.get(Calendar.HOUR_OF_DAY) == settings.restartHour
                && now.get(Calendar.MINUTE) == settings.restartMin
                && !dayKey(now).equals(startDay)) {
            // On io, because cleaning files and restarting must not block the main thread.
            io.execute(this::dailyRestart);
        }
    }

    /**
     * Runs on io. The playlist is cleared before files are deleted, so nothing is playing a file
     * while it is removed.
     */
    private void dailyRestart() {
        clearVideos("Cleaning Content");
        cleanFiles();
        log("Restarted App at " + Clock.formatHM(settings.restartHour, settings.restartMin));
        restart();
    }

    // =====================================================================
    // Playback
    // =====================================================================

    private synchronized void syncPlayback(Calendar now) {
        // The wall clock decides which item should be on, so screens that share a clock show the
        // same item. Stopped, failed or empty states clear the screen once and then return early.
        Playlist cur = playlist;
        if (cur == null || cur.items.isEmpty() || state.contentStopped || isStop || isFail) {
            if (state.now != null) { state.now = null; state.next = null; changed(); }
            return;
        }

        Schedule.Position pos = Schedule.playbackPosition(runtimes(cur), now);
        String key = cur.key + "#" + pos.index + "#" + reloadNonce;
        // Re-armed on every call, so the check is always timed to the end of the current item,
        // even after the clock moves.
        armItemTimer(pos.remainingMs);
        if (state.now != null && state.now.key.equals(key)) return;   // already what should be on

        Entry e = cur.items.get(pos.index);
        // The modulo wraps: with 3 items and index 2, the next item is index 0.
        Entry after = cur.items.get((pos.index + 1) % cur.items.size());
        // A new item starts a fresh watchdog window, so the previous item's silence does not count
        // against it.
        lastProgressAt = mono();
        lastProgressPos = -1;

        state.now = new NowPlaying(key, e.item.file, e.path, e.isImage,
                pos.offsetMs, Schedule.effectiveRuntimeMs(e.item.runtime), pos.index, cur.items.size());
        // A single-item list has no next item.
        state.next = cur.items.size() > 1
                ? new MediaRef(cur.key + "#" + ((pos.index + 1) % cur.items.size()) + "#" + reloadNonce,
                        after.item.file, after.path, after.isImage)
                : null;
        state.status = "Playing " + e.item.file + " for " + e.item.runtime;
        changed();
    }

    /**
     * One runtime per playlist entry, in playlist order, for the Schedule position maths.
     */
    private static int[] runtimes(Playlist cur) {
        int[] r = new int[cur.items.size()];
        for (int i = 0; i < r.length; i++) r[i] = cur.items.get(i).item.runtime;
        return r;
    }

    /** Re-checks playback just after the current item ends. */
    private void armItemTimer(long ms) {
        // Example: with 4000 ms remaining, the timer fires at 4001 ms, just past the boundary, so
        // Schedule returns the next item rather than the ending one.
        main.removeCallbacks(itemTimer);
        main.postDelayed(itemTimer, ms + 1);
    }

    private final Runnable itemTimer = new Runnable() {
        @Override public void run() {
            synchronized (Engine.this) {
                // Checked again under the lock, since the phase or visibility may have changed
                // while the timer waited.
                if (foreground && state.phase == PLAYER) syncPlayback(Clock.now());
            }
        }
    };

    // =====================================================================
    // Timeline
    // =====================================================================

    /** What is playing at {@code ms}, where it starts, for how long, and what comes after it. */
    synchronized Timeline timeline(long ms) {
        // Returns null under the same conditions that make syncPlayback clear the screen.
        Playlist cur = playlist;
        if (cur == null || cur.items.isEmpty() || state.contentStopped || isStop || isFail) return null;
        Run now = runAt(cur, ms);
        // The next run is looked up at the exact end of the current one, so it is whatever the
        // schedule places at that boundary, wrapping to the first item.
        return new Timeline(now, runAt(cur, now.startMs + now.runtimeMs));
    }

    private Run runAt(Playlist cur, long ms) {
        Schedule.Span span = Schedule.spanAt(runtimes(cur), ms);
        Entry e = cur.items.get(span.index);
        return new Run(cur.key + "#" + span.index + "#" + reloadNonce,
                e.item.file, e.path, e.isImage, span.startMs, span.runtimeMs);
    }

    /**
     * One item's run as a fixed time window: startMs and runtimeMs come from Schedule.spanAt.
     */
    static final class Run extends MediaRef {
        final long startMs, runtimeMs;
        Run(String key, String name, String path, boolean isImage, long startMs, long runtimeMs) {
            super(key, name, path, isImage);
            this.startMs = startMs; this.runtimeMs = runtimeMs;
        }
    }

    /** Current item and the one after it. */
    static final class Timeline {
        final Run current, next;
        Timeline(Run current, Run next) { this.current = current; this.next = next; }
    }

    // =====================================================================
    // Watchdog: a video that stops moving gets restarted
    // =====================================================================

    synchronized void reportProgress(String key, long pos) {
        // Events from an item the screen has already left are ignored by comparing keys.
        if (state.now == null || !key.equals(state.now.key)) return;   // superseded event
        // Only a changed position counts. The same position reported again leaves the watchdog
        // window running.
        if (pos != lastProgressPos) {
            lastProgressPos = pos;
            lastProgressAt = mono();
            videoErrCount = 0;
            // Real progress shows playback works, so the saved count of watchdog restarts goes
            // back to zero.
            if (playbackRestarts > 0) { playbackRestarts = 0; kv.set("playbackRestarts", 0); }
        }
    }

    synchronized void reportError(String key, String name) {
        NowPlaying npNow = state.now;
        if (npNow == null || !key.equals(npNow.key)) return;
        log("Content index " + npNow.index + " (" + npNow.name + ") failed to play! " + name);

        // Errors are counted per file name for this run of the app, across items and restarts of
        // the item.
        int count = (fileErrors.containsKey(npNow.name) ? fileErrors.get(npNow.name) : 0) + 1;
        fileErrors.put(npNow.name, count);
        // The first and second failures are only logged. The third deletes the file and queues it
        // for the next check, once per name.
        if (count < 3 || redownloaded.contains(npNow.name)) return;
        // After three failures the file is deleted once and fetched again on the next check.
        redownloaded.add(npNow.name);
        log("Content " + npNow.name + " keeps failing, it will be downloaded again");
        missingFiles.add(npNow.name);
        store.remove(npNow.name);
        refreshContent(true);
    }

    /** A note from one of the screens that belongs in the log. */
    void reportNote(String line) { log(line); }

    private void watchdog() {
        NowPlaying npNow = state.now;
        // Images report no progress, so they are never watched, and nothing is watched in the
        // background.
        if (npNow == null || npNow.isImage || !foreground) return;
        if (mono() - lastProgressAt < 8000) return;

        videoErrCount++;
        // Example: the first 8-second stall restarts the item, because the new nonce changes the
        // key and the screen starts it again. Five stalls in a row, about 40 seconds with no
        // movement, restart the whole app instead.
        lastProgressAt = mono();   // start a new 8s window
        if (videoErrCount >= 5) {
            // Five restarts with no progress: restart the whole app.
            log("Restarted App ErrCount is 5!");
            playbackRestarts++;
            kv.set("playbackRestarts", playbackRestarts);
            io.execute(this::restart);
            return;
        }
        log("Restarted content, failed to play! Error count is " + videoErrCount);
        reloadNonce++;
    }

    // =====================================================================
    // Content loading
    // =====================================================================

    /** Only a change in index, total or whole percent is passed on. */
    private synchronized void setDownload(Notices.Download d) {
        // Example: fractions 0.123 and 0.129 for file 2 of 5 both give "2/5/12", so the second is
        // dropped. 0.13 gives "2/5/13" and is passed on. null gives "", so a repeated clear is
        // also dropped.
        if (pct(d).equals(pct(download))) return;

        download = d;
        changed();
    }

    private static String pct(Notices.Download d) {
        return d == null ? "" : d.index + "/" + d.total + "/" + (int) Math.floor(d.fraction * 100);
    }

    /**
     * Clears what is loaded and shown but not the item timer. The next syncPlayback sees no
     * playlist and returns early.
     */
    private synchronized void clearVideos(String status) {
        playlist = null;
        state.now = null;
        state.next = null;
        state.status = status;
        changed();
    }

    /**
     * Load/reload content for the schedule slot now in progress.
     *
     * Returns whether content is in use.
     */
    synchronized boolean refreshContent(boolean force) {
        // A RuntimeException while loading is logged and reported as no content, so the calling
        // tick or check carries on.
        try {
            return doRefresh(force);
        } catch (RuntimeException e) {
            log("Loading content failed with " + Api.errorMessage(e));
            return false;
        }
    }

    private boolean doRefresh(boolean force) {
        // Stopped, expired or held content is never loaded.
        if (state.phase != PLAYER || isStop || isFail || state.contentStopped) return false;

        if (Boolean.FALSE.equals(clockOk)) {
            // In safe mode an existing playlist stays unless forced, so the same files keep
            // playing every minute.
            return (playlist != null && !force) ? true : loadSafeModeContent();
        }

        Schedule.Result res = Schedule.resolve(content.schedule, Clock.now());
        Integer id = res.presentation;
        if (id == null) {
            // Nothing scheduled: clear the screen, logging the reason when it changes.
            if (playlist != null || force || !lastNoneReason.equals(res.reason)) {
                clearVideos(res.reason);
                if (!lastNoneReason.equals(res.reason) || force) log(res.reason);
            }
            lastNoneReason = res.reason;
            waitingFor = null;
            missingSome = false;
            refreshed = true;
            changed();
            return false;
        }
        lastNoneReason = "";
        Stored list = content.presentations.get(String.valueOf(id));
        // The key carries the presentation and when it was stored, so a replaced one reloads.
        String key = id + "@" + (list == null ? 0 : list.updated);

        // The same version is already loaded, so an unforced refresh keeps playback untouched.
        if (!force && playlist != null && playlist.key.equals(key)) return true;
        // Still waiting for the files of this presentation.
        if (!force && playlist == null && waitingFor != null && waitingFor.intValue() == id && refreshed) return false;

        List<Entry> entries = new ArrayList<>();
        boolean someMissing = false;
        if (list != null) {
            for (ChangeFiles.Item it : list.items) {
                // When only a staged copy of a listed file exists, it is committed so the item can
                // play now rather than after the next check.
                if (!store.has(it.file) && store.hasStaged(it.file, null)) {
                    store.commitStaged(it.file);
                    log("Used backup of " + it.file);
                }
                String path = store.pathFor(it.file);
                // Whether the entry is an image is decided by the file extension through IMAGE.
                // Files that cannot be found are queued for the next check.
                if (path != null) entries.add(new Entry(it, path, IMAGE.matcher(it.file).matches()));
                else { missingFiles.add(it.file); log("Found missing file " + it.file); someMissing = true; }
            }
        }

        refreshed = true;
        missingSome = someMissing;
        if (!entries.isEmpty()) {
            log("Loaded " + entries.size() + " content files for " + id);
            playlist = new Playlist(key, entries);
            waitingFor = null;
            // At least one file can play, so playback starts with whatever is present. The warning
            // tells which case applies. deviceWiped is only cleared once a complete presentation
            // loads.
            if (someMissing) {
                setWarn("Some Content Missing", YELLOW);
            } else {
                setWarn(null, 0);
                deviceWiped = false;
            }
            // Syncing now switches the screen at once instead of at the next tick.
            syncPlayback(Clock.now());
            return true;
        }
        // waitingFor records the presentation whose files have not arrived, for the notice and for
        // the shortcut above.
        waitingFor = id;
        clearVideos("No content found for " + id);
        log("No content found for " + id);
        if (someMissing) setWarn("Some Content Missing", YELLOW);
        return false;
    }

    /** Up to ten distinct files from any stored presentation, for when the date/time is not set. */
    private boolean loadSafeModeContent() {
        Set<String> seen = new HashSet<>();
        List<Entry> entries = new ArrayList<>();
        for (Stored list : content.presentations.values()) {
            for (ChangeFiles.Item it : list.items) {
                if (seen.contains(it.file) || entries.size() >= 10) continue;
                seen.add(it.file);
                String path = store.pathFor(it.file);
                if (path != null) entries.add(new Entry(it, path, IMAGE.matcher(it.file).matches()));
            }
        }
        if (entries.isEmpty()) {
            refreshed = true;
            clearVideos("No content found!");
            log("No content loaded");
            return false;
        }
        log("Loaded " + entries.size() + " content");
        refreshed = true;
        playlist = new Playlist("safe", entries);
        return true;
    }

    // =====================================================================
    // Check for updates
    // =====================================================================

    /** Starts a check on the IO thread; while one is running, counts the overlaps and
     *  restarts the app after sixty of them. */
    void checkUpdate() {
        synchronized (this) {
            if (state.phase != PLAYER) return;
            if (checking) {
                checkBusy++;
                if (checkBusy < 60) {
                    // Sent through logIo because io is busy with the running check and would only
                    // send the line after it finished.
                    webLogAsync("Check for Updates - " + checkStage + " level " + checkLevel
                            + " timeout no. " + checkBusy, true);
                } else {
                    // -- Given up, restart the App --
                    webLogAsync("Check for Updates - Exceeded timeout of one hour, restarting app", true);
                    logIo.execute(this::restart);
                }
                return;
            }
            checking = true;
            checkBusy = 0;
            checkStage = "Pre-processing";
            checkLevel = 0;
        }
        // afterCheck still runs when runCheck threw, with a null outcome, so the checking flag is
        // always cleared.
        io.execute(() -> {
            Outcome o = null;
            try {
                o = runCheck();
            } catch (RuntimeException e) {
                log("Check for updates failed with " + Api.errorMessage(e));
            }
            try {
                afterCheck(o);
            } catch (RuntimeException e) {
                log("Finishing the update check failed with " + Api.errorMessage(e));
                // If afterCheck itself fails, checking is reset here so later checks can start.
                synchronized (this) { checking = false; }
            }
        });
    }

    /**
     * One full check on the IO thread: stop/go, wipe, change files, downloads and commands.
     */
    private Outcome runCheck() {
        // Runs on io and makes blocking network calls. Shared fields are read or written under the
        // lock, while files and the store are handled outside it.
        String deviceId;
        String status;
        synchronized (this) {
            deviceId = state.deviceId;
            status = state.status;
        }

        // Once per pairing, the device describes itself to the server on its first check.
        if (!startupLogged) {
            startupLogged = true;
            webLog("Started BDigital Player " + APP_VERSION + " checking at " + settings.checkWhen, false);
            webLog("Android Version is " + Device.osVersion(), false);
            webLog("Android Build Number is " + Device.build(), false);
            webLog("Screen sync available", false);
            webLog("Connected to " + Device.networkKind(app), true);
            webLog("Connecting to BDigital through " + Net.host(), true);
            String overlay = overlayLine();
            if (overlay != null) webLog(overlay, true);
        }
        webLog("Check for updates - " + status, true);

        // A stopped device stays stopped unless enough go confirmations arrive below.
        String cmd = isStop ? "stop" : "";

        // stop.txt found means stop, not found means go; each needs a run of confirmations.
        Api.TextFetch stop = fetchText(deviceId, "stop.txt");
        // From the comment above: kind 0 means stop.txt was found and 1 means it was not found.
        // Any other kind gives null, which resets both confirmation counters. Example with stopVal
        // 3: three checks in a row finding the file stop the device on the third.
        Boolean wanted = stop.kind == 0 ? Boolean.TRUE
                : stop.kind == 1 ? Boolean.FALSE : null;
        if (!isStop && Boolean.TRUE.equals(wanted)) {
            if (++stopCo >= settings.stopVal) {
                cmd = "stop";
                stopCo = 0;
                webLog("Device ON STOP!", true);
            } else {
                webLog("Device Stop Count is " + stopCo, true);
            }
        } else {
            stopCo = 0;
        }
        if (isStop && Boolean.FALSE.equals(wanted)) {
            if (++goCo >= settings.goVal) {
                cmd = "";
                goCo = 0;
                webLog("Device OFF STOP!", true);
            } else {
                webLog("Device Go Count is " + goCo, true);
            }
        } else {
            goCo = 0;
        }

        // What the check decided, for the status lines until afterCheck applies it.
        synchronized (this) {
            // Status lines quote this during the check, because isStop only changes in afterCheck.
            pendingStop = cmd.equals("stop");
        }
        checkLevel = 1;

        // -- wipe --
        if (cmd.isEmpty()) {
            Api.TextFetch wipe = fetchText(deviceId, "wipe.txt");
            if (wipe.kind == 0) {
                // Only the first line of wipe.txt matters, and any new value triggers a wipe. At
                // change number 0 or 1 the value is recorded without wiping, so a new device
                // adopts the current marker.
                String last = wipe.text.split("\r?\n", -1)[0].trim();
                if (!last.equals(kv.getString("wipeLast", ""))) {
                    kv.set("wipeLast", last);
                    if (content.changeNo > 1) cmd = "wipe";
                }
            }
        }
        // -- First ever run --
        synchronized (this) {
            // A new device starts fetching from change1.txt.
            if (content.changeNo == 0) content = new ContentState(1, content.schedule, content.presentations);
        }

        // Stop and wipe end the check here without content changes, commands or a refresh.
        if (!cmd.isEmpty()) return new Outcome(cmd, new ArrayList<>(), 0, false);

        checkStage = "Processing";
        List<ChangeFiles.ChangeFile> changes = new ArrayList<>();
        ContentState snap;
        synchronized (this) { snap = content; }
        int next = snap.changeNo;
        // Fetches change files in order until one is absent or fails. Example: with changeNo 5 and
        // change5 and change6 present, both are parsed and next ends at 7. Each file's age is
        // passed on for the command time window.
        for (;;) {
            Api.TextFetch change = fetchText(deviceId, "change" + next + ".txt");
            if (change.kind != 0) break;
            changes.add(ChangeFiles.parse(next, change.text,
                    change.lastModified == null ? null : Clock.ms() - change.lastModified));
            next++;
        }

        ChangeFiles.Update update = ChangeFiles.collect(changes);
        for (String w : update.warnings) log(w);

        if (!changes.isEmpty()) webLog("Loading " + changes.size() + " change file" + (changes.size() == 1 ? "" : "s"), true);

        long storedAt = Clock.ms();
        // The schedule is only replaced when a change file carries one.
        List<ChangeFiles.Slot> schedule = update.schedule != null ? update.schedule : snap.schedule;
        // A copy, so the content in use is not touched unless the whole update succeeds.
        Map<String, Stored> presentations = new LinkedHashMap<>(snap.presentations);
        if (update.schedule != null) webLog("Updating Schedule", true);
        for (Map.Entry<Integer, List<ChangeFiles.Item>> e : update.presentations.entrySet()) {
            // Stored with a new time, which gives a new playlist key, so changed presentations
            // reload.
            presentations.put(String.valueOf(e.getKey()), new Stored(e.getValue(), storedAt));
            webLog("Updating Presentation " + e.getKey(), true);
        }

        // The files the new schedule needs are downloaded. The files of the current schedule are
        // kept for the failure path, where only they are committed.
        Set<String> newFiles = filesFor(schedule, presentations);
        Set<String> oldFiles = filesFor(snap.schedule, snap.presentations);

        Map<String, Long> queue = new LinkedHashMap<>();
        for (Map.Entry<String, Long> f : update.forcedFiles.entrySet()) {
            // A forced file is fetched unless a staged copy matching the Long passed with it
            // already exists.
            if (!store.hasStaged(f.getKey(), f.getValue())) queue.put(f.getKey(), f.getValue());
        }
        // Files the new schedule needs, plus those found missing, that are neither stored nor staged.
        Set<String> toGet = new LinkedHashSet<>(newFiles);
        synchronized (this) {
            toGet.addAll(missingFiles);
            missingFiles.clear();
        }
        for (String name : toGet) {
            // Forced files are already queued, and files present on disk or in staging are left
            // alone.
            if (!queue.containsKey(name) && !store.has(name) && !store.hasStaged(name, null)) {
                queue.put(name, update.forcedFiles.get(name));
            }
        }

        // -- file downloading --
        List<Failed> failed = new ArrayList<>();
        if (!queue.isEmpty()) {
            checkStage = "Downloading";
            webLog("Checking Files", true);
            int i = 0;
            for (Map.Entry<String, Long> f : queue.entrySet()) {
                // idx and total are final for the progress callback, which runs while the download
                // is in progress.
                final int idx = ++i, total = queue.size();
                String name = f.getKey();
                webLog("Downloading Content " + name + " " + i + " of " + total, true);
                long began = mono();
                checkStage = "Downloading File " + name;
                setDownload(new Notices.Download(idx, total, 0));
                Store.DownloadResult res = Api.download(store, deviceId, name, f.getValue(),
                        frac -> setDownload(new Notices.Download(idx, total, frac)));
                synchronized (this) {
                    if (res.ok) {
                        noteContact();
                        missingAttempts.remove(name);
                    } else {
                        // A failure that got a reply from the server still counts as contact. Only
                        // network failures add to failTotal.
                        if (res.network) noteNetworkFailure();
                        else noteContact();
                        // Only 404s count towards skipping a file.
                        if (res.status != null && res.status == HttpURLConnection.HTTP_NOT_FOUND) {
                            Integer n = missingAttempts.get(name);
                            missingAttempts.put(name, (n == null ? 0 : n) + 1);
                        }
                        failed.add(new Failed(name, res.status));
                    }
                }
                if (res.ok) {
                    webLog("Downloaded " + name + ", took " + String.format(Locale.US, "%.1f",
                            (mono() - began) / 1000.0) + " secs", true);
                } else {
                    webLog("Downloading Content " + name + " failed! " + res.error, true);
                }
            }
            // Saved after each batch, so the 404 counts survive a restart.
            synchronized (this) { kv.set("missingAttempts", new JSONObject(missingAttempts)); }
        }

        // A file that has been 404 ten times is skipped; any other failure holds the update back.
        List<Failed> skipped = new ArrayList<>(), fatal = new ArrayList<>();
        synchronized (this) {
            for (Failed f : failed) {
                Integer tries = missingAttempts.get(f.name);
                // Example: a file that got 404 on its tenth attempt is skipped and requeued. One
                // at nine attempts still holds the update back.
                if (f.status != null && f.status == HttpURLConnection.HTTP_NOT_FOUND
                        && tries != null && tries >= 10)
                    skipped.add(f);
                else
                    fatal.add(f);
            }
        }

        boolean updated;
        // Without fatal failures, the staged files for the new schedule and the forced files are
        // put in place before the new content is stored.
        if (fatal.isEmpty()) {
            Set<String> ok = new LinkedHashSet<>(newFiles);
            ok.addAll(update.forcedFiles.keySet());
            updated = commit(ok);

            if (!changes.isEmpty()) {
                synchronized (this) {
                    // changeNo moves past the last fetched file, so those files are not fetched
                    // again.
                    content = new ContentState(next, schedule, presentations);
                    saveContent();
                }
                Set<Integer> used = Schedule.referencedPresentations(schedule);
                for (int id : update.presentations.keySet()) {
                    if (used.contains(id)) webLog("Updated presentation " + id, true);
                }
                if (update.schedule != null) webLog("Updated Schedule", true);
                for (Failed f : skipped) {
                    synchronized (this) { missingFiles.add(f.name); }
                    webLog("Skipped missing content " + f.name + " after 10 attempts", true);
                }

                synchronized (this) {
                    Set<Integer> kept = new HashSet<>();
                    // Command numbers below next belong to change files that will not be fetched
                    // again, so they are dropped. Example with next 7: {5, 6, 8} becomes {8}.
                    for (int e : executed) if (e >= next) kept.add(e);
                    executed = kept;
                    kv.set("executed", new JSONArray(executed));
                }
                log("Check update finished, applying updates");
                webLog("Change No set to " + next, true);
                // The outcome's refresh flag is set, so afterCheck reloads playback with the new
                // content.
                if (update.schedule != null || !update.presentations.isEmpty()) updated = true;
            }
        } else {
            // Keep the current content: only its own staged files are committed.
            updated = commit(oldFiles);
            StringBuilder line = new StringBuilder();
            for (Failed f : fatal) {
                if (line.length() > 0) line.append(", ");
                line.append("Missing Content ").append(f.name).append(" in schedule");
            }
            webLog("Check failed with " + line, true);
        }

        // Clears the download progress from the notice whatever the result.
        setDownload(null);
        checkLevel = 8;

        // Commands; restart, update and settings are left for afterCheck.
        List<ChangeFiles.ChangeFile> deferred = new ArrayList<>();
        // Commands run even when the update was held back. The executed set stops them from
        // running again when the same change file is fetched on the next check.
        for (ChangeFiles.ChangeFile f : update.commands) {
            synchronized (this) {
                if (executed.contains(f.no)) continue;   // never twice
            }
            // Restart, update and settings are deferred because they may restart the app or change
            // settings, which afterCheck must handle after the check has finished.
            if (f.kind.equals("rest") || f.kind.equals("upda") || f.kind.equals("setv")) {
                deferred.add(f);
            } else {
                runCommand(f);
                markExecuted(f.no);
            }
        }
        return new Outcome(cmd, deferred, update.distinctItems, updated);
    }

    /**
     * Only presentations the schedule references count, and each file name appears once, in order.
     */
    private static Set<String> filesFor(List<ChangeFiles.Slot> slots, Map<String, Stored> presentations) {
        Set<String> out = new LinkedHashSet<>();
        for (int id : Schedule.referencedPresentations(slots)) {
            Stored s = presentations.get(String.valueOf(id));
            if (s != null) for (ChangeFiles.Item it : s.items) out.add(it.file);
        }
        return out;
    }

    /** Commits the staged copies of the given files; returns whether any was committed. */
    private boolean commit(Set<String> names) {
        // Only names with a staged copy are committed; the rest are ignored.
        boolean any = false;
        for (String name : names) {
            if (store.hasStaged(name, null)) {
                store.commitStaged(name);
                webLog("Updated " + name, true);
                any = true;
            }
        }
        return any;
    }

    // =====================================================================
    // Remote commands
    // =====================================================================

    private void runCommand(ChangeFiles.ChangeFile f) {
        // Commands issued more than 5 minutes ago, or of unknown age, are ignored.
        boolean recent = f.ageMs != null && f.ageMs < 5 * 60_000;
        // Example: an age of 299,999 ms runs the command, 300,000 ms is ignored, and an unknown
        // age (null) is always ignored.
        switch (f.kind) {
            case "stat":
                if (!recent) { ignored("Status"); return; }
                String blob = remoteStatus();
                webLog(blob, false);
                log("Status updated " + blob);
                break;
            case "getv":
                if (!recent) { ignored("Get Values"); return; }
                webLog("Get Values command started", true);
                List<String> values = new ArrayList<>();
                values.add("Values");
                values.add("Datetime " + Clock.describe(Clock.ms()));
                values.addAll(valueLines());
                String joined = join(values, "|");
                webLog(joined, false);
                log("Get Values updated " + joined);
                break;
            case "copy":
                if (!recent) { ignored("Copy Log"); return; }
                webLog("Copy Log command started", true);
                uploadLogs(f.field);
                break;
            case "vers":
                if (!recent) { ignored("Version"); return; }
                webLog("Version " + APP_VERSION, false);
                break;
            // Both upload kinds are acknowledged and ignored.
            case "extp": case "extf":
                if (!recent) { ignored("Upload File"); return; }
                webLog("Upload File command is not supported on Android, ignored " + f.field, true);
                break;
            default:
                log("Unknown command " + f.kind + " in change" + f.no + ".txt");
                break;
        }
    }

    private void ignored(String what) {
        webLog(what + " command ignored, issued more than 5 minutes ago", true);
    }

    /**
     * Saved at once, so a command already run is not repeated after a restart.
     */
    private synchronized void markExecuted(int no) {
        executed.add(no);
        kv.set("executed", new JSONArray(executed));
    }

    /** After a check: fail/stop handling, wipe, the deferred commands, then follow-up work. */
    private void afterCheck(Outcome o) {
        // A failed check passes null, which is treated as no command: the stop state and deferred
        // commands stay as they are.
        String cmd = o == null ? "" : o.cmd;
        synchronized (this) {checkStage = "Finishing";
            pendingStop = null;}
        setDownload(null);

        synchronized (this) {
            // Expiry is checked after every check, including failed ones. Playback pauses once
            // when it begins and resumes once contact is found again.
            if (isExpired()) {
                if (!isFail) {
                    isFail = true;
                    clearVideos("Device EXPIRED!");
                    setWarn("No contact with BDigital for over " + settings.failVal + " days - content paused", RED);
                    log("No contact with BDigital since " + Clock.describe(lastContact) + ", content paused");
                }
            } else if (isFail) {
                isFail = false;
                setWarn(null, 0);
                refreshContent(true);
            }

            // Requiring an outcome means a failed check can never start or end a stop.
            if (o != null && cmd.equals("stop") && !isStop) {
                isStop = true; kv.set("isStop", true);
                clearVideos("Device is ON STOP!");
                setWarn("Device is ON STOP! Please contact BDigital to resolve this ...", RED);
            } else if (o != null && !cmd.equals("stop") && isStop) {
                isStop = false; kv.set("isStop", false);
                setWarn(null, 0);
                refreshContent(true);
            }
        }

        // The wipe clears the on-screen log before the green notice is shown.
        if (cmd.equals("wipe")) {
            wipe("Device Wiped by remote");
            logger.clearScreen();
            webLog("Device has been Wiped!", true);
            setWarn("Device Wiped! Please wait for new content to download", GREEN);
        }

        boolean restart = false;
        // Deferred commands are only handled when no stop or wipe was decided. Every one is marked
        // executed, even when ignored.
        if (o != null && cmd.isEmpty()) {
            for (ChangeFiles.ChangeFile f : o.deferred) {
                boolean recent = f.ageMs != null && f.ageMs < 5 * 60_000;
                if (f.kind.equals("rest") && o.distinctItems == 1) {
                    // -- Don't restart if more than 1 type of command ... --
                    if (!recent) webLog("Restart command ignored, issued more than 5 minutes ago", true);
                    else { webLog("Restarted App by remote!", true); restart = true; }
                } else if (f.kind.equals("upda") && o.distinctItems == 1) {
                    if (!recent) webLog("Update App command ignored, issued more than 5 minutes ago", true);
                    else webLog("Update App command is not supported on Android yet", true);
                } else if (f.kind.equals("setv")) {
                    // applySetting always returns false, so settings never trigger a restart here.
                    restart |= applySetting(f.field);
                }
                markExecuted(f.no);
            }
        }
        // Starts as true so the wipeAfterUpdate branch is also followed by a new check.
        boolean wipe = true;
        boolean clean;
        synchronized (this) {
            if (wipeAfterUpdate) {
                // A wipe requested during the check; a new check follows it.
                buttonWipe();
            } else {
                if (o != null && o.refresh) refreshContent(true);
                wipe = cmd.equals("wipe");   // a remote wipe is followed by a new check
            }
            checking = false;
            checkStage = "";
            clean = cleanAfterUpdate;
            cleanAfterUpdate = false;
        }
        // Order of follow-up work: a restart wins, then a new check after a wipe, then the
        // deferred cache cleanup.
        if (restart) { restart(); return; }
        if (wipe) { checkUpdate(); return; }
        if (clean) cleanTemp();
    }

    /** Applies a "setv" command.  Returns whether a restart is needed, which is never. */
    private synchronized boolean applySetting(String raw) {
        // The setting name is the part before the first colon. Example: "Sync:master" passes
        // "master" to applySyncSetting.
        String name = raw.split(":", -1)[0];
        if (name.equals("Sync")) {
            applySyncSetting(raw.length() > 5 /* "Sync:" */ ? raw.substring(5) : "");
            return false;
        }
        if (name.equals("PlayType")) {
            log("Already using " + settings.engine + ", setting has been ignored");
            return false;
        }
        // applySetv returns the log line for an accepted change, or null for an invalid one. Only
        // accepted changes are saved.
        String changed = settings.applySetv(raw);
        if (changed == null) {
            log("Ignored invalid setting " + raw);
            return false;
        }
        settings.save(kv);
        log(changed);
        return false;
    }

    // =====================================================================
    // Server contact
    // =====================================================================

    /** Fetches one of the device's text files, updating the connection state and contact time. */
    private Api.TextFetch fetchText(String deviceId, String name) {
        // Runs on io and blocks. Only kinds 0 and 1 count as contact.
        Api.TextFetch result = Api.fetchDeviceText(deviceId, name);
        synchronized (this) {
            // A reply maps to connected, a network failure to unreachable, and a status of 500 or
            // above to server error. Other failures leave the state as it is.
            if (result.kind != 2) setConnection(Notices.OK, "");
            else if (result.network) setConnection(Notices.OFFLINE, "");
            else if (result.status >= 500) setConnection(Notices.SERVER, result.message);
            if (result.kind == 2) {
                if (result.network) noteNetworkFailure();
                log(name + " download failed with " + result.message);
            } else {
                noteContact();
                if (result.kind == 0) log("Downloaded " + name);
            }
            return result;
        }
    }

    /** Sends a line to the server's web log; {@code echoed} also writes it to the local log. */
    private void webLog(String message, boolean echoed) {
        // Blocks on the calling thread. A line is echoed locally only after a successful send,
        // while a failure is always logged locally.
        String deviceId;
        synchronized (this) { deviceId = state.deviceId; }
        try {
            if (!Api.webLog(deviceId, message)) {
                log("webLog failed For " + message);
            } else if (echoed) {
                log(message);
            }
        } catch (IOException e) {
            log("webLog error for " + message + " with " + Api.errorMessage(e));
        }
    }

    private void webLogAsync(String message, boolean echoed) {
        // Runs webLog on logIo, so it does not wait behind a running check.
        logIo.execute(() -> webLog(message, echoed));
    }

    private synchronized void noteContact() {
        long now = Clock.ms();
        // Example: a last contact 3.5 days ago gives 3 and logs the restore. A clock set earlier
        // than lastContact gives 0.
        long days = lastContact > 0 && now > lastContact ? (now - lastContact) / DAY_MS : 0;
        lastContact = now;
        kv.set("checkLast", now);
        // Any server reply also resets the overlap count that would restart the app.
        checkBusy = 0;
        if (days >= 1) {
            log("Connection restored after " + days + " day(s) without contact");
            webLogAsync("FailCount RESET was " + days, false);
        }
    }

    private synchronized void noteNetworkFailure() { failTotal++; }

    private synchronized boolean isExpired() {
        // Not while the date/time is not set.
        if (Boolean.FALSE.equals(clockOk) || lastContact == 0) return false;
        long now = Clock.ms();
        // Strictly greater. With failVal 3, the device expires once 3 days plus a millisecond have
        // passed without contact.
        return now > lastContact && (now - lastContact) > settings.failVal * DAY_MS;
    }

    /** 0 = connected, 1 = unreachable, 2 = server error. */
    private synchronized void setConnection(int to, String detail) {
        // Only transitions are logged and redrawn.
        if (to == connection) return;

        connection = to;
        if (to == Notices.OFFLINE) log("Connection lost, playing saved content");
        else if (to == Notices.SERVER) log("BDigital is not responding (" + detail + "), playing saved content");
        else log("Connection restored");
        changed();
    }

    /**
     * During pairing, going offline shows the offline message, and coming online retries within a
     * second.
     */
    synchronized void onConnectivity(boolean online) {
        state.ip = Device.ipAddress();
        changed();
        if (state.phase == PAIRING) {
            if (!online) {
                state.pairingMessage = OFFLINE_PAIRING;
                changed();
            } else if (!state.code.isEmpty()) {
                schedulePairPoll(1000);
            } else {
                schedulePair(this::requestCode, 1000);
            }
            return;
        }
        // In the player, a drop marks the connection unreachable at once. Recovery is only
        // confirmed by a check 1.5 seconds later, and only when the state was not already
        // connected.
        if (state.phase != PLAYER) return;
        if (!online) {
            setConnection(Notices.OFFLINE, "");
        } else if (connection != Notices.OK) {
            // Back online: a check confirms the server is reachable again.
            main.postDelayed(this::checkUpdate, 1500);
        }
    }

    // =====================================================================
    // Status strings
    // =====================================================================

    private synchronized List<String> valueLines() {
        // One line per setting, shared by the "getv" reply and the status screen.
        return Arrays.asList(
                "Using " + settings.engine,
                "Device will restart at " + Clock.formatHM(settings.restartHour, settings.restartMin) + " every day",
                "Fail value is " + settings.failVal,
                "Go value is " + settings.goVal,
                "Stop value is " + settings.stopVal,
                "Hardware Ok key value is " + settings.okVal,
                "Hardware Back key value is " + settings.backVal,
                "Check minute value is " + Clock.num(settings.checkVal),
                "Check when value is " + settings.checkWhen);
    }

    private synchronized List<String> playingLines() {
        // During a check, what the check has decided about stop.
        if (pendingStop != null ? pendingStop : isStop) {
            return Collections.singletonList("Device is Stopped!");
        }
        Playlist p = playlist;
        if (p == null || p.items.isEmpty()) return Collections.singletonList("Not playing, nothing in list");

        List<String> lines = new ArrayList<>();
        lines.add("Playing " + p.items.size() + " item(s)");
        for (Entry it : p.items) lines.add(it.item.file + " for " + it.item.runtime + " sec(s)");

        NowPlaying np = state.now;
        if (np != null) {
            // The position is shown in whole seconds by integer division, so 4,999 ms shows as 4.
            lines.add(lastProgressPos >= 0
                            ? np.name + " is playing, position of " + lastProgressPos / 1000 + " secs"
                            : np.name + " is not playing!");
        }
        return lines;
    }

    /**
     * Counts every item in every stored presentation, including those the schedule does not use.
     */
    private synchronized List<String> countLines() {
        int total = 0;
        for (Stored s : content.presentations.values()) total += s.items.size();
        return Arrays.asList("Cache Files " + store.stagedCount(), "DB Totals",
                "Schedule count " + content.schedule.size(),
                "Presentation count " + total,
                "Logs count " + logger.count());
    }

    /** The status report sent for the "stat" command, one string joined with "|". */
    private synchronized String remoteStatus() {
        // File names are joined by newlines inside a single "|" field.
        List<String> files = store.list();
        Collections.sort(files);
        StringBuilder contentFiles = new StringBuilder("Content Files");
        for (String f : files) contentFiles.append('\n').append(f);

        List<String> lines = new ArrayList<>();
        lines.add("Info");
        lines.add("Datetime " + Clock.describe(Clock.ms()));
        lines.add(APP_VERSION);
        lines.add("ChangeNo " + content.changeNo);
        lines.add("FailTotal " + failTotal);
        lines.add("Play");
        lines.addAll(playingLines());
        lines.add(contentFiles.toString());
        lines.addAll(countLines());
        return join(lines, "|");
    }

    /**
     * The local status screen. It has more than remoteStatus, including the device id, last
     * contact, sync line and overlay state.
     */
    private synchronized List<String> statusLines() {
        List<String> files = store.list();
        Collections.sort(files);

        List<String> lines = new ArrayList<>();
        lines.add("Info");
        lines.add("Datetime " + Clock.describe(Clock.ms()));
        lines.add("Version " + APP_VERSION);
        lines.add("Device ID " + state.deviceId);
        lines.add("ChangeNo " + content.changeNo);
        lines.addAll(valueLines());
        lines.add("FailTotal " + failTotal);
        lines.add("Last contact " + (lastContact > 0 ? Clock.describe(lastContact) : "never"));
        lines.add("Connecting to BDigital through " + Net.host());
        lines.addAll(playingLines());
        if (state.sync != null) lines.add(state.sync);
        String overlay = overlayLine();
        if (overlay != null) lines.add(overlay);
        lines.add("Content Files");
        lines.addAll(files);
        lines.addAll(countLines());
        return lines;
    }

    // =====================================================================
    // Logs
    // =====================================================================

    /** Whether "display over other apps" is allowed, or {@code null} when the device cannot say. */
    private String overlayLine() {
        // The device may be unable to report the permission, in which case no line is logged.
        Boolean allowed = Device.canDrawOverlays(app);
        if (allowed == null) return null;
        return allowed
                ? "Display over other apps is allowed"
                : "Display over other apps is NOT allowed: the player will not start by itself after a reboot";
    }

    /**
     * Sends the log to the server, newest first.  With a d/m/yyyy date the log back to that
     * date is sent in parts; without one only what fits in a single part.
     */
    private void uploadLogs(String date) {
        // The month group is reduced by one because Calendar months start at 0. Any other text
        // leaves from null.
        Calendar from = null;
        Matcher m = Pattern.compile("^(\\d{1,2})/(\\d{1,2})/(\\d{4})$").matcher(date.trim());
        if (m.matches()) {
            from = Calendar.getInstance();
            from.clear();
            from.set(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(1)));
        }

        String deviceId;
        synchronized (this) { deviceId = state.deviceId; }

        String header = "Log from " + deviceId;
        StringBuilder sb = new StringBuilder(header);
        for (Logger.Entry e : logger.newestFirst(from)) {
            String line = "|" + Clock.formatLogTime(e.time) + "," + e.message;
            // Each part stays under 62,000 characters. With a date, a full part is sent and a
            // "continued" part begins. Without one, reading stops at the first full part. Only the
            // last part ends with "|Log end".
            if (sb.length() + line.length() >= 62000) {
                if (from == null) break;
                webLog(sb.toString(), false);
                sb = new StringBuilder(header + " continued");
            }
            sb.append(line);
        }
        sb.append("|Log end");
        webLog(sb.toString(), false);
        log("Logs uploaded to BDigital");
    }

    // =====================================================================
    // Store
    // =====================================================================

    private synchronized void saveContent() {
        // A save failure is logged only. The content in memory stays in use.
        try {
            kv.set("content", content.toJson());
        } catch (JSONException e) {
            log("Could not save content with " + Api.errorMessage(e));
        }
    }

    /** Clears the content, the executed commands, the download counters and the stored files. */
    private synchronized void wipe(String note) {
        // Setting changeNo back to 0 means the next check starts again from change1.txt.
        // deviceWiped is set even when a step failed.
        try {
            clearVideos(note);
            content = ContentState.empty();
            saveContent();
            executed.clear();
            kv.set("executed", new JSONArray());
            missingAttempts = new HashMap<>();
            kv.set("missingAttempts", new JSONObject());
            missingFiles.clear();
            store.wipe();
            log("Wiped device!");

        } catch (RuntimeException e) {
            log("Failed to wipe device with " + Api.errorMessage(e));
        }
        deviceWiped = true;
    }

    /** The menu's wipe. */
    private synchronized void buttonWipe() {
        // Clears the deferred-wipe flag, because this call is that wipe or replaces it.
        wipeAfterUpdate = false;
        wipe("Wiped");
        logger.clearScreen();
        log("Device has been Wiped by button, please wait for content to download");
        setWarn("Device Wiped! Please wait for new content to download", GREEN);
    }

    /** Deletes stored files that the schedule does not use. */
    private synchronized void cleanFiles() {
        // Keeps only files of presentations the schedule references, so stored but unscheduled
        // presentations lose their files.
        try {
            log("Cleaning files ...");
            Set<String> keep = filesFor(content.schedule, content.presentations);
            int deleted = 0;
            for (String name : store.list()) {
                if (!keep.contains(name)) { store.remove(name); deleted++; log("Deleted " + name); }
            }
            log(deleted > 0 ? "Cleaned " + deleted + " File(s)" : "Cleaned no Files");
        } catch (RuntimeException e) {
            log("Clean Files failed with " + Api.errorMessage(e));
        }
    }

    /**
     * Deletes what is left in the download folder. It runs on io, or from afterCheck on io.
     */
    private void cleanTemp() {
        try {
            int n = store.cleanTemp();
            log(n > 0 ? "Cleaned " + n + " Cache File(s)" : "Cleaned no Cache Files");
        } catch (RuntimeException e) {
            log("Clean Cache Files failed with " + Api.errorMessage(e));
        }
    }

    static final String APP_VERSION = "3.0.2-legacy";

    /** Records an uncaught error: the count, and the last 50 log lines, keeping the last ten reports. */
    void recordCrash(Throwable t) {
        // Called for uncaught errors. Everything is flushed at the end, so the report is kept if
        // the process dies.
        log("UNCAUGHT ERROR " + Api.errorMessage(t));
        int n = kv.getInt("errorCount", 0) + 1;
        kv.set("errorCount", n);
        try {
            JSONArray recent = new JSONArray();
            for (Logger.Entry e : logger.recent(50)) recent.put(Clock.formatLogTime(e.time) + "," + e.message);
            JSONArray old = kv.getArray("errors");
            JSONArray kept = new JSONArray();
            // Keeps at most the last nine old reports, plus the new one, for ten. Example: 12 old
            // entries keep indexes 3 to 11.
            if (old != null) for (int i = Math.max(0, old.length() - 9); i < old.length(); i++) kept.put(old.get(i));
            kept.put(new JSONObject().put("n", n).put("lines", recent));
            kv.set("errors", kept);
        } catch (JSONException ignore) { }
        logger.flush();
        kv.flush();
    }

    /**
     * Run on io or logIo. Sync is stopped and clock following ends before the logs and store are
     * flushed and the app is relaunched.
     */
    void restart() {
        stopTimers();
        Sync s = sync;
        if (s != null) { try { s.stop(); } catch (RuntimeException ignore) {} }
        Clock.follow(null);
        logger.flush();
        kv.flush();
        Device.restartApp(app);
    }

    // =====================================================================
    // Warning bar
    // =====================================================================

    private synchronized void setWarn(String text, int color) {
        // An empty text counts as no warning, so screens only need to test for null.
        state.warnText = (text == null || text.isEmpty()) ? null : text;
        state.warnColor = color;
        changed();
    }

    // =====================================================================
    // Menu buttons: the list the screen renders, keyed by action id.
    // =====================================================================

    static final class ButtonDef {
        /**
         * id is the action passed back to pressButton; label is the text shown.
         */
        final String id, label;
        ButtonDef(String id, String label) { this.id = id; this.label = label; }
    }

    /**
     * While the sync menu is open, it replaces the whole menu. Screens draw the groups in the
     * order returned.
     */
    synchronized List<List<ButtonDef>> buttons() {
        Sync sync = this.sync;
        if (state.syncMenu && sync != null) return syncButtons(sync);

        List<ButtonDef> content = new ArrayList<>();
        content.add(new ButtonDef("control", state.contentStopped ? "Play Content" : "Stop Content"));
        content.add(new ButtonDef("status", "Show Status"));
        content.add(new ButtonDef("date", "Set Date/Time"));
        content.add(new ButtonDef("restart", "Restart App"));
        content.add(new ButtonDef("wipe", "Wipe Content"));
        content.add(new ButtonDef("update", "Update App"));
        content.add(new ButtonDef("player", state.engine));

        List<ButtonDef> device = new ArrayList<>();
        device.add(new ButtonDef("remote", "Remote Support"));
        device.add(new ButtonDef("host", "Host"));
        device.add(new ButtonDef("speed", "Speed Test"));
        device.add(new ButtonDef("settings", "Settings"));
        // The overlay permission only exists from API 23 (M), so older devices get no button.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            device.add(new ButtonDef("autostart", Boolean.TRUE.equals(Device.canDrawOverlays(app))
                    ? "Overlay: On" : "Allow Overlay"));
        }
        if (sync != null) {
            String role = sync.config.role;
            device.add(new ButtonDef("sync", role.equals(Sync.MASTER) ? "Sync: Master"
                    : role.equals(Sync.SLAVE) ? "Sync: Slave" : "Sync: Off"));
        }
        device.add(new ButtonDef("repair", "Re-pair Device"));

        List<List<ButtonDef>> groups = new ArrayList<>();
        groups.add(content);
        groups.add(device);
        return groups;
    }

    private List<List<ButtonDef>> syncButtons(Sync sync) {
        Sync.Config cfg = sync.config;
        boolean slaving = cfg.role.equals(Sync.SLAVE);

        // The configured master is listed first when it is not among the masters seen.
        List<Sync.Peer> masters = new ArrayList<>(sync.mastersSeen());
        boolean heard = false;
        for (Sync.Peer p : masters) if (p.id.equals(cfg.masterId)) heard = true;
        // A configured master that has not been heard from is listed first with its saved address,
        // so it can still be selected.
        if (slaving && !cfg.masterId.isEmpty() && !heard) {
            masters.add(0, new Sync.Peer(cfg.masterId, cfg.masterIp, 0));
        }

        // A slave with no master id follows a typed address, so the manual button shows that
        // address as on.
        boolean withoutIp = slaving && cfg.masterId.isEmpty();

        List<ButtonDef> role = new ArrayList<>();
        role.add(new ButtonDef("sync:off", on(cfg.role.equals(Sync.OFF), "Sync Off")));
        role.add(new ButtonDef("sync:master", on(cfg.role.equals(Sync.MASTER),
                "Make This the Master")));
        role.add(new ButtonDef("sync:back", "Back"));

        List<ButtonDef> follow = new ArrayList<>();
        for (Sync.Peer p : masters) {
            follow.add(new ButtonDef("sync:slave:" + p.id, on(slaving && cfg.masterId.equals(p.id),
                    "Follow " + p.id + " (" + p.ip + ")")));
        }
        // A placeholder entry; pressSync ignores "none".
        if (masters.isEmpty()) {
            follow.add(new ButtonDef("sync:none", "Looking for masters on this network..."));
        }

        List<ButtonDef> manual = new ArrayList<>();
        manual.add(new ButtonDef("sync:ip", on(withoutIp,
                withoutIp ? "Follow " + cfg.masterIp : "Follow a Master by IP")));

        List<List<ButtonDef>> groups = new ArrayList<>();
        groups.add(role);
        groups.add(follow);
        groups.add(manual);
        return groups;
    }

    private static String on(boolean selected, String label) {
        return selected ? label + " (on)" : label;
    }

    /**
     * Called from the screen. The host and activity are read once, and actions that need the
     * activity are skipped without one.
     */
    void pressButton(String id) {
        Host h = host;
        Activity a = h == null ? null : h.activity();
        switch (id) {
            case "control":
                synchronized (this) {
                    // Toggles holding content. Playing again forces a reload, so the schedule's
                    // current item starts at once.
                    if (!state.contentStopped) {
                        state.contentStopped = true;
                        clearVideos("Content Stopped by Button");
                    } else {
                        state.contentStopped = false;
                        refreshContent(true);
                    }
                    changed();
                }
                break;
            case "status": logger.screenLines(statusLines()); break;
            case "date":
                synchronized (this) { state.dateDialog = true; }
                changed();
                break;
            case "restart":
                log("Restarted App by button!");
                io.execute(this::restart);
                break;
            case "wipe":
                // Not while a check is running: the wipe is done when it finishes.
                synchronized (this) {
                    // The wipe runs on io and is followed by a new check to fetch content again.
                    // During a check it is deferred to afterCheck.
                    if (!checking) io.execute(() -> { buttonWipe(); checkUpdate(); });
                    else {
                        log("Currently Checking for Updates, will Wipe after check update has finished!");
                        wipeAfterUpdate = true;
                    }
                }
                break;
            case "update":
                log("App updates are installed from the app store on Android");
                break;
            case "player": log("Only the System Player is available on this device"); break;
            // Runs on io because unpair flushes the store before pairing starts.
            case "repair": io.execute(this::unpair); break;
            case "remote":
                if (a != null) launch(a, "com.teamviewer.quicksupport.market", "teamviewerqs");
                break;
            case "host":
                if (a != null) Device.openUrl(a, "https://get.teamviewer.com/example");
                break;
            case "speed":
                if (a != null) launch(a, "org.zwanoo.android.speedtest", "speedtest");
                break;
            case "settings": if (a != null) Device.openSystemSettings(a); break;
            case "autostart":
                log("Allow \"display over other apps\" so BDigital can start when the device boots");
                if (a == null) break;
                // Marked before the settings open, so setForeground logs the result when the
                // screen comes back.
                synchronized (this) { overlayCheckPending = true; }
                String problem = Device.openOverlaySettings(a);
                if (!problem.isEmpty()) log(problem);
                break;
            case "sync": {
                Sync s = sync;
                // Masters are only searched for while the menu is open; closeSyncMenu stops the
                // search.
                if (s != null) s.browse(true);   // look for masters while the menu is open
                synchronized (this) { state.syncMenu = true; }
                changed();
                break;
            }
            default:
                if (id.startsWith("sync:")) pressSync(id.substring(5));
                break;
        }
    }

    // =====================================================================
    // Screen sync
    // =====================================================================

    private void pressSync(String id) {
        // For "slave:<id>", the address comes from the masters heard, then from the saved config
        // if that id is configured. Otherwise the press is ignored.
        Sync s = sync;
        if (s == null || id.equals("none")) return;
        if (id.equals("back")) { closeSyncMenu(); return; }
        if (id.equals("ip")) {
            synchronized (this) { state.syncIpDialog = true; }
            changed();
            return;
        }
        if (id.equals("off")) applySync(Sync.Config.NONE);
        else if (id.equals("master")) applySync(Sync.Config.master());
        else if (id.startsWith("slave:")) {
            String masterId = id.substring("slave:".length());
            Sync.Peer p = s.masters.get(masterId);
            String ip = p != null ? p.ip : s.config.masterId.equals(masterId) ? s.config.masterIp : "";
            if (ip.isEmpty()) return;   // no address known for this master
            applySync(new Sync.Config(Sync.SLAVE, masterId, ip));
        }
        closeSyncMenu();
    }

    /**
     * Saved before being applied, so the role survives a restart even if applying fails.
     */
    private void applySync(Sync.Config cfg) {
        kv.set("sync", cfg.toJson());
        Sync s = sync;
        if (s != null) s.setConfig(cfg);
        if (cfg.role.equals(Sync.OFF)) log("Sync turned off");
        else if (cfg.role.equals(Sync.MASTER)) log("Sync: this screen is now the master");
        else log("Sync: this screen now follows " + cfg.who());
        syncChanged();
    }

    /** A sync setting sent by the server; the result is reported to the web log. */
    private synchronized void applySyncSetting(String value) {
        // Runs under the lock on io, from a setv command. setConfig is posted to the main thread,
        // and the web log reply goes through logIo.
        Sync s = sync;
        Sync.Config next = Sync.fromSetting(value, Sync.Config.fromJson(kv.getObject("sync")), state.deviceId,
                s == null ? null : s.masters);
        if (next == null) {
            webLogAsync(Sync.settingIgnored(value), true);
            return;
        }
        kv.set("sync", next.toJson());
        if (s != null) main.post(new Runnable() {
            @Override public void run() { s.setConfig(next); syncChanged(); }
        });
        webLogAsync(Sync.settingSaved(next, s != null, "Android"), true);
        syncChanged();
    }

    /** Follows the master at a typed IPv4 address; false if the address is not valid. */
    boolean followMasterAt(String raw) {
        // Each of the four parts must be 1 to 3 digits and at most 255. A part of 300 fails, a
        // part written 007 passes, and a trailing dot gives a fifth empty part, which fails.
        Sync s = sync;
        String typed = raw.trim();
        String[] parts = typed.split("\\.", -1);
        if (s == null || parts.length != 4) return false;
        for (String p : parts) if (!p.matches("\\d{1,3}") || Integer.parseInt(p) > 255) return false;

        // A master already seen at that address keeps its id.
        String id = "";
        for (Sync.Peer p : s.mastersSeen()) {
            if (p.ip.equals(typed)) { id = p.id; break; }
        }

        applySync(new Sync.Config(Sync.SLAVE, id, typed));
        synchronized (this) { state.syncIpDialog = false; }
        closeSyncMenu();
        return true;
    }

    void cancelSyncIp() {
        synchronized (this) { state.syncIpDialog = false; }
        changed();
    }

    /**
     * Stops the search for masters before the menu closes.
     */
    private void closeSyncMenu() {
        Sync s = sync;
        if (s != null) s.browse(false);
        synchronized (this) { state.syncMenu = false; }
        changed();
    }

    /** Opens an app, or its store page when it is not installed, and logs the result. */
    private void launch(Activity a, String pkg, String name) {
        // The market URI is the fallback when the package cannot be opened. The log says whether
        // anything started.
        boolean opened = Device.openPackage(a, pkg,
                "market://details?id=" + pkg);
        log((opened ? "Started " : "Failed to start ") + name);
    }

    // =====================================================================
    // Unpair
    // =====================================================================

    private void unpair() {
        // Runs on io. Wiping and removing the stored credentials comes before pairing. Removing
        // "firstRun" makes the next player start show "First Run", and clearing startupLogged
        // resends the startup lines after re-pairing.
        log("Device unpaired by button");
        wipe("Unpaired");
        for (String k : new String[]{"device_id", "token", "isActivated", "code", "firstRun"}) kv.remove(k);
        kv.flush();
        synchronized (this) {
            state.deviceId = "";
            state.warnText = null;
            state.panelFull = false;
            state.contentStopped = false;
            state.dateDialog = false;
            startupLogged = false;
        }
        main.post(this::startPairing);
    }

    // =====================================================================
    // Keys
    // =====================================================================

    /**
     * Maps a key code to OK, BACK or a direction, or null.  In the player, an unknown key
     * pressed five times within 3 seconds becomes the OK key.
     */
    synchronized String classifyKey(int keyCode) {
        // Configured keys are checked first and then the built-in sets. Any known key cancels a
        // learning attempt.
        if (keyCode == settings.okVal || OK_CODES.contains(keyCode)) return resetLearn(OK);
        if (keyCode == settings.backVal || BACK_CODES.contains(keyCode)) return resetLearn(BACK);
        String dir;
        if ((dir = NAV_CODES.get(keyCode)) != null) return resetLearn(dir);

        // Learning only happens in the player, so keys pressed during pairing are just ignored.
        if (state.phase != PLAYER) return null;
        // -- Unknown key press, learn it as the OK key --
        log("Unknown hardware key of " + keyCode + " pressed!");
        long now = mono();
        // Example: presses at 0, 0.5, 1, 1.5 and 2.9 s make the key OK. If the fifth comes at 3.2
        // s, the count resets without learning and the next press begins a new attempt.
        if (okCount == 0) okStart = now;
        if (++okCount >= 5) {
            if (now - okStart < 3000) {
                settings.okVal = keyCode; settings.save(kv);
                log("Ok hardware key set to " + keyCode);
            }
            okCount = 0; okStart = 0;
        }
        return null;
    }

    /** A known key ends any OK key learning. */
    private String resetLearn(String code) {
        // Called under the lock from classifyKey.
        okCount = 0;
        okStart = 0;
        return code;
    }

    /** BACK: the dialog first, then the sync menu, then the panel, then out of the app. */
    void back() {
        // The flags are read under the lock and acted on outside it, since each close method takes
        // the lock itself. Only the innermost open layer is closed.
        boolean date, ip, menu, panel;
        synchronized (this) {
            date = state.dateDialog; ip = state.syncIpDialog; menu = state.syncMenu; panel = state.panelFull;
        }
        Host h = host;
        if (date) cancelDate();
        else if (ip) cancelSyncIp();
        else if (menu) closeSyncMenu();
        else if (panel) closePanel();
        else if (h != null) h.exitApp();
    }

    // =====================================================================
    // Date/time
    // =====================================================================

    synchronized void setDate(long whenMs) {
        // Sync is started again with the new clock. Setting clockOk to null makes the next
        // second's checkTime reload content and start an update check.
        Clock.setTo(whenMs);
        Sync s = sync;
        if (s != null) s.start();
        state.dateDialog = false;
        log("Date/Time set to " + Clock.describe(Clock.ms()));
        // The clock check runs again on the next second and reloads content.
        clearVideos("Updating Date/Time");
        // Leaving safe mode here, so its warning goes now: checkTime only sees the null.
        if (Boolean.FALSE.equals(clockOk)) setWarn(null, 0);
        clockOk = null;
        closePanel();
    }

    /**
     * Closes the date dialog without touching the clock.
     */
    synchronized void cancelDate() { state.dateDialog = false; changed(); }

    // =====================================================================

    private static String dayKey(Calendar c) {
        // The month is zero-based and numbers are not padded. The key is only compared for
        // equality.
        return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Separators go between items only, so an empty list gives "".
     */
    private static String join(List<String> lines, String sep) {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (sb.length() > 0) sb.append(sep);
            sb.append(line);
        }
        return sb.toString();
    }

    /**
     * optInt gives 0 for values that are not numbers. A null object gives an empty map.
     */
    private static Map<String, Integer> readCounts(JSONObject obj) {
        Map<String, Integer> out = new HashMap<>();
        if (obj == null) return out;
        Iterator<String> it = obj.keys();
        while (it.hasNext()) { String k = it.next(); out.put(k, obj.optInt(k)); }
        return out;
    }

    /**
     * A null array gives an empty set, so no commands count as executed.
     */
    private static Set<Integer> readInts(JSONArray arr) {
        Set<Integer> out = new HashSet<>();
        if (arr == null) return out;
        for (int i = 0; i < arr.length(); i++) out.add(arr.optInt(i));
        return out;
    }

    // =====================================================================
    // Small types
    // =====================================================================

    private static final class Entry {
        /**
         * A playlist item with its file's resolved path and whether it is shown as an image.
         */
        final ChangeFiles.Item item;
        final String path;
        final boolean isImage;
        Entry(ChangeFiles.Item item, String path, boolean isImage) {
            this.item = item; this.path = path; this.isImage = isImage;
        }
    }

    private static final class Playlist {
        /**
         * "id@updated" for a scheduled presentation, or "safe" in safe mode. A new key reloads
         * playback.
         */
        final String key;
        final List<Entry> items;
        Playlist(String key, List<Entry> items) { this.key = key; this.items = items; }
    }

    /** One stored presentation and when it was stored, the basis of the playlist key. */
    private static final class Stored {
        /**
         * The items as a change file listed them. updated is the time they were stored, so a
         * re-sent presentation gets a new playlist key.
         */
        final List<ChangeFiles.Item> items;
        final long updated;
        Stored(List<ChangeFiles.Item> items, long updated) {
            this.items = items; this.updated = updated;
        }
    }

    /** The change number, schedule and presentations, stored together under one key. */
    private static final class ContentState {
        /**
         * The next change file number to fetch; 0 means none has been processed yet.
         */
        final int changeNo;
        final List<ChangeFiles.Slot> schedule;
        final Map<String, Stored> presentations;

        ContentState(int changeNo, List<ChangeFiles.Slot> schedule, Map<String, Stored> presentations) {
            this.changeNo = changeNo; this.schedule = schedule; this.presentations = presentations;
        }

        /**
         * changeNo 0 with no schedule and no presentations, as after a wipe or on a new device.
         */
        static ContentState empty() { return new ContentState(0, new ArrayList<>(), new LinkedHashMap<>()); }

        /**
         * The fields written here must match those fromJson reads, or saved content would lose
         * data on restart.
         */
        JSONObject toJson() throws JSONException {
            JSONArray sched = new JSONArray();
            for (ChangeFiles.Slot s : schedule) sched.put(new JSONObject()
                    .put("day", s.day).put("slot", s.slot).put("presentation", s.presentation));
            JSONObject pres = new JSONObject();
            for (Map.Entry<String, Stored> e : presentations.entrySet()) {
                JSONArray items = new JSONArray();
                for (ChangeFiles.Item it : e.getValue().items) items.put(new JSONObject()
                        .put("file", it.file).put("runtime", it.runtime)
                        .put("effect", it.effect).put("effectSecs", it.effectSecs));
                pres.put(e.getKey(), new JSONObject().put("items", items).put("updated", e.getValue().updated));
            }
            return new JSONObject().put("changeNo", changeNo).put("schedule", sched).put("presentations", pres);
        }

        /**
         * Missing or malformed parts fall back to empty lists and zero values, so corrupt saved
         * content loads as empty rather than failing.
         */
        static ContentState fromJson(JSONObject o) {
            if (o == null) return empty();
            List<ChangeFiles.Slot> schedule = new ArrayList<>();
            JSONArray sched = o.optJSONArray("schedule");
            if (sched != null) for (int i = 0; i < sched.length(); i++) {
                JSONObject s = sched.optJSONObject(i);
                if (s != null) schedule.add(new ChangeFiles.Slot(
                        s.optInt("day"), s.optInt("slot"), s.optInt("presentation")));
            }
            Map<String, Stored> presentations = new LinkedHashMap<>();
            JSONObject pres = o.optJSONObject("presentations");
            if (pres != null) for (Iterator<String> it = pres.keys(); it.hasNext(); ) {
                String id = it.next();
                JSONObject p = pres.optJSONObject(id);
                if (p == null) continue;
                List<ChangeFiles.Item> items = new ArrayList<>();
                JSONArray arr = p.optJSONArray("items");
                if (arr != null) for (int i = 0; i < arr.length(); i++) {
                    JSONObject obj = arr.optJSONObject(i);
                    if (obj != null) items.add(new ChangeFiles.Item(obj.optString("file"),
                            obj.optInt("runtime"), obj.optString("effect"), obj.optInt("effectSecs")));
                }
                presentations.put(id, new Stored(items, p.optLong("updated")));
            }
            return new ContentState(o.optInt("changeNo", 0), schedule, presentations);
        }
    }

    /** What runCheck() collected for afterCheck() to act on. */
    private static final class Outcome {
        /**
         * "stop", "wipe" or "" when neither applies.
         */
        final String cmd;
        final List<ChangeFiles.ChangeFile> deferred;
        /**
         * From ChangeFiles.collect. Restart and update commands only act when it is 1.
         */
        final int distinctItems;
        /**
         * true when files were committed or content changed, which makes afterCheck reload
         * playback.
         */
        final boolean refresh;

        Outcome(String cmd, List<ChangeFiles.ChangeFile> deferred, int distinctItems, boolean refresh) {
            this.cmd = cmd; this.deferred = deferred; this.distinctItems = distinctItems; this.refresh = refresh;
        }
    }

    /** A file that failed to download, and the HTTP status, if any. */
    private static final class Failed {
        final String name;
        /**
         * null when the failure had no HTTP status, such as a network error.
         */
        final Integer status;
        Failed(String name, Integer status) { this.name = name; this.status = status; }
    }
}
