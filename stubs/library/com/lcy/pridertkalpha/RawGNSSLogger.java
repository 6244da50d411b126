/*
 * Stand-in for the phone RTK engine (com.lcy.pridertkalpha), which no registry serves. The engine
 * itself is not rebuilt; this plain stand-in lets the SDK's phone positioning run.
 * Appends each raw GNSS measurement it gets, one line each, to PrideANDRTK/gnss_raw.log on
 * external storage; fixes are not logged.
 */
package com.lcy.pridertkalpha;

import android.content.Context;
import android.location.GnssMeasurement;
import android.location.GnssMeasurementsEvent;
import android.location.Location;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class RawGNSSLogger implements GnssListener {
    private final File file;

    public RawGNSSLogger(Context context) {
        file = new File(Environment.getExternalStorageDirectory(), "PrideANDRTK/gnss_raw.log");
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onGnssMeasurementsReceived(GnssMeasurementsEvent event) {
        long clockNanos = event.getClock().getTimeNanos();
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file, true)) {
            for (GnssMeasurement measurement : event.getMeasurements()) {
                writer.write("Raw," + clockNanos + "," + measurement.getConstellationType() + "," + measurement.getSvid()
                        + "," + measurement.getCn0DbHz() + "," + measurement.getReceivedSvTimeNanos()
                        + "," + measurement.getPseudorangeRateMetersPerSecond() + "\n");
            }
        } catch (IOException e) {
            Log.e("RawGNSSLogger", "write failed: " + e.getMessage());
        }
    }
}
