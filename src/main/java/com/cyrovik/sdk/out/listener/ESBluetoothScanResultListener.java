/*
 * Receives each Bluetooth device a scan reports, as name and address.
 */
package com.cyrovik.sdk.out.listener;

import com.cyrovik.sdk.out.data.BluetoothInfo;

/**
 * Bluetooth scan result callback.
 */
public interface ESBluetoothScanResultListener {
    void onChange(BluetoothInfo bluetoothInfo);
}
