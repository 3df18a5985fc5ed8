/*
 * Turns a caller-built snapshot of player state into what the screen shows: compute chooses a
 * full-screen notice, and badge chooses a small status line while content plays. Both read only
 * their Input and keep no state, so they can run on every state change. compute tests its
 * conditions in a fixed priority order and the first match wins, so the order of its if blocks is
 * the behaviour. Failure, remote stop and local hold outrank playback; otherwise playing content
 * gets no notice and is left to badge.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

/** Works out which notice or badge the screen shows for its current state. */
final class Notices {
    /**
     * Values for Notice.tone, rising in severity.
     */
    static final int INFO = 0;
    static final int WARNING = 1;
    static final int ERROR = 2;

    // Connection states.
    static final int OK = 0;
    /**
     * Values for Input.connection: OFFLINE is the no-network case, SERVER the online-but-no-answer
     * case, going by the text each one produces.
     */
    static final int OFFLINE = 1;
    static final int SERVER = 2;

    /**
     * Progress over a batch of files: index is the 1-based position of the current file, total the
     * file count, fraction the current file's share done from 0 to 1.
     */
    static final class Download {
        final int index;
        final int total;
        final double fraction;

        Download(int index, int total, double fraction) {
            this.index = index;
            this.total = total;
            this.fraction = fraction;
        }

        int percent() {
            // Finished files plus the current fraction: file 2 of 4 at 0.5 gives (1 + 0.5) / 4 =
            // 0.375, which rounds to 38.
            return (int) Math.round(((index - 1) + fraction) / total * 100d);
        }
    }

    /**
     * Filled in by the caller; the defaults mean connected with nothing known yet. A null clockOk
     * means the clock hasn't been checked, and compute shows STARTING until it has.
     */
    static final class Input {
        boolean playing;
        Download download;
        boolean wiped;
        boolean hasContent;
        boolean held;
        boolean isStop;
        boolean isFail;
        int connection = OK;
        boolean refreshed;
        boolean scheduleEmpty;
        /**
         * Only tested for emptiness: any non-empty text selects the setup or idle notice, and the
         * text itself is never displayed.
         */
        String noneReason = "";
        String nextStart;
        Integer waitingFor;
        boolean missingSome;
        Boolean clockOk;
        /**
         * Only used to fill the number of days into the expired notice text.
         */
        int failDays = 30;
    }

    /**
     * progress is -1 when there is no bar, otherwise 0 to 1, and progressDetail is the text shown
     * with it.
     */
    static final class Notice {
        final String kind;
        final int tone;
        final boolean busy;
        final String title;
        final String body;
        final double progress;
        final String progressDetail;

        Notice(String kind, int tone, boolean busy, String title, String body) {
            this(kind, tone, busy, title, body, -1, null);
        }

        Notice(String kind, int tone, boolean busy, String title, String body, double progress, String progressDetail) {
            this.kind = kind;
            this.tone = tone;
            this.busy = busy;
            this.title = title;
            this.body = body;
            this.progress = progress;
            this.progressDetail = progressDetail;
        }
    }

    /**
     * One shared instance, returned both before the first refresh and as the final fallback.
     */
    private static final Notice STARTING = new Notice(
            "loading",
            INFO,
            true,
            "Starting up",
            "Your screen is getting ready. This only takes a moment.");

    private Notices() {}

    static Notice compute(Input s) {
        // These three come before the playing check, so they replace playback even while content
        // is playing.
        if (s.isFail) {
            String body = "This screen hasn't been able to connect to Playcast for over " + s.failDays +
                    " days, so playback has been paused. Please check the internet connection. " +
                    "It will start playing again as soon as it reconnects. " +
                    "If the problem continues, contact Playcast support.";
            return new Notice("expired", ERROR, true, "Connection problem", body);
        }
        if (s.isStop) {
            return new Notice(
                    "paused", WARNING, false,
                    "This screen is paused",
                    "Playback has been paused from your Playcast account. " +
                            "If you weren't expecting this, please contact Playcast support.");
        }
        if (s.held) {
            return new Notice(
                    "held", INFO, false,
                    "Content paused",
                    "Playback was paused from this screen's menu. " +
                            "Press OK and choose Play Content to start again.");
        }
        if (s.playing) {
            return null;
        }
        // An active download outranks the clock and connection checks; wiped takes precedence over
        // hasContent when choosing the wording.
        if (s.download != null) {
            int percent = s.download.percent();
            String title;
            String body;
            if (s.wiped) {
                title = "Refreshing your content";
                body = "This screen is downloading its content again. " +
                        "It will start playing automatically when it's ready.";
            } else if (!s.hasContent) {
                title = "Getting your content ready";
                body = "We're downloading your content to this screen. " +
                        "It will start playing automatically when it's ready.";
            } else {
                title = "Updating your content";
                body = "New content is downloading. It will start playing automatically when it's ready.";
            }
            // With several files it reads "Downloading 2 of 4 · 38%", where the percent covers the
            // whole batch; a single file drops the counter.
            String detail = s.download.total > 1
                    ? "Downloading " + s.download.index + " of " + s.download.total + " \u00b7 " + percent + "%"
                    : "Downloading \u00b7 " + percent + "%";
            // Built from the rounded percent, so the bar moves in whole-percent steps and always
            // matches the text.
            return new Notice("downloading", INFO, true, title, body, percent / 100d, detail);
        }
        // Nothing below can be judged until a refresh has happened and the clock has been checked.
        if (!s.refreshed || s.clockOk == null) {
            return STARTING;
        }
        if (!s.clockOk) {
            return new Notice(
                    "clock", WARNING, true,
                    "Waiting for the correct time",
                    "This screen's clock isn't set, so it can't follow its schedule yet. " +
                            "Please check the internet connection.");
        }
        // Connection trouble only takes over the screen when nothing is there to fall back on: no
        // content at all, or content still awaited for this time. With content and nothing
        // awaited, control falls through to the schedule checks.
        if (s.connection != OK && (!s.hasContent || s.waitingFor != null)) {
            if (s.connection == OFFLINE) {
                return new Notice(
                        "offline", WARNING, true,
                        "No internet connection",
                        "This screen can't get online. Please check the network cable or Wi-Fi. " +
                                "It will reconnect automatically.");
            }
            // Every non-OK value other than OFFLINE, SERVER included, gets the unreachable text.
            return new Notice(
                    "unreachable", WARNING, true,
                    "Can't reach Playcast right now",
                    "This screen is online, but the Playcast service isn't responding. " +
                            "It will keep trying and carry on automatically.");
        }
        if (!s.noneReason.isEmpty()) {
            // An empty schedule gets the first-time setup text instead of the idle one.
            if (s.scheduleEmpty) {
                return new Notice(
                        "setup", INFO, false,
                        "Your screen is connected",
                        "It's ready to go, but no content has been scheduled yet. " +
                                "Add a playlist and schedule for this screen at app.playcast.example " +
                                "and it will start playing automatically.");
            }
            // nextStart is inserted verbatim after "will start", so the caller supplies the whole
            // phrase.
            String body = s.nextStart != null
                    ? "There's no content scheduled for this time. Your content will start " + s.nextStart + "."
                    : "There's no content scheduled for this screen in the next 7 days. " +
                            "You can change the schedule at app.playcast.example.";
            return new Notice("idle", INFO, false, "Nothing scheduled right now", body);
        }
        if (s.waitingFor != null) {
            return new Notice(
                    "waiting", INFO, true,
                    "Waiting for content",
                    "Some content for this time hasn't finished downloading yet. " +
                            "The screen will keep trying and start playing automatically.");
        }
        // Reached when something is scheduled, nothing is awaited and nothing plays, which falls
        // back to the startup notice.
        return STARTING;
    }

    /** The unobtrusive line shown while content plays, or null to show nothing. */
    static String badge(Input s) {
        // Only shown during playback; every other state is handled by compute.
        if (!s.playing) {
            return null;
        }
        // Download, then connection, then clock, then missing files: only the first match is
        // shown.
        if (s.download != null) {
            return "Updating content \u00b7 " + s.download.percent() + "%";
        }
        if (s.connection == OFFLINE) {
            return "Offline \u00b7 showing saved content";
        }
        if (s.connection == SERVER) {
            return "Reconnecting \u00b7 showing saved content";
        }
        // Treats a null clockOk, not yet checked, as no badge, where unboxing the null would
        // throw.
        if (Boolean.FALSE.equals(s.clockOk)) {
            return "Clock not set \u00b7 check the internet connection";
        }
        if (s.missingSome) {
            return "Some content is still downloading";
        }
        return null;
    }
}
