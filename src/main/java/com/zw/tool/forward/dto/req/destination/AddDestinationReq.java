/*
 * Binds the form fields of a new destination. Bean Validation rejects a blank name or address, a
 * missing port, and a status outside 0 to 1.
 */
package com.zw.tool.forward.dto.req.destination;

import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

/**
 * Request for a new destination, validated as UpdateDestinationReq is but without an id.
 */
public class AddDestinationReq {

    @NotBlank(message = "转发目的地名称不能为空")
    private String name;

    @NotBlank(message = "转发目的地IP/域名不能为空")
    private String address;

    /**
     * Only presence is checked, not range. A missing port comes back as code 1001 with this
     * message and a trailing "!".
     */
    @NotNull(message = "转发目的地端口号不能为空")
    private Integer port;

    /**
     * Max and Min let null through, so NotNull is what refuses an absent status.
     */
    @NotNull(message = "转发目的地连接状态错误不能为空")
    @Max(value = 1,message = "转发目的地连接状态错误")
    @Min(value = 0,message = "转发目的地连接状态错误")
    private Integer status;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getStatus() {
        return status;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }
}
