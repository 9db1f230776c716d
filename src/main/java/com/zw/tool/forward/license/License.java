package com.zw.tool.forward.license;

/**
 * The signed licence text, read from JSON by LicenseDecoder.
 */
public class License {

    private String machineCode;

    /**
     * Epoch milliseconds.
     */
    private long expireDate;

    public String getMachineCode() {
        return machineCode;
    }

    public long getExpireDate() {
        return expireDate;
    }

    public void setMachineCode(final String machineCode) {
        this.machineCode = machineCode;
    }

    public void setExpireDate(final long expireDate) {
        this.expireDate = expireDate;
    }
}
