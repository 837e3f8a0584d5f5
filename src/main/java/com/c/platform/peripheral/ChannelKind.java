/*
 * Kinds a GenericChannel can have. Only GENERIC exists.
 */
package com.c.platform.peripheral;

public enum ChannelKind {
  GENERIC;
}
