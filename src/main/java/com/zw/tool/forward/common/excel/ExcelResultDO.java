/*
 * Holds the outcome of an import: the rows that passed, the rows that failed, and an error flag.
 * The total is derived from the two lists rather than stored.
 */
package com.zw.tool.forward.common.excel;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class ExcelResultDO<T> {

    private List<T> resultList;

    private List<T> errorList;

    private int count;

    /**
     * 总条数 = 正确的数据+错误的数据
     */
    public int getCount() {
        // The stored count field is ignored, because this getter replaces the one Lombok would
        // generate. It sums both lists; e.g. 8 passing and 2 failing rows give 10, and a null list
        // adds zero.
        int count = 0;
        if (!CollectionUtils.isEmpty(resultList)) {
            count = resultList.size();
        }
        if (!CollectionUtils.isEmpty(errorList)) {
            count += errorList.size();
        }
        return count;
    }

    private Boolean isError;

    // 只有错误的时候使用改构造函数
    public ExcelResultDO(Boolean isError) {
        this.isError = isError;
    }

    public ExcelResultDO() {
    }
}
