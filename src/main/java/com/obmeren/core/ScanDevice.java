/*
 * Device handle exposing message and text sinks plus rotation and zoom setters.
 */
package com.obmeren.core;

public interface ScanDevice {
    public MessageSink getMessageSink();
    public void setRotation(int rotation);
    public TextSink getTextSink();
    public void setZoom(int zoom);
}
