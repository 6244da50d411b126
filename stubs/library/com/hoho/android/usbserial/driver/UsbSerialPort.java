/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: a small USB-serial
 * driver over Android's UsbManager and UsbDeviceConnection, with only the members the SDK calls.
 * One serial port: opened on a device connection, set up, then written and read in bytes.
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

public interface UsbSerialPort {
    int PARITY_NONE = 0;

    void open(UsbDeviceConnection connection) throws IOException;

    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void write(byte[] src, int timeout) throws IOException;

    /**
     * Returns the number of bytes read into dest, 0 when none came within timeout ms.
     */
    int read(byte[] dest, int timeout) throws IOException;
}
