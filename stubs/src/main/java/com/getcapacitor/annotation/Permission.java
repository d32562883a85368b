// Stand-in for Capacitor's Android runtime: see BridgeActivity.
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** An alias for one or more Android permissions. */
@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String alias() default "";

  String[] strings() default {};
}
