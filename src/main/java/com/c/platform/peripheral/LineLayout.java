/*
 * Display line layouts; only two-line is defined.
 */
package com.c.platform.peripheral;

public enum LineLayout {
  TWO_LINE;
}
