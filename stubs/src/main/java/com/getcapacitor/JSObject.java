// Stand-in for Capacitor's Android runtime: see BridgeActivity.
package com.getcapacitor;

import org.json.JSONException;
import org.json.JSONObject;

/** A JSON object passed to and from the web layer; put never throws. */
public class JSObject extends JSONObject {

  @Override
  public JSObject put(String key, Object value) {
    try {
      super.put(key, value);
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return this;
  }

  @Override
  public JSObject put(String key, boolean value) { return put(key, (Object) value); }

  @Override
  public JSObject put(String key, double value) { return put(key, (Object) value); }
}
