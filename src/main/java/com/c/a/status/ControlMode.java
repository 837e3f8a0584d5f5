/*
 * Levels of printer control that a printer model reports for a platform.
 */
package com.c.a.status;

public enum ControlMode {
    NONE,
    TOGGLE,
    FULL;
}
