/*
 * Reports a setting identified by an int together with its state, which is boxed and can therefore
 * be null.
 */
package com.cyrovik.sdk.out.listener;

/**
 * Device setting callback.
 */
public interface ESDeviceSettingListener {
    void onChange(int set, Boolean state);
}
