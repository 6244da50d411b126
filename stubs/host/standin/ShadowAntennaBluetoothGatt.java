/*
 * Robolectric shadow that stands in for the air between phone and BLE antenna (part of the BLE
 * antenna stand-in): every characteristic write the phone makes, not only the latest, reaches the
 * BleAntennaStandIn this link was made to. RxAndroidBle 1.17.2 calls the one-argument write.
 * Registered in robolectric.properties.
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class ShadowAntennaBluetoothGatt extends ShadowBluetoothGatt {
    volatile BleAntennaStandIn antenna;

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        boolean accepted = super.writeCharacteristic(characteristic);
        if (accepted && antenna != null && value != null) {
            antenna.written(characteristic.getUuid(), value.clone());
        }
        return accepted;
    }
}
