/*
 * Sets the key and every listener before usbConnect, so the handlers are in place before the
 * connect can raise any event. The battery query and the measurement are issued only from a
 * successful authentication callback. measure runs only inside the callback that enableMeasure
 * fires once measure mode has started. An EsException from usbConnect is printed, not rethrown.
 */
package com.cyrovik.example;

import android.app.Activity;
import android.os.Bundle;

import com.cyrovik.sdk.out.CyroVik;
import com.cyrovik.sdk.out.exception.EsException;

/**
 * How an app uses the SDK: key, listeners, a USB antenna; once the antenna is activated, a battery
 * query and a measurement. Everything the listeners receive is printed.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CyroVik sdk = CyroVik.getInstance();
        sdk.setKey("demo-key");
        sdk.setOnAntennaConnectListener((source, connected, available, message) ->
                print("connect: source=" + source + " connected=" + connected + " available=" + available + " " + message));
        sdk.setOnAntennaAuthListener((success, message) -> {
            print("auth: " + success + " " + message + " device=" + sdk.getDeviceInfo());
            if (success) {
                sdk.queryBatteryInfo(battery -> print("battery: " + battery));
                sdk.enableMeasure(() -> sdk.measure((ok, value) -> print("measure: " + ok + " " + value)));
            }
        });
        sdk.setOnLocationStateChangeListener(state -> print("location: " + state.getLocationShow()
                + " height=" + state.getHeight() + " " + state.getLocationStatusShow()));
        sdk.setOnAntennaOriginMessageListener(line -> print("antenna says: " + line));
        sdk.setOnAntennaDisConnectListener(source -> print("disconnected: source=" + source));
        try {
            // Longitude comes before latitude, matching the GGA the runner sends at 30.5, 114.25.
            // false leaves off what true does in the Bluetooth tests: opening Bluetooth to the
            // name the USB antenna reports.
            sdk.usbConnect(this, 114.25, 30.5, false, "demo-user", "demo-token");
        } catch (EsException e) {
            print("usbConnect refused: " + e.getMessage());
        }
    }

    static void print(String line) {
        System.out.println("[example] " + line);
    }
}
