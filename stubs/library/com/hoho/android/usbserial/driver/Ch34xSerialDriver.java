/*
 * Stand-in for the usb-serial-for-android library, which no registry serves: a small USB-serial
 * driver over Android's UsbManager and UsbDeviceConnection, with only the members the SDK calls.
 * A one-port driver for CH34x-style adapters: bulk IN and OUT endpoints on interface 0, and the
 * line settings sent as one vendor control request (REQUEST_LINE_SETTINGS: value and index carry
 * the low and high 16 bits of the baud rate, the data stage holds data bits, stop bits, parity).
 */
package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the library's CH34x driver, opening here only claims interface 0 and picks its bulk
 * endpoints, without sending any of the chip's initialisation requests, and setParameters sends
 * the raw baud rate in one vendor request, where the library works out a divisor and prescaler and
 * writes them to the chip's registers.
 */
public class Ch34xSerialDriver implements UsbSerialDriver {
    public static final int REQUEST_LINE_SETTINGS = 0x01;

    private final UsbDevice device;
    private final UsbSerialPort port = new Ch34xSerialPort();

    public Ch34xSerialDriver(UsbDevice device) {
        this.device = device;
    }

    @Override
    public UsbDevice getDevice() {
        return device;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(port);
    }

    private class Ch34xSerialPort implements UsbSerialPort {
        private UsbDeviceConnection connection;
        private UsbEndpoint readEndpoint;
        private UsbEndpoint writeEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            if (this.connection != null) {
                throw new IOException("Already open");
            }
            UsbInterface usbInterface = device.getInterface(0);
            if (!connection.claimInterface(usbInterface, true)) {
                throw new IOException("Could not claim interface 0");
            }
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    continue;
                }
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    readEndpoint = endpoint;
                } else {
                    writeEndpoint = endpoint;
                }
            }
            if (readEndpoint == null || writeEndpoint == null) {
                throw new IOException("No bulk endpoints on interface 0");
            }
            this.connection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            byte[] settings = {(byte) dataBits, (byte) stopBits, (byte) parity};
            int result = openConnection().controlTransfer(UsbConstants.USB_TYPE_VENDOR | UsbConstants.USB_DIR_OUT,
                    REQUEST_LINE_SETTINGS, baudRate & 0xFFFF, baudRate >>> 16, settings, settings.length, 1000);
            if (result < 0) {
                throw new IOException("Setting line parameters failed: " + result);
            }
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            UsbDeviceConnection open = openConnection();
            int offset = 0;
            while (offset < src.length) {
                int length = Math.min(src.length - offset, writeEndpoint.getMaxPacketSize());
                int written = open.bulkTransfer(writeEndpoint, src, offset, length, timeout);
                if (written <= 0) {
                    throw new IOException("Error writing " + length + " bytes at offset " + offset);
                }
                offset += written;
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            int read = openConnection().bulkTransfer(readEndpoint, dest, dest.length, timeout);
            return Math.max(read, 0);
        }

        private UsbDeviceConnection openConnection() throws IOException {
            if (connection == null) {
                throw new IOException("Port not open");
            }
            return connection;
        }
    }
}
