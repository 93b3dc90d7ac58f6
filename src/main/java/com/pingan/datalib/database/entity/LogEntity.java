/*
 * Holds one collected record as twenty-four nullable String fields and a Long ts, each reached
 * only through a plain getter and setter with no checks. UploadLog gets these objects from
 * DBHandler.queryDB and passes each one to EntityJsonConverter to build one element of the upload
 * body. The DbTable annotation names tb_dataCollect, and toString gives a dump used for logging.
 */
package com.pingan.datalib.database.entity;

import com.pingan.datalib.database.annotation.DbTable;

@DbTable("tb_dataCollect")
public class LogEntity {

    /**
     * Every field starts as null and stays null until its setter runs, since there is no
     * constructor or default value.
     */
    private String ext;
    private String eventID;
    private String vName;
    private String os;
    private String fromPageId;
    private String manuf;
    private String sdkType;
    private String longi;
    private String pageID;
    private String deviceID;
    private String mac;
    private String osVer;
    private String netModel;
    private String appID;
    private String lati;
    private String imei;
    private String sdkVer;
    private String model;
    private String lang;
    private String dpi;
    private String vCode;
    private String androidID;
    private String chanID;
    private String userAcc;
    /**
     * ts is the only field that is not a String, and it is boxed, so it can be null.
     */
    private Long ts;

    @Override
    public String toString() {
        // Prints all twenty-five fields in declaration order, each in single quotes, ts included
        // even though it is numeric. A field that was never set prints as 'null', and ts 1500
        // gives ", ts='1500'".
        return "LogEntity{" +
                "ext='" + ext + '\'' +
                ", eventID='" + eventID + '\'' +
                ", vName='" + vName + '\'' +
                ", os='" + os + '\'' +
                ", fromPageId='" + fromPageId + '\'' +
                ", manuf='" + manuf + '\'' +
                ", sdkType='" + sdkType + '\'' +
                ", longi='" + longi + '\'' +
                ", pageID='" + pageID + '\'' +
                ", deviceID='" + deviceID + '\'' +
                ", mac='" + mac + '\'' +
                ", osVer='" + osVer + '\'' +
                ", netModel='" + netModel + '\'' +
                ", appID='" + appID + '\'' +
                ", lati='" + lati + '\'' +
                ", imei='" + imei + '\'' +
                ", sdkVer='" + sdkVer + '\'' +
                ", model='" + model + '\'' +
                ", lang='" + lang + '\'' +
                ", dpi='" + dpi + '\'' +
                ", vCode='" + vCode + '\'' +
                ", androidID='" + androidID + '\'' +
                ", chanID='" + chanID + '\'' +
                ", userAcc='" + userAcc + '\'' +
                ", ts='" + ts + '\'' +
                '}';
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public String getEventID() {
        return eventID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    /**
     * The accessors for vName capitalize the V, so callers use getVName and setVName, not
     * getvName.
     */
    public String getVName() {
        return vName;
    }

    public void setVName(String vName) {
        this.vName = vName;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getFromPageId() {
        return fromPageId;
    }

    public void setFromPageId(String fromPageId) {
        this.fromPageId = fromPageId;
    }

    public String getManuf() {
        return manuf;
    }

    public void setManuf(String manuf) {
        this.manuf = manuf;
    }

    public String getSdkType() {
        return sdkType;
    }

    public void setSdkType(String sdkType) {
        this.sdkType = sdkType;
    }

    public String getLongi() {
        return longi;
    }

    public void setLongi(String longi) {
        this.longi = longi;
    }

    public String getPageID() {
        return pageID;
    }

    public void setPageID(String pageID) {
        this.pageID = pageID;
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getOsVer() {
        return osVer;
    }

    public void setOsVer(String osVer) {
        this.osVer = osVer;
    }

    public String getNetModel() {
        return netModel;
    }

    public void setNetModel(String netModel) {
        this.netModel = netModel;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }

    public String getLati() {
        return lati;
    }

    public void setLati(String lati) {
        this.lati = lati;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getSdkVer() {
        return sdkVer;
    }

    public void setSdkVer(String sdkVer) {
        this.sdkVer = sdkVer;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getDpi() {
        return dpi;
    }

    public void setDpi(String dpi) {
        this.dpi = dpi;
    }

    /**
     * vCode follows the same capital-V spelling as vName.
     */
    public String getVCode() {
        return vCode;
    }

    public void setVCode(String vCode) {
        this.vCode = vCode;
    }

    public String getAndroidID() {
        return androidID;
    }

    public void setAndroidID(String androidID) {
        this.androidID = androidID;
    }

    public String getChanID() {
        return chanID;
    }

    public void setChanID(String chanID) {
        this.chanID = chanID;
    }

    public String getUserAcc() {
        return userAcc;
    }

    public void setUserAcc(String userAcc) {
        this.userAcc = userAcc;
    }

    /**
     * Returns the boxed value as stored, so unboxing it into a long throws NullPointerException
     * when ts was never set.
     */
    public Long getTs() {
        return ts;
    }

    /**
     * Accepts null, which clears the timestamp.
     */
    public void setTs(Long ts) {
        this.ts = ts;
    }
}
