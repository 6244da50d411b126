/*
 * Reacts to broadcasts by opening the host's serial connection when the action equals
 * "ACTION_USB_PERMISSION".
 */
package app.antenna;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final UsbAntennaConnector host;

    public UsbPermissionReceiver(UsbAntennaConnector host) {
        this.host = host;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Objects.equals tolerates a null action, and any other action is ignored.
        if (Objects.equals(intent.getAction(), "ACTION_USB_PERMISSION")) {
            host.openSerial();
        }
    }
}
