/*
 * Stores the active region code that Constant's endpoint getters read. setESEnvironment stores any
 * int without checking it.
 */
package com.cyrovik.sdk.out.data;

public class ESEnvironment {
    //环境
    public static int HU_NAN_WEN_BEI = 0;
    public static int GUANG_DONG = 1;
    //当前环境
    public static int NOW_ENVIRONMENT = 0;

    public static void setESEnvironment(int environment) {
        NOW_ENVIRONMENT = environment;
    }
}
