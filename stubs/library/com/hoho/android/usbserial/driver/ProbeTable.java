/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: a small USB-serial
 * driver over Android's UsbManager and UsbDeviceConnection, with only the members the SDK calls.
 * Maps a vendor and product id pair to the driver class that serves it.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.HashMap;
import java.util.Map;

public class ProbeTable {
    private final Map<String, Class<? extends UsbSerialDriver>> products = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        products.put(vendorId + ":" + productId, driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(UsbDevice device) {
        return products.get(device.getVendorId() + ":" + device.getProductId());
    }
}
