// Stand-in for Capacitor's Android runtime (com.getcapacitor), which no registry serves for this
// build: no WebView or JavaScript. It creates the registered plugins, passes them the activity's
// lifecycle and permission answers, and lets a web layer (a test) call their @PluginMethod methods.
package com.getcapacitor;

import android.app.Activity;
import android.os.Bundle;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> pluginClasses = new ArrayList<>();
  private final Map<String, Plugin> plugins = new LinkedHashMap<>();

  public void registerPlugin(Class<? extends Plugin> pluginClass) {
    pluginClasses.add(pluginClass);
  }

  /** Builds the bridge: each registered plugin is created, named and loaded. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    for (Class<? extends Plugin> c : pluginClasses) {
      try {
        Plugin p = c.getDeclaredConstructor().newInstance();
        p.activity = this;
        plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
        p.load();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("Cannot create plugin " + c.getName(), e);
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    for (Plugin p : plugins.values()) p.handleOnResume();
  }

  @Override
  public void onPause() {
    super.onPause();
    for (Plugin p : plugins.values()) p.handleOnPause();
  }

  @Override
  public void onDestroy() {
    for (Plugin p : plugins.values()) p.handleOnDestroy();
    super.onDestroy();
  }

  /** The loaded plugin of that name, or null. */
  public Plugin getPlugin(String name) { return plugins.get(name); }

  /** A web-layer call: runs the plugin's @PluginMethod and returns the call, resolved or not. */
  public PluginCall callPlugin(String pluginName, String methodName, JSObject data) {
    PluginCall call = new PluginCall(data);
    Plugin p = plugins.get(pluginName);
    try {
      Method m = p == null ? null : p.getClass().getMethod(methodName, PluginCall.class);
      if (m == null || !m.isAnnotationPresent(PluginMethod.class)) {
        call.reject(pluginName + "." + methodName + " is not implemented");
      } else {
        m.invoke(p, call);
      }
    } catch (InvocationTargetException e) {
      call.reject(pluginName + "." + methodName + " failed: " + e.getCause());
    } catch (ReflectiveOperationException e) {
      call.reject(pluginName + "." + methodName + " failed: " + e);
    }
    return call;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(requestCode, permissions, results);
    if (requestCode != Plugin.PERMISSION_REQUEST_CODE) return;
    for (Plugin p : plugins.values()) {
      try {
        p.onPermissionResult();
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }
  }
}
