package com.cyrovik.sdk.out.listener;

/**
 * Antenna measure mode start callback.
 */
public interface ESAntennaMeasureEnableListener {
    void onStart();
}
