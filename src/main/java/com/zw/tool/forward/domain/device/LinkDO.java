/*
 * Records which device is bound to which destination, and with what type, by ids only, without the
 * destination's name, address or port.
 */
package com.zw.tool.forward.domain.device;

public class LinkDO {

    private Long deviceId;

    private String mobile;

    private Long destId;

    private Integer type;

    public LinkDO() {
    }

    /**
     * Leaves mobile null; it is set only through setMobile.
     */
    public LinkDO(final Long deviceId, final Long destId, final Integer type) {
        this.deviceId = deviceId;
        this.destId = destId;
        this.type = type;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public String getMobile() {
        return mobile;
    }

    public Long getDestId() {
        return destId;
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

    public void setType(final Integer type) {
        this.type = type;
    }
}
