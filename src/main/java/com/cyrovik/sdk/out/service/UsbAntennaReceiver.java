/*
 * Relays USB attach and detach broadcasts to the USB listener on the AntennaManager singleton. On
 * detach it also marks that manager's USB link as disconnected.
 */
package com.cyrovik.sdk.out.service;

import app.antenna.AntennaManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyrovik.sdk.out.listener.ESUsbAttachChangeListener;

public class UsbAntennaReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // intent is dereferenced without a check, so a null intent throws here. A null action
        // returns early.
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
            AntennaManager manager = AntennaManager.getInstance();
            ESUsbAttachChangeListener listener = manager.usbAttachChangeListener;
            if (listener != null) {
                listener.onChange(true);
            }
        } else if (action.equals("android.hardware.usb.action.USB_DEVICE_DETACHED")) {
            AntennaManager manager = AntennaManager.getInstance();
            ESUsbAttachChangeListener listener = manager.usbAttachChangeListener;
            if (listener != null) {
                listener.onChange(false);
            }
            // Clears the connected flag whether or not a listener is registered, and only after
            // the listener has been told. Attach does not set the flag back to true here.
            manager.usbConnector.updateConnection(false);
        }
    }
}
