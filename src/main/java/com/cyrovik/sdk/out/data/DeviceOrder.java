/*
 * Groups the command and sentence identifier strings exchanged with the device, plus fixed caster
 * connection values.
 */
package com.cyrovik.sdk.out.data;

public class DeviceOrder {
    //指令
    public static String NRTK_103 = "NRTK103";
    public static String NRTK_100 = "NRTK100";
    public static String NRTK_102 = "NRTK102";
    public static String NRTK_001 = "NRTK001";
    public static String NRTK_014 = "NRTK014";
    public static String GBGST = "GST";
    public static String NRTK_025 = "NRTK025";
    public static String NRTK_049 = "NRTK049";
    public static String NRTK_048 = "NRTK048";
    public static String NRTK_028 = "NRTK028";
    public static String NRTK_029 = "NRTK029";
    public static String NRTK_051 = "NRTK051";
    public static String NRTK_050 = "NRTK050";
    public static String NRTK_101 = "NRTK101";
    public static String NRTK_019 = "NRTK019";
    public static String NRTK_000 = "NRTK000";
    public static String NRTK_055 = "NRTK055";
    /**
     * GPGGA and GBGST hold the bare sentence type without a talker prefix, unlike GBGGA, which
     * keeps its prefix.
     */
    public static String GPGGA = "GGA";
    public static String GBGGA = "GBGGA";

    //RTK网络
    public static String BASE_RTK_HOST = "rtk-caster.example";
    /**
     * These caster values are fixed and ignore ESEnvironment. Constant.getBaseRtkHost and
     * getBaseRtkProt give the values that change with the environment.
     */
    public static String BASE_RTK_PROT = "2000";
    public static String BASE_RTK_POINT = "RTCM32_GGB";
}
