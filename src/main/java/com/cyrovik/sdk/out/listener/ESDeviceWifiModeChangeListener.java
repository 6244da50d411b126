/*
 * Reports whether a WiFi mode change succeeded, with the mode as text. Both arguments are
 * reference types and can be null.
 */
package com.cyrovik.sdk.out.listener;

/**
 * Device WiFi mode set callback.
 */
public interface ESDeviceWifiModeChangeListener {
    void onChange(Boolean status, String mode);
}
