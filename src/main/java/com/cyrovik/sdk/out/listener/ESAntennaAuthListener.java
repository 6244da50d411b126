package com.cyrovik.sdk.out.listener;

/**
 * Antenna authentication result callback.
 */
public interface ESAntennaAuthListener {
    void onAuthentication(boolean success, String message);
}
