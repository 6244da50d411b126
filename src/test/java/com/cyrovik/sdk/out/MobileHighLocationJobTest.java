/*
 * Covers phone-only RTK. startMobileHighLocation prepares a work directory, starts the RTK engine
 * service and logs it into the caster. Phone fixes then become location reports about once a
 * second while no USB antenna is connected, until stopMobileHighLocation. The status listener
 * records state and sound numbers, which come both from the caster login and from survey
 * broadcasts sent to MobileHighLocationReceiver.
 */
package com.cyrovik.sdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import app.antenna.UsbAntennaConnector;
import com.cyrovik.sdk.out.data.LocationState;
import com.cyrovik.sdk.out.exception.EsException;
import com.cyrovik.sdk.out.listener.ESMobileHighStatusListener;
import com.lcy.pridertkalpha.RTKMsgMedium;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;

public class MobileHighLocationJobTest extends SdkTestBase {
    final List<String> status = new CopyOnWriteArrayList<>();

    @Before
    public void listeners() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sdk.setOnLocationStateChangeListener(locations::add);
        sdk.setOnMobileHighStatusChangeListener(new ESMobileHighStatusListener() {
            @Override
            public void onChange(int state) {
                status.add("state " + state);
            }

            @Override
            public void onPlaySounds(int sound) {
                status.add("sound " + sound);
            }
        });
    }

    private void survey(String extra) {
        // An explicit broadcast to the receiver class with the value in the surveySound extra;
        // idleMain delivers it before the next call.
        app.sendBroadcast(new Intent("cn.programmer.SURVEY_SOUND")
                .setClassName(app, "com.cyrovik.sdk.out.service.MobileHighLocationReceiver").putExtra("surveySound", extra));
        idleMain();
    }

    @Test
    public void phoneRtkReportsEachSecondWhileNoAntennaIsConnectedUntilStopped() throws Exception {
        // Refused before any key is set.
        assertThrows(EsException.class, () -> sdk.startMobileHighLocation(app, "u1", "tok"));
        // The phone account is the key and user alone, k_u1, with no device id.
        caster.accounts.put("k_u1", "tok");
        caster.corrections = new byte[]{(byte) 0xD3, 0x00, 0x13};
        // A config file already present is left as written, which the assertion below checks.
        File work = new File(Environment.getExternalStorageDirectory(), "PrideANDRTK");
        work.mkdirs();
        Files.writeString(new File(work, "pride_rtk.conf").toPath(), "kept");
        sdk.setKey("k");
        sdk.startMobileHighLocation(app, "u1", "tok");

        assertEquals("kept", Files.readString(new File(work, "pride_rtk.conf").toPath()));
        assertTrue(new File(work, "eph").isDirectory());
        // Start creates the eph directory and exactly one directory named by four, four and six
        // digits.
        assertTrue(work.list((dir, name) -> name.matches("\\d{4}_\\d{4}_\\d{6}")).length == 1);
        assertEquals(RTKMsgMedium.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // A caster login reports state 1 then sound 13, using the RTCM32_GGB mount point.
        await("caster login", () -> status.equals(List.of("state 1", "sound 13")));
        assertEquals("RTCM32_GGB", caster.logins.get(0).mountPoint);

        Thread.sleep(500); // corrections are streaming
        // Horizontal accuracy 0.5 becomes an x inaccuracy of 0.5 * sqrt(3), about 0.866, and
        // vertical accuracy 0.8 the y inaccuracy. The report has source 2 and status 2,
        // pseudorange differential.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(30.5);
        fix.setLongitude(114.25);
        fix.setAltitude(40.0);
        fix.setAccuracy(0.5f);
        fix.setVerticalAccuracyMeters(0.8f);
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        await("phone RTK location", () -> !locations.isEmpty());
        LocationState state = locations.get(0);
        assertEquals(2, state.getSource());
        assertEquals(2, state.getLocationStatus());
        assertEquals("伪距差分", state.getLocationStatusShow());
        assertEquals(30.5, state.getLat(), 1e-9);
        assertEquals(0.5 * Math.sqrt(3), state.getxInaccuracies(), 1e-6);
        assertEquals(0.8, state.getyInaccuracies(), 1e-6);

        // While the USB connector reads as connected, no report arrives for 1.5 seconds; clearing
        // the flag lets reports resume.
        UsbAntennaConnector.getInstance().connected = true;
        idleMain();
        int seen = locations.size();
        Thread.sleep(1500);
        idleMain();
        assertEquals(seen, locations.size());
        UsbAntennaConnector.getInstance().connected = false;
        await("reports again", () -> locations.size() > seen);

        // After stop the engine leaves the caster, and no report follows within 1.2 seconds,
        // longer than the reporting period.
        sdk.stopMobileHighLocation();
        idleMain();
        int stopped = locations.size();
        await("engine left the caster", () -> caster.streamingClients() == 0);
        Thread.sleep(1200);
        idleMain();
        assertEquals(stopped, locations.size());
    }

    @Test
    public void surveySoundsDriveTheStatusListener() {
        // Sound 13 reports state 1 as well as the sound. A bare value without $ reports state 2
        // and no sound. 7 and 14 report only their sound, even after state 2.
        survey("jingtai$13");
        survey("jingtai$7");
        survey("jingtai");
        survey("jingtai$14");
        assertEquals(List.of("state 1", "sound 13", "sound 7", "state 2", "sound 14"), status);
    }
}
