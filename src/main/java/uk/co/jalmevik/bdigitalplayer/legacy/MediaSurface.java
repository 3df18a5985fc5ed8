/*
 * Shows the engine's current item on two VideoView slots and one ImageView, in one of two modes
 * chosen again on every show and poll call. In playlist mode, show starts a new video in the slot
 * not on screen, checkPending polls until that slot is on screen or times out, and reveal stops
 * the old slot. Images cover the videos, which are stopped a moment later. In sync mode, a
 * repeating tick reads the engine timeline and cues runs into the idle slot; prepare parks each
 * one at its position and arms a Trigger, and fire starts it at the shared instant while onLayout
 * moves the other slot out of view. All timed work goes through the view's own post and
 * postDelayed queue.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;

/**
 * Displays the engine's decisions with Android's own players.
 *
 * It owns two video slots and one image view. In a playlist the slots
 * alternate: the next item starts in the idle slot and is revealed once it is
 * on screen. In a sync group each item is cued in the idle slot, parked at the
 * position it should have at its start instant and started at that instant.
 * Devices that cannot hold two videos open at once fall back to one at a time.
 */
final class MediaSurface extends FrameLayout {

    /** Interval between checks on whether the pending video is on screen. */
    private static final long CHECK_MS = 50L;
    /** Delay before hidden slots are stopped after an image covers them. */
    private static final long COVER_MS = 250L;
    /** Reveal the pending video after this even if it never showed a frame. */
    private static final long SWAP_TIMEOUT_MS = 3000L;
    /** How long a video must have been playing, with its position moving, to count as on screen. */
    private static final long PLAYING_MS = 500L;

    // ---- Sync setup

    /** Spin until this close to the instant before starting the player. */
    private static final long TRIGGER_LEAD_MS = 4L;
    /** Wake this long before a slot's start instant. */
    private static final long TRIGGER_WAKE_MS = 30L;
    /** Interval of the sync tick. */
    private static final long SYNC_TICK_MS = 100L;
    /** Longest wait for a park seek to complete before arming the wake. */
    private static final long PARK_WAIT_MS = 500L;
    /** Drift is not read this soon after a slot was started. */
    private static final long SETTLE_MS = 500L;
    /** How far ahead a late join or a realignment is scheduled. */
    private static final long START_AHEAD_MS = 1000L;
    /** A slot just stood down is not cued again for this long. */
    private static final long REST_MS = 250L;
    /** Drift past this counts as an off reading. */
    private static final long REALIGN_MS = 40L;
    /** Consecutive off readings needed before realigning. */
    private static final int REALIGN_READINGS = 5;
    /** Offsets below this are not worth a seek. */
    private static final long MIN_SEEK_MS = 300L;
    /** Log tag for sync diagnostics. */
    private static final String SYNC_TAG = "BDSYNC";
    /** Interval between drift log lines. */
    private static final long LOG_EVERY_MS = 5000L;

    /**
     * Supplies the show state, the timeline and the sync group flag, and receives progress, errors
     * and notes.
     */
    private final Engine engine;
    private final ImageView image;
    /**
     * Exactly two slots: the code picks the other slot as 1 - shown or by comparing against
     * slots[0].
     */
    private final Slot[] slots = new Slot[2];

    /** Slot showing, or -1. */
    private int shown = -1;
    /** Slot laid out on screen in sync mode, or -1. */
    private int visible = -1;

    /** Key of the item on screen, or null. */
    private String key;
    /** Set while the players are suspended. */
    private boolean suspended;
    /** Slot on screen, or null. */
    private Slot front;
    /** The slot waiting to be confirmed and revealed. */
    private Slot pending;
    /** When the pending slot was handed its item, for the watchdog. */
    private long pendingSince;
    /** Plays one video at a time from now on. */
    private boolean oneAtATime;

    // ---- Sync state

    private boolean syncMode;
    /**
     * Set after a first sync failure while the other slot was loaded; ticks then keep one player
     * loaded. The next successful fire turns it into oneAtATime.
     */
    private boolean tryAlone;
    /**
     * In sync mode, the key of the image item on screen and the uptime it went up. tickSync waits
     * REST_MS from imageAt before stopping the video behind it.
     */
    private String imageKey;
    private long imageAt;
    /**
     * Run that has already been realigned; watchFor checks it so each run is realigned at most
     * once.
     */
    private Engine.Run realignedRun;
    /** When the drift was last logged. */
    private long lastLog;
    /** Last run that failed to play; it is not cued again. */
    private Engine.Run failedRun;

    /** The armed wake, or null. */
    private Trigger trigger;

    private final Runnable syncTick = new Runnable() {
        @Override
        public void run() {
            // The tick ends itself once sync mode is left or the surface is suspended. Reposting
            // before doing the work keeps the 100 ms cadence.
            if (!syncMode || suspended) return;
            postDelayed(this, SYNC_TICK_MS);
            tickSync();
        }
    };

    /**
     * Reposted by checkPending every CHECK_MS until the pending slot is revealed.
     */
    private final Runnable check = new Runnable() {
        @Override
        public void run() { checkPending(); }
    };

    /** Stop every slot that is neither on screen nor pending. */
    private final Runnable stopHidden = new Runnable() {
        @Override
        public void run() {
            // Posted COVER_MS after an image goes up, so the image is on screen before the players
            // behind it stop. A slot that became front or pending in the meantime is spared.
            for (Slot s : slots) {
                if (s != front && s != pending) s.stop();
            }
        }
    };

    /**
     * Both video views are added before the image, so the FrameLayout draws the image above them.
     */
    MediaSurface(Context context, Engine engine) {
        super(context);
        this.engine = engine;
        setBackgroundColor(Color.BLACK);
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new Slot(context);
            addView(slots[i].video, new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT, Gravity.CENTER));
        }
        image = new ImageView(context);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setBackgroundColor(Color.BLACK);
        image.setVisibility(INVISIBLE);
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Stop the players and clear the screen until {@link #resume}. */
    void suspend() {
        // Clearing key makes the next show after resume treat the current item as new and start it
        // again.
        suspended = true;
        key = null;
        if (syncMode) {
            // The tick is removed first so nothing cues a slot again after stopSync has unloaded
            // both.
            removeCallbacks(syncTick);
            stopSync();
            clearImage();
            imageKey = null;
            return;
        }
        stopVideos();
        clearImage();
    }

    /** Let the players carry on; {@link #show} will start what is due. */
    void resume() {
        // Only sync mode restarts anything here. Playlist mode waits for the next show call.
        suspended = false;
        if (syncMode) {
            removeCallbacks(syncTick);
            post(syncTick);
        }
    }

    /** Render the show state. Offering the item already on screen again does nothing. */
    void show(Engine.NowPlaying now) {
        if (suspended) return;
        // May switch modes before the branch below, so that branch always matches the engine's
        // current group state.
        updateSyncMode();
        if (syncMode) {
            showSync(now);
            return;
        }
        if (now == null) {
            if (key != null) {
                key = null;
                stopVideos();
                clearImage();
            }
            return;
        }
        // The same key returns here, so repeated offers never restart the player; any new key
        // replaces what is shown.
        if (now.key.equals(key)) return;
        key = now.key;

        if (now.isImage) {
            // If the image decodes, the videos are muted and stopped after COVER_MS. If not,
            // everything is cleared to the black background.
            if (showImage(now.path)) coverVideos();
            else {
                clearImage();
                stopVideos();
            }
        } else {
            startVideo(now);
        }
    }

    /** Follow sync group changes and report the playing position to the engine. */
    void poll() {
        // updateSyncMode returns true only on leaving the group. The engine's now item is
        // re-offered only in the PLAYER phase; otherwise null clears the screen.
        if (!suspended && updateSyncMode()) {
            // Leaving the group: offer the current item again outside sync mode.
            Engine.View v = engine.view();
            show(v.phase == Engine.PLAYER ? v.now : null);
        }
        if (syncMode) {
            // Sync mode reports the slot that fired last.
            Slot s = shown >= 0 ? slots[shown] : null;
            if (s != null && s.run != null && s.video.isPlaying()) {
                engine.reportProgress(s.run.key, s.video.getCurrentPosition());
            }
        } else {
            // Playlist mode reports the loading slot before the one on screen, so the engine
            // follows the item it asked for.
            Slot s = pending != null ? pending : front;
            if (s != null && s.media != null && s.video.isPlaying()) {
                engine.reportProgress(s.media.key, s.video.getCurrentPosition());
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Every posted callback and the armed wake are removed, so none runs against a detached
        // view.
        removeCallbacks(check);
        removeCallbacks(stopHidden);
        removeCallbacks(syncTick);
        cancelTrigger();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super lays out every child at full size; the shift below is applied afterwards.
        super.onLayout(changed, left, top, right, bottom);
        if (!syncMode) return;
        // In sync mode the slot not on screen is moved one width to the right, out of view.
        int width = right - left;
        for (int i = 0; i < slots.length; i++) {
            if (i == visible) continue;
            VideoView v = slots[i].video;
            v.layout(v.getLeft() + width, v.getTop(), v.getRight() + width, v.getBottom());
        }
    }

    /** Enter or leave sync mode as the engine says; true only when sync mode was left. */
    private boolean updateSyncMode() {
        // Called from show and poll, so mode changes are followed on either path.
        boolean inSync = engine.inSyncGroup();
        if (inSync == syncMode) return false;
        if (inSync) {
            enterSync();
            return false;
        }
        leaveSync();
        return true;
    }

    private void enterSync() {
        // Drops all playlist state, then unloads both slots and makes them VISIBLE but off screen,
        // so nothing shows until fire places one.
        removeCallbacks(check);
        removeCallbacks(stopHidden);
        front = null;
        pending = null;
        syncMode = true;
        for (Slot s : slots) { s.release(); unload(s); s.video.setVisibility(VISIBLE); }
        shown = -1;
        place(-1);
        // An image on screen stays there and counts as the group's image item.
        boolean wasImage = image.getVisibility() == VISIBLE;
        imageKey = wasImage ? key : null;
        imageAt = 0;
        // Only an image keeps its key, so showSync will not decode the same image again but treats
        // any video as new.
        if (!wasImage) key = null;
        // A group session starts with no failed or realigned run, so runs blocked in an earlier
        // session are tried again.
        failedRun = null;
        realignedRun = null;
        removeCallbacks(syncTick);
        post(syncTick);
    }

    private void leaveSync() {
        removeCallbacks(syncTick);
        // stopSync unloads both slots while syncMode is still true. Then stop() hides the views,
        // as playlist mode expects.
        stopSync();
        syncMode = false;
        for (Slot s : slots) s.stop();
        // With syncMode false, onLayout no longer shifts slots, so this restores both to full
        // size.
        requestLayout();
        key = null;
        clearImage();
        imageKey = null;
    }

    // ---- Sync mode

    /** In sync mode only images are shown from here; videos are started by the tick. */
    private void showSync(Engine.NowPlaying now) {
        if (now == null) {
            // Only the image is cleared here; videos in sync mode are the tick's business.
            if (key != null) { key = null; clearImage(); imageKey = null; }
            return;
        }
        if (now.key.equals(key)) return;
        key = now.key;

        if (now.isImage) {
            // imageKey is set even when decoding fails, so the tick still stops the video behind
            // the item after REST_MS.
            if (!showImage(now.path)) clearImage();
            imageKey = now.key;
            imageAt = SystemClock.uptimeMillis();
        }
    }

    private void tickSync() {
        // Clock.ms() is the time base used for every run start and wake instant in this code.
        Engine.Timeline tl = engine.timeline(Clock.ms());
        if (tl == null) {
            // Nothing scheduled: drop whatever is still loaded.
            if (shown >= 0 || slots[0].loadedPath != null || slots[1].loadedPath != null)
                stopSync();
            return;
        }
        long now = Clock.ms();
        Engine.Run run = tl.current;
        // The slot not on screen, or slot 0 when none is.
        int idle = shown >= 0 ? 1 - shown : 0;
        boolean alone = oneAtATime || tryAlone;

        if (run.isImage) {
            // Once the image has been up a moment, stop the video behind it and cue the next item.
            if (run.key.equals(imageKey) && SystemClock.uptimeMillis() - imageAt >= REST_MS) {
                if (shown >= 0) {
                    Slot s = slots[shown];
                    releaseSync(s);
                    s.video.pause();
                    shown = -1;
                }
                if (!tl.next.isImage) {
                    // When one at a time, slot 1 is emptied before slot 0 loads the next run, so
                    // only one player holds a file.
                    if (alone && slots[1].loadedPath != null) unload(slots[1]);
                    // The next run is parked at 0 and starts at its own start instant.
                    cue(0, tl.next, tl.next.startMs, 0L, now);
                }
            }
        } else if (shown >= 0 && sameRun(slots[shown].run, run)) {
            // The current run is on screen. Its drift is watched, a due realignment is cued into
            // the idle slot with the park worked out from the run's start, and otherwise the next
            // video is preloaded when two players are allowed.
            watchFor(slots[shown], run, now);
            // A realignment whose instant has passed is dropped.
            if (realignAt != null && realignAt <= now) realignAt = null;
            if (realignAt != null) {
                cue(idle, run, realignAt, null, now);
            } else if (!tl.next.isImage && !alone) {
                cue(idle, tl.next, tl.next.startMs, 0L, now);
            }
        } else if (!onItsWay(run)) {
            // The current run is neither on screen nor cued, so it must be joined late.
            if (alone && shown >= 0 && slots[shown].loadedPath != null)
                unload(slots[shown]);
            // Join the current run a little ahead, or wait for the next one if too little is left.
            long want = now + START_AHEAD_MS;
            // For a run starting at 10000 with runtime 60000: at now 30000, want is 31000 < 69700,
            // so the run is cued for 31000. At now 69000, want is 70000, so the next run is cued
            // instead.
            if (want < run.startMs + run.runtimeMs - MIN_SEEK_MS) {
                cue(idle, run, want, null, now);
            } else if (!tl.next.isImage) {
                cue(idle, tl.next, tl.next.startMs, 0L, now);
            }
        }
        if (!run.isImage) {
            prepare(0, now);
            prepare(1, now);
            // If no slot has fired more than SWAP_TIMEOUT_MS after a video run started, a leftover
            // image is cleared to black.
            if (shown < 0 && image.getVisibility() == VISIBLE && now - run.startMs > SWAP_TIMEOUT_MS) {
                clearImage();
            }
        } else {
            prepare(0, now);
            prepare(1, now);
        }
    }

    /** Log the live slot's drift, and once enough readings are off, schedule a realignment. */
    private void watchFor(Slot s, Engine.Run run, long now) {
        // Drift is read only while playing, outside SETTLE_MS after fire, and once the duration is
        // known.
        if (!s.video.isPlaying()) return;
        if (SystemClock.uptimeMillis() - s.firedAt < SETTLE_MS) return;
        int duration = s.video.getDuration();
        if (duration <= 0) return;
        int pos = s.video.getCurrentPosition();
        // Expected elapsed time is now - run.startMs. The result is compared in milliseconds
        // against REALIGN_MS.
        double driftMs = Drift.error(pos, now - run.startMs, duration);

        // Any reading within REALIGN_MS resets the count. At one reading per 100 ms tick, five off
        // readings take about half a second.
        offReadings = Math.abs(driftMs) > REALIGN_MS ? offReadings + 1 : 0;
        if (offReadings >= REALIGN_READINGS && realignAt == null
            && !sameRun(realignedRun, run)) {
            // No realignment is scheduled if realignMoment finds too little of the run left.
            Long moment = realignMoment(run, duration, now);
            if (moment != null) {
                realignAt = moment;
                realignedRun = run;
                Log.i(SYNC_TAG, run.name + " is " + Math.round(driftMs) + " ms out, realigning");
            }
        }
        // At most one drift line every LOG_EVERY_MS.
        if (now - lastLog >= LOG_EVERY_MS) {
            lastLog = now;
            Log.i(SYNC_TAG, run.name + " at " + pos + " err "
                + (driftMs > 0 ? "+" : "") + Math.round(driftMs) + "ms");
        }
    }

    /**
     * When to restart the run in step, or null if too little of it is left.
     * From API 26 the player can seek precisely, so any moment will do;
     * before that the restart waits for the next loop boundary.
     */
    private static Long realignMoment(Engine.Run run, int duration, long now) {
        // Only whole loops are restarted on older devices, so the clip position at the moment is
        // 0.
        long end = run.startMs + run.runtimeMs;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26, a realignment needs more than 2500 ms left in the run and is set one
            // second ahead.
            return end - now > 2500L ? now + START_AHEAD_MS : null;
        }
        long elapsed = now + START_AHEAD_MS - run.startMs;
        // First loop boundary at least START_AHEAD_MS away, rounded up.
        long k = (elapsed + duration - 1) / duration;
        long moment = run.startMs + Math.max(1, k) * duration;
        return 1500L + moment < end ? moment : null;
    }

    /**
     * Instant the realignment restart is cued for, or null. offReadings counts consecutive off
     * drift readings.
     */
    private Long realignAt;
    private int offReadings;

    /** Whether a slot is already being brought in for this run. */
    private boolean onItsWay(Engine.Run run) {
        for (Slot s : slots) {
            // Only a slot still waiting to start counts. A slot that has fired has startAt null.
            if (sameRun(s.run, run) && s.startAt != null) return true;
        }
        return false;
    }

    /**
     * Load {@code run} into slot {@code idle} to start at {@code startAt}.
     * {@code offset} is the position to park at, or null to work it out from
     * the run's start.
     */
    private void cue(int idle, Engine.Run run, long startAt, Long offset, long now) {
        Slot s = slots[idle];
        // A slot resting after being stood down is skipped; a later tick tries again.
        if (now < s.restUntil) return;
        // A run that has failed is never cued again.
        if (sameRun(failedRun, run)) return;
        // A repeat of the same cue does nothing, so repeated ticks keep the park and wake in
        // place.
        if (sameRun(s.run, run) && s.startAt != null && s.startAt == startAt)
            return;
        // Drops the old cue and any wake armed for this slot before it is reused.
        releaseSync(s);
        s.video.pause();
        s.run = run;
        s.startAt = startAt;
        s.parkMs = offset;

        // A reload happens only for a different file. The same file keeps its prepared player, and
        // only the park is redone.
        if (!run.path.equals(s.loadedPath)) {
            s.loadedPath = run.path;
            s.prepared = false;
            s.player = null;
            s.muted = false;
            // The new URI brings a fresh onPrepared, which goes to preparedSync.
            s.video.stopPlayback();
            s.video.setVideoURI(Uri.fromFile(new File(run.path)));
        }
    }

    /** Park a prepared, cued slot at its start position, then arm its wake. */
    private void prepare(int index, long now) {
        // Called for both slots on every tick, so each step happens on a later tick: wait for the
        // prepared player, seek to the park position, wait for the seek, then arm the wake.
        Slot s = slots[index];
        if (s.run == null || s.startAt == null) return;
        // Only one wake exists at a time, so another cued slot waits until the trigger field
        // clears.
        if (trigger != null) return;
        // With less than TRIGGER_WAKE_MS left, the cue is dropped; the tick may cue again later.
        if (s.startAt - now < TRIGGER_WAKE_MS) {
            // Too late to start it on time.
            releaseSync(s);
            return;
        }

        if (s.prepared && s.player != null) {
            int duration = s.video.getDuration();
            if (duration <= 0) return;
            if (!s.parked) {
                long parkTo = s.parkMs != null
                    ? s.parkMs : (s.startAt - s.run.startMs) % duration;
                s.parked = true;
                s.parkDone = false;
                s.parkSince = SystemClock.uptimeMillis();
                seek(s, parkTo);
                return;
            }
            // The wake is armed once the seek completes, or after PARK_WAIT_MS regardless. With
            // startAt 31000 and now 30500, the delay is 470 ms.
            if (s.parkDone || SystemClock.uptimeMillis() - s.parkSince >= PARK_WAIT_MS) {
                postDelayed(trigger = new Trigger(s, s.startAt),
                    Math.max(0, s.startAt - now - TRIGGER_WAKE_MS));
            }
        }
    }

    /** Precise seek from API 26, the view's own seek before. */
    private static void seek(Slot s, long to) {
        // A failed seek marks the park done, so the wake is still armed instead of waiting
        // forever.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                s.player.seekTo(to, MediaPlayer.SEEK_CLOSEST);
            } else {
                s.video.seekTo((int) to);
            }
        } catch (IllegalStateException e) {
            s.parkDone = true;
        }
    }

    /** Start the triggered slot at its instant and hand the screen over to it. */
    private void fire(Trigger t) {
        // Cleared first so prepare can arm a new wake even if this one turns out stale.
        trigger = null;
        Slot s = t.slot;
        long at = t.at;
        // A slot recued, released or already started since this wake was armed is left alone.
        if (!syncMode || s.run == null || s.startAt == null || s.startAt != at) return;
        // Spin the last few milliseconds up to the instant, for at most 50 ms.
        long deadline = SystemClock.uptimeMillis() + 50;
        // Waking TRIGGER_WAKE_MS early leaves about 26 ms of spinning on the UI thread. The 50 ms
        // deadline bounds it if the clock stalls.
        while (Clock.ms() < at - TRIGGER_LEAD_MS && SystemClock.uptimeMillis() < deadline) {}

        // The new slot is unmuted before it starts, while the old slot is muted below.
        s.unmute();
        s.video.start();
        long late = Clock.ms() - at;
        // A null startAt marks the slot as started; onItsWay, prepare and the completion restart
        // all rely on it.
        s.startAt = null;
        s.firedAt = SystemClock.uptimeMillis();
        if (realignAt != null && realignAt == at) realignAt = null;
        offReadings = 0;
        int previous = shown;
        // Puts the fired slot on screen and moves the other out; the image is removed because it
        // is drawn above.
        shown = s == slots[0] ? 0 : 1;
        place(shown);
        clearImage();

        // The first successful start after switching to one player confirms the fallback
        // permanently.
        if (tryAlone && !oneAtATime) {
            oneAtATime = true;
            tryAlone = false;
            engine.reportNote("This device plays one video at a time, so items change with a short pause");
        }
        if (late > 20) Log.i(SYNC_TAG, s.run.name + " started " + late + " ms late");

        // The previous slot is stood down: its cue is dropped, it is muted, and cue skips it until
        // REST_MS after the instant. It is paused 200 ms later unless it has become the shown slot
        // again.
        if (previous >= 0 && previous != shown) {
            final Slot old = slots[previous];
            releaseSync(old);
            old.mute();
            old.restUntil = at + REST_MS;
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (syncMode && (shown < 0 || slots[shown] != old))
                        old.video.pause();
                }
            }, 200);
        }
    }

    private void place(int slot) {
        // Layout is requested only when the placed slot changes; onLayout does the moving.
        if (visible == slot) return;
        visible = slot;
        requestLayout();
    }

    /** Drop the slot's cue and any wake armed for it; what is loaded stays. */
    private void releaseSync(Slot s) {
        // The loaded file and prepared player are kept, so the slot can be cued again without
        // reloading.
        s.run = null;
        s.startAt = null;
        s.parkMs = null;
        s.parked = false;
        s.parkDone = false;
        if (trigger != null && trigger.slot == s) cancelTrigger();
    }

    /** Drop the slot's cue and stop its player. */
    private void unload(Slot s) {
        // Also clears the rest, so an unloaded slot can be cued at once.
        releaseSync(s);
        s.loadedPath = null;
        s.prepared = false;
        s.player = null;
        s.muted = false;
        s.restUntil = 0;
        s.video.stopPlayback();
    }

    private void stopSync() {
        // Also resets realignment state, so a later run starts with no carried-over readings.
        cancelTrigger();
        for (Slot s : slots) unload(s);
        shown = -1;
        place(-1);
        realignAt = null;
        offReadings = 0;
    }

    private void cancelTrigger() {
        if (trigger != null) removeCallbacks(trigger);
        trigger = null;
    }

    private void preparedSync(final Slot s, MediaPlayer player) {
        // A first preparation only marks the slot prepared. A later one means the player was
        // reset, so a park done before it no longer holds.
        boolean seen = s.prepared;
        s.prepared = true;
        // Installed on each new player. parkDone tells prepare the park seek has landed.
        player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                s.parkDone = true;
            }
        });
        // A mute asked for before the player existed is applied now.
        if (s.muted) s.mute();
        if (!seen) return;
        // Prepared again: the park has to be redone, or the cue dropped if there is none.
        if (s.startAt == null) { releaseSync(s); return; }
        s.parked = false;
        s.parkDone = false;
    }

    private void failedSync(Slot s, String reason) {
        Engine.Run run = s.run;
        if (run == null) return;
        Slot other = s == slots[0] ? slots[1] : slots[0];
        // The first failure while the other slot is loaded may be the device refusing two videos.
        if (!oneAtATime && !tryAlone && s.startAt != null && other.loadedPath != null) {
            tryAlone = true;
            unload(s);
            return;
        }
        tryAlone = false;
        // Otherwise cue skips this run from now on, and the engine gets the error.
        failedRun = run;
        unload(s);
        engine.reportError(run.key, reason);
    }

    /** Same item, with start times less than 50 ms apart. */
    private static boolean sameRun(Engine.Run a, Engine.Run b) {
        // For example, runs of the same key starting at 10000 and 10049 match, but 10000 and 10050
        // do not.
        return a != null && b != null && a.key.equals(b.key) && Math.abs(a.startMs - b.startMs) < 50;
    }

    // ---- Video

    private void startVideo(Engine.NowPlaying now) {
        // A load already in flight is abandoned. The new item goes in the slot that is not in
        // front.
        if (pending != null) pending.stop();
        Slot next = front == slots[0] ? slots[1] : slots[0];
        if (front != null) {
            // The front slot keeps playing silently until reveal, unless one player at a time is
            // needed, in which case it is released first.
            front.mute();
            if (oneAtATime) front.release();
        }
        next.play(now);
        pending = next;
        // pendingSince starts the SWAP_TIMEOUT_MS watchdog in checkPending.
        pendingSince = SystemClock.uptimeMillis();
        removeCallbacks(check);
        postDelayed(check, CHECK_MS);
    }

    private void checkPending() {
        // Also reached from the first-frame callback, so any queued check is removed before one is
        // rescheduled.
        removeCallbacks(check);
        Slot p = pending;
        if (p == null) return;

        if (p.onScreen()) {
            // The slot only came up once the front was released, so one player at a time is kept
            // from now on.
            if (p.retried && !oneAtATime) {
                oneAtATime = true;
                engine.reportNote("This device plays one video at a time, so items change with a short pause");
            }
            reveal(p);
            return;
        }
        // After SWAP_TIMEOUT_MS the slot is revealed even unconfirmed, so the old item never stays
        // up indefinitely.
        if (SystemClock.uptimeMillis() - pendingSince >= SWAP_TIMEOUT_MS) {
            reveal(p);
            return;
        }
        postDelayed(check, CHECK_MS);
    }

    private void reveal(Slot p) {
        pending = null;
        Slot old = front;
        front = p;
        // The image is drawn above the slots, so it must go for the video to be seen.
        clearImage();
        // The old front is stopped only after the new slot has taken over.
        if (old != null && old != p) old.stop();
    }

    /**
     * A pending video that fails while another is open is retried once with
     * the other released; only then is the error reported.
     */
    private void failed(Slot s, String message) {
        // Errors from slots no longer in use are ignored.
        if (s.media == null) return;
        if (s != pending && s != front) return;

        // The retry releases the front and replays the same item, resetting the watchdog so the
        // retry gets the full SWAP_TIMEOUT_MS.
        if (s == pending && front != null && front.media != null && !s.retried) {
            front.release();
            s.play(s.media);
            s.retried = true;
            pendingSince = SystemClock.uptimeMillis();
            return;
        }
        engine.reportError(s.media.key, message);
        // A failed pending slot still replaces the front, which stops the old item.
        if (s == pending) reveal(s);
    }

    private void coverVideos() {
        removeCallbacks(check);
        for (Slot s : slots) s.mute();
        // With both references cleared, stopHidden stops every slot once it runs.
        front = null;
        pending = null;
        removeCallbacks(stopHidden);
        postDelayed(stopHidden, COVER_MS);
    }

    private void stopVideos() {
        removeCallbacks(check);
        removeCallbacks(stopHidden);
        // Both slots are hidden and released at once, with no cover delay.
        for (Slot s : slots) s.stop();
        front = null;
        pending = null;
    }

    // ---- Image

    private Bitmap bitmap;

    private boolean showImage(String path) {
        // Decoded at the largest power-of-two reduction that still covers the view.
        int maxWidth = Math.max(1, getWidth());
        int maxHeight = Math.max(1, getHeight());

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int scale = 1;
        while (bounds.outWidth / (scale * 2) >= maxWidth
            && bounds.outHeight / (scale * 2) >= maxHeight) {
            scale *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = scale;

        Bitmap bm;
        try {
            bm = BitmapFactory.decodeFile(path, opts);
        } catch (OutOfMemoryError e) {
            bm = null;
        }
        // Covers both an unreadable file and an OutOfMemoryError while decoding.
        if (bm == null) {
            // Reported against key, which the callers set to the item's key before calling.
            engine.reportError(key, "Android could not open the image");
            return false;
        }
        image.setImageBitmap(bm);
        image.setVisibility(VISIBLE);
        // The old bitmap is recycled only after the view holds the new one.
        if (bitmap != null) bitmap.recycle();
        bitmap = bm;
        return true;
    }

    private void clearImage() {
        image.setVisibility(INVISIBLE);
        // The drawable is removed before the bitmap is recycled, so the view never draws a
        // recycled bitmap.
        image.setImageDrawable(null);
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /** One video view and what it has been asked to play. */
    private final class Slot {

        // Sync mode: the run cued in this slot, or null.
        Engine.Run run;
        // Sync mode: the instant this slot is to start at; null once started or when not cued.
        Long startAt;
        // Sync mode: the position to park at, or null to work it out from the run's start.
        Long parkMs;
        // When this slot was last started in sync mode.
        long firedAt;
        /**
         * parked means the park seek was requested, parkDone that it finished or failed, and
         * parkSince when it was requested.
         */
        boolean parked;
        boolean parkDone;
        long parkSince;
        boolean muted;
        /** Playlist position requested, in ms. */
        long seekMs;
        /**
         * elapsedRealtime at play; onPrepared adds the time since to seekMs.
         */
        long requestedAt;
        /**
         * Set by the first-frame info callback, which is only registered from API 17.
         */
        boolean rendered;
        boolean prepared;
        /**
         * Set once failed has replayed this slot; release clears it.
         */
        boolean retried;
        // When playback was first seen, for onScreen(); -1 until then.
        long playingSince;
        /**
         * File set on the view in sync mode; cue compares against it to avoid reloading.
         */
        String loadedPath;
        Engine.NowPlaying media;
        /**
         * Set in onPrepared, and nulled on reload or release so mute and unmute skip it.
         */
        MediaPlayer player;
        final VideoView video;
        /**
         * Clock instant before which cue skips this slot.
         */
        long restUntil;

        Slot(final Context context) {
            video = new VideoView(context);
            video.setFocusable(false);
            video.setVisibility(INVISIBLE);
            video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    player = mp;
                    // Looping is on in both modes, which is why positions are taken modulo the
                    // duration.
                    mp.setLooping(true);
                    if (syncMode) { preparedSync(Slot.this, mp); return; }

                    boolean seen = prepared;
                    prepared = true;
                    // A slot no longer in use still records that it is prepared but is not
                    // started.
                    if (media == null || (Slot.this != front && Slot.this != pending)) return;
                    if (muted) mute();
                    // Seek to where the item should be by now, wrapped to the clip's length.
                    if (seen || seekMs > MIN_SEEK_MS) {
                        long elapsed = seekMs + SystemClock.elapsedRealtime() - requestedAt;
                        int dur = mp.getDuration();
                        int to = dur > 0 ? (int) (elapsed % dur) : (int) elapsed;
                        video.seekTo(to);
                    }
                    video.start();
                }
            });
            video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    String reason = "Android could not play the file (" + what + "/" + extra + ")";
                    if (syncMode) failedSync(Slot.this, reason);
                    else failed(Slot.this, reason);
                    return true;
                }
            });
            video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Restarts playlist items and sync slots that have already fired; a slot cued
                    // but not started stays paused.
                    if (media != null || (syncMode && run != null && startAt == null)) video.start();
                }
            });
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                video.setOnInfoListener(new MediaPlayer.OnInfoListener() {
                    @Override
                    public boolean onInfo(MediaPlayer mp, int what, int extra) {
                        // A first rendered frame confirms the pending slot at once, without
                        // waiting for the next check.
                        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                            rendered = true;
                            checkPending();
                        }
                        return false;
                    }
                });
            }
        }

        /** Load the item and start it; the seek to its offset happens once it is prepared. */
        void play(Engine.NowPlaying np) {
            // Resets every per-item field, so nothing from the previous item carries over.
            media = np;
            player = null;
            seekMs = np.offsetMs;
            requestedAt = SystemClock.elapsedRealtime();
            rendered = false;
            prepared = false;
            muted = false;
            playingSince = -1;
            video.setVisibility(VISIBLE);
            video.setVideoURI(Uri.fromFile(new File(np.path)));
            video.start();
        }

        /**
         * Whether the video is showing: its first frame was reported, or it
         * has been playing for a while with its position moving.
         */
        boolean onScreen() {
            // The first playing call records the time and position. It returns true once the
            // position has moved and PLAYING_MS has passed.
            if (!video.isPlaying()) return false;
            if (rendered) return true;
            int pos = video.getCurrentPosition();
            long now = SystemClock.uptimeMillis();
            if (playingSince < 0) {
                playingSince = now;
                firstPos = pos;
                return false;
            }
            return pos != firstPos && now - playingSince >= PLAYING_MS;
        }

        int firstPos;

        void mute() {
            muted = true;
            try {
                // No MediaPlayer until onPrepared; the flag mutes it then.
                if (player != null) player.setVolume(0, 0);
            } catch (IllegalStateException e) {
                // The player may already be released.
            }
        }

        void unmute() {
            if (!muted) return;
            muted = false;
            try {
                if (player != null) player.setVolume(1, 1);
            } catch (IllegalStateException ignored) {}
        }

        /** Stop playback but leave the view visible. */
        void release() {
            // Clearing media stops completion restarts and makes failed and onPrepared ignore this
            // slot.
            media = null;
            player = null;
            retried = false;
            video.stopPlayback();
        }

        void stop() { release(); video.setVisibility(INVISIBLE); }
    }

    /** Wake that starts a cued slot at its instant. */
    private final class Trigger implements Runnable {
        /**
         * fire compares at with slot.startAt to tell whether this wake is stale.
         */
        final Slot slot;
        final long at;
        Trigger(Slot slot, long at) { this.slot = slot; this.at = at; }
        @Override public void run() { fire(this); }
    }
}
