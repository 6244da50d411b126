/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: a small USB-serial
 * driver over Android's UsbManager and UsbDeviceConnection, with only the members the SDK calls.
 * Finds a driver for every attached device that the probe table knows.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

public class UsbSerialProber {
    private final ProbeTable probeTable;

    public UsbSerialProber(ProbeTable probeTable) {
        this.probeTable = probeTable;
    }

    /**
     * A new table holding the CH340 (vendor 0x1A86, product 0x7523).
     */
    public static ProbeTable getDefaultProbeTable() {
        return new ProbeTable().addProduct(0x1A86, 0x7523, Ch34xSerialDriver.class);
    }

    public List<UsbSerialDriver> findAllDrivers(UsbManager usbManager) {
        List<UsbSerialDriver> drivers = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            Class<? extends UsbSerialDriver> driverClass = probeTable.findDriver(device);
            if (driverClass == null) {
                continue;
            }
            try {
                drivers.add(driverClass.getConstructor(UsbDevice.class).newInstance(device));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + driverClass.getName(), e);
            }
        }
        return drivers;
    }
}
