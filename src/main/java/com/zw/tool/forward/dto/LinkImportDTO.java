/*
 * Maps one row of a link import spreadsheet by header text. The three starred columns carry
 * ExcelFieldCheck with required = true, and the destination name also has checkIsExistDb = true.
 */
package com.zw.tool.forward.dto;

import com.alibaba.excel.annotation.ExcelProperty;
import com.zw.tool.forward.common.excel.ExcelFieldCheck;

public class LinkImportDTO {
    @ExcelProperty("*终端手机号")
    @ExcelFieldCheck(required = true)
    private String mobile;

    @ExcelProperty("*目的地名称")
    @ExcelFieldCheck(required = true, checkIsExistDb = true)
    private String destName;

    @ExcelProperty("*状态(单向/双向)")
    @ExcelFieldCheck(required = true)
    private String type;

    /**
     * This is the one column with no ExcelFieldCheck, so it is exempt from the required checks
     * applied to the other three.
     */
    @ExcelProperty("失败原因")
    private String errorMsg;

    public String getMobile() {
        return mobile;
    }

    public String getDestName() {
        return destName;
    }

    public String getType() {
        return type;
    }

    public String getErrorMsg() {
        return errorMsg;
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

    public void setErrorMsg(final String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
