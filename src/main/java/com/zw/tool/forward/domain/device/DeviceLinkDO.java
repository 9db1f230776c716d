/*
 * Holds one device-to-destination pairing as a flat row: the device's id and mobile sit next to
 * the destination's id, name, address and port, plus a type value. Every field is a wrapper type
 * with no default, so each one is null until its setter runs.
 */
package com.zw.tool.forward.domain.device;

public class DeviceLinkDO {

    private Long deviceId;

    private String mobile;

    private Long destId;

    private String destName;

    private String address;

    /**
     * This is an Integer here, while LinkDTO keeps port and type as int, so a null value here
     * cannot be passed straight into LinkDTO's setters without unboxing failing.
     */
    private Integer port;

    private Integer type;

    public Long getDeviceId() {
        return deviceId;
    }

    public String getMobile() {
        return mobile;
    }

    public Long getDestId() {
        return destId;
    }

    public String getDestName() {
        return destName;
    }

    public String getAddress() {
        return address;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getType() {
        return type;
    }

    public void setDeviceId(final Long deviceId) {
        this.deviceId = deviceId;
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }

    public void setDestId(final Long destId) {
        this.destId = destId;
    }

    public void setDestName(final String destName) {
        this.destName = destName;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public void setType(final Integer type) {
        this.type = type;
    }
}
