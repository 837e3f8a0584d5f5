/*
 * Two routes to a generic channel, via the printer or via GPIO, both of the GENERIC kind.
 */
package com.c.platform.peripheral;

enum GenericChannel {
  GENERIC_VIA_PRINTER(ChannelKind.GENERIC) {
  },

  GENERIC_VIA_GPIO(ChannelKind.GENERIC) {
  };

  private ChannelKind kind;

  GenericChannel(ChannelKind kind) {
    this.kind = kind;
  }
}
