package com.cyrovik.sdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import app.antenna.DebugLogger;
import app.antenna.UsbAntennaConnector;
import com.cyrovik.sdk.out.data.ESEnvironment;
import com.cyrovik.sdk.out.exception.EsException;
import io.reactivex.plugins.RxJavaPlugins;
import java.time.Duration;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import standin.VendorApiStandIn;

public class VendorApiJobsTest extends SdkTestBase {
    @Test
    public void setKeyFetchesLogLevelAndUploadsLinesAtOrUnderIt() throws Exception {
        api.logLevels.put("k", 3);
        sdk.setKey("k");
        assertNotNull(RxJavaPlugins.getErrorHandler());
        await("log level", () -> DebugLogger.getInstance().maxLevel == 3);

        // Level 5 is above 3 and is not uploaded, while levels 1 and 3 are, so two uploads are
        // expected, each line written as "level: N--> message".
        DebugLogger.getInstance().log(5, "five");
        DebugLogger.getInstance().log(1, "one");
        sdk.setBaud(9600); // logs at level 3
        await("two uploads", () -> api.requests("/Api/Yc/uploadAppLog").size() == 2);
        for (VendorApiStandIn.Request upload : api.requests("/Api/Yc/uploadAppLog")) {
            assertEquals("k", upload.body.getString("key"));
            String line = upload.body.getString("string");
            assertTrue(line, line.equals("level: 1--> one") || line.startsWith("level: 3--> ") && line.endsWith("9600"));
        }
    }

    @Test
    public void assistLocationUploadsPhoneFixesAsGgaWhileNoAntennaIsConnected() throws Exception {
        sdk.setEnvironment(ESEnvironment.GUANG_DONG);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        sdk.startAssistLocation(app, "u1", "tok-16");

        // No upload comes from this first fix while the USB flag is set, so the single upload
        // asserted below must come from the second fix.
        UsbAntennaConnector.getInstance().connected = true;
        shadowOf(locationManager).simulateLocation(fix(10.0, 20.0));
        idleMain();
        UsbAntennaConnector.getInstance().connected = false;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11)); // the SDK asks for a fix each 10 s
        // −33.05 gives 33° 3.0′, written 3303.0000,S, and −151.1 gives 151° 6.0′, written
        // 15106.0000,W.
        shadowOf(locationManager).simulateLocation(fix(-33.05, -151.1));
        idleMain();

        await("GGA upload", () -> !api.requests("/Api/Yc/uploadGga").isEmpty());
        List<VendorApiStandIn.Request> uploads = api.requests("/Api/Yc/uploadGga");
        assertEquals(1, uploads.size());
        // The token passed to startAssistLocation travels with the request, outside the JSON body.
        assertEquals("tok-16", uploads.get(0).token);
        JSONObject body = uploads.get(0).body;
        assertEquals(-151.1, body.getDouble("lng"), 1e-9);
        String gga = body.getString("nmeaString");
        // The rest of the sentence is fixed: quality 1, 12 satellites, HDOP 1.0, altitude and
        // separation 0.0.
        assertTrue(gga, gga.matches("\\$GPGGA,\\d{6},3303\\.0000,S,15106\\.0000,W,1,12,1\\.0,0\\.0,M,0\\.0,M,,\\*[0-9A-F]{2}"));
        // XOR of every character between $ and *, compared with the two hex digits after the *.
        int checksum = 0;
        for (char c : gga.substring(1, gga.indexOf('*')).toCharArray()) {
            checksum ^= c;
        }
        assertEquals(checksum, Integer.parseInt(gga.substring(gga.indexOf('*') + 1), 16));
    }

    @Test
    public void assistLocationRefusesWithoutPermissionOrProvider() {
        sdk.setEnvironment(ESEnvironment.GUANG_DONG);
        EsException noPermission = assertThrows(EsException.class, () -> sdk.startAssistLocation(app, "u1", "t"));
        assertEquals("请先授予位置权限", noPermission.getMessage());

        // Coarse permission alone passes the permission check, so with both providers off the
        // refusal names the location service instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        EsException noProvider = assertThrows(EsException.class, () -> sdk.startAssistLocation(app, "u1", "t"));
        assertEquals("请开启定位服务", noProvider.getMessage());
    }

    private static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Provider, accuracy, time and elapsed-realtime time are all set, which is what makes a
        // Location complete.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        return location;
    }
}
