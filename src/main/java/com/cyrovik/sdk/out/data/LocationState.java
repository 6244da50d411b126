/*
 * Mutable holder for one position fix: coordinates, accuracy figures, satellite count and status,
 * the raw sentence text behind the fix, and which source produced it. Every field is reached only
 * through plain getters and setters with no validation, so an instance can be filled field by
 * field after construction. A caller can use either the empty constructor or the ten-argument one
 * and then set the rest.
 */
package com.cyrovik.sdk.out.data;

public class LocationState {
    private double lon, lat, height, yInaccuracies, xInaccuracies//平面中误差
            ;
    /**
     * pdop and locationShow are kept as text exactly as given. Nothing here parses them into
     * numbers.
     */
    private String pdop, locationShow;
    private int satelliteNum;
    /**
     * locationStatus holds a numeric code and locationStatusShow a display text. The two are set
     * separately, and nothing keeps them consistent with each other.
     */
    private int locationStatus;
    private String locationStatusShow;
    /**
     * gga, nrtk014 and gbgstData hold raw sentence text. Each stays null until it is set.
     */
    private String gga;
    private String nrtk014;//其余信息
    private String gbgstData;
    /**
     * Both source fields default to 0, while Constant's source codes start at 1, so an instance
     * whose source was never set can be told apart from either real source.
     */
    private int source;
    private int antennaDataSource;
    /**
     * This is a boxed Boolean initialised to false. Passing null to setNetworkDiffSync stores
     * null, and unboxing the getter's result would then throw NullPointerException.
     */
    private Boolean isNetworkDiffSync = false;

    public LocationState() {
    }

    /**
     * Fills ten fields only. locationStatus, source and antennaDataSource keep 0,
     * locationStatusShow and gbgstData stay null, and isNetworkDiffSync stays false.
     */
    public LocationState(double lon, double lat, double height, double yInaccuracies, double xInaccuracies, String pdop, String locationShow, int satelliteNum, String gga, String nrtk014) {
        this.lon = lon;
        this.lat = lat;
        this.height = height;
        this.yInaccuracies = yInaccuracies;
        this.xInaccuracies = xInaccuracies;
        this.pdop = pdop;
        this.locationShow = locationShow;
        this.satelliteNum = satelliteNum;
        this.gga = gga;
        this.nrtk014 = nrtk014;
    }

    public Boolean getNetworkDiffSync() {
        return isNetworkDiffSync;
    }

    public void setNetworkDiffSync(Boolean networkDiffSync) {
        isNetworkDiffSync = networkDiffSync;
    }

    /**
     * Stores any int. No check ties it to Constant.LOCATION_SOURCE_ANTENNA or
     * LOCATION_SOURCE_MOBILE.
     */
    public int getSource() {
        return source;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public int getAntennaDataSource() {
        return antennaDataSource;
    }

    public void setAntennaDataSource(int antennaDataSource) {
        this.antennaDataSource = antennaDataSource;
    }

    public String getLocationStatusShow() {
        return locationStatusShow;
    }

    public void setLocationStatusShow(String locationStatusShow) {
        this.locationStatusShow = locationStatusShow;
    }

    public int getLocationStatus() {
        return locationStatus;
    }

    public void setLocationStatus(int locationStatus) {
        this.locationStatus = locationStatus;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    /**
     * The accessor names keep the lower-case y and x right after get and set, matching the field
     * names.
     */
    public double getyInaccuracies() {
        return yInaccuracies;
    }

    public void setyInaccuracies(double yInaccuracies) {
        this.yInaccuracies = yInaccuracies;
    }

    public double getxInaccuracies() {
        return xInaccuracies;
    }

    public void setxInaccuracies(double xInaccuracies) {
        this.xInaccuracies = xInaccuracies;
    }

    public String getPdop() {
        return pdop;
    }

    public void setPdop(String pdop) {
        this.pdop = pdop;
    }

    public String getLocationShow() {
        return locationShow;
    }

    public void setLocationShow(String locationShow) {
        this.locationShow = locationShow;
    }

    public int getSatelliteNum() {
        return satelliteNum;
    }

    public void setSatelliteNum(int satelliteNum) {
        this.satelliteNum = satelliteNum;
    }

    public String getGga() {
        return gga;
    }

    public void setGga(String gga) {
        this.gga = gga;
    }

    public String getNrtk014() {
        return nrtk014;
    }

    public void setNrtk014(String nrtk014) {
        this.nrtk014 = nrtk014;
    }

    public String getGbgstData() {
        return gbgstData;
    }

    public void setGbgstData(String gbgstData) {
        this.gbgstData = gbgstData;
    }

    /**
     * Lists every field. A null string appears as the word null inside quotes, for example
     * gga='null', so an unset value looks like the literal text "null".
     */
    @Override
    public String toString() {
        return "LocationState{" +
                "lon=" + lon +
                ", lat=" + lat +
                ", height=" + height +
                ", yInaccuracies=" + yInaccuracies +
                ", xInaccuracies=" + xInaccuracies +
                ", pdop='" + pdop + '\'' +
                ", locationShow='" + locationShow + '\'' +
                ", satelliteNum=" + satelliteNum +
                ", locationStatus=" + locationStatus +
                ", locationStatusShow='" + locationStatusShow + '\'' +
                ", gga='" + gga + '\'' +
                ", nrtk014='" + nrtk014 + '\'' +
                ", gbgstData='" + gbgstData + '\'' +
                ", source=" + source +
                ", antennaDataSource=" + antennaDataSource +
                ", isNetworkDiffSync=" + isNetworkDiffSync +
                '}';
    }
}
