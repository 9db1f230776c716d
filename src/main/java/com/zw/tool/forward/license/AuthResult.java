/*
 * Enumerates license check outcomes, each pairing a numeric code with a description; negative
 * codes mean failure, zero means valid.
 */
package com.zw.tool.forward.license;

public enum AuthResult {

    EMPTY(-1, "无授权信息"),
    VALID(0, "有效授权"),
    EXPIRED(-2, "授权过期"),
    INVALID(-3, "授权信息有误");

    private final int code;

    private final String desc;

    AuthResult(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
