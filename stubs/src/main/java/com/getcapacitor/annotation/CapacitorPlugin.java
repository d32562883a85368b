// Stand-in for Capacitor's Android runtime: see BridgeActivity.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Names a plugin for the web layer and lists its permission aliases. */
@Retention(RetentionPolicy.RUNTIME)
public @interface CapacitorPlugin {
  String name() default "";

  Permission[] permissions() default {};
}
