/*
 * Builds the whole player screen in code and keeps it in step with the engine. Every engine change
 * calls render(), which reads one Engine.View snapshot and shows, hides or fills the pairing
 * layer, media, notice, badge, service panel and two dialogs. All layers sit in one FrameLayout
 * and are sized through one scale factor worked out in onCreate. Input runs the other way: remote
 * keys are filtered in dispatchKeyEvent, and taps and button clicks call the engine, whose new
 * state returns through onEngineChange. Lifecycle callbacks tell the engine, App and the media
 * surface when the screen is visible or in the foreground.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The one screen the player shows: the media, the pairing code, notices, a status
 * badge and the service panel.
 */
public class MainActivity extends Activity implements Engine.Host {

  /**
   * Shared per-process engine from App; it owns all state, and this activity only draws its
   * snapshots and forwards input.
   */
  private Engine engine;
  /**
   * Created on the activity's thread, so the poll loop and posted work run on the UI thread.
   */
  private final Handler handler = new Handler();

  private MediaSurface media;

  // pairing UI
  private View pairing;
  /**
   * The pair* views are filled in by render() only while the phase is 1.
   */
  private TextView pairCode;
  private TextView pairStatus;
  private TextView pairIp;

  /**
   * Root of the notice layer; render() shows it when there is a notice to draw or when the phase
   * is 0.
   */
  private View notice;
  private ToneMark noticeMark;
  private TextView noticeTitle;
  private TextView noticeBody;
  private View noticeDots;
  private TextView noticeProgressText;
  private ProgressBar noticeProgress;
  private TextView noticeFooter;

  private TextView badge;

  // service panel
  private LinearLayout panel;
  private TextView panelDevice;
  private TextView panelStatus;
  private TextView panelWarn;
  private TextView panelSync;
  /**
   * Holds one HorizontalScrollView per button row, each wrapping a LinearLayout of buttons;
   * firstButton() depends on this nesting.
   */
  private LinearLayout rowsBox;
  private ScrollView logScroll;
  private TextView logText;

  /**
   * Non-null while a dialog built here is open; every close path shown here sets it back to null,
   * so render() can tell whether to build a new one.
   */
  private AlertDialog dateDialog;
  private AlertDialog syncIpDialog;

  private NetReceiver netReceiver;

  // The panel's rows are rebuilt only when the buttons underneath them have changed.
  private String buttonSignature = "";
  /**
   * The panel's visibility at the end of the previous render(), so renderPanel() can tell a panel
   * that has just opened.
   */
  private boolean panelWasFull;
  /**
   * The sync-menu flag seen on the previous panel render; a difference means the menu was toggled.
   */
  private boolean syncMenuShown;

  /**
   * Starts at -1, so the first panel render loads the log unless the logger itself reports -1.
   */
  private int logVersion = -1;

  // Keys whose down was handled here; their matching up is swallowed too.
  private final Set<Integer> consumedDown = new HashSet<>();
  
  /**
   * Multiplier from the 1920x1080 design layout to real pixels; px(), text() and the drawn
   * decorations all use it.
   */
  private float scale;
  /**
   * Black at alpha 0xC7, about 78% opaque, behind every panel strip.
   */
  private static final int PANEL_BG = 0xC7000000;
  private static final int GREEN = 0xFFAFC43B;
  private static final int ORANGE = 0xFFF7941D;
  private static final int RED = 0xFFE5484D;

  /**
   * Keys that the platform's own focus handling already turns into a click on the focused button.
   */
  private static final Set<Integer> SELECT_KEYS = new HashSet<>();
  static {
    SELECT_KEYS.add(KeyEvent.KEYCODE_DPAD_CENTER);
    SELECT_KEYS.add(KeyEvent.KEYCODE_ENTER);
    SELECT_KEYS.add(KeyEvent.KEYCODE_NUMPAD_ENTER);
  }

  /**
   * Polls the media surface every 500 ms. onResume starts it and onPause removes it, so at most
   * one chain runs at a time.
   */
  private final Runnable poll = new Runnable() {
    @Override public void run() {
      media.poll();
      handler.postDelayed(this, 500);
    }
  };

  // Lifecycle

  @Override protected void onCreate(Bundle saved) {
    // Order matters: the title feature must be requested before setContentView, the engine must
    // exist before buildRoot() hands it to MediaSurface, and the host is set only once the views
    // it will render exist.
    super.onCreate(saved);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Keep the screen on and hide the status bar.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        | WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Scale every dp value to the actual screen, relative to a 1920x1080 layout.
    DisplayMetrics dm = getResources().getDisplayMetrics();
    final float longEdge = Math.max(dm.widthPixels, dm.heightPixels);
    final float shortEdge = Math.min(dm.widthPixels, dm.heightPixels);
    // A 1280x720 screen gives min(0.667, 0.667) = 0.667, and 1024x600 gives min(0.533, 0.556) =
    // 0.533. For 800x480 the result is 0.417, which is raised to the 0.45 floor. A portrait
    // 1080x1920 screen gives 1, because the long and short edges are compared, not width and
    // height.
    scale = Math.max(0.45f, Math.min(longEdge / 1920f, shortEdge / 1080f));

    engine = App.engine(this);
    setContentView(buildRoot());
    engine.setHost(this);

    // The engine is started only once per process.
    App.startOnce(engine);
    // First paint from the engine's current snapshot.
    render();
  }

  @Override protected void onStart() {
    super.onStart();
    // Marks the screen visible to App and resumes the media; onStop undoes both in reverse order.
    App.setVisible(true);
    media.resume();
  }

  @Override protected void onResume() {
    super.onResume();
    App.noteStaffReturned();
    hideSystemBars();
    // Registered again on every resume, so whichever MainActivity instance is in front is the
    // host.
    engine.setHost(this);
    engine.setForeground(true);
    // A fresh receiver for each resume, matched by the unregister in onPause.
    netReceiver = new NetReceiver();
    registerReceiver(netReceiver, new IntentFilter(
        ConnectivityManager.CONNECTIVITY_ACTION));
    handler.post(poll);
    // Repaints from the current snapshot on return to the foreground.
    render();
  }

  @Override protected void onPause() {
    super.onPause();
    engine.setForeground(false);
    // Unregisters only the receiver onResume registered, then clears it so a second pause cannot
    // unregister it twice.
    if (netReceiver != null) unregisterReceiver(netReceiver);
    netReceiver = null;
    handler.removeCallbacks(poll);
  }

  @Override protected void onStop() {
    // The media is suspended before the superclass stops the activity.
    media.suspend();
    App.setVisible(false);
    super.onStop();
  }

  @Override protected void onDestroy() {
    // Dismiss open dialogs so their windows are not leaked.
    if (dateDialog != null) dateDialog.dismiss();
    if (syncIpDialog != null) syncIpDialog.dismiss();
    super.onDestroy();
  }

  @Override public void onWindowFocusChanged(boolean focus) {
    super.onWindowFocusChanged(focus);
    if (focus) hideSystemBars();
  }

  /**
   * Engine callback; every state change redraws from a new snapshot.
   */
  @Override public void onEngineChange() { render(); }

  @Override public void exitApp() { finish(); }

  /**
   * A handled key down puts its code in consumedDown, and the matching up is then swallowed. This
   * keeps an up from reaching a view that did not see the down. For example, OK pressed with the
   * panel closed opens the panel, and its up must not click the newly focused first button.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent ev) {
    final int code = ev.getKeyCode();

    if (ev.getAction() == KeyEvent.ACTION_UP) {
      // remove() returns true only when this down was consumed here, so it both swallows that up
      // and clears the record.
      return consumedDown.remove(code) || super.dispatchKeyEvent(ev);
    }
    // Actions other than down and up pass through untouched.
    if (ev.getAction() != KeyEvent.ACTION_DOWN) {
      return super.dispatchKeyEvent(ev);
    }

    final Engine.View view = engine.view();
    // System keys other than our own are left to the system.
    final String kind = (ev.isSystem() && !isOurs(code)) ? null : engine.classifyKey(code);
    // classifyKey returns null for keys the engine does not use, and those behave as normal.
    if (kind == null) return super.dispatchKeyEvent(ev);

    // While the panel is closed, every classified key is handled here.
    if (!view.panelFull) {
      // Repeats from a held key are consumed but start nothing, so holding OK opens the panel
      // once. Any other classified kind is swallowed while the panel is closed.
      if (kind.equals(Engine.OK) && ev.getRepeatCount() == 0) engine.openPanel();
      else if (kind.equals(Engine.BACK) && ev.getRepeatCount() == 0) engine.back();
      consumedDown.add(code);
      return true;
    }

    // The panel is open. Keys are ours too unless they drive the focused button.
    switch (kind) {
      case Engine.BACK:
        // Back closes or steps back once per press, and is never passed to the focused button.
        if (ev.getRepeatCount() == 0) engine.back();
        consumedDown.add(code);
        return true;
      case Engine.OK: {
        // Select keys reach the focused button the normal way; any other OK key clicks it here.
        if (SELECT_KEYS.contains(code)) return super.dispatchKeyEvent(ev);
        View focused = getCurrentFocus();
        // OK keys outside SELECT_KEYS would not click on their own, so the click is done here on
        // the focused view, once per press.
        if (focused != null && ev.getRepeatCount() == 0) focused.performClick();
        consumedDown.add(code);
        return true;
      }
      default:
        // Other kinds, such as D-pad moves, go to the normal focus navigation between panel
        // buttons.
        return super.dispatchKeyEvent(ev);
    }
  }

  /**
   * System keys the engine may still classify; other system keys such as volume are never offered
   * to it.
   */
  private static boolean isOurs(int code) {
    return code == KeyEvent.KEYCODE_BACK
        || code == KeyEvent.KEYCODE_MENU
        || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;
  }

  @Override public Activity activity() { return this; }

  // Rendering

  private void render() {
    // One snapshot feeds the whole pass, so every layer is drawn from the same state. The media
    // gets the current item only in phase 2.
    final Engine.View view = engine.view();

    // pairing screen
    pairing.setVisibility(view.phase == Engine.PAIRING ? View.VISIBLE : View.GONE);
    // Six middle dots stand in until a code arrives. Locale.ROOT keeps the upper-casing the same
    // whatever the device language.
    if (view.phase == Engine.PAIRING) {
      pairCode.setText(view.code.isEmpty() ? "\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7"
          : view.code.toUpperCase(Locale.ROOT));
      // An engine message, shown in orange, replaces the default status line.
      if (!view.pairingMessage.isEmpty()) {
        pairStatus.setText(view.pairingMessage);
        pairStatus.setTextColor(ORANGE);
      } else {
        pairStatus.setText(view.code.isEmpty() ? "Getting your code"
            : "Waiting for this code to be registered");
        pairStatus.setTextColor(0xFFBBBBBB);
      }
      pairIp.setText(view.ip);
      // The address label is hidden while the snapshot has no IP.
      pairIp.setVisibility(view.ip.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // video
    media.show(view.phase == Engine.PLAYER ? view.now : null);

    // notice
    final Notices.Notice note = view.phase == Engine.PLAYER ? view.notice : null;
    // In phase 0 the notice layer stays visible even with no notice, keeping whatever text it last
    // held or empty text.
    notice.setVisibility(note == null && view.phase != Engine.BOOTING
        ? View.GONE : View.VISIBLE);
    if (note != null) {
      // Tone 2 draws red, tone 1 orange, and any other value green.
      noticeMark.setColor(note.tone == Notices.ERROR ? RED
          : (note.tone == Notices.WARNING ? ORANGE : GREEN));
      noticeTitle.setText(note.title);
      noticeBody.setText(note.body);
      // A negative progress means there is no number: a busy notice then shows the dots. A value
      // such as 0.4 shows the bar at 40% with its detail text instead.
      noticeDots.setVisibility(note.busy && note.progress < 0 ? View.VISIBLE : View.GONE);
      noticeProgress.setVisibility(note.progress >= 0 ? View.VISIBLE : View.GONE);
      noticeProgressText.setVisibility(note.progress >= 0 ? View.VISIBLE : View.GONE);
      if (note.progress >= 0) {
        noticeProgress.setFraction((float) note.progress);
        noticeProgressText.setText(note.progressDetail);
      }
      // The time is read at render time, so the footer clock advances only when render() runs
      // again.
      final Calendar now = Clock.now();
      final String stamp = String.format(Locale.US, "%02d:%02d",
          now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
      // Gives "Screen ID <id>  ·  <ip>  ·  HH:MM", and drops the IP part when it is empty.
      noticeFooter.setText("Screen ID " + view.deviceId
          + (view.ip.isEmpty() ? "" : "  \u00b7  " + view.ip)
          + "  \u00b7  " + stamp);
    }

    // badge, hidden while the panel is open
    final boolean hideBadge = view.panelFull || view.badge == null;
    // The text is updated even while hidden, so it is current when the badge reappears.
    badge.setVisibility(hideBadge ? View.GONE : View.VISIBLE);
    if (view.badge != null) badge.setText(view.badge);

    // service panel
    panel.setVisibility(view.panelFull ? View.VISIBLE : View.GONE);
    // renderPanel runs before panelWasFull is updated, so it still sees the previous visibility.
    if (view.panelFull) renderPanel(view);
    panelWasFull = view.panelFull;

    // dialogs
    if (view.dateDialog && dateDialog == null) showDateDialog();
    else if (!view.dateDialog && dateDialog != null) {
      dateDialog.dismiss();
      dateDialog = null;
    }

    // Both dialogs follow the snapshot: one is built when the engine asks for it and none is open,
    // and it is dismissed and forgotten when the engine no longer asks.
    if (view.syncIpDialog && syncIpDialog == null) showSyncIpDialog(view.ip);
    else if (!view.syncIpDialog && syncIpDialog != null) {
      syncIpDialog.dismiss();
      syncIpDialog = null;
    }
  }

  /**
   * Fills the top bar, then rebuilds the button rows only when they differ, then settles focus and
   * refreshes the log. The rebuild and focus steps share the focused tag, which is captured before
   * any view is removed.
   */
  private void renderPanel(Engine.View view) {
    panelDevice.setText(view.deviceId);
    panelStatus.setText(view.status);

    panelWarn.setVisibility(view.warnText != null ? View.VISIBLE : View.GONE);
    if (view.warnText != null) {
      // The spaces pad the text so the warning colour shows on both sides of it.
      panelWarn.setText(" " + view.warnText + " ");
      panelWarn.setBackgroundColor(view.warnColor);
    }

    panelSync.setVisibility(view.sync != null ? View.VISIBLE : View.GONE);
    if (view.sync != null) panelSync.setText(view.sync);

    // Rows are rebuilt only when the set changes. The signature includes each label, so
    // a button whose label changes is rebuilt as well.
    final List<List<Engine.ButtonDef>> rows = engine.buttons();
    // Rows [[a "Restart"], [b "Sync"]] give "a=Restart;|b=Sync;|". The '|' marks row ends, so
    // moving a button to another row also forces a rebuild. With no rows the signature is "",
    // which equals the initial value, so nothing is built.
    final StringBuilder signature = new StringBuilder();
    for (List<Engine.ButtonDef> row : rows) {
      for (Engine.ButtonDef button : row) {
        signature.append(button.id).append('=').append(button.label).append(';');
      }
      signature.append('|');
    }

    // Remember which button held focus so it can be focused again after a rebuild.
    final View current = getCurrentFocus();
    // Read before removeAllViews, which would take the focused button away. Only the panel buttons
    // here carry a tag, so a null tag means focus is not on a button.
    final Object focusedTag = current != null ? current.getTag() : null;

    if (!signature.toString().equals(buttonSignature)) {
      buttonSignature = signature.toString();
      // Old rows are discarded entirely, and new Button objects with fresh click listeners replace
      // them.
      rowsBox.removeAllViews();
      for (List<Engine.ButtonDef> row : rows) {
        LinearLayout line = new LinearLayout(this);
        line.setOrientation(LinearLayout.HORIZONTAL);
        line.setPadding(px(4), px(4), px(4), px(4));
        for (final Engine.ButtonDef button : row) {
          line.addView(button(button), buttonParams());
        }
        // Each row scrolls sideways on its own when it is wider than the panel.
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setBackgroundColor(PANEL_BG);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(line);
        rowsBox.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      }
      if (focusedTag != null) {
        // The tag is the button's id, so focus returns to the same button even if its label or
        // position changed; an id no longer present leaves focus where it is.
        View refocus = rowsBox.findViewWithTag(focusedTag);
        if (refocus != null) refocus.requestFocus();
      }
    }

    // Focus the first button when the panel has just opened, when the sync menu was
    // toggled, or when no panel button holds focus.
    final boolean syncMenuToggled = view.syncMenu != syncMenuShown;
    syncMenuShown = view.syncMenu;
    // Opening the panel or toggling the sync menu always moves focus to the first button;
    // otherwise focus stays where the user left it.
    if (!panelWasFull || syncMenuToggled
        || getCurrentFocus() == null || getCurrentFocus().getTag() == null) {
      final View first = firstButton();
      if (first != null) first.requestFocus();
    }

    // The log text is reloaded only when the logger's version changes, not on every render.
    final int ver = engine.logger.version();
    if (ver != logVersion) {
      logVersion = ver;
      logText.setText(engine.logger.screenText());
      // Posted, so the scroll runs after the new text has been laid out and the bottom is
      // measured.
      logScroll.post(new Runnable() {
        @Override public void run() { logScroll.fullScroll(View.FOCUS_DOWN); }
      });
    }
  }

  /**
   * A panel button styled in code; a click sends its id to the engine.
   */
  private Button button(final Engine.ButtonDef def) {
    Button button = new Button(this);
    // Tag with the ID, not the label, which can change.
    button.setTag(def.id);
    button.setText(def.label);
    button.setAllCaps(false);
    button.setTextColor(Color.WHITE);
    button.setTypeface(Typeface.DEFAULT_BOLD);
    // Fixed pixel size from the scale, so the system font size setting does not change it.
    button.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17f * scale);
    button.setPadding(px(16), px(8), px(16), px(8));
    // Drop the platform's minimum height so the padding sets the size.
    button.setMinHeight(0);
    // TextView.setMinHeight and View.setMinimumHeight set two separate floors, and both must be
    // zero.
    button.setMinimumHeight(0);
    button.setFocusable(true);
    StateListDrawable box = new StateListDrawable();
    // A StateListDrawable uses the first state set that matches, so pressed must come before
    // focused, and the empty set, which matches everything, must come last.
    box.addState(new int[] { android.R.attr.state_pressed }, box(0xFF4A5A1A, GREEN));
    box.addState(new int[] { android.R.attr.state_focused }, box(0xFF3A3F22, GREEN));
    box.addState(new int[] { }, box(0xFF2B2B2B, 0xFF555555));
    button.setBackgroundDrawable(box);
    button.setOnClickListener(new View.OnClickListener() {
      // The engine receives the id, never the label.
      @Override public void onClick(View v) { engine.pressButton(def.id); }
    });
    return button;
  }

  private LinearLayout.LayoutParams buttonParams() {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Three scaled pixels around each button, so neighbours in a row and in adjacent rows stay
    // apart.
    params.setMargins(px(3), px(3), px(3), px(3));
    return params;
  }

  private GradientDrawable box(int fill, int stroke) {
    GradientDrawable shape = new GradientDrawable();
    shape.setColor(fill);
    // At scale 0.45, px(2) = round(0.9) = 1, so the floor keeps the border at least 2 pixels wide.
    shape.setStroke(Math.max(2, px(2)), stroke);
    shape.setCornerRadius(px(4));
    return shape;
  }

  // Dialogs

  private void showDateDialog() {
    // The two fields are prefilled from Clock.now(), the same clock the notice footer shows.
    final Calendar now = Clock.now();

    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(px(24), px(12), px(24), px(12));
    final EditText date = field(form, "Date (YYYY-MM-DD)",
        String.format(Locale.US, "%04d-%02d-%02d", now.get(Calendar.YEAR),
            now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)));
    final EditText time = field(form, "Time (HH:MM, 24 hour)",
        String.format(Locale.US, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE)));

    dateDialog = new AlertDialog.Builder(this)
        .setTitle("Change Date/Time")
        .setView(form)
        .setPositiveButton("Set Date/Time", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int which) {
            // A positive button click closes the dialog itself, so the field is cleared before
            // anything else happens.
            dateDialog = null;
            // The date accepts one- or two-digit month and day; the time needs exactly two minute
            // digits.
            Matcher dt = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})$")
                .matcher(date.getText().toString().trim());
            Matcher tm = Pattern.compile("^(\\d{1,2}):(\\d{2})$")
                .matcher(time.getText().toString().trim());
            if (!dt.matches() || !tm.matches()) {
              Toast.makeText(MainActivity.this, "Use YYYY-MM-DD and HH:MM",
                  Toast.LENGTH_LONG).show();
              // The engine has not been told anything yet, so if it still asks for the dialog,
              // render() builds a new one, prefilled from the clock rather than the rejected text.
              render();   // the dialog is already gone, put it back
              return;
            }
            final Calendar c = Calendar.getInstance();
            // clear() zeroes every field, milliseconds included, before the typed values are set.
            c.clear();
            // A typed month of 3 becomes 2, because Calendar months count from zero. The Calendar
            // is lenient by default, so a field out of range, such as minute 75, rolls into the
            // next hour instead of failing.
            c.set(Integer.parseInt(dt.group(1)), Integer.parseInt(dt.group(2)) - 1,
                Integer.parseInt(dt.group(3)), Integer.parseInt(tm.group(1)),
                Integer.parseInt(tm.group(2)), 0);
            engine.setDate(c.getTimeInMillis());
          }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int which) {
            // Cancel and the back-button cancel both report the same cancel to the engine.
            dateDialog = null;
            engine.cancelDate();
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface d) {
            dateDialog = null;
            engine.cancelDate();
          }
        })
        .create();
    // The field is set before show(), so a render during showing sees the dialog as open.
    dateDialog.show();
  }

  /**
   * Walks rowsBox, then the first HorizontalScrollView, then its LinearLayout, to the first
   * button. It returns null when there are no rows or the first row is empty, even if later rows
   * have buttons.
   */
  private View firstButton() {
    if (rowsBox.getChildCount() == 0) return null;
    View first = rowsBox.getChildAt(0);
    if (first instanceof ViewGroup && ((ViewGroup) first).getChildCount() != 0) {
      ViewGroup scroll = (ViewGroup) first;
      View child = scroll.getChildAt(0);
      if (child instanceof ViewGroup
          && ((ViewGroup) child).getChildCount() != 0)
        return ((ViewGroup) child).getChildAt(0);
    }
    return null;
  }

  /**
   * A dialog for typing a master screen's address that stays open until the engine accepts one,
   * showing an error line after each refusal.
   */
  private void showSyncIpDialog(String currentIp) {
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    form.setPadding(px(24), px(12), px(24), px(12));
    // Start from this screen's subnet.
    final String subnet = currentIp.contains(".")
        ? currentIp.substring(0, currentIp.lastIndexOf('.') + 1) : "";
    final EditText ip = field(form,
        "IP address of the master screen (its panel shows it on the green sync line)",
        subnet);
    // Text input, so a dot can be typed.
    ip.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_VARIATION_URI
        | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    // Makes the keyboard offer Done, which the editor listener below treats as Follow.
    ip.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
    // Places the cursor after the prefilled subnet.
    ip.setSelection(ip.getText().length());   // cursor after the prefilled subnet

    // Shown only when the engine refuses the typed address.
    final TextView failure = text("Type the IP address of the master screen,"
        + " like 192.168.1.20", 15f, RED, false);
    // Starts hidden; nothing here hides it again once a refused address has shown it.
    failure.setPadding(0, px(6), 0, 0);
    failure.setVisibility(View.GONE);
    form.addView(failure);

    // Built before it is shown so Follow can be told not to close it on a refused address.
    final AlertDialog dialog = new AlertDialog.Builder(this)
        .setTitle("Follow a Sync Master")
        .setView(form)
        .setPositiveButton("Follow", null)
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
          @Override public void onClick(DialogInterface d, int which) {
            syncIpDialog = null;
            engine.cancelSyncIp();
          }
        })
        .setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override public void onCancel(DialogInterface d) {
            syncIpDialog = null;
            engine.cancelSyncIp();
          }
        })
        .create();

    // Shared by the Follow button, Enter and Done. The field is cleared before dismiss(), so
    // render() does not dismiss the same dialog again.
    final Runnable follow = new Runnable() {
      @Override public void run() {
        if (!engine.followMasterAt(ip.getText().toString())) {
          failure.setVisibility(View.VISIBLE);
          return;
        }
        syncIpDialog = null;
        dialog.dismiss();
      }
    };

    // Replace the positive button's listener so the dialog stays open until the engine
    // accepts the address.
    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
      public void onShow(DialogInterface d) {
        // The button exists only after the dialog is shown. A View listener set on it replaces the
        // dialog's own handling, which would otherwise close the dialog on every click.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(new View.OnClickListener() {
          public void onClick(View v) { follow.run(); }
        });
      }
    });
    // Enter and the keyboard's Done action both submit.
    ip.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // A hardware Enter may deliver both down and up here, while a soft keyboard action comes
        // with a null event and is handled by the Done branch.
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
        if (enter) {
          // Act once, on the key-down; the key-up is consumed as well.
          if (event.getAction() == KeyEvent.ACTION_DOWN) follow.run();
          return true;
        }
        // The soft keyboard's Done submits once.
        if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
          follow.run();
          return true;
        }
        return false;
      }
    });
    // Assigned before show() so render() sees the dialog as open while it appears.
    syncIpDialog = dialog;
    dialog.show();
  }

  /**
   * Adds a grey caption and a single-line input to the form and returns the input for reading
   * later.
   */
  private EditText field(LinearLayout form, String label, String value) {
    TextView caption = text(label, 15f, 0xFFBBBBBB, false);
    caption.setPadding(0, px(8), 0, 0);
    form.addView(caption);
    EditText input = new EditText(this);
    input.setSingleLine(true);
    input.setText(value);
    input.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20f * scale);
    form.addView(input);
    return input;
  }

  // Construction

  private View buildRoot() {
    // Children of a FrameLayout are drawn in the order added, so the stack from the bottom up is
    // media, tap layer, notice, badge, pairing, panel.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(Color.BLACK);
    FrameLayout.LayoutParams fill = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    media = new MediaSurface(this, engine);
    root.addView(media, fill);

    // A transparent layer over the media: tapping it opens the panel.
    View interaction = new View(this);
    interaction.setOnClickListener(new View.OnClickListener() {
      // Tapping anywhere not covered by a clickable layer opens the service panel, the touch
      // equivalent of OK.
      @Override public void onClick(View v) { engine.openPanel(); }
    });
    root.addView(interaction, fill);

    root.addView(buildNotice(), fill);

    badge = text("", 15f, Color.WHITE, true);
    badge.setBackgroundColor(0xB3000000);
    badge.setPadding(px(12), px(6), px(12), px(6));
    FrameLayout.LayoutParams corner = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.END);
    corner.setMargins(0, 0, px(24), px(24));
    // Anchored bottom-right, 24 scaled pixels in from each edge.
    root.addView(badge, corner);

    // Added after the badge, so the full-screen pairing layer covers it.
    root.addView(buildPairing(), fill);
    // Last, so it draws above everything and takes every tap while visible.
    root.addView(buildPanel(), fill);
    return root;
  }

  /**
   * Builds the pairing layer, with two equal halves and the IP label over the bottom-right corner.
   * It keeps pairing, pairCode, pairStatus and pairIp for render().
   */
  private View buildPairing() {
    // The pairing screen is drawn 40% larger than the shared scale.
    final float k = scale * 1.4f;

    // The outer frame fills the screen; the content below takes its left half.
    FrameLayout frame = new FrameLayout(this);
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.HORIZONTAL);
    frame.addView(root, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // Left half: the logo, the code and its instructions over the ambient background.
    FrameLayout panel = new FrameLayout(this);
    panel.setBackgroundColor(0xFF333333);
    panel.addView(new Ambient(this), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    LinearLayout half = new LinearLayout(this);
    half.setOrientation(LinearLayout.VERTICAL);
    half.setGravity(Gravity.CENTER_VERTICAL);
    // At scale 1, k is 1.4, so this padding is 67 px and the logo below is 504x100. The (int)
    // casts truncate rather than round.
    half.setPadding((int) (48 * k), (int) (48 * k), (int) (48 * k), (int) (48 * k));
    panel.addView(half, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.logo_text);
    logo.setScaleType(ImageView.ScaleType.FIT_START);
    logo.setAdjustViewBounds(true);
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
        (int) (360 * k), (int) (72 * k));
    logoParams.bottomMargin = (int) (32 * k);
    half.addView(logo, logoParams);

    // Text sizes here are already in pixels, so textPx is used to avoid scaling by scale a second
    // time.
    half.addView(textPx("Lets Get Your Screen Paired!", 30f * k, Color.WHITE, true));

    TextView codeLabel = textPx("YOUR CODE", 18f * k, Color.WHITE, true);
    codeLabel.setPadding(0, (int) (36 * k), 0, (int) (10 * k));
    half.addView(codeLabel);

    pairCode = textPx("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7", 56f * k, Color.WHITE, true);
    pairCode.setTypeface(codeTypeface());
    // Letter spacing exists only from API 21; older devices show the code unspaced.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) pairCode.setLetterSpacing(0.24f);
    GradientDrawable codeBox = new GradientDrawable();
    codeBox.setColor(0xFF444444);
    codeBox.setCornerRadius(6f * k);
    pairCode.setBackgroundDrawable(codeBox);
    pairCode.setPadding((int) (28 * k), (int) (14 * k), (int) (28 * k), (int) (14 * k));
    half.addView(pairCode, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    // The domain is the one coloured, bold part of the line.
    final String domain = "portal.example";
    SpannableStringBuilder hint = new SpannableStringBuilder(
        "Register Device at portal.example");
    // The span runs from the end of the string back by the domain's length, so the domain must
    // stay the last thing in the hint text.
    final int domainStart = hint.length() - domain.length();
    hint.setSpan(new ForegroundColorSpan(GREEN), domainStart, hint.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    hint.setSpan(new StyleSpan(Typeface.BOLD), domainStart, hint.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    TextView register = textPx("", 18f * k, Color.WHITE, false);
    register.setText(hint);
    register.setPadding(0, (int) (20 * k), 0, 0);
    half.addView(register);

    pairStatus = textPx("", 15f * k, 0xFFBBBBBB, false);
    pairStatus.setPadding(0, (int) (22 * k), 0, 0);
    half.addView(pairStatus);

    // Right half: the sidebar artwork.
    ImageView sidebar = new ImageView(this);
    sidebar.setImageResource(R.drawable.sidebar);
    sidebar.setScaleType(ImageView.ScaleType.CENTER_CROP);

    // Both halves have zero width and weight 1, so each takes exactly half the screen width.
    root.addView(panel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
    root.addView(sidebar, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));

    pairIp = textPx("", 12f * k, Color.BLACK, false);
    pairIp.setBackgroundColor(Color.WHITE);
    pairIp.setPadding(px(6), px(2), px(6), px(2));
    // Added to the outer frame, not to a half, so it sits at the bottom-right of the whole screen,
    // over the sidebar.
    frame.addView(pairIp, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.END));

    pairing = frame;
    return frame;
  }

  /** The font for the pairing code, falling back to bold monospace. */
  private Typeface codeTypeface() {
    // createFromAsset throws a RuntimeException when the asset cannot be loaded, which selects the
    // fallback.
    try {
      return Typeface.createFromAsset(getAssets(), "fonts/AtkinsonHyperlegible-Bold.ttf");
    } catch (RuntimeException fontWouldnt) {
      return Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    }
  }

  /**
   * Sizes are raw pixels, so the system font size setting has no effect.
   */
  private TextView textPx(String message, float px, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(message);
    view.setTextColor(color);
    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, px);
    if (bold) view.setTypeface(Typeface.DEFAULT_BOLD);
    return view;
  }

  /**
   * Builds the full-screen notice layer: a centred column holding the logo, tone mark, title,
   * body, dots and progress, with a footer pinned to the bottom. It keeps the notice* fields that
   * render() fills.
   */
  private View buildNotice() {
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(0xFF1F2023);
    root.addView(new Ambient(this), new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    // The whole message block drifts slowly by a few pixels.
    final int drift = px(18);
    LinearLayout column = new LinearLayout(this);
    column.setOrientation(LinearLayout.VERTICAL);
    column.setGravity(Gravity.CENTER_HORIZONTAL);
    // The column is 1300 design pixels wide at every scale, and its height follows its content.
    root.addView(column, new FrameLayout.LayoutParams(
        (int) (1300 * scale), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.logo_text);
    logo.setAdjustViewBounds(true);
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(
        (int) (340 * scale), (int) (68 * scale));
    logoParams.bottomMargin = px(40);
    column.addView(logo, logoParams);

    noticeMark = new ToneMark(this);
    LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(px(80), px(80));
    markParams.bottomMargin = px(28);
    column.addView(noticeMark, markParams);

    noticeTitle = text("", 46f, Color.WHITE, true);
    noticeTitle.setGravity(Gravity.CENTER);
    column.addView(noticeTitle);

    noticeBody = text("", 25f, 0xFFD0D0D0, false);
    noticeBody.setGravity(Gravity.CENTER);
    noticeBody.setPadding(0, px(18), 0, 0);
    column.addView(noticeBody);

    noticeDots = new Dots(this);
    LinearLayout.LayoutParams dotsParams = new LinearLayout.LayoutParams(px(90), px(30));
    dotsParams.topMargin = px(28);
    column.addView(noticeDots, dotsParams);

    noticeProgress = new ProgressBar(this);
    LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
        (int) (640 * scale), px(12));
    barParams.topMargin = px(32);
    // The custom ProgressBar declared below, not the platform widget.
    column.addView(noticeProgress, barParams);

    noticeProgressText = text("", 18f, 0xFFBBBBBB, false);
    noticeProgressText.setPadding(0, px(10), 0, 0);
    column.addView(noticeProgressText);

    LinearLayout footer = new LinearLayout(this);
    footer.setOrientation(LinearLayout.VERTICAL);
    footer.setGravity(Gravity.CENTER_HORIZONTAL);
    noticeFooter = text("", 18f, 0xFFAAAAAA, false);
    footer.addView(noticeFooter);
    // The footer is pinned to the root, not the column, so it stays still while the column drifts.
    footer.addView(text("Press OK on the remote for options", 14f, 0xFF888888, false));
    FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    footerParams.bottomMargin = px(36);
    root.addView(footer, footerParams);

    // Up to 18 scaled pixels sideways over 41 s and 12 vertically over 29 s. The periods differ,
    // so the two movements combine into a slowly changing path rather than a fixed back-and-forth.
    drift(column, "translationX", drift, 41000);
    drift(column, "translationY", px(12), 29000);

    notice = root;
    return root;
  }

  /**
   * Builds the service panel: a top bar, an optional sync line, the button rows, and a log box
   * that takes the remaining height. It keeps the panel* fields, rowsBox and the log views.
   */
  private View buildPanel() {
    // Covers the whole screen.
    panel = new LinearLayout(this);
    panel.setOrientation(LinearLayout.VERTICAL);
    // Only 0x59, about 35% opaque, so the media stays visible between the darker strips.
    panel.setBackgroundColor(0x59000000);
    panel.setClickable(true);   // never let a tap fall through to the video

    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setBackgroundColor(PANEL_BG);
    bar.setPadding(px(10), px(6), px(10), px(6));

    panelDevice = text("", 22f, Color.WHITE, true);
    bar.addView(panelDevice);
    panelStatus = text("", 22f, Color.WHITE, true);
    panelStatus.setGravity(Gravity.CENTER);
    panelStatus.setSingleLine(true);
    // Weight 1 with zero width lets the status take all space the device ID and warning leave,
    // centred in it.
    bar.addView(panelStatus, new LinearLayout.LayoutParams(
        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
    panelWarn = text("", 18f, Color.WHITE, true);
    panelWarn.setSingleLine(true);
    bar.addView(panelWarn);
    panel.addView(bar);

    panelSync = text("", 15f, GREEN, true);
    panelSync.setSingleLine(true);
    panelSync.setEllipsize(TextUtils.TruncateAt.END);
    panelSync.setBackgroundColor(PANEL_BG);
    panelSync.setPadding(px(10), px(3), px(10), px(3));
    panelSync.setVisibility(View.GONE);
    panel.addView(panelSync, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    rowsBox = new LinearLayout(this);
    rowsBox.setOrientation(LinearLayout.VERTICAL);
    panel.addView(rowsBox);

    // The log box at the bottom: read-only, and never takes focus, so D-pad navigation
    // does not enter it.
    logScroll = new ScrollView(this);
    logScroll.setBackgroundColor(PANEL_BG);
    logScroll.setFocusable(false);
    logScroll.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    logText = text("", 14f, 0xFFE6E6E6, false);
    logText.setTypeface(Typeface.MONOSPACE);
    logText.setPadding(px(10), px(8), px(10), px(8));
    logScroll.addView(logText);
    // Zero height with weight 1 gives the log all vertical space left after the other strips.
    panel.addView(logScroll, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

    TextView hint = text("Back closes this panel.", 14f, 0xFFAAAAAA, false);
    hint.setBackgroundColor(PANEL_BG);
    hint.setPadding(px(10), px(4), px(10), px(4));
    panel.addView(hint, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    return panel;
  }

  // Decorations

  /** Three faint coloured circles behind the pairing screen and the notice. */
  private final class Ambient extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    Ambient(Context context) { super(context); }

    /**
     * Positions are fractions of the view size, so the circles keep their places on any screen
     * shape; the radii follow scale.
     */
    @Override protected void onDraw(Canvas canvas) {
      int w = getWidth();
      int h = getHeight();
      // setColor also sets alpha, from the colour's own 0xFF, so each alpha must be set after its
      // colour.
      paint.setColor(GREEN); paint.setAlpha(34);
      canvas.drawCircle(w * 0.12f, h * 0.18f, 520f * scale, paint);
      paint.setColor(ORANGE); paint.setAlpha(26);
      canvas.drawCircle(w * 0.92f, h * 0.92f, 420f * scale, paint);
      paint.setColor(Color.WHITE); paint.setAlpha(9);
      canvas.drawCircle(w * 0.6f, h * 0.02f, 300f * scale, paint);
    }
  }

  /** Three dots, each one fading in turn. Kept off the screen while progress has a number. */
  private final class Dots extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Runs from 0 to 3; dot i is brightest when phase is i + 0.5.
     */
    private float phase;
    private final int[] colors = { GREEN, ORANGE, Color.WHITE };
    private final ValueAnimator anim = ValueAnimator.ofFloat(0f, 3f);

    Dots(Context context) {
      super(context);
      // Runs from construction until the view leaves its window, which the activity's views do
      // only when it is destroyed, and redraws the view on each frame.
      anim.setDuration(1200);
      anim.setRepeatCount(ValueAnimator.INFINITE);
      anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator a) {
          phase = (Float) a.getAnimatedValue();
          invalidate();
        }
      });
      anim.start();
    }

    @Override protected void onDetachedFromWindow() {
      super.onDetachedFromWindow();
      anim.cancel();
    }

    @Override protected void onDraw(Canvas canvas) {
      float radius = getHeight() / 4f;
      float slot = getWidth() / 3f;
      for (int i = 0; i < 3; i++) {
        // At phase 0.5 dot 0 is 0 away and gets alpha 255; dot 1 is 1 away, giving 0.4, or 102;
        // dot 2 is 2 away, where 1 - 1.2 is below the 0.35 floor, so it gets 89.
        float distance = Math.abs(phase - i - 0.5f);
        paint.setColor(colors[i]);
        int alpha = (int) (255 * Math.max(0.35f, 1f - distance * 0.6f));
        paint.setAlpha(alpha);
        canvas.drawCircle(slot * i + slot / 2, getHeight() / 2f, radius, paint);
      }
    }
  }

  /**
   * The notice mark: a stroked ring with a filled dot in its centre, drawn in the
   * notice's tone colour.
   */
  private final class ToneMark extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = GREEN;
    ToneMark(Context context) { super(context); }

    /**
     * render() calls this on every pass, so the view is invalidated only when the colour actually
     * changes.
     */
    void setColor(int c) {
      if (c == color) return;
      color = c;
      invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
      // In an 80-pixel view the radius is 40, so the ring is drawn at 36 with a 3.2 stroke and
      // stays inside the bounds, and the centre dot is 11.2.
      final float radius = Math.min(getWidth(), getHeight()) / 2f;
      paint.setColor(color);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(radius * 0.08f);
      canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.9f, paint);
      paint.setStyle(Paint.Style.FILL);
      canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius * 0.28f, paint);
    }
  }

  /** A thin bar that fills from the left against a dark track. */
  private final class ProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fraction;
    ProgressBar(Context context) { super(context); }

    void setFraction(float value) {
      // Values are clamped, so 1.3 draws a full bar and -0.2 an empty one.
      fraction = Math.max(0f, Math.min(1f, value));
      invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
      final float h = getHeight();
      paint.setColor(0xFF444444);
      // The full track is drawn first, then the green fill over it from the left, up to fraction
      // of the width.
      canvas.drawRect(0, 0, getWidth(), h, paint);
      paint.setColor(GREEN);
      canvas.drawRect(0, 0, getWidth() * fraction, h, paint);
    }
  }

  // Small helpers

  private int px(float dp) { return Math.round(dp * scale); }

  /**
   * Sizes are design pixels at 1920x1080; px() rounds dp times scale, so px(18) is 12 at scale
   * 0.667.
   */
  private TextView text(String message, float size, int color, boolean bold) {
    return textPx(message, size * scale, color, bold);
  }

  private static void drift(View view, String property, float amount, long ms) {
    // Swings the property from -amount to +amount and back, until the view leaves its window
    // when the activity is destroyed.
    final ObjectAnimator anim = ObjectAnimator.ofFloat(view, property, -amount, amount);
    anim.setDuration(ms);
    anim.setRepeatCount(ValueAnimator.INFINITE);
    anim.setRepeatMode(ValueAnimator.REVERSE);
    anim.start();
    view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) {}
      @Override public void onViewDetachedFromWindow(View v) { anim.cancel(); }
    });
  }

  private void hideSystemBars() {
    // Low profile and hidden navigation are the only flags before API 16. Sticky immersive from
    // API 19 lets swiped-in bars hide again on their own.
    int flags = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      flags |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }
    // Called on every resume and focus gain, because the system can clear these flags when the
    // user brings the bars back.
    getWindow().getDecorView().setSystemUiVisibility(flags);
  }

  /** Passes connectivity changes on to the engine. */
  private final class NetReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      // Every connectivity broadcast passes the current online state straight to the engine.
      engine.onConnectivity(Device.isOnline(context));
    }
  }
}
