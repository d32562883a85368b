package com.calralio.dockneighbor;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins must be registered before super.onCreate builds the bridge, or the plugin is unknown
    // to JS.
    registerPlugin(BackgroundLocationPlugin.class);
    super.onCreate(savedInstanceState);
    showOverLockForAnchorAlarm(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    // An alarm intent can reach an already running activity here instead of through onCreate.
    super.onNewIntent(intent);
    showOverLockForAnchorAlarm(intent);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Clear the over-lock flags once the activity is no longer visible.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(false);
      setTurnScreenOn(false);
    }
  }

  // Only an intent carrying the anchor-alarm marker extra shows the app over the lock screen and
  // turns the screen on; a normal launch never does.
  private void showOverLockForAnchorAlarm(Intent intent) {
    if (intent != null
        && intent.getBooleanExtra(AnchorAlarm.EXTRA_ANCHOR_ALARM, false)
        && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    }
  }
}
