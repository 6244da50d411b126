/*
 * Receives each new position, from an antenna or the phone.
 */
package com.cyrovik.sdk.out.listener;

import com.cyrovik.sdk.out.data.LocationState;

/**
 * Location change callback.
 */
public interface ESLocationChangeListener {
    void onChange(LocationState locationState);
}
