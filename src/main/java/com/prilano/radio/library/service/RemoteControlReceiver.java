/*
 * Filters broadcasts before anything reaches AudioService. Other actions, a missing or
 * non-KeyEvent extra, and key-up events start nothing.
 */
package com.prilano.radio.library.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.view.KeyEvent;

/**
 * Forwards media-button key presses to AudioService as a start command, with the key event and the
 * two extras that AudioService requires.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
      Parcelable extra = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
      // A missing extra, or one of another type, maps to -1. That matches no KeyEvent action, so
      // the check below drops it.
      int action = extra instanceof KeyEvent ? ((KeyEvent) extra).getAction() : -1;

      // Only ACTION_DOWN passes, so a press followed by its release starts the service once, not
      // twice.
      if (action == KeyEvent.ACTION_DOWN) {
        Intent serviceIntent = new Intent(context, AudioService.class);
        serviceIntent.setAction(intent.getAction());
        // This preference file name is the same one the alarm list reads and writes.
        serviceIntent.putExtra(Intent.EXTRA_KEY_EVENT, extra).putExtra(AudioService.ARGS_SHARED_PREF_NAME, "appSharedPreferences")
                .putExtra(AudioService.ARGS_AKAMAI_LICENSE, context.getString(com.prilano.radio.library.R.string.stream_licence));
        context.startService(serviceIntent);
      }
    }
  }
}
