// Stand-in for Capacitor's Android runtime: see BridgeActivity.
package com.getcapacitor;

/** One call from the web layer: its data, and what the plugin resolved or rejected. */
public class PluginCall {
  private final JSObject data;
  private JSObject resolved;
  private String error;

  public PluginCall(JSObject data) { this.data = data; }

  public JSObject getData() { return data; }

  public String getString(String key, String defaultValue) {
    Object v = data.opt(key);
    return v instanceof String ? (String) v : defaultValue;
  }

  public Boolean getBoolean(String key, Boolean defaultValue) {
    Object v = data.opt(key);
    return v instanceof Boolean ? (Boolean) v : defaultValue;
  }

  public void resolve(JSObject result) { resolved = result; }

  public void reject(String message) { error = message; }

  /** What the web layer gets back: the resolved data, or null while unresolved or rejected. */
  public JSObject getResolved() { return resolved; }

  /** The rejection message, or null. */
  public String getError() { return error; }
}
