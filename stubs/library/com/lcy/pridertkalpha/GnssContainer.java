/*
 * Stand-in for the phone RTK engine (com.lcy.pridertkalpha), which no registry serves. The engine
 * itself is not rebuilt; this plain stand-in lets the SDK's phone positioning run.
 * Registers location and GNSS measurement callbacks with LocationManager and hands what arrives
 * to each listener, on the main looper.
 */
package com.lcy.pridertkalpha;

import android.content.Context;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

public class GnssContainer {
    private final LocationManager locationManager;
    private final GnssListener[] listeners;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            for (GnssListener listener : listeners) {
                listener.onLocationChanged(location);
            }
        }
    };

    private final GnssMeasurementsEvent.Callback measurementsCallback = new GnssMeasurementsEvent.Callback() {
        @Override
        public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
            for (GnssListener listener : listeners) {
                listener.onGnssMeasurementsReceived(event);
            }
        }
    };

    public GnssContainer(Context context, GnssListener[] listeners) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listeners = listeners;
    }

    public void registerLocation() {
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, locationListener, Looper.getMainLooper());
    }

    public void registerMeasurements() {
        locationManager.registerGnssMeasurementsCallback(measurementsCallback, new Handler(Looper.getMainLooper()));
    }

    public void unregisterAll() {
        locationManager.removeUpdates(locationListener);
        locationManager.unregisterGnssMeasurementsCallback(measurementsCallback);
    }
}
