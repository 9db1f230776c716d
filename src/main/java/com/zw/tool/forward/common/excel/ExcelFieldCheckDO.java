package com.zw.tool.forward.common.excel;

import lombok.Data;

/**
 *  excel导入字段校验
 */
@Data
public class ExcelFieldCheckDO {

    /**
     * 字段必填
     */
    private Boolean required;

    /**
     * 自定义正则
     */
    private String reg;

    /**
     * 是否字段内容重复校验
     */
    private Boolean repeat;

    /**
     * 是否需要与库里比对
     */
    private Boolean checkIsExistDb;
}
