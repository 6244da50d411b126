package com.cyrovik.sdk.out.listener;

/**
 * Antenna connection state callback: the link source, whether it is connected and whether the antenna is usable.
 */
public interface ESAntennaConnectListener {
    void onChange(int source, boolean connected, boolean available, String message);
}
