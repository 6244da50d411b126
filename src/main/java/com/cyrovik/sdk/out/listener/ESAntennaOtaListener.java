/*
 * Nothing here enforces the order of calls. progress is a bare int, and this interface fixes no
 * range for it.
 */
package com.cyrovik.sdk.out.listener;

/**
 * Antenna OTA upgrade listener: start, progress and final result.
 */
public interface ESAntennaOtaListener {
    void onStart();

    void onEnd(boolean success, String message);

    void onProgress(int progress);
}
