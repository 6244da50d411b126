/*
 * Stand-in for the USB antenna (a device that cannot be had here): a UsbDevice "USB Serial",
 * vendor 6790, product 29986, with bulk IN and OUT endpoints, plugged into Robolectric's
 * UsbManager. Its side of the cable is an AntennaDevice; ShadowSerialUsbDeviceConnection carries
 * the bulk transfers and the line settings (baud rate) between the SDK's driver and it. The host's
 * part (plugging in, answering the permission request, unplugging) is done here for the tests and
 * the example.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.hoho.android.usbserial.driver.Ch34xSerialDriver;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class UsbAntennaStandIn {
    /** The antenna that new device connections talk to. */
    static volatile UsbAntennaStandIn plugged;

    public final AntennaDevice device;
    public final UsbDevice usbDevice;
    public volatile int baudRate;
    private final LinkedBlockingQueue<byte[]> toPhone = new LinkedBlockingQueue<>();
    private byte[] pending;
    private int pendingOffset;

    public UsbAntennaStandIn() {
        device = new AntennaDevice(toPhone::add);
        UsbEndpoint bulkIn = new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint bulkOut = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface serial = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        serial.setEndpoints(new UsbEndpoint[]{bulkIn, bulkOut});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{serial});
        usbDevice = new UsbDevice.Builder("/dev/bus/usb/001/002", 6790, 29986, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0,
                "QinHeng", "USB Serial", "2.64", new UsbConfiguration[]{configuration}, "SN0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN0001";
                    }
                });
    }

    private static UsbManager usbManager(Context context) {
        return (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /** Plugs the antenna in, with or without the app's permission, and announces it as Android does. */
    public void plugIn(Context context, boolean permission) {
        plugged = this;
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(usbDevice, permission);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    /** The user's yes to the SDK's permission request: granted, and the result broadcast sent. */
    public void grantPermission(Context context) {
        shadowOf(usbManager(context)).addOrUpdateUsbDevice(usbDevice, true);
        context.sendBroadcast(new Intent("ACTION_USB_PERMISSION").setPackage(context.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, usbDevice).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    }

    public void unplug(Context context) {
        shadowOf(usbManager(context)).removeUsbDevice(usbDevice);
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, usbDevice));
    }

    int control(int request, int value, int index, int length) {
        if (request == Ch34xSerialDriver.REQUEST_LINE_SETTINGS) {
            baudRate = value | index << 16;
        }
        return length;
    }

    int fromPhone(byte[] buffer, int offset, int length) {
        byte[] data = new byte[length];
        System.arraycopy(buffer, offset, data, 0, length);
        device.fromPhone(data);
        return length;
    }

    /** Bulk IN: what the antenna sent, at most one sentence a read; -1 when nothing came within timeout ms. */
    synchronized int toPhone(byte[] buffer, int offset, int length, int timeout) {
        try {
            if (pending == null) {
                pending = timeout <= 0 ? toPhone.take() : toPhone.poll(timeout, TimeUnit.MILLISECONDS);
                pendingOffset = 0;
                if (pending == null) {
                    return -1;
                }
            }
            int count = Math.min(length, pending.length - pendingOffset);
            System.arraycopy(pending, pendingOffset, buffer, offset, count);
            pendingOffset += count;
            if (pendingOffset == pending.length) {
                pending = null;
            }
            return count;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
    }
}
