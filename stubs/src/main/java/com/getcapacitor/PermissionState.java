// Stand-in for Capacitor's Android runtime: see BridgeActivity.
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED
}
