// Stand-in for Capacitor's Android runtime: see BridgeActivity.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Base class of a native plugin, created and driven by {@link BridgeActivity}. */
public class Plugin {
  static final int PERMISSION_REQUEST_CODE = 9538;

  BridgeActivity activity;
  private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
  private PluginCall savedCall;
  private String savedCallback;

  public Context getContext() { return activity; }

  /** Called once the bridge has created the plugin. */
  public void load() {}

  protected void handleOnResume() {}

  protected void handleOnPause() {}

  protected void handleOnDestroy() {}

  /** The web layer's addListener: the listener gets each event of that name. */
  public void addListener(String eventName, Consumer<JSObject> listener) {
    listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (Consumer<JSObject> l : listeners.getOrDefault(eventName, List.of())) l.accept(data);
  }

  /** Resolves with the state of each permission alias. */
  @PluginMethod
  public void checkPermissions(PluginCall call) {
    JSObject out = new JSObject();
    for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      out.put(p.alias(), getPermissionState(p.alias()).name().toLowerCase());
    }
    call.resolve(out);
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : strings(alias)) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  /** Asks the user through the activity; the answer goes to the @PermissionCallback method. */
  protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    savedCall = call;
    savedCallback = callbackName;
    activity.requestPermissions(strings(alias), PERMISSION_REQUEST_CODE);
  }

  void onPermissionResult() throws ReflectiveOperationException {
    if (savedCall == null) return;
    Method m = getClass().getDeclaredMethod(savedCallback, PluginCall.class);
    m.setAccessible(true);
    PluginCall call = savedCall;
    savedCall = null;
    m.invoke(this, call);
  }

  private String[] strings(String alias) {
    for (Permission p : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (p.alias().equals(alias)) return p.strings();
    }
    throw new IllegalArgumentException("Unknown permission alias " + alias);
  }
}
