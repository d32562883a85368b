/*
 * Exercises the app under Robolectric from end to end: each test launches MainActivity, drives the
 * BackgroundLocation plugin through web-layer calls, starts AnchorWatchService from the intent the
 * plugin asked for, and feeds it simulated GPS fixes. It then checks plugin events, notifications,
 * scheduled alarms and HTTP requests. Statics in AnchorWatchService and AnchorAlarm are wiped
 * before each test, and by some tests part-way through, to act as a new process. Helpers assume an
 * order: launch first, since it sets controller, then startWatch, then configure calls and fixes.
 */
package com.calralio.dockneighbor;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DockNeighborTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final NotificationManager nm = app.getSystemService(NotificationManager.class);
  private final List<String> events = new ArrayList<>();
  private ActivityController<MainActivity> controller;
  private long fixNanos;

  /** Each test starts as a new process: statics at their initial values. */
  @Before
  public void newProcess() throws Exception {
    // Both classes keep their state in statics that would otherwise carry over between tests in
    // one JVM. Putting AnchorAlarm's configLoaded back to false makes its next call reload the
    // persisted config.
    resetStatics(AnchorWatchService.class);
    resetStatics(AnchorAlarm.class);
  }

  private static void resetStatics(Class<?> c) throws Exception {
    for (Field f : c.getDeclaredFields()) {
      if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
        f.setAccessible(true);
        // A one-element array of the field's type holds that type's default (null, false, 0 or
        // 0.0), so Array.get yields the right zero for primitives and references alike. Final
        // fields such as LOCK are skipped, because reflection cannot set static finals.
        f.set(null, Array.get(Array.newInstance(f.getType(), 1), 0));
      }
    }
  }

  private BackgroundLocationPlugin launch(Intent intent) {
    // setup runs create, start and resume, so the activity is visible and its plugins are loaded
    // before any call. The controller is kept for the later pause, resume and newIntent steps.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    BackgroundLocationPlugin p =
        (BackgroundLocationPlugin) controller.get().getPlugin("BackgroundLocation");
    // Each event is recorded as its name plus the data's string form, so tests compare the exact
    // JSON the web layer receives.
    for (String name : List.of("location", "anchorAlarmHandover")) {
      p.addListener(name, data -> events.add(name + " " + data));
    }
    return p;
  }

  private PluginCall call(String method, JSObject data) {
    // The call comes back already resolved or rejected, unless the plugin holds it open, as the
    // permission prompt does.
    return controller.get().callPlugin("BackgroundLocation", method, data);
  }

  /** The web layer's start, then the service as the system runs it. */
  private void startWatch(JSObject options) {
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    call("start", options);
    // The start call only asks for the service. Building it from the recorded intent runs onCreate
    // and onStartCommand as the system would.
    Robolectric.buildService(AnchorWatchService.class, shadowOf(app).getNextStartedService())
        .create().startCommand(0, 1);
  }

  /** A GPS fix, as the location manager delivers it to the running service. */
  private void fix(double lat) {
    Location l = new Location(LocationManager.GPS_PROVIDER);
    l.setLatitude(lat);
    l.setLongitude(1);
    l.setAccuracy(4);
    l.setTime(System.currentTimeMillis());
    // Each fix's elapsed-realtime stamp is 20 s after the previous one. fixNanos is an instance
    // field, so the count restarts for every test.
    l.setElapsedRealtimeNanos(fixNanos += 20_000_000_000L);
    shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
    // Idling the main looper runs the posted callbacks, so a fix's effects are in place when this
    // helper returns.
    shadowOf(Looper.getMainLooper()).idle();
  }

  // Anchor at 50 N 1 E: 50.00045 is 50 m north, 50.001 is 111 m north.
  private static JSObject alarm(double armedTs) {
    // With radiusM 100 and warnRadiusM 40, AnchorDecision.ring gives INSIDE up to 40 m. A fix at
    // 50 m is WARNING, and one at 111 m is DRAGGING.
    return new JSObject().put("armedTs", armedTs).put("lat", 50.0).put("lon", 1.0)
        .put("radiusM", 100.0).put("warnRadiusM", 40.0);
  }

  private JSObject status() {
    return call("anchorAlarmStatus", new JSObject()).getResolved();
  }

  private String text(int id) {
    // Title and text are joined as "title: text" so one string checks both. Null means nothing is
    // posted under that id, either never posted or cancelled.
    Notification n = shadowOf(nm).getNotification(id);
    return n == null ? null : n.extras.getString(Notification.EXTRA_TITLE) + ": "
        + n.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  @Test
  public void launchRegistersAndLoadsThePlugin() {
    BackgroundLocationPlugin p = launch(
        app.getPackageManager().getLaunchIntentForPackage("com.calralio.dockneighbor"));
    // The plugin's context is the launched activity itself.
    assertSame(controller.get(), p.getContext());
  }

  @Test
  public void alarmIntentShowsOverLockScreenUntilStop() {
    Intent alarmIntent = new Intent(app, MainActivity.class)
        .putExtra("dockneighbor.anchorAlarm", true);
    launch(null);
    ShadowActivity s = shadowOf(controller.get());
    // An ordinary launch does not show over the lock screen. The alarm extra that AnchorAlarm.post
    // sets on the drag alarm switches both flags on, and stopping the activity switches them off.
    assertFalse(s.getShowWhenLocked() || s.getTurnScreenOn());
    controller.newIntent(alarmIntent);
    assertTrue(s.getShowWhenLocked() && s.getTurnScreenOn());
    controller.pause().stop();
    assertFalse(s.getShowWhenLocked() || s.getTurnScreenOn());
    // A fresh launch with the alarm intent covers the create path as well as newIntent.
    launch(alarmIntent);
    assertTrue(shadowOf(controller.get()).getShowWhenLocked());
    assertTrue(shadowOf(controller.get()).getTurnScreenOn());
  }

  @Test
  public void startNeedsFineLocationThenRunsTheForegroundService() {
    launch(null);
    // Without fine location the start call is rejected, and no service is started.
    assertEquals("Location access is denied for this app",
        call("start", new JSObject()).getError());
    assertNull(shadowOf(app).getNextStartedService());
    shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
    JSObject options = new JSObject().put("title", "Watch").put("minDistanceM", 8.0);
    assertTrue(call("start", options).getResolved().optBoolean("started"));
    call("start", options);
    Intent i = shadowOf(app).getNextStartedService();
    assertEquals("Watch", i.getStringExtra(AnchorWatchService.EXTRA_TITLE));
    // Options that omit them get this text and a 60000 ms heartbeat.
    assertEquals("Watching your position with the screen off.",
        i.getStringExtra(AnchorWatchService.EXTRA_TEXT));
    assertEquals(8.0, i.getDoubleExtra(AnchorWatchService.EXTRA_MIN_DISTANCE_M, 0), 0);
    assertEquals(60000.0, i.getDoubleExtra(AnchorWatchService.EXTRA_HEARTBEAT_MS, 0), 0);
    AnchorWatchService service = Robolectric.buildService(AnchorWatchService.class, i)
        .create().startCommand(0, 1).get();
    assertEquals("Watch", shadowOf(service).getLastForegroundNotification()
        .extras.getString(Notification.EXTRA_TITLE));
    // Once the service runs, exactly one receiver listens for ACTION_LOCATION.
    assertEquals(1, shadowOf(app)
        .getReceiversForIntent(new Intent(AnchorWatchService.ACTION_LOCATION)).size());
  }

  @Test
  public void forwardedFixesReachTheWebLayer() {
    launch(null);
    startWatch(new JSObject());
    fix(50.0);
    fix(50.00002);  // 2 m: inside minDistanceM, before the heartbeat
    fix(50.0001);   // 11 m
    // Of the three fixes, only the first (nothing forwarded yet) and the 11 m one pass the forward
    // gate.
    assertEquals(2, events.size());
    assertTrue(events.get(0), events.get(0).startsWith("location {\"lat\":50,\"lon\":1,\"acc\":4,\"at\":"));
    assertTrue(events.get(1), events.get(1).startsWith("location {\"lat\":50.0001,"));
  }

  @Test
  public void cloudReportIsThrottledClearedAndRestoredAfterRestart() throws Exception {
    BlockingQueue<String> got = new LinkedBlockingQueue<>();
    // Port 0 lets the system pick a free port, which getAddress reads back for the URL. The 204
    // reply with length -1 sends no body.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      // Requests are queued as method plus query, and poll with a timeout waits for each one to
      // arrive.
      got.add(ex.getRequestMethod() + " " + ex.getRequestURI().getQuery());
      ex.sendResponseHeaders(204, -1);
      ex.close();
    });
    server.start();
    try {
      launch(null);
      startWatch(new JSObject().put("minDistanceM", 0.0));
      JSObject report = new JSObject().put("minMs", 0.0)
          .put("url", "http://127.0.0.1:" + server.getAddress().getPort() + "/r?boat=1");
      assertTrue(call("configureCloudReport", report).getResolved().optBoolean("configured"));
      fix(50.0);
      assertEquals("GET boat=1&lat=50.000000&lon=1.000000&acc=4", got.poll(10, SECONDS));
      fix(50.0001);  // 11 m: under moveM
      fix(50.001);
      assertEquals("GET boat=1&lat=50.001000&lon=1.000000&acc=4", got.poll(10, SECONDS));
      // An empty config clears the report, so the 50.002 fix sends nothing. The next poll can then
      // only see the 50.003 request.
      call("configureCloudReport", new JSObject());
      fix(50.002);   // cleared: not sent
      call("configureCloudReport", report);
      fix(50.003);
      assertEquals("GET boat=1&lat=50.003000&lon=1.000000&acc=4", got.poll(10, SECONDS));
      // Wiping AnchorWatchService's statics acts as a process restart. The report still goes out
      // for 50.004, so its config is restored from stored state.
      resetStatics(AnchorWatchService.class);
      fix(50.004);
      assertEquals("GET boat=1&lat=50.004000&lon=1.000000&acc=4", got.poll(10, SECONDS));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void configureAnchorAlarmArmsAndClears() {
    launch(null);
    assertTrue(call("configureAnchorAlarm", alarm(1234)).getResolved().optBoolean("configured"));
    assertEquals(1234, status().optDouble("armedTs"), 0);
    JSObject noRadius = alarm(1234);
    noRadius.remove("radiusM");
    // A config without radiusM is refused and leaves armedTs at 0, which means no alarm is armed.
    assertFalse(call("configureAnchorAlarm", noRadius).getResolved().optBoolean("configured"));
    assertEquals(0, status().optDouble("armedTs"), 0);
  }

  @Test
  public void hiddenAppGetsWarningThenDragAlarmOnce() {
    launch(null);
    startWatch(new JSObject().put("minDistanceM", 0.0));
    call("configureAnchorAlarm", alarm(System.currentTimeMillis()));
    // While the activity is resumed the app owns the alarm, so even a 111 m fix posts nothing.
    // onFix still records dragging.
    fix(50.001);  // app visible: it owns the alarm
    assertNull(text(AnchorAlarm.DRAG_ID));
    controller.pause();
    // After the pause, the 50.0 fix is INSIDE and resets warned and raised. The 50 m fix is past
    // 40 m but within 100 m, so the warning posts.
    fix(50.0);
    fix(50.00045);
    assertEquals("ANCHOR WARNING: Vessel is 50 m out — past the 40 m warning ring (alarm at 100 m).",
        text(AnchorAlarm.WARN_ID));
    fix(50.001);
    // fill put 111 into {d} and 100 into {r}, the values shown in this text.
    assertEquals("ANCHOR DRAGGING: Vessel is 111 m from the anchor point — outside the 100 m swing"
        + " radius.", text(AnchorAlarm.DRAG_ID));
    Notification n = shadowOf(nm).getNotification(AnchorAlarm.DRAG_ID);
    Intent open = shadowOf(n.fullScreenIntent).getSavedIntent();
    assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
    assertTrue(open.getBooleanExtra("dockneighbor.anchorAlarm", false));
    nm.cancelAll();
    // raised stays true while the fix is still outside the radius, and repeatSec is 0, so the
    // alarm is not posted again.
    fix(50.0011);  // same episode, no repeatSec
    assertNull(text(AnchorAlarm.DRAG_ID));
  }

  @Test
  public void muteHoldsTheAlarmBackAndRepeatRaisesItAgain() throws Exception {
    launch(null);
    startWatch(new JSObject().put("minDistanceM", 0.0));
    double now = System.currentTimeMillis();
    // muteUntil an hour ahead holds the drag alarm back even though the fix is 111 m out.
    call("configureAnchorAlarm", alarm(now).put("muteUntil", now + 3_600_000));
    controller.pause();
    fix(50.001);
    assertNull(text(AnchorAlarm.DRAG_ID));
    // The same armedTs keeps the episode, and this config has no muteUntil. raised is still false
    // from the muted fix, so the next fix posts. With repeatSec at 0.001, the repeat gap is 1 ms,
    // which the 5 ms sleep exceeds.
    call("configureAnchorAlarm", alarm(now).put("repeatSec", 0.001));
    fix(50.0011);
    assertTrue(text(AnchorAlarm.DRAG_ID).startsWith("ANCHOR DRAGGING"));
    nm.cancelAll();
    Thread.sleep(5);
    fix(50.0012);
    assertTrue(text(AnchorAlarm.DRAG_ID).startsWith("ANCHOR DRAGGING"));
  }

  @Test
  public void resumeHandsADraggingAnchorOverToTheApp() {
    launch(null);
    startWatch(new JSObject().put("minDistanceM", 0.0));
    call("configureAnchorAlarm", alarm(1234));
    controller.pause();
    // A pause and resume while not dragging hand nothing over. After a 111 m fix while hidden,
    // onAppVisible reports dragging and the handover event fires.
    controller.resume();
    assertEquals(List.of(), events.stream().filter(e -> e.startsWith("anchor")).toList());
    controller.pause();
    fix(50.001);
    controller.resume();
    assertTrue(events.contains("anchorAlarmHandover {\"armedTs\":1234,\"dragging\":true}"));
  }

  @Test
  public void anchorAlarmStatusReportsTheNativeState() {
    launch(null);
    startWatch(new JSObject());
    call("configureAnchorAlarm", alarm(System.currentTimeMillis()));
    // While the activity is visible the native side does not own the alarm.
    assertFalse(status().optBoolean("nativeOwns"));
    controller.pause();
    fix(50.001);
    JSObject s = status();
    assertTrue(s.optBoolean("nativeOwns") && s.optBoolean("dragging") && s.optBoolean("raised"));
    assertFalse(s.optBoolean("feedLost") || s.optBoolean("feedLostRaised"));
  }

  @Test
  public void feedCheckTickWarnsOnceOfALostFeed() throws Exception {
    launch(null);
    startWatch(new JSObject());
    // No fix has come yet, so the stale check measures from armedTs: 10000 ms ago is at least
    // 5000, and the feed is lost. Sending the scheduled PendingIntent runs the feed-check
    // receiver.
    call("configureAnchorAlarm", alarm(System.currentTimeMillis() - 10_000).put("feedStaleMs", 5000.0));
    controller.pause();
    shadowOf(app.getSystemService(android.app.AlarmManager.class)).getNextScheduledAlarm()
        .operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(text(AnchorAlarm.FEED_LOST_ID).startsWith("Anchor watch: GPS feed lost"));
    nm.cancelAll();
    // feedLostRaised is already true, so a second tick posts nothing.
    new AnchorFeedCheckReceiver().onReceive(app, new Intent());
    assertNull(text(AnchorAlarm.FEED_LOST_ID));
    // marked is true while the feed is still lost. The next fix ends the episode, so feedLost is
    // false and a second mark returns false.
    assertTrue(call("anchorFeedLostWarned", new JSObject()).getResolved().optBoolean("marked"));
    fix(50.0);
    assertFalse(status().optBoolean("feedLost"));
    assertFalse(call("anchorFeedLostWarned", new JSObject()).getResolved().optBoolean("marked"));
  }

  @Test
  public void anchorAlarmPermissionAnswersWithAndWithoutPrompt() {
    launch(null);
    // Without POST_NOTIFICATIONS the answer is "denied". With prompt set, the call stays open
    // until BridgeActivity passes the permission result to the plugin.
    assertEquals("denied", call("anchorAlarmPermission", new JSObject()).getResolved()
        .optString("display"));
    PluginCall asked = call("anchorAlarmPermission", new JSObject().put("prompt", true));
    assertNull(asked.getResolved());
    ShadowActivity.PermissionsRequest req = shadowOf(controller.get()).getLastRequestedPermission();
    assertEquals(List.of(POST_NOTIFICATIONS), List.of(req.requestedPermissions));
    shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
    controller.get().onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
        new int[] {PackageManager.PERMISSION_GRANTED});
    assertEquals("granted", asked.getResolved().optString("display"));
    // After the grant the alarm channel exists.
    assertTrue(nm.getNotificationChannel(AnchorAlarm.ALARM_CHANNEL_ID) != null);
  }

  @Test
  public void checkPermissionsReportsLocationAndRunning() {
    launch(null);
    assertEquals("{\"authorization\":\"denied\",\"running\":false}",
        call("checkPermissions", new JSObject()).getResolved().toString());
    startWatch(new JSObject());
    // After startWatch granted fine location and ran the service, both fields change.
    assertEquals("{\"authorization\":\"always\",\"running\":true}",
        call("checkPermissions", new JSObject()).getResolved().toString());
  }

  @Test
  public void stopEndsTheWatch() {
    launch(null);
    startWatch(new JSObject());
    call("configureAnchorAlarm", alarm(1234));
    // Stopping ends the service, removes the location receiver and disarms the alarm, so armedTs
    // reads 0.
    assertTrue(call("stop", new JSObject()).getResolved().optBoolean("stopped"));
    assertEquals(AnchorWatchService.class.getName(),
        shadowOf(app).getNextStoppedService().getComponent().getClassName());
    assertEquals(0, shadowOf(app)
        .getReceiversForIntent(new Intent(AnchorWatchService.ACTION_LOCATION)).size());
    assertEquals(0, status().optDouble("armedTs"), 0);
    assertFalse(call("checkPermissions", new JSObject()).getResolved().optBoolean("running"));
  }

  @Test
  public void shouldForwardTakesFirstFixDistanceAndHeartbeat() {
    // Arguments are last lat, lon and time, then the new ones, minDistanceM 5 and heartbeat 60000.
    // The cases are: no previous fix; 2 m after 1 s; 11 m; the same spot 60 s later.
    assertTrue(AnchorDecision.Feed.shouldForward(0, 0, 0, 50, 1, 1000, 5, 60000));
    assertFalse(AnchorDecision.Feed.shouldForward(50, 1, 1000, 50.00002, 1, 2000, 5, 60000));
    assertTrue(AnchorDecision.Feed.shouldForward(50, 1, 1000, 50.0001, 1, 2000, 5, 60000));
    assertTrue(AnchorDecision.Feed.shouldForward(50, 1, 1000, 50, 1, 61000, 5, 60000));
  }

  @Test
  public void storedAlarmIsReloadedByANewProcess() throws Exception {
    launch(null);
    startWatch(new JSObject());
    // This epoch-ms value needs a double's precision; configure stores it by its bits.
    call("configureAnchorAlarm", alarm(1765432109876.0).put("dragTitle", "Drag!"));
    // After the reset, the first fix reloads the stored config. It yields the stored title and the
    // exact armedTs.
    resetStatics(AnchorAlarm.class);
    fix(50.001);
    assertTrue(text(AnchorAlarm.DRAG_ID).startsWith("Drag!: Vessel is 111 m"));
    assertEquals(1765432109876.0, AnchorAlarm.armedTs(), 0);
  }
}
