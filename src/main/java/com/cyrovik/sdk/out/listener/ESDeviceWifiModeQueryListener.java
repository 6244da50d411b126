/*
 * Delivers the queried WiFi mode as a boxed Integer, which can be null.
 */
package com.cyrovik.sdk.out.listener;

/**
 * Device WiFi mode query callback.
 */
public interface ESDeviceWifiModeQueryListener {
    void onChange(Integer mode);
}
