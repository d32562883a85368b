package com.calralio.dockneighbor;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric, the Android host, as the launcher does (not a test; surefire's
 * default includes skip it): mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
  @Test
  public void start() {
    MainActivity activity = Robolectric.buildActivity(MainActivity.class,
        RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.calralio.dockneighbor")).setup().get();
    System.out.println("Loaded plugin BackgroundLocation: "
        + activity.getPlugin("BackgroundLocation").getClass().getName());
    System.out.println("checkPermissions: " + activity.callPlugin("BackgroundLocation",
        "checkPermissions", new JSObject()).getResolved());
  }
}
