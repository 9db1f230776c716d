/*
 * Validates rows read by EasyExcel against per-field rules declared with ExcelFieldCheck and
 * splits them into accepted and rejected lists. The constructor reflects over the row class once
 * to build two maps: one from each field to its header name, and one from each field to its rules.
 * invoke then runs check on each row. check reads every checked field through its public getter
 * and writes any failures into the row's errorMsg through setErrorMsg. Duplicate detection keeps
 * per-field value sets across rows, so one listener serves one read. doAfterAllAnalysed clears the
 * rule maps, and getResultList is meant to be called once the read has finished.
 */
package com.zw.tool.forward.common.excel;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportExcelListener<T> extends AnalysisEventListener<T> {
    private static final Logger log = LoggerFactory.getLogger(ImportExcelListener.class);
    private static final int BATCH_COUNT = 5;
    private final List<T> resultList;
    private final List<T> errorList;
    /**
     * Rules keyed by field name. Because this is a HashMap, the order in which fields are checked,
     * and so the order of joined error messages, is unspecified.
     */
    private final Map<String, ExcelFieldCheckDO> checkField;
    /**
     * Values seen so far for each field under the repeat rule, filled lazily by checkRepeat.
     */
    private final Map<String, Set<String>> repeatSet;
    /**
     * Caller-supplied existing values per field name. When it is null, every existence check is
     * skipped.
     */
    private final Map<String, Set<String>> dataBaseSet;
    private final Map<String, String> fieldToHead;
    private final Class<T> clazz;
    private final ExcelResultDO<T> excelResult;
    /**
     * Per-row failure marker, reset at the start of each invoke. excelResult's isError, by
     * contrast, stays set once any row fails a format, duplicate or existence check.
     */
    private Boolean hasErrorFlag;
    //true代表检验过程中 如果有错误的数据 该行数据也添加到结果中
    private Boolean resultAllDataFlag = false;

    /**
     * Runs the two-argument constructor, then sets whether rows that failed a rule are still
     * returned in the result list.
     */
    public ImportExcelListener(Class<T> clazz, Map<String, Set<String>> dataBaseSet, Boolean resultAllDataFlag) {
        this(clazz, dataBaseSet);
        this.resultAllDataFlag = resultAllDataFlag;
    }


    public ImportExcelListener(Class<T> clazz, Map<String, Set<String>> dataBaseSet) {
        this.clazz = clazz;
        this.resultList = new ArrayList<>();
        this.errorList = new ArrayList<>();
        this.dataBaseSet = dataBaseSet;
        this.checkField = new HashMap<>();
        this.fieldToHead = new HashMap<>();
        this.repeatSet = new HashMap<>();
        this.excelResult = new ExcelResultDO<>(false);
        this.hasErrorFlag = false;
        // Only fields declared directly on clazz are scanned, not inherited ones. Each
        // @ExcelProperty must name at least one header, because value()[0] is used in the error
        // messages.
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field field : declaredFields) {
            ExcelProperty property = field.getAnnotation(ExcelProperty.class);
            if (property != null) {
                String name = field.getName();
                fieldToHead.put(name, property.value()[0]);
                ExcelFieldCheck fieldCheck = field.getAnnotation(ExcelFieldCheck.class);
                if (fieldCheck != null) {
                    ExcelFieldCheckDO excelFieldCheckDO = new ExcelFieldCheckDO();
                    excelFieldCheckDO.setRequired(fieldCheck.required());
                    excelFieldCheckDO.setRepeat(fieldCheck.repeat());
                    excelFieldCheckDO.setReg(fieldCheck.reg());
                    excelFieldCheckDO.setCheckIsExistDb(fieldCheck.checkIsExistDb());
                    checkField.put(name, excelFieldCheckDO);
                }
            }
        }
    }

    @Override
    public void invoke(T data, AnalysisContext context) {
        hasErrorFlag = false;
        if (checkField != null && checkField.size() > 0) {
            check(data);
        }

        // With resultAllDataFlag false, a row that failed any rule goes to errorList. With it
        // true, every row goes to resultList and keeps its messages in errorMsg.
        if (!resultAllDataFlag && hasErrorFlag) {
            errorList.add(data);
        } else {
            resultList.add(data);
        }

    }

    private void check(T data) {
        for (Map.Entry<String, ExcelFieldCheckDO> entry : checkField.entrySet()) {
            String filedName = entry.getKey();
            ExcelFieldCheckDO excelFieldCheckDO = entry.getValue();
            String value = "";
            Method method;
            try {
                // Builds the getter name from the field name, e.g. phone becomes getPhone. If the
                // getter is missing or does not return a String, the exception is logged and value
                // stays empty, so a required field is then reported as empty.
                method = clazz.getMethod("get" + initialCapitalization(filedName));
                value = (String) method.invoke(data);

            } catch (Exception e) {
               log.error("解析Excel数据异常...........",e);
            }
            boolean valueIsEmtpy = StringUtils.isEmpty(value);
            //<是否为空>校验
            if (valueIsEmtpy) {
                // An empty value skips every other rule. A non-required empty field passes, and
                // this required-field error leaves excelResult's isError unchanged.
                if (checkBooleanValue(excelFieldCheckDO.getRequired())) {
                    setErrorMsg(data, "<" + fieldToHead.get(filedName) + ">不能为空");
                    hasErrorFlag = true;
                }
            } else {
                //<正则>校验
                String reg = excelFieldCheckDO.getReg();
                // Each later rule runs only if the earlier one passes, so a value that fails the
                // regex is never recorded for duplicate checking.
                if (StringUtils.isNotBlank(reg) && !value.matches(reg)) {
                    setErrorMsg(data, "<" + fieldToHead.get(filedName) + ">格式不正确");
                    hasErrorFlag = true;
                    excelResult.setIsError(true);
                    //<上传的数据是否重复>校验
                } else if (checkBooleanValue(excelFieldCheckDO.getRepeat()) && checkRepeat(value, filedName)) {
                    // Example: two rows both hold A in a repeat field. The first row records A and
                    // passes; the second gets the duplicate message. A value is recorded even if a
                    // later rule then rejects that row.
                    setErrorMsg(data, "<" + fieldToHead.get(filedName) + ">数据重复");
                    hasErrorFlag = true;
                    excelResult.setIsError(true);
                    //<导入的数据是否存在>校验
                } else {

                    // With checkIsExistDb, the value must appear in the supplied set, and a
                    // missing or empty set fails every value. Without it, a value already present
                    // in a non-empty set is rejected as existing.
                    if (null != dataBaseSet) {
                        Set<String> filedValues = dataBaseSet.get(filedName);
                        boolean dbValuesNotEmpty = CollectionUtils.isNotEmpty(filedValues);
                        Boolean checkIsExistDb = excelFieldCheckDO.getCheckIsExistDb();
                        //校验该字段值必须已存在
                        if (checkBooleanValue(checkIsExistDb)) {
                            if (!dbValuesNotEmpty || !filedValues.contains(value)) {
                                setErrorMsg(data, "<" + fieldToHead.get(filedName) + ">不存在");
                                hasErrorFlag = true;
                                excelResult.setIsError(true);
                            }
                            //校验该字段值是否已经存在
                        } else if (dbValuesNotEmpty) {
                            boolean contains = filedValues.contains(value);
                            if (contains) {
                                setErrorMsg(data, "<" + fieldToHead.get(filedName) + ">已存在");
                                hasErrorFlag = true;
                                excelResult.setIsError(true);
                            }
                        }
                    }
                }
            }

        }

    }

    private static Boolean checkBooleanValue(Boolean obj) {
       return Objects.nonNull(obj) && obj;
    }

    /**
     * Appends to any existing message with a comma, e.g. <A>不能为空 followed by <B>格式不正确 gives
     * <A>不能为空,<B>格式不正确. The row class needs public getErrorMsg and setErrorMsg(String); otherwise
     * the stack trace is printed and the message is lost.
     */
    private void setErrorMsg(T data, String msg) {
        try {
            Method method = clazz.getMethod("getErrorMsg");
            String errorMsg = (String) method.invoke(data);
            if (StringUtils.isNotEmpty(errorMsg)) {
                errorMsg += "," + msg;
            } else {
                errorMsg = msg;
            }
            method = clazz.getMethod("setErrorMsg", String.class);
            method.invoke(data, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        saveData();
        // Clearing the rules makes any later invoke skip checking. resultList and errorList are
        // kept for getResultList.
        checkField.clear();
        fieldToHead.clear();
        repeatSet.clear();
    }

    private boolean checkRepeat(String str, String name) {
        // Returns true only for the second and later occurrences of a value within the same field.
        Set<String> set = this.repeatSet.computeIfAbsent(name, k -> new HashSet<>());
        if (set.contains(str)) {
            return true;
        } else {
            set.add(str);
            return false;
        }
    }

    private void saveData() {

    }

    /**
     * Attaches both lists to the shared result object and returns it, so repeated calls return the
     * same instance.
     */
    public ExcelResultDO<T> getResultList() {
        this.excelResult.setResultList(resultList);
        this.excelResult.setErrorList(errorList);
        return this.excelResult;
    }

    /**
     * Upper-cases only the first character, for example phone becomes Phone. The name must be
     * non-empty, which Java field names always are.
     */
    private String initialCapitalization(String str) {
        String charStr = str.substring(0, 1);
        String endStr = str.substring(1);
        charStr = charStr.toUpperCase();
        return charStr + endStr;
    }

}
