package com.calralio.dockneighbor;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Foreground GPS location service with two destinations.
 *
 * 1) In-app: every fix that passes {@link AnchorDecision.Feed#shouldForward} is sent as an
 *    `ACTION_LOCATION` broadcast (relayed by the plugin as the `location` event) and fed to
 *    {@link AnchorAlarm#onFix}.
 *
 * 2) Cloud-report: when the JS layer configures an endpoint (via the `configureCloudReport`
 *    plugin call), forwarded fixes are additionally throttled by {@link #claimReport} and sent
 *    to that endpoint as a GET request.
 *
 * Uses the platform LocationManager (GPS provider only).
 */
public class AnchorWatchService extends Service implements LocationListener {

  /**
   * Any change here must also be made in the plugin's IntentFilter, or fixes stop reaching the
   * app.
   */
  public static final String ACTION_LOCATION = "com.calralio.dockneighbor.LOCATION";
  public static final String CHANNEL_ID = "anchor_watch";

  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_TEXT = "text";
  public static final String EXTRA_MIN_DISTANCE_M = "minDistanceM";
  public static final String EXTRA_HEARTBEAT_MS = "heartbeatMs";

  /** Cloud-report endpoint config, set by the JS layer via the plugin. */
  public static final class CloudReport {
    final String url;
    final double moveM;
    final double minMs;
    final double heartbeatMs;
    public CloudReport(String url, double moveM, double minMs, double heartbeatMs) {
      this.url = url; this.moveM = moveM; this.minMs = minMs; this.heartbeatMs = heartbeatMs;
    }
  }

  private static CloudReport cloudReport = null;

  // SharedPreferences copy of the current cloud-report config, so a restarted process can
  // restore it in currentCloudReport() without a call from the JS layer.
  private static final String PREFS = "anchor_cloud_report";

  /** Store a fresh cloud-report config and persist it. When a complete seed newer than the last
   *  report is given, it becomes the origin for the report throttle. */
  public static void setCloudReport(Context context, CloudReport cr,
      Double seedLat, Double seedLon, Double seedAt) {
    synchronized (LOCK) {
      cloudReport = cr;
      // An explicit config settles the lazy load from prefs too.
      cloudReportLoaded = true;
      // A seed is used only when all three parts are present and it is newer than the last report,
      // so the throttle origin never moves back in time.
      if (seedLat != null && seedLon != null && seedAt != null
          && seedAt > lastAt) {
        lastLat = seedLat; lastLon = seedLon; lastAt = seedAt;
      }
      // Values are stored as floats, so a reload gives back narrowed numbers. The defaults 25,
      // 30000 and 120000 survive exactly.
      context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
          .putString("url", cr.url)
          .putFloat("moveM", (float) cr.moveM)
          .putFloat("minMs", (float) cr.minMs)
          .putFloat("heartbeatMs", (float) cr.heartbeatMs)
          .apply();
    }
  }

  public static void clearCloudReport(Context context) {
    synchronized (LOCK) {
      cloudReport = null;
      cloudReportLoaded = true;  // a cleared config must not be reloaded from disk
      // With lastAt at 0, claimReport reports the first fix after any later configuration.
      lastAt = 0;
      context.getSharedPreferences(PREFS, MODE_PRIVATE).edit().clear().apply();
    }
  }

  // Set once the persisted config has been loaded (or a config was set/cleared), so the prefs are
  // read at most once per process.
  private static boolean cloudReportLoaded = false;

  /** The current cloud-report config, loaded lazily from the persisted prefs on first need. */
  private static CloudReport currentCloudReport(Context context) {
    synchronized (LOCK) {
    if (!cloudReportLoaded) {
      SharedPreferences p = context.getSharedPreferences(PREFS, MODE_PRIVATE);
      // A missing or empty url loads as "no config". The fallbacks here match the plugin's
      // defaults for moveM, minMs and heartbeatMs.
      String url = p.getString("url", "");
      cloudReport = (url == null || url.isEmpty()) ? null
          : new CloudReport(url, p.getFloat("moveM", 25f), p.getFloat("minMs", 30000f),
              p.getFloat("heartbeatMs", 120000f));
      cloudReportLoaded = true;
    }
    return cloudReport;
    }
  }

  // Minimum time between GPS updates requested from the LocationManager.
  private static final long MIN_INTERVAL_MS = 10_000L;

  /** Position and time of the last fix that passed the forward gate. */
  private double lastFwdLat = 0, lastFwdLon = 0, lastFwdAt = 0;

  private LocationManager locationManager;
  private double minDistanceM = 5;
  private double heartbeatMs = 60_000;

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String title = intent != null && intent.getStringExtra(EXTRA_TITLE) != null
        ? intent.getStringExtra(EXTRA_TITLE) : "Anchor watch running";
    String text = intent != null && intent.getStringExtra(EXTRA_TEXT) != null
        ? intent.getStringExtra(EXTRA_TEXT) : "Watching your position with the screen off.";
    if (intent != null) {
      // A missing extra keeps the value from the previous start, not the field initialiser.
      minDistanceM = intent.getDoubleExtra(EXTRA_MIN_DISTANCE_M, minDistanceM);
      heartbeatMs = intent.getDoubleExtra(EXTRA_HEARTBEAT_MS, heartbeatMs);
    }
    // Fresh start: the next fix is always forwarded.
    lastFwdAt = 0;

    createChannel();
    // The channel must exist before the notification is posted on Android 8+. startForeground must
    // also run soon after startForegroundService, or the system stops the app.
    startForeground(1, buildNotification(title, text));
    AnchorAlarm.ensureFeedCheck(this);

    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    try {
      // A distance filter of 0 lets every GPS fix through. All distance and heartbeat filtering
      // happens in shouldForward, and feed liveness sees every fix.
      locationManager.requestLocationUpdates(
          LocationManager.GPS_PROVIDER, MIN_INTERVAL_MS, 0f, this);
    } catch (SecurityException e) {
      // Without location permission the service cannot work. START_NOT_STICKY keeps the system
      // from restarting it just to fail again.
      stopSelf();
      return START_NOT_STICKY;
    }
    return START_STICKY;
  }

  @Override
  public void onDestroy() {
    if (locationManager != null) {
      try { locationManager.removeUpdates(this); } catch (SecurityException ignored) { }
    }
    super.onDestroy();
  }

  @Override
  public void onLocationChanged(@NonNull Location location) {
    // Feed liveness is noted for every delivered fix, before the forward gate.
    AnchorAlarm.noteFeedFix(this, location.getTime());
    // The forward gate uses the device clock at delivery. The fix's own time goes only to the
    // liveness note and the broadcast.
    double at = System.currentTimeMillis();
    if (!AnchorDecision.Feed.shouldForward(lastFwdLat, lastFwdLon, lastFwdAt,
        location.getLatitude(), location.getLongitude(), at, minDistanceM, heartbeatMs)) return;
    // The origin moves only when a fix is forwarded, so slow drift adds up until it crosses
    // minDistanceM.
    lastFwdLat = location.getLatitude(); lastFwdLon = location.getLongitude(); lastFwdAt = at;
    // Optional fire-and-forget cloud report (no-op when not configured or throttled).
    reportToCloud(location);
    // Native anchor-alarm evaluator.
    AnchorAlarm.onFix(this, location);
    // In-app relay: the plugin turns this broadcast into the `location` event.
    Intent i = new Intent(ACTION_LOCATION);
    i.setPackage(getPackageName());   // internal-only — never leak fixes to other apps
    i.putExtra("lat", location.getLatitude());
    i.putExtra("lon", location.getLongitude());
    i.putExtra("acc", (double) location.getAccuracy());
    // "at" is the fix time from the location, not the wall-clock time used by the gates.
    i.putExtra("at", (double) location.getTime());
    sendBroadcast(i);
  }

  /**
   * Sends the fix to the configured cloud-report endpoint when the report throttle allows it.
   */
  private void reportToCloud(Location location) {
    CloudReport cr = currentCloudReport(this);   // lazy-loaded from prefs on first use
    if (cr == null) return;
    double at = System.currentTimeMillis();
    if (!claimReport(location.getLatitude(), location.getLongitude(), at, cr)) return;
    // Locale.US keeps '.' as the decimal mark whatever the device locale. Output looks like
    // "&lat=12.345678&lon=-3.210000". The leading '&' means cr.url must already end inside a query
    // string.
    String extra = String.format(Locale.US, "&lat=%.6f&lon=%.6f", location.getLatitude(), location.getLongitude());
    if (location.hasAccuracy()) extra += "&acc=" + Math.round(location.getAccuracy());
    String url = cr.url + extra;
    // Hold a wake lock across the request so it is not cut off by the device suspending.
    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    PowerManager.WakeLock wl = (pm == null) ? null
        : pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dockneighbor:anchor-cloud-report");
    // The 30 s cap equals the 15 s connect timeout plus the 15 s read timeout, so the lock
    // outlives a request that uses both in full.
    if (wl != null) wl.acquire(30_000);   // hard cap — can never linger
    // Being single-threaded, the executor sends reports one at a time, in the order they were
    // claimed.
    NET.execute(() -> {
      HttpURLConnection c = null;
      try {
        c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("GET");
        c.setConnectTimeout(15000); c.setReadTimeout(15000);
        c.getResponseCode();   // best-effort: fire once, read nothing
      } catch (Exception ignored) {
        // fire-and-forget; failures are silent
      } finally {
        if (c != null) c.disconnect();
        // The timed acquire may already have expired. Releasing a lock that is not held throws,
        // hence the isHeld check.
        if (wl != null && wl.isHeld()) wl.release();
      }
    });
  }

  // Guards the cloud-report config and the report throttle state.
  private static final Object LOCK = new Object();
  private static final ExecutorService NET = Executors.newSingleThreadExecutor();
  private static double lastLat, lastLon, lastAt;   // position/time of the last accepted cloud report

  /**
   * Decides whether a fix is due for a cloud report: the first one always; later ones only once
   * minMs has passed, and then if the vessel moved at least moveM or heartbeatMs has passed.
   * An accepted fix becomes the new origin.
   */
  private static boolean claimReport(double lat, double lon, double at, CloudReport cr) {
    synchronized (LOCK) {
      // The claim and the origin update happen under one lock, so two fixes can never both win the
      // same slot.
      boolean report = lastAt <= 0;   // nothing sent yet: report the first fix
      // Example with moveM 25, minMs 30000 and heartbeatMs 120000: a fix 40 s later and 10 m away
      // is skipped. One 40 s later and 30 m away is sent. One 130 s later is sent even without
      // movement.
      if (!report && (at - lastAt) >= cr.minMs) {
        report = AnchorDecision.distanceM(lastLat, lastLon, lat, lon) >= cr.moveM
            || (at - lastAt) >= cr.heartbeatMs;
      }
      if (report) { lastLat = lat; lastLon = lon; lastAt = at; }
      return report;
    }
  }

  @Nullable
  @Override
  public IBinder onBind(Intent intent) { return null; }

  @Override
  public void onStatusChanged(String provider, int status, Bundle extras) {}

  @Override
  public void onProviderEnabled(@NonNull String provider) {}

  @Override
  public void onProviderDisabled(@NonNull String provider) {}

  private void createChannel() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = getSystemService(NotificationManager.class);
    // An existing channel is left as is, so the user's changes to its settings are kept.
    if (nm.getNotificationChannel(CHANNEL_ID) != null) return;
    NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Anchor watch",
        NotificationManager.IMPORTANCE_LOW);
    ch.setDescription("Shown while the app is watching your position with the screen off.");
    ch.setSound(null, null);
    nm.createNotificationChannel(ch);
  }

  private Notification buildNotification(String title, String text) {
    Intent launch = new Intent(this, MainActivity.class);
    // FLAG_IMMUTABLE is required for PendingIntents on Android 12+. UPDATE_CURRENT reuses request
    // code 0 for every notification.
    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, launch,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle(title)
        .setContentText(text)
        .setSmallIcon(android.R.drawable.ic_menu_compass)
        .setContentIntent(contentIntent)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build();
  }
}
