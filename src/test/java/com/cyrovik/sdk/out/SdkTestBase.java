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
import com.cyrovik.sdk.out.data.LocationState;
import io.reactivex.plugins.RxJavaPlugins;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.NtripCasterStandIn;
import standin.VendorApiStandIn;

/**
 * Each test starts from a new SDK (Robolectric keeps static state between tests), with the vendor API
 * and caster stand-ins running and recorders for the antenna listeners.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected static VendorApiStandIn api;
    protected static NtripCasterStandIn caster;
    protected Application app;
    protected CyroVik sdk;
    /**
     * Copy-on-write lists because the listeners may be called off the test thread while the test
     * reads them; each entry is one callback rendered as a string.
     */
    protected final List<String> connects = new CopyOnWriteArrayList<>();
    protected final List<String> auths = new CopyOnWriteArrayList<>();
    protected final List<LocationState> locations = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startStandIns() throws Exception {
        api = VendorApiStandIn.start();
        caster = NtripCasterStandIn.start(3000, 2000);
    }

    @AfterClass
    public static void stopStandIns() throws Exception {
        api.close();
        caster.close();
    }

    @Before
    public void newSdk() {
        if (NtripClient.instance != null && NtripClient.instance.socket != null) NtripClient.instance.disconnect();
        if (RtkLocationReporter.instance != null) RtkLocationReporter.instance.stop();
        if (BluetoothAntenna.instance != null) BluetoothAntenna.instance.disconnect();
        if (UsbAntennaConnector.instance != null) UsbAntennaConnector.instance.connected = false; // the last test's late writes
        // Nulling each singleton makes the next getInstance build a fresh object.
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
        BluetoothAntenna.mtuPayloadSize = 20;
        // Tests may switch the environment, so every test starts from this one.
        ESEnvironment.setESEnvironment(ESEnvironment.HU_NAN_WEN_BEI);
        // Removes the error handler that setKey installs, so a test that checks for the handler
        // sees only the one its own setKey installed.
        RxJavaPlugins.reset();
        api.requests.clear();
        app = RuntimeEnvironment.getApplication();
        // Built last, after every reset, so the new SDK sees only reset statics.
        sdk = CyroVik.getInstance();
    }

    /** Records what the connect, auth and location listeners receive. */
    protected void recordAntennaListeners() {
        // Each connect callback becomes "source,connected,available,message"; an empty message
        // leaves a trailing comma, as in "1,true,true,".
        sdk.setOnAntennaConnectListener((source, connected, available, message) ->
                connects.add(source + "," + connected + "," + available + "," + message));
        sdk.setOnAntennaAuthListener((success, message) -> auths.add(success + "," + message));
        sdk.setOnLocationStateChangeListener(locations::add);
    }

    @After
    public void dropRxHandler() {
        RxJavaPlugins.reset();
    }

    protected static void idleMain() {
        // Runs the tasks already due on the paused main looper without moving its clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; the SDK's threads post to it. */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Fails after 15 s; the condition is checked first, so one that already holds returns
        // without idling.
        long deadline = System.currentTimeMillis() + 15_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                Assert.fail("timed out waiting for " + what);
            }
            // Idling runs callbacks the SDK threads posted since the last check; the 20 ms sleep
            // gives those threads time to run.
            idleMain();
            Thread.sleep(20);
        }
    }
}
