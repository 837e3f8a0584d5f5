/*
 * Obtains the device's latitude and longitude and keeps them current through location callbacks.
 * The constructor seeds the public fields from the last known GPS fix, tries the network provider
 * when both coordinates are still exactly zero, and registers this object for updates on each
 * enabled provider it tries. onLocationChanged then overwrites the same four fields, so readers
 * see the latest fix, or zeros and empty text if none arrived.
 */
package com.belberen.deviceutils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.belberen.utils.Session;

public class GpsLocator implements LocationListener {
	/**
	 * Stays empty until a fix arrives, then holds the double's default string form, e.g. 51.5
	 * becomes "51.5".
	 */
	public String latitudeText = "";
	public String longitudeText = "";
	public double latitude = 0d;
	public double longitude = 0d;

	private LocationManager locationManager = null;

	public GpsLocator(Context context) {
		try {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			String provider = LocationManager.GPS_PROVIDER;
			if (locationManager.isProviderEnabled(provider)) {
				// A zero interval and zero distance ask for every update the provider delivers.
				locationManager.requestLocationUpdates(provider, (long) 0, (float) 0, this);
				Location loc = locationManager.getLastKnownLocation(provider);
				if (loc != null) {
					this.latitude = loc.getLatitude();
					this.longitude = loc.getLongitude();
					this.latitudeText = "" + latitude;
					this.longitudeText = "" + longitude;
				}
			}

			// Both coordinates at exactly zero count as no fix, whether GPS was disabled or simply
			// had no last known location.
			if ((latitude == 0d && longitude == 0d)) {
				provider = LocationManager.NETWORK_PROVIDER;
				Session.logUser(context, "GPS_PROVIDER unavailable, trying NETWORK_PROVIDER");
				if (locationManager.isProviderEnabled(provider)) {
					locationManager.requestLocationUpdates(provider, (long) 0, (float) 0, this);
					Location loc = locationManager.getLastKnownLocation(provider);
					if (loc != null) {
						this.latitude = loc.getLatitude();
						this.longitude = loc.getLongitude();
						this.latitudeText = "" + latitude;
						this.longitudeText = "" + longitude;
					}
				} else {
					Session.logUser(context, "NETWORK_PROVIDER unavailable, no provider configured");
				}
			}
		} catch (Exception exc) {
			// Any exception, such as a SecurityException when location permission is missing,
			// clears the shared device info and keeps whatever coordinates were set before the
			// throw.
			Session.deviceInfo = null;
			Session.logUser(context, "Failed To Init GPS");
			exc.printStackTrace();
		}
	}

	public String getLatitudeText() {
		return latitudeText;
	}

	public String getLongitudeText() {
		return longitudeText;
	}

	public void onLocationChanged(Location location) {
		this.latitude = location.getLatitude();
		this.longitude = location.getLongitude();
		this.latitudeText = "" + latitude;
		this.longitudeText = "" + longitude;
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

}
