/*
 * Gives an item a string key, which BaseCommandQueue uses to replace duplicates.
 */
package com.e.a.a.a.a.core;

public interface Named {
  public abstract String key();
}
