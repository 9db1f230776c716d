/*
 * Defines the blank import sheet. Its three headers match LinkImportDTO's first three exactly, but
 * it omits the 失败原因 column and carries no field checks.
 */
package com.zw.tool.forward.dto;

import com.alibaba.excel.annotation.ExcelProperty;

public class LinkImportTemplateDTO {
    @ExcelProperty("*终端手机号")
    private String mobile;

    @ExcelProperty("*目的地名称")
    private String destName;

    @ExcelProperty("*状态(单向/双向)")
    private String type;

    public String getMobile() {
        return mobile;
    }

    public String getDestName() {
        return destName;
    }

    public String getType() {
        return type;
    }

    public void setMobile(final String mobile) {
        this.mobile = mobile;
    }

    public void setDestName(final String destName) {
        this.destName = destName;
    }

    public void setType(final String type) {
        this.type = type;
    }
}
