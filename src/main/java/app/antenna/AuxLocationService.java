/*
 * Registers phone GPS and network location updates and uploads each fix under sdkToken. start
 * checks permission, the location service and at least one enabled provider, and throws
 * EsException on each failure. It then reports the last known fix at once and subscribes for
 * updates. reportLocation drops fixes while RtkLocationReporter runs or while an antenna is
 * connected over USB or Bluetooth.
 */
package app.antenna;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.cyrovik.sdk.out.exception.EsException;

import lombok.SneakyThrows;

public final class AuxLocationService {

    public static AuxLocationService instance;
    public LocationManager locationManager;
    public AuxLocationListener listener;
    public String sdkToken;

    @SneakyThrows
    public void start(Context context, String sdkToken) {
        this.sdkToken = sdkToken;
        DebugLogger.getInstance().log(3, "启动 辅助定位，开始上报==》" + sdkToken);
        boolean fineGranted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        boolean coarseGranted = context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        if (!fineGranted && !coarseGranted) {
            DebugLogger.getInstance().log(3, "辅助定位：请先授予位置权限");
            throw new EsException("请先授予位置权限");
        }

        // A non-null listener means updates are already registered.
        if (listener != null) {
            return;
        }

        locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        if (locationManager == null) {
            DebugLogger.getInstance().log(3, "辅助定位：无法获取定位服务");
            throw new EsException("无法获取定位服务");
        }

        boolean isGpsEnabled = false;
        boolean isNetworkEnabled = false;

        // A provider whose check throws counts as disabled.
        try {
            isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        if (!isGpsEnabled && !isNetworkEnabled) {
            DebugLogger.getInstance().log(3, "辅助定位：请开启定位服务");
            throw new EsException("请开启定位服务");
        }

        // Prefers the last GPS fix and falls back to the network one only when GPS has none, so a
        // position is reported without waiting for a new fix.
        Location lastKnownLocation = null;
        if (isGpsEnabled) {
            try {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ignored) {
            }
        }
        if (lastKnownLocation == null && isNetworkEnabled) {
            try {
                lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            } catch (SecurityException ignored) {
            }
        }
        if (lastKnownLocation != null) {
            reportLocation(lastKnownLocation);
        }

        this.listener = new AuxLocationListener(this);
        try {
            if (isGpsEnabled) {
                // Asks for updates at most every 10000 ms with no minimum distance, delivered on
                // the main looper.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        10000,
                        0,
                        this.listener,
                        Looper.getMainLooper());
            }
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        10000,
                        0,
                        this.listener,
                        Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // Clearing listener lets a later start get past the already-started test and try
            // again.
            listener = null;
            throw new EsException("定位权限不足");
        }
    }

    public void reportLocation(Location location) {
        // Null fixes are ignored before anything is logged.
        if (location == null) {
            return;
        }

        String message = "当前位置: " +
                "lat=" + location.getLatitude() +
                ", lon=" + location.getLongitude() +
                ", acc=" + location.getAccuracy() +
                ", provider=" + location.getProvider();

        Log.i("MobileLocationReport", message);
        DebugLogger.getInstance().log(5, "辅助定位当前位置：" + message);

        if (RtkLocationReporter.running) {
            DebugLogger.getInstance().log(5, "辅助定位当前位置：已开启手机高精度，不会上报辅助定位结果");
            return;
        }

        boolean isEsConnected = UsbAntennaConnector.getInstance().connected;
        boolean isEsBleConnected = BluetoothAntenna.getInstance().connected;

        if (isEsConnected || isEsBleConnected) {
            Log.i("MobileLocationReport", "USB或蓝牙已连接，跳过手机位置上传");
            DebugLogger.getInstance().log(5, "辅助定位当前位置：已连接终端，不会上报辅助定位结果");
            return;
        }

        DebugLogger.getInstance().log(5, "辅助定位当前位置：上报辅助定位结果");
        // Longitude is passed before latitude.
        ApiClient.reportLocation(location.getLongitude(), location.getLatitude(), sdkToken);
    }
}
