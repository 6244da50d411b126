/*
 * What the antenna reported in its NRTK100 sentence: id, type, firmware version, Bluetooth name
 * and whether it is activated.
 */
package com.cyrovik.sdk.out.data;

/**
 * A plain mutable holder with no checks: each field stays null or false until its setter runs, and
 * the tests fill only what they need, such as the device type alone.
 */
public class EAntennaDeviceInfo {
    private String deviceId;
    private String deviceType;
    private String version;
    private String bluetoothName;
    /**
     * False on a new instance, so an object never filled reads as not activated.
     */
    private boolean active;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getBluetoothName() {
        return bluetoothName;
    }

    public void setBluetoothName(String bluetoothName) {
        this.bluetoothName = bluetoothName;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        // Each string field is wrapped in single quotes, so a field never set prints as 'null';
        // the example activity prints this text after each authentication.
        return "EAntennaDeviceInfo{" +
                "deviceId='" + deviceId + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", version='" + version + '\'' +
                ", bluetoothName='" + bluetoothName + '\'' +
                ", active=" + active +
                '}';
    }
}
