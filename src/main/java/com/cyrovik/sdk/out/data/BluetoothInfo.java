/*
 * Name and MAC address of one Bluetooth device found by a scan; the address is the key under
 * which the scanned device is kept for a later connect.
 */
package com.cyrovik.sdk.out.data;

public class BluetoothInfo {
    private String name;
    private String address;

    public BluetoothInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }
}
