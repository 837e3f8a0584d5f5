/*
 * Three-valued feature state: disabled, enabled or not known.
 */
package com.c.a.status;

public enum FeatureState {
    DISABLED,
    ENABLED,
    UNKNOWN;
}
