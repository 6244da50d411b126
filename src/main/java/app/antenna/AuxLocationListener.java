/*
 * Forwards each platform location fix to AuxLocationService.reportLocation; status and provider
 * changes are only logged at level 3.
 */
package app.antenna;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

public final class AuxLocationListener implements LocationListener {

    public final AuxLocationService auxService;

    public AuxLocationListener(AuxLocationService service) {
        this.auxService = service;
    }

    @Override
    public void onLocationChanged(Location location) {
        // Called on the main looper, since AuxLocationService.start registers this listener with
        // it.
        auxService.reportLocation(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        DebugLogger.getInstance().log(3, "辅助定位当前位置：onStatusChanged" + provider + status + extras);
    }

    @Override
    public void onProviderEnabled(String provider) {
        DebugLogger.getInstance().log(3, "辅助定位当前位置：onProviderEnabled" + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {
        DebugLogger.getInstance().log(3, "辅助定位当前位置：onProviderDisabled");
    }
}
