package com.cyrovik.sdk.out.listener;

/**
 * USB attach and detach callback.
 */
public interface ESUsbAttachChangeListener {
    void onChange(boolean attached);
}
