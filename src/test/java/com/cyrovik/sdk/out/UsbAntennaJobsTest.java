package com.cyrovik.sdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.protocol.NtripClient;
import com.cyrovik.sdk.out.data.EAntennaDeviceInfo;
import com.cyrovik.sdk.out.data.LocationState;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import standin.AntennaDevice;
import standin.NtripCasterStandIn;
import standin.UsbAntennaStandIn;

public class UsbAntennaJobsTest extends SdkTestBase {
    UsbAntennaStandIn antenna;
    AntennaDevice device;
    Activity activity;
    final List<String> answers = new CopyOnWriteArrayList<>();

    @Before
    public void antennaAndListeners() {
        antenna = new UsbAntennaStandIn();
        device = antenna.device;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.setKey("k");
        recordAntennaListeners();
    }

    private void connect() throws Exception {
        antenna.plugIn(app, true);
        // Longitude comes before latitude: the NRTK102 the SDK sends carries 30.5 then 114.25.
        sdk.usbConnect(activity, 114.25, 30.5, false, "u1", "tok");
    }

    private void connectAndActivate() throws Exception {
        connect();
        // The auth listener fires on success and on rejection alike, so the failure tests use this
        // too.
        await("activation", () -> !auths.isEmpty());
    }

    @Test
    public void usbConnectOpensThePortAtTheBaudRateAndAsksTheAntenna() throws Exception {
        sdk.setBaud(9600);
        connect();
        // One callback so far: source 1, linked but not yet available, since activation has not
        // finished.
        assertEquals(List.of("1,true,false,天线链接成功，正在启动天线"), connects);
        assertTrue(sdk.getUsbConnectStatus());
        assertEquals(9600, antenna.baudRate);
        await("NRTK100", () -> device.received.contains("NRTK100"));
    }

    @Test
    public void usbConnectAsksPermissionAndRefusesBadInput() throws Exception {
        // The zero latitude is refused with the position message, and the valid call, with nothing
        // plugged in, with the not-detected message; both report connected false.
        sdk.usbConnect(activity, 114.25, 0, false, "u1", "tok");
        sdk.usbConnect(activity, 114.25, 30.5, false, "u1", "tok");
        assertEquals(List.of("1,false,false,概略位置不允许为空", "1,false,false,未检测到天线插入TypeC口"), connects);
        connects.clear();

        // Plugged in without permission: usbConnect reports nothing until permission is granted
        // and the main looper runs.
        antenna.plugIn(app, false);
        sdk.usbConnect(activity, 114.25, 30.5, false, "u1", "tok");
        idleMain();
        assertTrue(connects.isEmpty());
        antenna.grantPermission(app);
        idleMain();
        assertEquals(List.of("1,true,false,天线链接成功，正在启动天线"), connects);
    }

    @Test
    public void activationSendsTheHashedKeyAndReportsTheDevice() throws Exception {
        connectAndActivate();
        // NRTK102 carries latitude, longitude, 102.8 and the upper-case MD5 of the device id plus
        // the token from the NRTK100 answer.
        String reply = device.received.stream().filter(s -> s.startsWith("NRTK102")).findFirst().orElseThrow();
        assertEquals("NRTK102,30.5,114.25,102.8," + AntennaDevice.expectedKey("A0001", "T0K3N"), reply);
        // After activation, the last connect callback turns available true with an empty message.
        assertEquals("1,true,true,", connects.get(connects.size() - 1));
        assertEquals(List.of("true,启动成功"), auths);
        EAntennaDeviceInfo info = sdk.getDeviceInfo();
        assertEquals("A0001", info.getDeviceId());
        assertEquals("CV001", info.getDeviceType());
        assertEquals("1.0.0", info.getVersion());
        assertEquals("CYROVIK-01", info.getBluetoothName());
        assertTrue(info.isActive());
    }

    @Test
    public void inactiveAntennaIsReported() throws Exception {
        // The NRTK100 answer then carries 0 as its active field; the connect and auth listeners
        // report this in different wording.
        device.active = false;
        connectAndActivate();
        assertEquals("1,true,false,天线未激活，请先在小程序中激活天线设备", connects.get(connects.size() - 1));
        assertEquals(List.of("false,天线未激活，请先在易测小程序中激活天线设备"), auths);
    }

    @Test
    public void rejectedKeyIsReported() throws Exception {
        device.boundToApp = false;
        connectAndActivate();
        String reason = "验证失败，请检查设备是否绑定了此APP->" + activity.getPackageName();
        assertEquals("1,true,false," + reason, connects.get(connects.size() - 1));
        assertEquals(List.of("false," + reason), auths);
    }

    @Test
    public void ggaWithNrtk014OrGstBecomesALocationState() throws Exception {
        List<String> origin = new CopyOnWriteArrayList<>();
        sdk.setOnAntennaOriginMessageListener(origin::add);
        sdk.setDeviceHeight(1.5);
        connectAndActivate();
        // The arguments are north, east and up; east becomes the x inaccuracy and north the y
        // inaccuracy.
        device.sendNrtk014(0.009, 0.012, 0.02);
        device.sendGga(30.5, 114.25, 50.0, 10.0, 4, 20);
        await("location", () -> locations.size() == 1);
        LocationState state = locations.get(0);
        assertEquals(30.5, state.getLat(), 1e-9);
        assertEquals(114.25, state.getLon(), 1e-9);
        // Height = altitude 50 + separation 10 − device height 1.5 − 0.072 = 58.428.
        assertEquals(50.0 + 10.0 - 1.5 - 0.072, state.getHeight(), 1e-9);
        assertEquals(0.012, state.getxInaccuracies(), 1e-9);
        assertEquals(0.009, state.getyInaccuracies(), 1e-9);
        assertEquals(4, state.getLocationStatus());
        assertEquals("固定解", state.getLocationStatusShow());
        assertEquals(20, state.getSatelliteNum());
        assertEquals(1, state.getSource());
        // The SDK rebuilds the GGA: field 9, the altitude, is the height less the separation
        // (58.428 − 10 = 48.428) with four decimals, and the checksum is recomputed to match.
        String gga = state.getGga().trim();
        assertEquals("48.4280", gga.split(",")[9]);
        String body = gga.substring(1, gga.indexOf('*'));
        assertEquals(AntennaDevice.checksum(body), gga.substring(gga.indexOf('*') + 1));

        // With GST instead of NRTK014, x becomes the horizontal error hypot(1.187, 1.026) and y
        // the altitude error.
        device.sendGst(1.187, 1.026, 2.268);
        device.sendGga(30.5, 114.25, 50.0, 10.0, 5, 20);
        await("second location", () -> locations.size() == 2);
        assertEquals(Math.hypot(1.187, 1.026), locations.get(1).getxInaccuracies(), 1e-9);
        assertEquals(2.268, locations.get(1).getyInaccuracies(), 1e-9);
        assertEquals("浮点解", locations.get(1).getLocationStatusShow());
        // Each sentence the antenna sends reaches the raw listener: the four this test sends plus
        // two that came before them.
        assertEquals(6, origin.size());
    }

    @Test
    public void settingsAndQueriesReachTheAntennaAndTheirAnswersTheListeners() throws Exception {
        connectAndActivate();
        // Mode 2 is rejected before the call returns, so no await is needed.
        sdk.changeDeviceGNSSWorkMode(2, (ok, mode) -> answers.add("gnss " + ok + " " + mode));
        assertEquals(List.of("gnss false 工作模式输入不合法，只能为0:流动站和1:基准站"), answers);
        answers.clear();
        sdk.changeDeviceGNSSWorkMode(1, (ok, mode) -> answers.add("gnss " + ok + " " + mode));
        await("gnss set", () -> answers.size() == 1);
        sdk.queryDeviceGNSSWorkMode(mode -> answers.add("gnss mode " + mode));
        await("gnss query", () -> answers.size() == 2);
        sdk.changeDeviceWifiMode(0, (ok, mode) -> answers.add("wifi " + ok + " " + mode));
        await("wifi set", () -> answers.size() == 3);
        sdk.queryDeviceWifiMode(mode -> answers.add("wifi mode " + mode));
        await("wifi query", () -> answers.size() == 4);
        sdk.setStaticModeLocation(30.5, 114.25, 12.0, (set, ok) -> answers.add("static " + set + " " + ok));
        await("static", () -> answers.size() == 5);
        sdk.queryBatteryInfo(status -> answers.add("battery " + status));
        await("battery", () -> answers.size() == 6);
        assertEquals(List.of("gnss true 0", "gnss mode 1", "wifi true 0", "wifi mode 0", "static 1 true", "battery 80"), answers);
        assertEquals("114.25,30.5,12.0", device.staticLocation);
    }

    @Test
    public void measuringStartsMeasuresAndStops() throws Exception {
        connectAndActivate();
        // enableMeasure sends NRTK025,1 then NRTK028,1, the order asserted at the end.
        sdk.enableMeasure(() -> answers.add("start"));
        await("start", () -> answers.contains("start"));
        sdk.measure((ok, value) -> answers.add(ok + " " + value));
        await("measure", () -> answers.size() == 2);
        assertEquals("true 2.0183", answers.get(1));
        sdk.disableMeasure();
        // disableMeasure takes no callback, so the test waits for NRTK025,0 to reach the device.
        await("disable", () -> device.received.contains("NRTK025,0"));
        assertTrue(device.received.indexOf("NRTK025,1") < device.received.indexOf("NRTK028,1"));
    }

    @Test
    public void detachWhileConnectedDropsTheLink() throws Exception {
        List<Integer> dropped = new CopyOnWriteArrayList<>();
        sdk.setOnAntennaDisConnectListener(dropped::add);
        connect();
        // The detach arrives on the main looper, so it is idled before the disconnect listener,
        // which gets source 1, is checked.
        antenna.unplug(app);
        idleMain();
        assertEquals(List.of(1), dropped);
        assertTrue(!sdk.getUsbConnectStatus());
    }

    @Test
    public void stableLinkStateBringsCorrectionsAndFailuresDropThem() throws Exception {
        // The caster account is named key_user_deviceId (k, u1, A0001), and the token passed to
        // usbConnect is its password.
        caster.accounts.put("k_u1_A0001", "tok");
        caster.corrections = new byte[]{(byte) 0xD3, 0x00, 0x13, 0x3E, (byte) 0xD0, 0x00, 0x03};
        connectAndActivate();
        // Four usable reports in a row lead to a caster login; the device counts every byte that
        // arrives outside a $ sentence as a correction byte.
        for (int i = 0; i < 4; i++) {
            device.sendLinkState("RTCM32_GGB", true);
        }
        await("corrections at the antenna", () -> device.correctionBytes.get() > 0);
        NtripCasterStandIn.Login login = caster.logins.get(caster.logins.size() - 1);
        assertTrue(login.accepted);
        assertEquals("k_u1_A0001", login.user);

        device.sendGga(30.5, 114.25, 50.0, 10.0, 8, 20);
        await("GGA at the caster", () -> caster.sentences.stream().anyMatch(s -> s.startsWith("$GPGGA,083000.00")));

        // Six unusable reports in a row make the SDK close its caster link.
        for (int i = 0; i < 6; i++) {
            device.sendLinkState("RTCM32_GGB", false);
        }
        await("link dropped", () -> !NtripClient.instance.connected);
    }
}
