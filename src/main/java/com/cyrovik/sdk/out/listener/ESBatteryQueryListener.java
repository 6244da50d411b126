/*
 * Delivers the battery query result as an unparsed String; reading its format is left to the
 * implementer.
 */
package com.cyrovik.sdk.out.listener;

/**
 * Battery query callback.
 */
public interface ESBatteryQueryListener {
    void onChange(String status);
}
