/*
 * Robolectric shadow that stands in for the USB cable (part of the USB antenna stand-in): bulk IN
 * and OUT transfers and vendor control requests of a device connection go to the antenna that was
 * plugged in when the connection was first used. Registered in robolectric.properties.
 */
package standin;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowSerialUsbDeviceConnection extends ShadowUsbDeviceConnection {
    private UsbAntennaStandIn antenna;

    private synchronized UsbAntennaStandIn antenna() {
        if (antenna == null) {
            antenna = UsbAntennaStandIn.plugged;
        }
        return antenna;
    }

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        return antenna().control(request, value, index, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return antenna().toPhone(buffer, offset, length, timeout);
        }
        return antenna().fromPhone(buffer, offset, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }
}
