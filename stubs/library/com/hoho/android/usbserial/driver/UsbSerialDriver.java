/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: a small USB-serial
 * driver over Android's UsbManager and UsbDeviceConnection, with only the members the SDK calls.
 * A driver serves one USB device and lists its serial ports.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
