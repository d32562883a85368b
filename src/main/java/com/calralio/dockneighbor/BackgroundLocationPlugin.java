/*
 * Bridges JavaScript calls to the native GPS service and anchor alarm. start registers a receiver
 * that turns ACTION_LOCATION broadcasts into `location` events, then launches AnchorWatchService
 * in the foreground with options from the call. stop clears the cloud-report and alarm config,
 * stops the service and drops the receiver. The configure methods copy call data into static
 * config held by AnchorWatchService and AnchorAlarm, with num() supplying fallbacks for absent
 * values. The pause and resume hooks pass alarm ownership between the app and the native
 * evaluator, and resume sends `anchorAlarmHandover` when the anchor is dragging.
 */
package com.calralio.dockneighbor;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
  name = "BackgroundLocation",
  permissions = {
    @Permission(alias = "notifications", strings = { Manifest.permission.POST_NOTIFICATIONS })
  }
)
public class BackgroundLocationPlugin extends Plugin {

  // Created only while null and reset only by stop(), so a repeated start() reuses the registered
  // receiver instead of registering a second one.
  private BroadcastReceiver receiver;
  // Tracks only this plugin's own start/stop calls, not whether the service process is alive;
  // checkPermissions reports it as is.
  private boolean running = false;

  @PluginMethod
  public void start(PluginCall call) {
    // Without fine location the service's GPS request throws SecurityException and the service
    // stops itself, so the call is rejected before anything is registered or started.
    if (!hasFineLocation()) {
      call.reject("Location access is denied for this app");
      return;
    }

    if (receiver == null) {
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          JSObject detail = new JSObject();
          detail.put("lat", intent.getDoubleExtra("lat", 0));
          detail.put("lon", intent.getDoubleExtra("lon", 0));
          detail.put("acc", intent.getDoubleExtra("acc", 0));
          detail.put("at", intent.getDoubleExtra("at", 0));
          notifyListeners("location", detail);
        }
      };
      IntentFilter filter = new IntentFilter(AnchorWatchService.ACTION_LOCATION);
      // On Android 13+ the receiver is registered as not exported, so it takes no broadcasts from
      // other apps; the service also targets its broadcasts at this package.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        getContext().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
      } else {
        getContext().registerReceiver(receiver, filter);
      }
    }

    // These extras are read back in onStartCommand and feed the forward gate. With no options the
    // gate uses 5 m and 60000 ms.
    Intent intent = new Intent(getContext(), AnchorWatchService.class);
    intent.putExtra(AnchorWatchService.EXTRA_TITLE,
        call.getString("title", "Anchor watch running"));
    intent.putExtra(AnchorWatchService.EXTRA_TEXT,
        call.getString("text", "Watching your position with the screen off."));
    intent.putExtra(AnchorWatchService.EXTRA_MIN_DISTANCE_M,
        num(call, "minDistanceM", 5.0));
    intent.putExtra(AnchorWatchService.EXTRA_HEARTBEAT_MS,
        num(call, "heartbeatMs", 60000.0));
    // The service calls startForeground at the top of onStartCommand, which a foreground-service
    // start requires soon after launch.
    ContextCompat.startForegroundService(getContext(), intent);

    running = true;
    JSObject out = new JSObject();
    out.put("started", true);
    out.put("authorization", "always");
    call.resolve(out);
  }

  /** Configure the cloud-report sender. An empty or missing `url` clears it. */
  @PluginMethod
  public void configureCloudReport(PluginCall call) {
    // The empty-string default makes a missing `url` take the same clearing path as an empty one.
    String url = call.getString("url", "");
    JSObject out = new JSObject();
    if (url == null || url.isEmpty()) {
      AnchorWatchService.clearCloudReport(getContext());
      out.put("configured", false);
      call.resolve(out);
      return;
    }
    // The seed only takes effect when all three values are numbers and seedAt is newer than the
    // last report. num() returns null for a missing key, so a partial seed leaves the throttle
    // origin unchanged.
    AnchorWatchService.setCloudReport(getContext(),
        new AnchorWatchService.CloudReport(url,
            num(call, "moveM", 25.0),
            num(call, "minMs", 30000.0),
            num(call, "heartbeatMs", 120000.0)),
        num(call, "seedLat", null), num(call, "seedLon", null),
        num(call, "seedAt", null));
    out.put("configured", true);
    call.resolve(out);
  }

  // ── native anchor-alarm evaluator ────────────────────────────────────────

  @Override
  public void load() {
    // The result of onAppVisible is ignored here; only handleOnResume turns it into a handover
    // event.
    AnchorAlarm.onAppVisible();
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // Foreground again: if the native alarm reports a dragging anchor, hand it over to JS.
    if (AnchorAlarm.onAppVisible()) {
      JSObject out = new JSObject();
      out.put("armedTs", AnchorAlarm.armedTs());
      out.put("dragging", true);
      notifyListeners("anchorAlarmHandover", out);
    }
  }

  @Override
  protected void handleOnPause() {
    super.handleOnPause();
    // App hidden: let the native evaluator take over.
    AnchorAlarm.onAppHidden(getContext());
  }

  @Override
  protected void handleOnDestroy() {
    super.handleOnDestroy();
    // The service may run on without stop(); the receiver goes with this plugin's context.
    if (receiver != null) getContext().unregisterReceiver(receiver);
  }

  /**
   * Install (or clear, when armedTs<=0 or the anchor point/radius is missing) the native
   * anchor-alarm config.
   */
  @PluginMethod
  public void configureAnchorAlarm(PluginCall call) {
    double armedTs = num(call, "armedTs", 0.0);
    Double la = num(call, "lat", null), lo = num(call, "lon", null), r = num(call, "radiusM", null);
    JSObject out = new JSObject();
    // Any one missing anchor value, or armedTs of 0 or less, clears the native alarm rather than
    // installing a partial config.
    if (armedTs <= 0 || la == null || lo == null || r == null) {
      AnchorAlarm.clear(getContext());
      out.put("configured", false);
      call.resolve(out);
      return;
    }
    // A missing warning radius falls back to 0.
    double wr = num(call, "warnRadiusM", 0.0);
    // repeatSec is clamped to be non-negative, so -5 becomes 0. Text defaults keep their {d}, {r}
    // and {w} placeholders for AnchorAlarm to fill.
    AnchorAlarm.configure(getContext(), new AnchorAlarm.Config(
        new AnchorDecision.Config(la, lo, r, wr),
        armedTs, Math.max(0, num(call, "repeatSec", 0.0)),
        num(call, "muteUntil", 0.0), num(call, "warnMuteUntil", 0.0), num(call, "feedMuteUntil", 0.0),
        call.getString("dragTitle", "ANCHOR DRAGGING"),
        call.getString("dragBody", "Vessel is {d} m from the anchor point — outside the {r} m swing radius."),
        call.getString("warnTitle", "ANCHOR WARNING"),
        call.getString("warnBody", "Vessel is {d} m out — past the {w} m warning ring (alarm at {r} m)."),
        num(call, "feedStaleMs", 300000.0),
        call.getString("feedLostTitle", "Anchor watch: GPS feed lost"),
        call.getString("feedLostBody",
            "No position fix in over 5 minutes — the anchor alarm cannot see the vessel move. Check the GPS source.")));
    out.put("configured", true);
    call.resolve(out);
  }

  @PluginMethod
  public void anchorAlarmStatus(PluginCall call) {
    JSObject out = new JSObject();
    out.put("armedTs", AnchorAlarm.armedTs());
    out.put("dragging", AnchorAlarm.dragging());
    out.put("raised", AnchorAlarm.raised());
    out.put("nativeOwns", AnchorAlarm.nativeOwns(getContext()));
    out.put("feedLost", AnchorAlarm.feedLost());
    out.put("feedLostRaised", AnchorAlarm.feedLostRaised());
    call.resolve(out);
  }

  /** Marks the feed-lost warning as delivered by the app. */
  @PluginMethod
  public void anchorFeedLostWarned(PluginCall call) {
    JSObject out = new JSObject();
    out.put("marked", AnchorAlarm.markFeedLostWarned());
    call.resolve(out);
  }

  /** Reads the anchor-alarm notification permission state, optionally prompting for it first. */
  @PluginMethod
  public void anchorAlarmPermission(PluginCall call) {
    // getBoolean may return null; Boolean.TRUE.equals treats both null and false as no prompt.
    boolean prompt = Boolean.TRUE.equals(call.getBoolean("prompt", false));
    if (prompt && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && getPermissionState("notifications") != PermissionState.GRANTED) {
      // POST_NOTIFICATIONS is a runtime permission only on Android 13+; older versions have nothing to ask.
      requestPermissionForAlias("notifications", call, "anchorAlarmPermissionAnswered");
      return;
    }
    resolveAlarmPermission(call);
  }

  @PermissionCallback
  private void anchorAlarmPermissionAnswered(PluginCall call) {
    resolveAlarmPermission(call);
  }

  private void resolveAlarmPermission(PluginCall call) {
    // Create the alarm channels before reporting back.
    AnchorAlarm.createChannels(getContext());
    // Stays true below Android 13, where posting notifications needs no runtime grant.
    boolean granted = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      granted = ContextCompat.checkSelfPermission(getContext(),
          Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
    boolean canWake = AnchorAlarm.canWake(getContext());
    JSObject out = new JSObject();
    out.put("display", granted ? "granted" : "denied");
    // `sound` mirrors canWake, while `critical` and `timeSensitive` are always false in this
    // implementation.
    out.put("sound", canWake);
    out.put("critical", false);
    out.put("timeSensitive", false);
    out.put("canWake", canWake);
    out.put("fullScreen", AnchorAlarm.canFullScreen(getContext()));
    call.resolve(out);
  }

  @PluginMethod
  public void stop(PluginCall call) {
    // Clearing the cloud report also wipes its prefs and marks them loaded, so a later service
    // start in this process does not resume reporting from disk.
    AnchorWatchService.clearCloudReport(getContext());
    AnchorAlarm.clear(getContext());
    getContext().stopService(new Intent(getContext(), AnchorWatchService.class));
    if (receiver != null) {
      // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
      // ignore it so stop() always resolves.
      try { getContext().unregisterReceiver(receiver); } catch (IllegalArgumentException ignored) { }
      receiver = null;
    }
    // Set after the stop steps, so checkPermissions reports false once stop() has resolved.
    running = false;
    JSObject out = new JSObject();
    out.put("stopped", true);
    call.resolve(out);
  }

  @Override
  @PluginMethod
  public void checkPermissions(PluginCall call) {
    JSObject out = new JSObject();
    out.put("authorization", hasFineLocation() ? "always" : "denied");
    out.put("running", running);
    call.resolve(out);
  }

  // Only JSON numbers count. A string such as "10" for minDistanceM falls back to 5.0. The boxed
  // Double lets optional keys return null; callers that unbox into a double pass a non-null
  // fallback.
  private static Double num(PluginCall call, String key, Double fallback) {
    Object v = call.getData().opt(key);
    return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : fallback;
  }

  // Checked by both start and checkPermissions; background-location permission is not queried.
  private boolean hasFineLocation() {
    return ContextCompat.checkSelfPermission(getContext(),
        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
  }
}
