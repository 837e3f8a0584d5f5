/*
 * Keeps one shared LocationHub that asks the platform LocationManager for fixes on behalf of its
 * callers and passes each stored fix to registered LocationHubListener objects. start() subscribes
 * this object to the best enabled fine-accuracy provider, at most once per five minutes unless no
 * location is cached. onLocationChanged() stores and broadcasts fixes while a request is active,
 * then calls stop(false) once a fix is accurate enough or 30 seconds have passed.
 * getLastKnownLocation() only compares cached fixes and subscribes to nothing.
 */
package com.zenberix.scanditsdk.analytics;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * A singleton which helps retrieving the location. Instead of
 * having several components requesting for the location, they
 * should do that using this class, which will do it only
 * once for them.
 */
public class LocationHub implements LocationListener {
    /**
     * Created by getInstance() on its first call.
     */
    private static LocationHub sInstance = null;

    private LocationManager mLocationManager;
    private ArrayList<LocationHubListener> mListeners;
    private boolean mIsActive, mIsActiveForMap;
    /**
     * Latest fix; null makes start() request regardless of the five-minute limit.
     */
    private Location mLocation;
    /**
     * mLastUpdate is when the last request finished; mUpdateStart is when the running one began, 0
     * meaning none is running.
     */
    private long mLastUpdate, mUpdateStart;
    /**
     * Radius in metres: tighter fixes end a request, and accuracies closer than this count as
     * equal in getLastKnownLocation().
     */
    private static int DESIRED_ACCURACY = 50;


    private LocationHub() {
        mUpdateStart = 0;
        mLastUpdate = 0;
        mIsActive = false;
        mIsActiveForMap = false;
        mListeners = new ArrayList<LocationHubListener>();
    }


    public static LocationHub getInstance() {
        if (sInstance == null) {
            sInstance = new LocationHub();
        }
        return sInstance;
    }


    private void notifyListeners() {
        for (LocationHubListener listener : mListeners) {
            listener.onLocationUpdate(mLocation);
        }
    }


    /**
     * A candidate replaces the pick when it is at least as recent and not less accurate. Example:
     * pick 120 m, candidate 100 m gives diff 20, under 50, so diff becomes 0 and the newer
     * candidate wins; pick 20 m, candidate 200 m gives -180 and the pick stays. Returns null when
     * no enabled provider has a cached fix.
     */
    public Location getLastKnownLocation(Context context) {
        // Kept so stop() and later calls reuse the same manager.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }
        Location result = null;
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        List<String> providers = mLocationManager.getProviders(true);
        for (String provider: providers) {
            Location candidateLocation = mLocationManager.getLastKnownLocation(provider);
            if (result != null) {
                if (candidateLocation != null ) {
                    float diff = 0;
                    // If either fix lacks an accuracy, diff stays 0 and only recency decides.
                    if (result.hasAccuracy() && candidateLocation.hasAccuracy()) {
                        diff = result.getAccuracy() - candidateLocation.getAccuracy();
                        if (Math.abs(diff) < DESIRED_ACCURACY) {
                            diff = 0;
                        }
                    }
                    if (candidateLocation.getTime() - result.getTime() >= 0 && diff >= 0) {
                        result = candidateLocation;
                    }
                }
            } else {
                // A null candidate leaves result null, so the next provider's fix becomes the
                // first pick.
                result = candidateLocation;
            }
        }
        return result;
    }


    public boolean hasLocation() {
        if (mLocation == null) {
            return false;
        }
        return true;
    }


    public boolean isLocationPermissionGranted(Context context) {
        PackageManager pm = context.getPackageManager();
        int hasCoarse = pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, context.getPackageName());
        int hasFine = pm.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, context.getPackageName());
        return (hasCoarse == PackageManager.PERMISSION_GRANTED || hasFine == PackageManager.PERMISSION_GRANTED);
    }


    @Override
    public void onLocationChanged(Location location) {
        long now = System.currentTimeMillis();
        // Fixes arriving after stop() are neither stored nor broadcast.
        if (mIsActive || mIsActiveForMap) {
            mLocation = location;
            notifyListeners();
        }
        // With mUpdateStart at 0 the elapsed time is the whole clock value, so this branch is
        // taken; stop(false) keeps the cached fix.
        if ((location.hasAccuracy() && location.getAccuracy() < DESIRED_ACCURACY) || (now - mUpdateStart > 30000)) {
            mLastUpdate = now;
            mUpdateStart = 0;
            stop(false);
        }
    }


    @Override
    public void onProviderDisabled(String provider) {
    }


    @Override
    public void onProviderEnabled(String provider) {
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }


    public void start(Context context) {
        long now = System.currentTimeMillis();
        // Example: if the last request finished 6 minutes ago and none is running, a new one
        // starts; at 4 minutes it is skipped unless mLocation is null.
        if ( (mLastUpdate < now - (5 * 60 *  1000) && mUpdateStart == 0) || mLocation == null ) { // Limit to 1 location ping per 5 minutes
            mUpdateStart = now;
            mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_FINE);
            String provider = mLocationManager.getBestProvider(criteria, true);
            if (provider != null) {
                mIsActive = true;
                if (mLocation == null) {
                    // Seeds the cache so hasLocation() can be true before the first callback.
                    mLocation = mLocationManager.getLastKnownLocation(provider);
                }
                // Minimum interval 5 ms and minimum distance 5 m; fixes arrive in
                // onLocationChanged().
                mLocationManager.requestLocationUpdates(provider, 5, 5.0f, this);
            }
            else {
                // With no enabled provider the attempt counts as finished, so the next start()
                // waits five minutes unless no location is cached.
                mLastUpdate = now;
            }
        }
    }


    /**
     * Acts only while a regular request runs and map tracking is off; hard also drops the cached
     * fix so the next start() requests at once.
     */
    public void stop(boolean hard) {
        if (mIsActive && !mIsActiveForMap) {
            mIsActive = false;
            mUpdateStart = 0;
            mLocationManager.removeUpdates(this);
            if (hard) {
                mLocation = null;
            }
        }
    }


    /**
     * Acts only while map tracking is on and no regular request runs.
     */
    public void stopMapTracking(LocationHubListener listener) {
        if (mIsActiveForMap && !mIsActive) {
            mIsActiveForMap = false;
            mListeners.remove(listener);
            mLocationManager.removeUpdates(this);
        }
    }

}
