package com.calralio.dockneighbor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver for the GPS-feed check tick. Hands the tick to {@link AnchorAlarm#onFeedTick} and exits.
 */
public class AnchorFeedCheckReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // Passes the application context so nothing keeps the receiver's short-lived context after
    // onReceive returns.
    AnchorAlarm.onFeedTick(context.getApplicationContext());
  }
}
