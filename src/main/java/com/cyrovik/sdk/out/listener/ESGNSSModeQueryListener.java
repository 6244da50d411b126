/*
 * Delivers the queried GNSS mode as a boxed Integer, which can be null.
 */
package com.cyrovik.sdk.out.listener;

/**
 * GNSS mode query callback.
 */
public interface ESGNSSModeQueryListener {
    void onChange(Integer mode);
}
