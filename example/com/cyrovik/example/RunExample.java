package com.cyrovik.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.UsbAntennaStandIn;
import standin.VendorApiStandIn;

/**
 * The example's host: Robolectric stands in for the phone. It starts the vendor API stand-in,
 * plugs in the USB antenna stand-in, opens ExampleActivity and runs the main looper while the
 * antenna answers and reports a position. Run it with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class RunExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try (VendorApiStandIn api = VendorApiStandIn.start()) {
            UsbAntennaStandIn antenna = new UsbAntennaStandIn();
            antenna.plugIn(app, true);
            Robolectric.buildActivity(ExampleActivity.class).setup();
            runMainLooper(4000);
            antenna.device.sendNrtk014(0.009, 0.012, 0.02);
            antenna.device.sendGga(30.5, 114.25, 50.0, 10.0, 4, 20);
            runMainLooper(1000);
            antenna.unplug(app);
            runMainLooper(200);
        }
    }

    private static void runMainLooper(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
