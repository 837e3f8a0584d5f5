/*
 * Receives text through print; a ScanDevice exposes one of these.
 */
package com.obmeren.core;

public interface MessageSink {
    public void print(String text);
}
