/*
 * Drives the DeviceMessageHandler singleton straight from hand-built sentences, with no antenna
 * attached, then reads its fields and the NtripClient singleton to check the outcome. Each test
 * replaces one handler listener or field and then feeds sentences in order, because link-state
 * counts and the last NRTK014 values carry over from one sentence to the next. The USB test goes
 * through UsbAntennaConnector.onNewData, so its line buffer is part of what is checked.
 */
package com.cyrovik.sdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.antenna.DeviceMessageHandler;
import app.antenna.UsbAntennaConnector;
import app.protocol.NtripClient;
import com.cyrovik.sdk.out.data.EAntennaDeviceInfo;
import com.cyrovik.sdk.out.data.LocationState;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import standin.AntennaDevice;

/** Rules under the antenna jobs: link-state counters, GGA/NRTK014 parsing, USB line buffering. */
public class AntennaSentenceRulesTest extends SdkTestBase {
    DeviceMessageHandler handler;

    @Before
    public void newHandler() {
        handler = DeviceMessageHandler.getInstance();
    }

    /**
     * Sends an NRTK001 link-state sentence on source 1 whose fourth field is the usable flag, with
     * a checksum computed over the body.
     */
    private void linkState(String usable) {
        String body = "NRTK001,0,RTCM32_GGB," + usable + ",0";
        handler.handleDeviceMessage(1, "$" + body + "*" + AntennaDevice.checksum(body));
    }

    @Test
    public void onlyFourUsableStatesInARowScheduleTheStreamAndTheSixthFailureDropsIt() {
        // Three usable states, one unusable, then three more: the unusable state resets the run,
        // so no stream is scheduled yet; the next usable state makes four in a row and schedules
        // it.
        for (String state : new String[]{"1", "1", "1", "0", "1", "1", "1"}) {
            linkState(state);
        }
        assertNull(handler.timerSubscription);
        linkState("1");
        assertNotNull(handler.timerSubscription);
        // Disposed so the scheduled stream does not start while the rest of the test runs.
        handler.timerSubscription.dispose();

        // The caster client is marked connected by hand; five unusable states in a row leave it
        // connected and the sixth disconnects it.
        NtripClient.instance.connected = true;
        for (int i = 0; i < 5; i++) {
            linkState("0");
        }
        assertTrue(NtripClient.instance.connected);
        linkState("0");
        assertFalse(NtripClient.instance.connected);
    }

    @Test
    public void ggaParsingCapsNrtk014AndSkipsShortOrUnknownSentences() {
        List<LocationState> seen = new ArrayList<>();
        handler.locationListener = seen::add;
        EAntennaDeviceInfo info = new EAntennaDeviceInfo();
        info.setDeviceType("CV002");
        handler.deviceInfo = info;
        String gga = "$GPGGA,083000.00,3030.00000,N,11415.00000,E,3,12,0.9,50.000,M,10.000,M,1.0,0000*00";
        handler.handleDeviceMessage(1, gga);
        assertEquals("a GGA before any NRTK014 or GST", 1, seen.size());
        // The NRTK014 carries 150.2 and 0.5 among its values; the short GGA after it lacks the
        // altitude fields, so neither adds a location.
        handler.handleDeviceMessage(1, "$NRTK014,250,1,150.2,0.5,0.1,0.0,0.0,0*18");
        handler.handleDeviceMessage(1, "$GPGGA,083000.00,3030.00000,N,11415.00000,E,3,12,0.9*00");
        assertEquals(1, seen.size());
        handler.handleDeviceMessage(1, gga);
        // The next full GGA takes the stored NRTK014 values: the horizontal figure 0.5 passes
        // through while the vertical one shows the cap of 99. Height is 50 + 10 - 0.048 = 59.952,
        // and the rebuilt GGA's altitude field reads 50 - 0.048 to four places, 49.9520. Quality 3
        // shows as 未知.
        LocationState state = seen.get(1);
        assertEquals(0.5, state.getxInaccuracies(), 1e-9);
        assertEquals(99, state.getyInaccuracies(), 1e-9);
        assertEquals("未知", state.getLocationStatusShow());
        assertEquals(60.0 - 0.048, state.getHeight(), 1e-9);
        assertEquals("49.9520", state.getGga().split(",")[9]);
        // checksum returns two hex digits in upper case, as the F in 0F shows.
        assertEquals("0F", NtripClient.checksum("$NRTK019,114.25,30.5,12.0*"));
    }

    @Test
    public void usbReadsHandOnEveryCompleteLineAndJoinSplitLines() {
        List<String> lines = new ArrayList<>();
        handler.originMessageListener = lines::add;
        UsbAntennaConnector connector = UsbAntennaConnector.getInstance();
        // A fragment with no line end is held back, so nothing reaches the listener yet.
        connector.onNewData("$NRTK0".getBytes(StandardCharsets.US_ASCII));
        assertTrue(lines.isEmpty());
        // The next read completes the held line and carries a second one; both are handed on in
        // order with CR LF removed.
        connector.onNewData("55,70*46\r\n$NRTK050,1*4E\r\n".getBytes(StandardCharsets.US_ASCII));
        assertEquals(List.of("$NRTK055,70*46", "$NRTK050,1*4E"), lines);
    }
}
