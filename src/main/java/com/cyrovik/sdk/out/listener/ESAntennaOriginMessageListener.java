package com.cyrovik.sdk.out.listener;

/**
 * Raw antenna sentence callback.
 */
public interface ESAntennaOriginMessageListener {
    void onMessage(String message);
}
