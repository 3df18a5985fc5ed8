/*
 * What the player asks of the device it runs on: the network, the system's version, the overlay
 * permission, other apps and settings screens, and relaunching itself. Every method is static and
 * answers from the platform at the moment it is called.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.provider.Settings;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** The device: network state, versions, permissions and launching. */
final class Device {
  private Device() {}

  static boolean isOnline(Context context) {
    final NetworkInfo info = activeNetwork(context);
    return info != null && info.isConnected();
  }

  /** The kind of the active network, such as "WIFI" or "ETHERNET", or "no network". */
  static String networkKind(Context context) {
    final NetworkInfo info = activeNetwork(context);
    return info == null ? "no network" : info.getTypeName();
  }

  private static NetworkInfo activeNetwork(Context context) {
    final ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    return cm == null ? null : cm.getActiveNetworkInfo();
  }

  /** This screen's IPv4 address, "" when it has none. */
  static String ipAddress() {
    try {
      for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!nif.isUp() || nif.isLoopback()) continue;
        for (InetAddress address : Collections.list(nif.getInetAddresses())) {
          if (address instanceof Inet4Address) return address.getHostAddress();
        }
      }
    } catch (SocketException | RuntimeException e) {
      // No interfaces can be listed, which counts as no address.
    }
    return "";
  }

  static String osVersion() {
    return Build.VERSION.RELEASE;
  }

  static String build() {
    return Build.DISPLAY;
  }

  /** Whether "display over other apps" is allowed, or null where the platform can't say. */
  static Boolean canDrawOverlays(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return null;
    return Settings.canDrawOverlays(context);
  }

  /** Launches the player again a moment from now and ends this process. */
  static void restartApp(Context context) {
    final Intent intent = new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    final PendingIntent relaunch = PendingIntent.getActivity(context, 0, intent,
        PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, relaunch);
    Process.killProcess(Process.myPid());
  }

  static void openUrl(Activity activity, String url) {
    start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
  }

  static void openSystemSettings(Activity activity) {
    start(activity, new Intent(Settings.ACTION_SETTINGS));
  }

  /** Opens the overlay permission screen; returns "" or the problem to log. */
  static String openOverlaySettings(Activity activity) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return "Display over other apps is not a setting on this Android version";
    }
    final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:" + activity.getPackageName()));
    return start(activity, intent) ? "" : "Could not open the Display over other apps settings";
  }

  /** The app if it is installed, else its store page; false when nothing started. */
  static boolean openPackage(Activity activity, String pkg, String marketUri) {
    Intent launch = activity.getPackageManager().getLaunchIntentForPackage(pkg);
    if (launch == null) launch = activity.getPackageManager().getLeanbackLaunchIntentForPackage(pkg);
    if (launch != null && start(activity, launch)) return true;
    return start(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri)));
  }

  private static boolean start(Activity activity, Intent intent) {
    try {
      activity.startActivity(intent);
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      return false;
    }
  }
}
