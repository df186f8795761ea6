package com.facebook.react.bridge;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for React Native's bridge: marks a method JS may call.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ReactMethod {
}
