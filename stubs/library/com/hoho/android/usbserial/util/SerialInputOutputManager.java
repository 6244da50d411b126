/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: a small USB-serial
 * driver over Android's UsbManager and UsbDeviceConnection, with only the members the SDK calls.
 * Reads a port on its own thread and hands each chunk of bytes to the listener; a read error
 * ends the thread after telling the listener.
 */
package com.hoho.android.usbserial.util;

import com.hoho.android.usbserial.driver.UsbSerialPort;

import java.util.Arrays;

public class SerialInputOutputManager implements Runnable {

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort port;
    private final Listener listener;
    private int readTimeout;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        this.port = port;
        this.listener = listener;
    }

    public void setReadTimeout(int timeout) {
        readTimeout = timeout;
    }

    public void start() {
        Thread thread = new Thread(this, "SerialInputOutputManager");
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (true) {
                int length = port.read(buffer, readTimeout);
                if (length > 0) {
                    listener.onNewData(Arrays.copyOf(buffer, length));
                }
            }
        } catch (Exception e) {
            listener.onRunError(e);
        }
    }
}
