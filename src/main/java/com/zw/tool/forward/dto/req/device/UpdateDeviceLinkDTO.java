/*
 * Request holder for changing a device link: the device, the mobile number, the destination after
 * the change, the destination before it, and the type. No validation annotations are declared, so
 * every field may be null when it arrives.
 */
package com.zw.tool.forward.dto.req.device;

public class UpdateDeviceLinkDTO {

    private Long deviceId;

    private String mobile;

    private Long destId;

    /**
     * Destination id before the change; destId holds the one after.
     */
    private Long oldDestId;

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

    public Long getOldDestId() {
        return oldDestId;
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

    public void setOldDestId(final Long oldDestId) {
        this.oldDestId = oldDestId;
    }

    public void setType(final Integer type) {
        this.type = type;
    }
}
