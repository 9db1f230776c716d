/*
 * Static helpers that stream EasyExcel workbooks into an HTTP response and read uploaded workbooks
 * through listeners. Downloads first set the content type, UTF-8 encoding and an attachment header
 * with the URL-encoded name plus ".xlsx". They then write one sheet using the style from
 * getCellStyle. currencyExcel reads through CurrencyExcelListener and importExcel through
 * ImportExcelListener, each reading the first sheet only. generateTemplate also registers
 * drop-down handlers and marks the headers of required columns.
 */
package com.zw.tool.forward.common.excel;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.metadata.Head;
import com.alibaba.excel.metadata.data.DataFormatData;
import com.alibaba.excel.write.builder.ExcelWriterBuilder;
import com.alibaba.excel.write.metadata.style.WriteCellStyle;
import com.alibaba.excel.write.metadata.style.WriteFont;
import com.alibaba.excel.write.style.AbstractVerticalCellStyleStrategy;

import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

public class ExcelUtils {

    public static <T> void exportExcel(HttpServletResponse response, String fileName, Class<T> clazz, List<T> data) throws Exception {

        // Headers must be set before anything is written to the output stream, which is why
        // excelResponse runs before EasyExcel.write.
        AbstractVerticalCellStyleStrategy styleStrategy = ExcelUtils.excelResponse(response, fileName);

        ExcelWriterBuilder excelWriterBuilder = EasyExcel.write(response.getOutputStream(), clazz).registerWriteHandler(styleStrategy);


        // Writes all rows at once into a sheet named "导出", closing the stream when done.
        excelWriterBuilder.sheet("导出").doWrite(data);
    }

    public static AbstractVerticalCellStyleStrategy excelResponse(HttpServletResponse response, String fileName) {

        response.setContentType("application/vnd.ms-excel");
        response.setCharacterEncoding("utf-8");

        // Encoding keeps non-ASCII file names intact inside the header value.
        fileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8);

        // Passing null means no column counts as required, so every header gets the plain 10-point
        // font.
        AbstractVerticalCellStyleStrategy styleStrategy = ExcelUtils.getCellStyle(null);


        response.setHeader("Content-disposition", "attachment;filename=" + fileName + ".xlsx");

        return styleStrategy;
    }

    /**
     * ok错误的会给提示 正确的直接返回data 数据
     *
     * @throws Exception 意外错误
     */
    public static <T> Map<String, List<T>> currencyExcel(MultipartFile file, Class<T> clazz) throws Exception {

        // The outcome is packed into one HashMap, which allows a null key. On errors the single
        // key is the whole error text with a null value; otherwise the key is null and maps to the
        // valid rows. Callers must check which key is present.
        CurrencyExcelListener<T> currencyExcelListener = new CurrencyExcelListener<>(clazz);
        Map<String, List<T>> result = new HashMap<>();
        EasyExcel.read(file.getInputStream(), clazz, currencyExcelListener).sheet().doRead();

        String errorMsg = currencyExcelListener.getErrorMsg();
        List<T> list = currencyExcelListener.getList();
        if (StringUtils.isNotEmpty(errorMsg)) {
            result.put(errorMsg, null);
            return result;
        }

        result.put(null, list);
        return result;
    }

    /**
     * 导入
     */
    public static <T> ExcelResultDO<T> importExcel(MultipartFile file, Class<T> clazz, Map<String, Set<String>> map) throws Exception {
        // The set map and the result are handled by ImportExcelListener; this method only drives
        // the read of the first sheet.
        ImportExcelListener<T> currencyExcelListener = new ImportExcelListener<>(clazz, map);
        EasyExcel.read(file.getInputStream(), clazz, currencyExcelListener).sheet().doRead();
        return currencyExcelListener.getResultList();
    }


    /**
     * 导入
     */
    public static <T> ExcelResultDO<T> importExcel(MultipartFile file, Class<T> clazz, Map<String, Set<String>> map, Boolean resultAllDataFlag) throws Exception {
        // Same read as above, with resultAllDataFlag passed through to the listener's constructor.
        ImportExcelListener<T> currencyExcelListener = new ImportExcelListener<>(clazz, map, resultAllDataFlag);
        EasyExcel.read(file.getInputStream(), clazz, currencyExcelListener).sheet().doRead();
        return currencyExcelListener.getResultList();
    }

    /*--------------------------------------------模版相关------------------------------------------*/

    /**
     * 生成模版
     */
    public static <T> void generateTemplate(HttpServletResponse response, String fileName, Class<T> clazz, List<String> requiredList, Map<String, String[]> selectMap, List<T> data) throws Exception {
        // Unlike excelResponse, this sets the xlsx MIME type directly.
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("utf-8");


        fileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        response.setHeader("Content-disposition", "attachment;filename=" + fileName + ".xlsx");

        AbstractVerticalCellStyleStrategy styleStrategy = ExcelUtils.getCellStyle(requiredList);
        ExcelWriterBuilder excelWriterBuilder = EasyExcel.write(response.getOutputStream(), clazz).registerWriteHandler(styleStrategy);
        // Each selectMap entry gets its own handler holding a one-entry map. Every handler rescans
        // the class fields and adds one validation when the sheet is created. A null selectMap
        // skips drop-downs.
        if(selectMap != null){
            for (Map.Entry<String, String[]> entry : selectMap.entrySet()) {
                String key = entry.getKey();
                String[] value = entry.getValue();
                Map<String, String[]> map = new HashMap<>();
                map.put(key, value);
                CustomSheetWriteHandler sheetWriteHandler = new CustomSheetWriteHandler(clazz, map);
                excelWriterBuilder = excelWriterBuilder.registerWriteHandler(sheetWriteHandler);
            }
        }
        excelWriterBuilder.sheet("模板").doWrite(data);
    }

    /**
     * Returns a style strategy whose head and content styles are chosen per column from the Head
     * EasyExcel passes in.
     */
    public static AbstractVerticalCellStyleStrategy getCellStyle(List<String> requiredList) {
        return new AbstractVerticalCellStyleStrategy() {
            @Override
            protected WriteCellStyle headCellStyle(Head head) {
                // 标题样式
                WriteCellStyle writeCellStyle = new WriteCellStyle();

                // 设置数据格式
                DataFormatData dataFormatData = new DataFormatData();
                // Index 0 is the built-in General data format.
                dataFormatData.setIndex((short) 0);
                writeCellStyle.setDataFormatData(dataFormatData);

                // 设置是否隐藏
                writeCellStyle.setHidden(Boolean.FALSE);

                // 设置是否锁定
                writeCellStyle.setLocked(Boolean.TRUE);

                //设置对齐方式
                writeCellStyle.setHorizontalAlignment(HorizontalAlignment.CENTER);
                writeCellStyle.setVerticalAlignment(VerticalAlignment.CENTER);

                // 设置自动单元格自适应
                writeCellStyle.setShrinkToFit(Boolean.TRUE);

                // requiredList is compared with the Java field name. CustomSheetWriteHandler
                // matches header text instead, so the two inputs use different keys.
                String fieldName = head.getFieldName();

                // Listed fields get a bold, red, 10-point header; all others get a plain 10-point
                // header, so header sizes match.
                if(!CollectionUtils.isEmpty(requiredList) && requiredList.contains(fieldName)){
                    //设置字体
                    WriteFont writeFont = new WriteFont();
                    // 设置加粗
                    writeFont.setBold(true);
                    // 字体颜色
                    writeFont.setColor(IndexedColors.RED.getIndex());
                    writeFont.setFontHeightInPoints((short) 10);

                    writeCellStyle.setWriteFont(writeFont);
                } else {
                    WriteFont writeFont = new WriteFont();
                    writeFont.setFontHeightInPoints((short) 10);

                    writeCellStyle.setWriteFont(writeFont);
                }

                return writeCellStyle;
            }

            @Override
            protected WriteCellStyle contentCellStyle(Head head) {
                // 内容样式
                WriteCellStyle writeCellStyle = new WriteCellStyle();
                // 设置单元格自适应
                writeCellStyle.setShrinkToFit(Boolean.FALSE);
                // Content cells only turn shrink-to-fit off; other settings keep EasyExcel's
                // defaults.
                return writeCellStyle;
            }
        };
    }
}
