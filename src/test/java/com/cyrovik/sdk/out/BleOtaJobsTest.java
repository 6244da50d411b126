/*
 * Checks the firmware upgrade that follows Bluetooth activation. The vendor API holds images by
 * device type and version; after activation the SDK asks for the newest, and when that beats the
 * antenna's own version it sends the image chunk by chunk. OTA listener events are recorded as
 * strings in order, so each test compares the whole sequence. setForceOta(false) stops the check
 * altogether, and the last test calls ApiClient.downloadFile directly.
 */
package com.cyrovik.sdk.out;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;

import app.antenna.ApiClient;
import app.antenna.OtaUpgrader;
import app.framing.PacketBuffer;
import com.cyrovik.sdk.out.listener.ESAntennaOtaListener;
import io.reactivex.Observable;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import standin.BleAntennaStandIn;

public class BleOtaJobsTest extends SdkTestBase {
    /**
     * 10000 bytes make three chunks of 4096, 4096 and 1808, so progress reads 100 * 1 / 3 = 33,
     * then 66, then 100.
     */
    final byte[] firmware = new byte[10000];
    final List<String> events = new CopyOnWriteArrayList<>();
    BleAntennaStandIn antenna;
    Activity activity;

    @Before
    public void antennaAndFirmware() {
        for (int i = 0; i < firmware.length; i++) {
            // A repeating pattern, so a missing or misplaced byte fails the array comparison.
            firmware[i] = (byte) (i * 7);
        }
        // Only the 1.1.0 image is ever sent, so the newest version wins over the older 100-byte
        // one.
        api.holdFirmware("CV001", "1.0.0", new byte[100]);
        api.holdFirmware("CV001", "1.1.0", firmware);
        BleAntennaStandIn.prepareHost(app);
        antenna = new BleAntennaStandIn(app, "C0:FF:EE:00:00:03", "CYROVIK-03");
        antenna.advertise(app);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        sdk.setKey("k");
        sdk.setOnAntennaOtaListener(new ESAntennaOtaListener() {
            @Override
            public void onStart() {
                events.add("start");
            }

            @Override
            public void onEnd(boolean success, String message) {
                events.add("end " + success + " " + message);
            }

            @Override
            public void onProgress(int progress) {
                events.add("progress " + progress);
            }
        });
    }

    private void connect() throws Exception {
        sdk.bluetoothConnect(activity, "CYROVIK-03", 114.25, 30.5, "u1", "tok");
    }

    @Test
    public void newerFirmwareIsSentChunkByChunkAfterActivation() throws Exception {
        connect();
        await("upgrade end", () -> events.stream().anyMatch(e -> e.startsWith("end")));
        assertEquals(List.of("start", "progress 33", "progress 66", "progress 100", "end true 升级成功，请手动重启设备"), events);
        assertEquals(firmware.length, antenna.announcedSize);
        assertArrayEquals(firmware, antenna.image.toByteArray());
        // The end frame may come after the end event, so it is awaited.
        await("end frame", () -> antenna.otaEnded);
    }

    @Test
    public void aFailedChunkAckEndsTheUpgrade() throws Exception {
        // The antenna fails the ack for chunk 1, the second, so only the first chunk's progress is
        // reported before a failure carrying error code 1.
        antenna.corruptChunk = 1;
        connect();
        await("upgrade end", () -> events.stream().anyMatch(e -> e.startsWith("end")));
        assertEquals(List.of("start", "progress 33", "end false 固件升级失败，请重启设备重试，错误码: 1"), events);
    }

    @Test
    public void setForceOtaFalseKeepsTheUpgradeFromStarting() throws Exception {
        recordAntennaListeners();
        // With forced OTA off, activation still succeeds, but no version request is made and no
        // upgrade starts.
        sdk.setForceOta(false);
        connect();
        await("activation", () -> !auths.isEmpty());
        assertFalse(OtaUpgrader.getInstance().inProgress);
        assertEquals(List.of(), api.requests("/Api/Yc/getFirmwareVersion"));
    }

    @Test
    public void noUpgradeWithoutNewerFirmwareUntilTheNextActivationFindsOne() throws Exception {
        // The antenna already reports the newest held version: the check is made, no size is
        // announced (-1) and no event fires. The sleep gives any late upgrade time to show.
        antenna.device.version = "1.1.0";
        connect();
        await("version check", () -> !api.requests("/Api/Yc/getFirmwareVersion").isEmpty());
        Thread.sleep(300);
        assertEquals(-1, antenna.announcedSize);
        assertEquals(List.of(), events);

        // Publishing 1.2.0 and resending NRTK100 with version 1.1.0 repeats the check on that
        // report and upgrades.
        api.holdFirmware("CV001", "1.2.0", firmware);
        antenna.device.send("NRTK100,A0001,CV001,1.1.0,CYROVIK-03,1,T0K3N");
        await("upgrade end", () -> events.stream().anyMatch(e -> e.startsWith("end")));
        assertArrayEquals(firmware, antenna.image.toByteArray());
    }

    @Test
    public void aFailedFirmwareDownloadIsReportedOnce() {
        List<Throwable> undeliverable = new CopyOnWriteArrayList<>();
        // Errors the stream cannot deliver go to this list, so an error emitted twice would show
        // here.
        RxJavaPlugins.setErrorHandler(undeliverable::add);
        // A 404 ends the stream with one error whose message holds the response code.
        Observable.<PacketBuffer>create(e -> ApiClient.downloadFile("https://www.vendor.example/firmware/CV009/1.0.0", e))
                .test().assertErrorMessage("请求失败，响应码：404");
        assertEquals(List.of(), undeliverable);
    }
}
