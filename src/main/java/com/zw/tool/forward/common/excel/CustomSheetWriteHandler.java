/*
 * Adds drop-down list validation to chosen columns of the sheet being written. The constructor
 * records the header text of each ExcelProperty-annotated field in declaration order.
 * afterSheetCreate, called by EasyExcel once the sheet exists, looks up each selectMap key in that
 * list to get a column index. It then attaches an explicit-list constraint to that column.
 */
package com.zw.tool.forward.common.excel;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.write.handler.SheetWriteHandler;
import com.alibaba.excel.write.metadata.holder.WriteSheetHolder;
import com.alibaba.excel.write.metadata.holder.WriteWorkbookHolder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataValidation;
import org.apache.poi.ss.usermodel.DataValidationConstraint;
import org.apache.poi.ss.usermodel.DataValidationHelper;
import org.apache.poi.ss.util.CellRangeAddressList;

public class CustomSheetWriteHandler implements SheetWriteHandler {

    /**
     * The position of a header in this list is used as its column index, following the declaration
     * order of the annotated fields.
     */
    List<String> filedValue; // 导入模版表头

    private Map<String, String[]> selectMap; // 字典类型 必须key  和excel field 值保持一致，excel field 必须在filedValue 中出现

    public CustomSheetWriteHandler(Class clazz, Map<String, String[]> selectMap) {

        this.selectMap = selectMap;
        filedValue = new ArrayList<>();

        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field field : declaredFields) {
            ExcelProperty annotation = field.getAnnotation(ExcelProperty.class);
            if (annotation != null) {
                this.filedValue.add(annotation.value()[0]);
            }

        }
    }

    @Override
    public void beforeSheetCreate(WriteWorkbookHolder writeWorkbookHolder, WriteSheetHolder writeSheetHolder) {

    }

    @Override
    public void afterSheetCreate(WriteWorkbookHolder writeWorkbookHolder, WriteSheetHolder writeSheetHolder) {
        // A null or empty map adds no validation at all.
        if (selectMap == null || selectMap.size() == 0) {
            return;
        }

        for (Map.Entry<String, String[]> entry : selectMap.entrySet()) {
            String key = entry.getKey();
            String[] value = entry.getValue();

            // Keys are matched against header text, not field names; a key equal to the header of
            // the third annotated field gives index 2.
            int index = filedValue.indexOf(key);

            // POI row and column indexes are zero-based and inclusive, so header row 0 is left
            // free and the drop-down covers the next 10000 rows of that single column.
            CellRangeAddressList cellRangeAddressList = new CellRangeAddressList(1, 10000, index, index);
            DataValidationHelper helper = writeSheetHolder.getSheet().getDataValidationHelper();
            // Each string in the array becomes one choice in the drop-down.
            DataValidationConstraint constraint = helper.createExplicitListConstraint(value);
            DataValidation dataValidation = helper.createValidation(constraint, cellRangeAddressList);
            writeSheetHolder.getSheet().addValidationData(dataValidation);
        }
    }
}
