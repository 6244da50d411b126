package com.cyrovik.sdk.out;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.antenna.AntennaManager;
import app.antenna.AuxLocationService;
import app.antenna.BluetoothAntenna;
import app.antenna.DebugLogger;
import app.antenna.DeviceMessageHandler;
import app.antenna.OtaUpgrader;
import app.antenna.RtkLocationReporter;
import app.antenna.UsbAntennaConnector;
import app.protocol.NtripClient;
import com.cyrovik.sdk.out.data.ESEnvironment;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each test starts from a new SDK: Robolectric keeps static state between tests. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected CyroVik sdk;

    @Before
    public void newSdk() {
        if (NtripClient.instance != null && NtripClient.instance.socket != null) NtripClient.instance.disconnect();
        if (RtkLocationReporter.instance != null) RtkLocationReporter.instance.stop();
        if (BluetoothAntenna.instance != null) BluetoothAntenna.instance.disconnect();
        CyroVik.instance = null;
        AntennaManager.instance = null;
        UsbAntennaConnector.instance = null;
        BluetoothAntenna.instance = null;
        DeviceMessageHandler.instance = null;
        NtripClient.instance = null;
        OtaUpgrader.instance = null;
        RtkLocationReporter.instance = null;
        AuxLocationService.instance = null;
        DebugLogger.instance = null;
        BluetoothAntenna.MTU_PAYLOAD_SIZE = 20;
        ESEnvironment.setESEnvironment(ESEnvironment.HU_NAN_WEN_BEI);
        RxJavaPlugins.reset();
        app = RuntimeEnvironment.getApplication();
        sdk = CyroVik.getInstance();
    }

    @After
    public void dropRxHandler() {
        RxJavaPlugins.reset();
    }

    protected static void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the SDK's threads post to it. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                Assert.fail("timed out waiting for " + what);
            }
            idleMain();
            Thread.sleep(20);
        }
    }
}
