package com.c.a.api;

// Marker interface with no methods
public interface DeviceMarkerApi {
}
