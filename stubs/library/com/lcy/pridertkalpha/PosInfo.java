/*
 * Stand-in for the phone RTK engine (com.lcy.pridertkalpha), which no registry serves. The engine
 * itself is not rebuilt; this plain stand-in lets the SDK's phone positioning run.
 * One published position: coordinates, height, satellites, solution code (1 fixed, 2 float,
 * 4 DGPS, 5 single) and the standard deviations north, east and up in metres.
 */
package com.lcy.pridertkalpha;

public class PosInfo {
    public double lat;
    public double lon;
    public double h;
    public int ns;
    public int stat;
    private final double pdop;
    private final double sdn;
    private final double sde;
    private final double sdu;

    public PosInfo(double lat, double lon, double h, int ns, int stat, double pdop, double sdn, double sde, double sdu) {
        this.lat = lat;
        this.lon = lon;
        this.h = h;
        this.ns = ns;
        this.stat = stat;
        this.pdop = pdop;
        this.sdn = sdn;
        this.sde = sde;
        this.sdu = sdu;
    }

    public double getPdop() {
        return pdop;
    }

    public double getSdn() {
        return sdn;
    }

    public double getSde() {
        return sde;
    }

    public double getSdu() {
        return sdu;
    }
}
