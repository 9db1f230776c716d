/*
 * Request body binding a terminal mobile number to a destination id; validation rejects a blank
 * mobile or a missing destination.
 */
package com.zw.tool.forward.dto.req.device;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

public class DeviceLinkDTO {

    @NotBlank(message = "终端手机号不能为空")
    private String mobile;

    @NotNull(message = "转发目的地不能为空")
    private Long destId;

    /**
     * No constraint, so type may be null.
     */
    private Integer type;

    public String getMobile() {
        return mobile;
    }

    public Long getDestId() {
        return destId;
    }

    public Integer getType() {
        return type;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setDestId(Long destId) {
        this.destId = destId;
    }

    public void setType(Integer type) {
        this.type = type;
    }
}
