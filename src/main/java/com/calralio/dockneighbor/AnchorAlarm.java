package com.calralio.dockneighbor;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

/**
 * Native anchor alarm, evaluated in the service while the app is hidden.
 *
 * The JS layer installs the config through the plugin's `configureAnchorAlarm`. Every forwarded
 * fix is checked against the anchor rings in {@link #onFix}; while the native side owns the alarm
 * (armed and the app not visible) it posts the drag alarm and the warning itself. A feed-check
 * tick ({@link AnchorFeedCheckReceiver}) watches for a GPS feed that has gone quiet.
 *
 * State lives in statics, like the cloud report in {@link AnchorWatchService}; the config is also
 * persisted, so a restarted process keeps watching.
 */
public final class AnchorAlarm {
  private AnchorAlarm() {}

  public static final String ALARM_CHANNEL_ID = "anchor_alarm";
  public static final String WARN_CHANNEL_ID = "anchor_warning";
  static final String EXTRA_ANCHOR_ALARM = "dockneighbor.anchorAlarm";
  static final int DRAG_ID = 2, WARN_ID = 3, FEED_LOST_ID = 4;

  // Time between two feed-check ticks.
  private static final long FEED_CHECK_MS = 60_000L;

  /** Native anchor-alarm config, set by the JS layer via the plugin. Times are epoch ms. */
  public static final class Config {
    final AnchorDecision.Config ring;
    final double armedTs, repeatSec, muteUntil, warnMuteUntil, feedMuteUntil;
    final String dragTitle, dragBody, warnTitle, warnBody;
    final double feedStaleMs;
    final String feedLostTitle, feedLostBody;
    public Config(AnchorDecision.Config ring, double armedTs, double repeatSec, double muteUntil,
        double warnMuteUntil, double feedMuteUntil, String dragTitle, String dragBody,
        String warnTitle, String warnBody, double feedStaleMs, String feedLostTitle,
        String feedLostBody) {
      this.ring = ring; this.armedTs = armedTs; this.repeatSec = repeatSec;
      this.muteUntil = muteUntil; this.warnMuteUntil = warnMuteUntil;
      this.feedMuteUntil = feedMuteUntil; this.dragTitle = dragTitle; this.dragBody = dragBody;
      this.warnTitle = warnTitle; this.warnBody = warnBody; this.feedStaleMs = feedStaleMs;
      this.feedLostTitle = feedLostTitle; this.feedLostBody = feedLostBody;
    }
  }

  private static final Object LOCK = new Object();
  private static final String PREFS = "anchor_alarm";

  private static Config config = null;
  // Set once the persisted config has been loaded (or a config was set/cleared).
  private static boolean configLoaded = false;
  private static boolean dragging, raised, warned, feedLost, feedLostRaised, visible;
  private static double raisedAt;    // device time of the last drag alarm posted
  private static double lastFixAt;   // time of the last fix seen by noteFeedFix

  /** Store and persist the config. A new armedTs starts a fresh episode; the same one keeps it. */
  public static void configure(Context context, Config c) {
    synchronized (LOCK) {
      if (config == null || config.armedTs != c.armedTs) {
        dragging = raised = warned = feedLost = feedLostRaised = false;
      }
      config = c;
      configLoaded = true;
      // Doubles are stored by their bits: epoch-ms times do not survive a float.
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
          .putLong("lat", bits(c.ring.lat)).putLong("lon", bits(c.ring.lon))
          .putLong("radiusM", bits(c.ring.radiusM)).putLong("warnRadiusM", bits(c.ring.warnRadiusM))
          .putLong("armedTs", bits(c.armedTs)).putLong("repeatSec", bits(c.repeatSec))
          .putLong("muteUntil", bits(c.muteUntil)).putLong("warnMuteUntil", bits(c.warnMuteUntil))
          .putLong("feedMuteUntil", bits(c.feedMuteUntil))
          .putLong("feedStaleMs", bits(c.feedStaleMs))
          .putString("dragTitle", c.dragTitle).putString("dragBody", c.dragBody)
          .putString("warnTitle", c.warnTitle).putString("warnBody", c.warnBody)
          .putString("feedLostTitle", c.feedLostTitle).putString("feedLostBody", c.feedLostBody)
          .apply();
    }
    ensureFeedCheck(context);
  }

  /** Drop config and state, the stored copy, the notifications and the feed-check tick. */
  public static void clear(Context context) {
    synchronized (LOCK) {
      config = null;
      configLoaded = true;  // a cleared config must not be reloaded from disk
      dragging = raised = warned = feedLost = feedLostRaised = false;
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    nm.cancel(DRAG_ID);
    nm.cancel(WARN_ID);
    nm.cancel(FEED_LOST_ID);
    context.getSystemService(AlarmManager.class).cancel(feedCheckIntent(context));
  }

  /** The current config, loaded lazily from the persisted prefs on first need. */
  private static Config current(Context context) {
    synchronized (LOCK) {
      if (!configLoaded) {
        SharedPreferences p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        config = !p.contains("armedTs") ? null : new Config(
            new AnchorDecision.Config(num(p, "lat"), num(p, "lon"), num(p, "radiusM"),
                num(p, "warnRadiusM")),
            num(p, "armedTs"), num(p, "repeatSec"), num(p, "muteUntil"), num(p, "warnMuteUntil"),
            num(p, "feedMuteUntil"), p.getString("dragTitle", ""), p.getString("dragBody", ""),
            p.getString("warnTitle", ""), p.getString("warnBody", ""), num(p, "feedStaleMs"),
            p.getString("feedLostTitle", ""), p.getString("feedLostBody", ""));
        configLoaded = true;
      }
      return config;
    }
  }

  /**
   * Evaluates a forwarded fix against the rings. Posts only while the native side owns the alarm:
   * the drag alarm once per episode (again every repeatSec when above 0), the warning once per
   * episode, neither before its mute time. A fix back inside a ring ends its episode.
   */
  public static void onFix(Context context, Location location) {
    synchronized (LOCK) {
      Config c = current(context);
      if (c == null) return;
      double d = AnchorDecision.distanceM(c.ring.lat, c.ring.lon,
          location.getLatitude(), location.getLongitude());
      int ring = AnchorDecision.ring(c.ring, d);
      dragging = ring == AnchorDecision.DRAGGING;
      if (!dragging) raised = false;
      if (ring == AnchorDecision.INSIDE) warned = false;
      if (visible) return;
      double now = System.currentTimeMillis();
      if (dragging && now >= c.muteUntil
          && (!raised || (c.repeatSec > 0 && now - raisedAt >= c.repeatSec * 1000))) {
        post(context, DRAG_ID, ALARM_CHANNEL_ID, c.dragTitle, fill(c.dragBody, d, c), true);
        raised = true;
        raisedAt = now;
      } else if (ring == AnchorDecision.WARNING && !warned && now >= c.warnMuteUntil) {
        post(context, WARN_ID, WARN_CHANNEL_ID, c.warnTitle, fill(c.warnBody, d, c), false);
        warned = true;
      }
    }
  }

  /** The app owns the alarm again. True when armed and dragging. */
  public static boolean onAppVisible() {
    synchronized (LOCK) {
      visible = true;
      return config != null && dragging;
    }
  }

  /** App hidden: the native side owns the alarm. */
  public static void onAppHidden(Context context) {
    synchronized (LOCK) {
      current(context);
      visible = false;
    }
  }

  public static boolean nativeOwns(Context context) {
    synchronized (LOCK) {
      return current(context) != null && !visible;
    }
  }

  public static double armedTs() {
    synchronized (LOCK) {
      return config == null ? 0 : config.armedTs;
    }
  }

  public static boolean dragging() { synchronized (LOCK) { return dragging; } }

  public static boolean raised() { synchronized (LOCK) { return raised; } }

  public static boolean feedLost() { synchronized (LOCK) { return feedLost; } }

  public static boolean feedLostRaised() { synchronized (LOCK) { return feedLostRaised; } }

  /** Records a delivered fix; it ends a feed-lost episode. */
  public static void noteFeedFix(Context context, long fixTime) {
    synchronized (LOCK) {
      current(context);
      lastFixAt = fixTime;
      feedLost = feedLostRaised = false;
    }
  }

  /** Schedules the next feed-check tick while armed: exact when allowed, else inexact. */
  public static void ensureFeedCheck(Context context) {
    if (current(context) == null) return;
    AlarmManager am = context.getSystemService(AlarmManager.class);
    long at = System.currentTimeMillis() + FEED_CHECK_MS;
    if (canWake(context)) {
      am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, feedCheckIntent(context));
    } else {
      am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, feedCheckIntent(context));
    }
  }

  /**
   * Marks the feed lost when no fix came for feedStaleMs since the later of the last fix and
   * armedTs, posts the feed-lost notification once per episode while the native side owns the
   * alarm, and schedules the next tick.
   */
  public static void onFeedTick(Context context) {
    synchronized (LOCK) {
      Config c = current(context);
      if (c == null) return;
      double now = System.currentTimeMillis();
      if (now - Math.max(lastFixAt, c.armedTs) >= c.feedStaleMs) feedLost = true;
      if (feedLost && !feedLostRaised && !visible && now >= c.feedMuteUntil) {
        post(context, FEED_LOST_ID, WARN_CHANNEL_ID, c.feedLostTitle, c.feedLostBody, false);
        feedLostRaised = true;
      }
    }
    ensureFeedCheck(context);
  }

  /** The app showed the feed-lost warning itself. True when the feed is lost. */
  public static boolean markFeedLostWarned() {
    synchronized (LOCK) {
      if (feedLost) feedLostRaised = true;
      return feedLost;
    }
  }

  /** Creates the alarm channels if absent; existing ones keep the user's settings. */
  public static void createChannels(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    if (nm.getNotificationChannel(ALARM_CHANNEL_ID) == null) {
      NotificationChannel ch = new NotificationChannel(ALARM_CHANNEL_ID, "Anchor alarm",
          NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Sounds when the anchor is dragging.");
      ch.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
          new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build());
      nm.createNotificationChannel(ch);
    }
    if (nm.getNotificationChannel(WARN_CHANNEL_ID) == null) {
      NotificationChannel ch = new NotificationChannel(WARN_CHANNEL_ID, "Anchor warnings",
          NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Warning ring and GPS feed warnings.");
      nm.createNotificationChannel(ch);
    }
  }

  /** Exact alarms can be scheduled (always below Android 12). */
  public static boolean canWake(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        || context.getSystemService(AlarmManager.class).canScheduleExactAlarms();
  }

  /** Full-screen intents are allowed (always below Android 14). */
  public static boolean canFullScreen(Context context) {
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        || context.getSystemService(NotificationManager.class).canUseFullScreenIntent();
  }

  private static void post(Context context, int id, String channel, String title, String body,
      boolean alarm) {
    createChannels(context);
    // The drag alarm opens MainActivity over the lock screen; the others open it plainly.
    Intent open = new Intent(context, MainActivity.class).putExtra(EXTRA_ANCHOR_ALARM, alarm);
    PendingIntent pi = PendingIntent.getActivity(context, id, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationCompat.Builder b = new NotificationCompat.Builder(context, channel)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setSmallIcon(android.R.drawable.ic_dialog_alert)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentIntent(pi)
        .setAutoCancel(true);
    if (alarm) b.setCategory(NotificationCompat.CATEGORY_ALARM).setFullScreenIntent(pi, true);
    context.getSystemService(NotificationManager.class).notify(id, b.build());
  }

  private static PendingIntent feedCheckIntent(Context context) {
    return PendingIntent.getBroadcast(context, 0, new Intent(context, AnchorFeedCheckReceiver.class),
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
  }

  // {d} is the distance in whole metres, {r} and {w} the radii.
  private static String fill(String body, double d, Config c) {
    return body.replace("{d}", String.valueOf(Math.round(d)))
        .replace("{r}", metres(c.ring.radiusM)).replace("{w}", metres(c.ring.warnRadiusM));
  }

  private static String metres(double m) {
    return m == Math.rint(m) ? String.valueOf((long) m) : String.valueOf(m);
  }

  private static long bits(double v) { return Double.doubleToRawLongBits(v); }

  private static double num(SharedPreferences p, String key) {
    return Double.longBitsToDouble(p.getLong(key, 0));
  }
}
