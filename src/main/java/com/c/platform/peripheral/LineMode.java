/*
 * Line modes, each mapped to a LineLayout.
 */
package com.c.platform.peripheral;

enum LineMode {
  TWO_LINE(LineLayout.TWO_LINE) {

  };

  private LineLayout layout;

  LineMode(LineLayout layout) {
    this.layout = layout;
  }
}
