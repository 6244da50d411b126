/*
 * Checks that system USB attach and detach broadcasts reach the SDK listener through its manifest
 * receiver. Also checks that setEnvironment switches the caster host and ports and, in one
 * environment, refuses assisted location.
 */
package com.cyrovik.sdk.out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Intent;
import android.hardware.usb.UsbManager;

import com.cyrovik.sdk.out.data.Constant;
import com.cyrovik.sdk.out.data.ESEnvironment;
import com.cyrovik.sdk.out.exception.EsException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class EnvironmentAndUsbAttachTest extends SdkTestBase {

    @Test
    public void usbAttachAndDetachReachListenerThroughManifestReceiver() {
        List<Boolean> seen = new ArrayList<>();
        sdk.setOnUsbAttachChangeListener(seen::add);
        // Both broadcasts are delivered in order on idleMain; they only report attachment and
        // leave the USB connect status false.
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        idleMain();
        assertEquals(List.of(true, false), seen);
        assertFalse(sdk.getUsbConnectStatus());
    }

    @Test
    public void setEnvironmentSwitchesCasterAndGatesAssistLocation() {
        sdk.setEnvironment(ESEnvironment.GUANG_DONG);
        assertEquals("gdcors.gdgs.cn", Constant.getBaseRtkHost());
        assertEquals("9002", Constant.getBaseRtkProt());
        assertEquals("9002", Constant.getCasterPort());

        // Here the base and caster ports differ, 2000 and 3000, where GUANG_DONG uses 9002 for
        // both; startAssistLocation throws EsException in this environment.
        sdk.setEnvironment(ESEnvironment.HU_NAN_WEN_BEI);
        assertEquals("rtk-caster.example", Constant.getBaseRtkHost());
        assertEquals("2000", Constant.getBaseRtkProt());
        assertEquals("3000", Constant.getCasterPort());
        assertThrows(EsException.class, () -> sdk.startAssistLocation(app, "u1", "token"));
    }
}
