/*
 * Runs the SDK against a BLE antenna object advertising on the test host. It covers scanning with
 * and without the name filter, connecting by name or by scan result, and the Bluetooth link a USB
 * antenna opens. It also checks that correction writes stay within the MTU payload and that
 * notifications are joined into lines. connects, auths and locations are lists the base class
 * fills from the antenna listeners, each connect event written as source, connected, available and
 * message joined by commas; await polls a condition until it holds.
 */
package com.cyrovik.sdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.antenna.BluetoothAntenna;
import com.cyrovik.sdk.out.data.BluetoothInfo;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import standin.BleAntennaStandIn;
import standin.UsbAntennaStandIn;

public class BleAntennaJobsTest extends SdkTestBase {
    static final String MAC = "C0:FF:EE:00:00:01";
    BleAntennaStandIn antenna;
    Activity activity;

    /**
     * The host is prepared and the antenna advertised before any scan; the Activity exists because
     * the connect calls take one.
     */
    @Before
    public void antennaAndListeners() {
        BleAntennaStandIn.prepareHost(app);
        antenna = new BleAntennaStandIn(app, MAC, "CYROVIK-01");
        antenna.advertise(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.setKey("k");
        recordAntennaListeners();
    }

    @Test
    public void scanReportsAntennasByTheNameFilterUntilStopped() throws Exception {
        // A second device, whose name the filter rejects.
        new BleAntennaStandIn(app, "C0:FF:EE:00:00:02", "Phone").advertise(app);
        sdk.stopBluetoothScan();
        List<String> found = new CopyOnWriteArrayList<>();
        sdk.startBluetoothScan(app, info -> found.add(info.getName() + "@" + info.getAddress()));
        await("filtered scan", () -> !found.isEmpty());
        // Lets queued main-thread callbacks land, so a late second hit would show in the list.
        idleMain();
        assertEquals(List.of("CYROVIK-01@" + MAC), found);

        // With the filter off both advertised devices are reported.
        sdk.setBluetoothFilter(false);
        found.clear();
        sdk.startBluetoothScan(app, info -> found.add(info.getName()));
        await("unfiltered scan", () -> found.size() == 2);
        assertTrue(found.contains("Phone"));
        sdk.stopBluetoothScan();
        assertTrue(BluetoothAntenna.getInstance().scanDisposable.isDisposed());
    }

    @Test
    public void bluetoothConnectByNameActivatesAndReportsPositionsUntilTheLinkDrops() throws Exception {
        List<Integer> dropped = new CopyOnWriteArrayList<>();
        sdk.setOnAntennaDisConnectListener(dropped::add);
        // Latitude 0 is refused through the connect listener on source 2, the Bluetooth link, with
        // a message that the approximate position must not be empty; no exception is thrown.
        sdk.bluetoothConnect(activity, "CYROVIK-01", 114.25, 0, "u1", "tok");
        assertEquals(List.of("2,false,false,概略位置不允许为空"), connects);
        connects.clear();

        sdk.bluetoothConnect(activity, "CYROVIK-01", 114.25, 30.5, "u1", "tok");
        await("link", () -> sdk.getBlueToothStatus());
        // Events arrive in order: first linked but not yet available, then authentication success,
        // then a last event with both flags true and an empty message. The MTU payload size is 463
        // by then.
        assertEquals("2,true,false,蓝牙已可用", connects.get(0));
        assertEquals(463, BluetoothAntenna.mtuPayloadSize);
        await("activation", () -> !auths.isEmpty());
        assertEquals(List.of("true,启动成功"), auths);
        assertEquals("2,true,true,", connects.get(connects.size() - 1));
        // NRTK100 is the first sentence the antenna receives, the query its device info answers.
        assertTrue(antenna.device.received.get(0).equals("NRTK100"));

        // An NRTK014 then a GGA produce one location tagged with antenna data source 2.
        antenna.device.sendNrtk014(0.009, 0.012, 0.02);
        antenna.device.sendGga(30.5, 114.25, 50.0, 10.0, 4, 20);
        await("location", () -> !locations.isEmpty());
        assertEquals(2, locations.get(0).getAntennaDataSource());
        assertEquals(30.5, locations.get(0).getLat(), 1e-9);

        // Dropping the link from the antenna side reports source 2 to the disconnect listener and
        // clears the Bluetooth status.
        antenna.dropLink();
        await("drop", () -> !dropped.isEmpty());
        assertEquals(List.of(2), dropped);
        assertFalse(sdk.getBlueToothStatus());
    }

    @Test
    public void bluetoothConnectByScanResultConnectsKnownDevicesOnly() throws Exception {
        // A BluetoothInfo no scan has produced is refused as a missing device even though its
        // address is advertised; the same device taken from a scan result connects.
        sdk.bluetoothConnect(activity, new BluetoothInfo("CYROVIK-01", MAC), 114.25, 30.5, "u1", "tok");
        assertEquals(List.of("2,false,false,蓝牙设备不存在"), connects);

        List<BluetoothInfo> found = new CopyOnWriteArrayList<>();
        sdk.startBluetoothScan(app, found::add);
        await("scan", () -> !found.isEmpty());
        sdk.stopBluetoothScan();
        sdk.bluetoothConnect(activity, found.get(0), 114.25, 30.5, "u1", "tok");
        await("link", () -> sdk.getBlueToothStatus());
    }

    @Test
    public void activeUsbAntennaOpensBluetoothToTheNameItReports() throws Exception {
        UsbAntennaStandIn usbAntenna = new UsbAntennaStandIn();
        usbAntenna.plugIn(app, true);
        // With an activated USB antenna and true as the fourth argument, the SDK links to the
        // Bluetooth antenna but writes nothing to it.
        sdk.usbConnect(activity, 114.25, 30.5, true, "u1", "tok");
        await("bluetooth opened by the SDK", () -> sdk.getBlueToothStatus());
        assertTrue(connects.contains("2,true,false,蓝牙已可用"));
        assertTrue(antenna.device.received.isEmpty());
    }

    @Test
    public void correctionsReachTheBluetoothAntennaInMtuSizedWrites() throws Exception {
        // The account key joins the SDK key, the user and the device id the antenna reports: k, u1
        // and A0001.
        caster.accounts.put("k_u1_A0001", "tok");
        byte[] corrections = new byte[1000];
        java.util.Arrays.fill(corrections, (byte) 0xD3);
        caster.corrections = corrections;
        sdk.bluetoothConnect(activity, "CYROVIK-01", 114.25, 30.5, "u1", "tok");
        await("activation", () -> !auths.isEmpty());
        // Four usable link states in a row start the correction stream.
        for (int i = 0; i < 4; i++) {
            antenna.device.sendLinkState("RTCM32_GGB", true);
        }
        // 1000 bytes at no more than 463 per write need at least three writes, and at least one of
        // them is full size.
        await("corrections", () -> antenna.device.correctionBytes.get() >= 1000);
        assertTrue(antenna.writeSizes.contains(463));
        assertTrue(antenna.writeSizes.stream().allMatch(size -> size <= 463));
    }

    @Test
    public void notificationsAreJoinedIntoCrLfLines() throws Exception {
        List<String> lines = new CopyOnWriteArrayList<>();
        sdk.setOnAntennaOriginMessageListener(line -> {
            // Only NRTK05x lines are kept, so sentences from activation do not disturb the count.
            if (line.startsWith("$NRTK05")) {
                lines.add(line);
            }
        });
        sdk.bluetoothConnect(activity, "CYROVIK-01", 114.25, 30.5, "u1", "tok");
        await("activation", () -> !auths.isEmpty());
        // A line split across three notifications, with CR and LF in different ones, is joined;
        // the trailing $NRTK051 has no line end and is not delivered.
        antenna.notifyRaw("$NRTK055,7".getBytes(StandardCharsets.US_ASCII));
        antenna.notifyRaw("0*46\r".getBytes(StandardCharsets.US_ASCII));
        antenna.notifyRaw("\n$NRTK050,1*4E\r\n$NRTK051".getBytes(StandardCharsets.US_ASCII));
        await("two lines", () -> lines.size() == 2);
        assertEquals(List.of("$NRTK055,70*46", "$NRTK050,1*4E"), lines);
    }
}
