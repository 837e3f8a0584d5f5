package com.zenberix.scanditsdk.analytics;

import android.location.Location;

/**
 * Told about new locations by LocationHub.
 */
public interface LocationHubListener {
    void onLocationUpdate(Location location);
}
