/*
 * Holds the player's timing and check settings, starting from built-in defaults. load lays stored
 * values over those defaults, and save writes every field back under one key. applySetv parses a
 * single "Name:value[:value]" command and changes fields in memory only, so a caller must call
 * save afterwards for the change to last. Each value is checked for range before any field
 * changes.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.view.KeyEvent;

import org.json.JSONException;
import org.json.JSONObject;

/** The player's settings, kept under "settings" in the key-value store. */
final class Settings {
  int stopVal = 1;
  int goVal = 1;
  int okVal = KeyEvent.KEYCODE_DPAD_CENTER;
  int backVal = KeyEvent.KEYCODE_BACK;
  double checkVal = 0.5;
  /**
   * Has no literal default; load fills it from the hardware serial.
   */
  int checkWhen;
  int restartHour = 4;
  int restartMin = 0;
  int failVal = 30;
  String engine = "System Player";

  static Settings load(Store.Kv kv, String hardwareSerial) {
    final Settings s = new Settings();
    // The serial-based second is set before the store is read, so a stored checkWhen replaces it.
    s.checkWhen = staggerSecond(hardwareSerial);
    JSONObject o = kv.getObject("settings");
    if (o != null) {
      // Each optInt keeps the current default when the key is missing or not a number.
      s.stopVal = o.optInt("stopVal", s.stopVal);
      s.goVal = o.optInt("goVal", s.goVal);
      s.okVal = o.optInt("okVal", s.okVal);
      s.backVal = o.optInt("backVal", s.backVal);
      s.checkVal = o.optDouble("checkVal", s.checkVal);
      s.checkWhen = o.optInt("checkWhen", s.checkWhen);
      s.restartHour = o.optInt("restartHour", s.restartHour);
      s.restartMin = o.optInt("restartMin", s.restartMin);
      s.failVal = o.optInt("failVal", s.failVal);
    }
    /* the stored engine is not read; this player always uses the system player */
    s.engine = "System Player";
    return s;
  }

  void save(Store.Kv kv) {
    try {
      JSONObject o = new JSONObject();
      o.put("stopVal", stopVal);
      o.put("goVal", goVal);
      o.put("okVal", okVal);
      o.put("backVal", backVal);
      o.put("checkVal", checkVal);
      o.put("checkWhen", checkWhen);
      o.put("restartHour", restartHour);
      o.put("restartMin", restartMin);
      o.put("failVal", failVal);
      o.put("engine", engine);
      kv.set("settings", o);
    } catch (JSONException e) {
      // org.json's put refuses NaN and infinite doubles, and that checked exception is turned into
      // an unchecked one here.
      throw new IllegalStateException(e);
    }
  }

  /** checkVal, in minutes, as a count of half-minutes, at least one */
  int checkEvery() {
    // For example, 0.5 minutes gives 1, 2.3 gives round(4.6) = 5, and 0.2 gives round(0.4) = 0,
    // which is raised to 1.
    return Math.max(1, (int) Math.round(checkVal * 2));
  }

  /**
   * A second past the minute taken from the last two characters of the serial, so that players do
   * not all check at the same moment. 3 when the serial is too short or the result is 0.
   */
  static int staggerSecond(String serial) {
    if (serial.length() < 2) return 3;
    // The two character codes are summed and reduced mod 30, giving 0 to 29. For example, "AB"
    // gives (65 + 66) % 30 = 11.
    final int pair = (serial.charAt(serial.length() - 2) + serial.charAt(serial.length() - 1)) % 30;
    // A result of 0 is replaced, so the second is always between 1 and 29.
    return pair == 0 ? 3 : pair;
  }

  /**
   * Applies one colon-separated setting command.
   *
   * @return the message describing what was set, or null when nothing took
   */
  String applySetv(String command) {
    // The -1 limit keeps trailing empty parts, so "CheckWhen:" yields an empty value, which toNum
    // rejects, rather than no value.
    final String[] parts = command.split(":", -1);
    switch (parts[0]) {
      case "IsRoot":
        return "Super user access is not used by BDigital 3, setting ignored";
      case "RestartTime":
        {
          // "RestartTime:4:30" gives 4 and 30, and "RestartTime:5" gives 5:00. Fractions are
          // truncated, so "4.9" counts as 4.
          final Integer h = toInt(at(parts, 1)), parsedMin = toInt(at(parts, 2));
          /* a missing minute means on the hour */
          final int m = parsedMin != null ? parsedMin : 0;
          // Any value out of range leaves both fields as they were.
          if (h == null || h < 0 || h > 23 || m < 0 || m > 59) return null;
          restartHour = h;
          restartMin = m;
          return "RestartTime has been set to "
              + h
              + ":"
              + m
              + ", setting has been saved";
        }
      case "CheckVal":
        {
          final Double minutes = toNum(at(parts, 1));
          // Zero and negative intervals are refused; fractional minutes are kept.
          if (minutes == null || minutes <= 0) return null;
          checkVal = minutes;
          return "CheckVal minute has been set to " + Clock.num(minutes) + ", setting has been saved";
        }
      case "CheckWhen":
        {
          final Integer s = toInt(at(parts, 1));
          if (s == null || s < 0 || s > 59) return null;
          checkWhen = s;
          return "CheckWhen second has been set to " + s + ", setting has been saved";
        }
      case "StopVal":
      case "GoVal":
      case "OkVal":
      case "FailVal":
      case "BackVal":
        {
          final Integer v = toInt(at(parts, 1));
          if (v == null || v < 0) return null;
          // The outer case list leaves FailVal as the only name that reaches default.
          switch (parts[0]) {
            case "GoVal":
              goVal = v;
              break;
            case "StopVal":
              stopVal = v;
              break;
            case "OkVal":
              okVal = v;
              break;
            case "BackVal":
              backVal = v;
              break;
            default:
              failVal = v;
          }
          return parts[0] + " has been set to " + v + ", setting has been saved";
        }
      default:
        return null;
    }
  }

  private static String at(String[] parts, int i) {
    // A missing part becomes null, which toNum treats as no number.
    return i < parts.length ? parts[i] : null;
  }

  /** a finite number, or null when the text is missing, blank or not one */
  private static Double toNum(String s) {
    if (s == null || s.trim().isEmpty()) return null;
    try {
      final double d = Double.parseDouble(s.trim());
      return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private static Integer toInt(String s) {
    final Double d = toNum(s);
    // The cast truncates toward zero and clamps huge values to the int range, so "-0.5" becomes 0
    // and passes a non-negative check.
    return d == null ? null : (int) (double) d;
  }
}
