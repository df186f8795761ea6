/*
 * Carries one device's version strings, name and identifiers together with its client credentials,
 * all as plain mutable fields. The constructor fills every field at once, and setters replace them
 * one at a time; nothing is checked, so any field may be null or empty.
 */
package com.zentalia.lpvr.lpvrbean;

public class DeviceInformation {
    private String MainVersion; //硬件版本
    private String SubVersion; //软件版本
    private String DeviceName;//设备名
    private String uuid;
    private String productid;
    private String clientid;
    private String clientsecret;

    /**
     * All seven parameters are Strings, so passing them out of order still compiles; the order is
     * main version, sub version, name, uuid, product id, client id, client secret.
     */
    public DeviceInformation (
            String MainVersion, String SubVersion, String DeviceName, String uuid,
            String productid, String clientid, String clientsecret) {
        this.MainVersion = MainVersion;
        this.SubVersion  = SubVersion;
        this.DeviceName  = DeviceName;
        this.uuid         = uuid;
        this.productid    = productid;
        this.clientid     = clientid;
        this.clientsecret = clientsecret;
    }

    public String getMainVersion () {
        return MainVersion;
    }

    /**
     * The parameter differs from the field only in the case of its first letter, so the assignment
     * needs no this prefix.
     */
    public void setMainVersion (String mainVersion) {
        MainVersion = mainVersion;
    }

    public String getSubVersion () {
        return SubVersion;
    }

    public void setSubVersion (String subVersion) {
        SubVersion = subVersion;
    }

    public String getDeviceName () {
        return DeviceName;
    }

    public void setDeviceName (String deviceName) {
        DeviceName = deviceName;
    }

    public String getUuid () {
        return uuid;
    }

    public void setUuid (String uuid) {
        this.uuid = uuid;
    }

    public String getProductid () {
        return productid;
    }

    public void setProductid (String productid) {
        this.productid = productid;
    }

    public String getClientid () {
        return clientid;
    }

    public void setClientid (String clientid) {
        this.clientid = clientid;
    }

    public String getClientsecret () {
        return clientsecret;
    }

    public void setClientsecret (String clientsecret) {
        this.clientsecret = clientsecret;
    }

    @Override
    public String toString () {
        // Concatenates every field in declaration order, each wrapped in single quotes; a null
        // field prints as the text null.
        return "DeviceInformation{" + "MainVersion='" + MainVersion + '\'' + ", SubVersion='" + SubVersion + '\''
                + ", DeviceName='" + DeviceName + '\'' + ", uuid='" + uuid + '\'' + ", productid='" + productid
                + '\'' + ", clientid='" + clientid + '\'' + ", clientsecret='" + clientsecret + '\'' + '}';
    }
}
