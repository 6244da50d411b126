/*
 * Holds the SDK log tag, source-kind codes and caster endpoint lookups. The three getters read
 * ESEnvironment.NOW_ENVIRONMENT on every call, so their results follow the most recent
 * setESEnvironment call.
 */
package com.cyrovik.sdk.out.data;

public class Constant {

    public static String TAG = "ESSDK";
    public static int LOCATION_SOURCE_ANTENNA = 1;
    public static int LOCATION_SOURCE_MOBILE = 2;
    public static int ANTENNA_SOURCE_USB = 1;
    public static int ANTENNA_SOURCE_BLUETOOTH = 2;
    public static int MOBILE_HIGH_OPEN = 1;
    public static int MOBILE_HIGH_CLOSE = 2;
    public static String BASE_RTK_POINT = "RTCM32_GGB";

    /**
     * Returns the default host unless the environment equals GUANG_DONG. Any other value,
     * including an unknown code, falls back to the default.
     */
    public static String getBaseRtkHost() {
        String host = "rtk-caster.example";
        if (ESEnvironment.NOW_ENVIRONMENT == ESEnvironment.GUANG_DONG) {
            host = "gdcors.gdgs.cn";
        }
        return host;
    }

    /**
     * Returns "2000", or "9002" under GUANG_DONG. getCasterPort below differs only in its default
     * of "3000".
     */
    public static String getBaseRtkProt() {
        String prot = "2000";
        if (ESEnvironment.NOW_ENVIRONMENT == ESEnvironment.GUANG_DONG) {
            prot = "9002";
        }
        return prot;
    }

    public static String getCasterPort() {
        String port = "3000";
        if (ESEnvironment.NOW_ENVIRONMENT == ESEnvironment.GUANG_DONG) {
            port = "9002";
        }
        return port;
    }

    public static int STATIC_LOCATION_SETTING = 1;
}
