package ninja.sesame.app.background;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import ninja.sesame.app.DebugLog;
import ninja.sesame.app.Sesame;

/**
 * Hands out the device location: the last known one, or a fresh one to a callback.
 */
public class LocationProvider {
    public static abstract class LocationCallback implements Runnable {
        public Location location;
    }

    private static Location lastLocation = null;
    private static boolean fetching = false;

    public static boolean isFetching() {
        return fetching;
    }

    public static Location getLastLocation() {
        try {
            LocationManager lm = (LocationManager) Sesame.getContext().getSystemService(Context.LOCATION_SERVICE);
            for (String provider : lm.getProviders(true)) {
                Location known = lm.getLastKnownLocation(provider);
                if (known != null && (lastLocation == null || known.getTime() > lastLocation.getTime())) {
                    lastLocation = known;
                }
            }
        } catch (SecurityException e) {
            DebugLog.logError("ERROR: cannot read the last known location: %s", e.getLocalizedMessage());
        }
        return lastLocation;
    }

    public static void fetchLocation(final LocationCallback callback) {
        LocationManager lm = (LocationManager) Sesame.getContext().getSystemService(Context.LOCATION_SERVICE);
        String provider = lm.getBestProvider(new Criteria(), true);
        if (provider != null) {
            try {
                fetching = true;
                lm.requestSingleUpdate(provider, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        fetching = false;
                        lastLocation = location;
                        callback.location = location;
                        callback.run();
                    }

                    @Override
                    public void onStatusChanged(String provider, int status, Bundle extras) {
                    }

                    @Override
                    public void onProviderEnabled(String provider) {
                    }

                    @Override
                    public void onProviderDisabled(String provider) {
                        fetching = false;
                    }
                }, Looper.getMainLooper());
                return;
            } catch (SecurityException e) {
                fetching = false;
                DebugLog.logError("ERROR: cannot request a location update: %s", e.getLocalizedMessage());
            }
        }

        // no fresh location to be had, so hand out the last known one, if any
        callback.location = getLastLocation();
        if (callback.location != null) {
            callback.run();
        }
    }
}
