/*
 * Plain request holder naming a link to delete by device id and destination id; no validation is
 * declared, so either may arrive null.
 */
package com.zw.tool.forward.dto.req.device;

public class DeleteLinkReq {

    private Long deviceId;

    private Long destId;


    public Long getDeviceId() {
        return deviceId;
    }

    public Long getDestId() {
        return destId;
    }

    public void setDeviceId(final Long deviceId) {
        this.deviceId = deviceId;
    }

    public void setDestId(final Long destId) {
        this.destId = destId;
    }
}
