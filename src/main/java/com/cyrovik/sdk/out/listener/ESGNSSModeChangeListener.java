/*
 * Reports whether a GNSS mode change succeeded, with the mode as text. Both arguments are
 * reference types and can be null.
 */
package com.cyrovik.sdk.out.listener;

/**
 * GNSS mode set callback.
 */
public interface ESGNSSModeChangeListener {
    void onChange(Boolean status, String mode);
}
