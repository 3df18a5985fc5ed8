/*
 * Starts the player when the device has booted. Android only lets it open the screen from here
 * when "display over other apps" is allowed, which the panel's overlay button asks for.
 */
package uk.co.jalmevik.bdigitalplayer.legacy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Opens MainActivity on BOOT_COMPLETED. */
public final class BootReceiver extends BroadcastReceiver {
  @Override public void onReceive(Context context, Intent intent) {
    if (!Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) return;
    context.startActivity(new Intent(context, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }
}
