package com.cyrovik.sdk.out.listener;

/**
 * Antenna measure result callback.
 */
public interface ESAntennaMeasureListener {
    void onMeasure(boolean success, String value);
}
