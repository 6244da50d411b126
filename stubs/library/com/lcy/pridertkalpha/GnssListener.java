/*
 * Stand-in for the phone RTK engine (com.lcy.pridertkalpha), which no registry serves. The engine
 * itself is not rebuilt; this plain stand-in lets the SDK's phone positioning run.
 * A GnssListener is fed by GnssContainer with the phone's fixes and raw measurements.
 */
package com.lcy.pridertkalpha;

import android.location.GnssMeasurementsEvent;
import android.location.Location;

public interface GnssListener {
    void onLocationChanged(Location location);

    void onGnssMeasurementsReceived(GnssMeasurementsEvent event);
}
