package com.cyrovik.sdk.out.listener;

/**
 * Antenna disconnect callback, with the source of the link that dropped.
 */
public interface ESAntennaDisConnectListener {
    void onDisConnect(int source);
}
