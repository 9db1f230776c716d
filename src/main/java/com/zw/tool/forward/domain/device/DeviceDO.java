package com.zw.tool.forward.domain.device;

/**
 * A row of the device table: one terminal, named by its mobile.
 */
public class DeviceDO {

    private Long id;

    private String mobile;

    public DeviceDO() {
    }

    public DeviceDO(final String mobile) {
        this.mobile = mobile;
    }

    public Long getId() {
        return id;
    }

    public String getMobile() {
        return mobile;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }
}
