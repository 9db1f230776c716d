/*
 * Validates each row of an EasyExcel read against the rules declared with ExcelFieldCheck, and
 * collects the rows that pass plus one error text. The constructor reflects over the row class
 * once to build the field-to-header map and the per-field rule maps. invoke then runs check on
 * every row. check reads each checked field through its getter and appends messages. chckRepeat
 * keeps the values already seen for each field across rows. doAfterAllAnalysed clears the rule and
 * duplicate state, so one instance serves one read, after which getList and getErrorMsg are read.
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
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * 监听器
 */
public class CurrencyExcelListener<T> extends AnalysisEventListener<T> {

    /**
     * 检查完成相应的数据后合格的数据
     */
    List<T> list;

    /**
     * 错误的信息集合
     */
    private final StringBuilder errorMsg;

    /**
     * 根据excel body field属性值匹配的校验map { fieldName: { required: 1 }}
     */
    private final Map<String, Map<String, String>> checkField;
    
    /**
     * 重复性校验集合 { fieldName: { 1,2,3 }  }
     */
    private final Map<String, Set<String>> repeatSet;
    
    /**
     * 字段对应的表头描述
     */
    private final Map<String, String> fieldToHead;
    
    
    /**
     * excel中ITDO的class
     */
    private final Class<T> clazz;

    /**
     * Only fields annotated with ExcelProperty are scanned, and the first element of its value
     * becomes the header text used in messages. A field gets a checkField entry only when at least
     * one of required, repeat or a non-empty reg is set; checkIsExistDb is not read here.
     */
    public CurrencyExcelListener(Class<T> clazz) {
        list = new ArrayList<T>();
        this.clazz = clazz;
        this.checkField = new HashMap<>();
        this.fieldToHead = new HashMap<>();
        this.repeatSet = new HashMap<>();
        this.errorMsg = new StringBuilder();

        // 构造函数解析class的时候就获取到相关的注解映射的值
        Field[] declaredFields = clazz.getDeclaredFields();
        for (Field field : declaredFields) {
            ExcelProperty property = field.getAnnotation(ExcelProperty.class);
            if (property != null) {
                final String name = field.getName();
                fieldToHead.put(name, property.value()[0]);
                ExcelFieldCheck fieldCheck = field.getAnnotation(ExcelFieldCheck.class);
                if (fieldCheck != null) {
                    Map<String, String> map = new HashMap<>();
                    boolean required = fieldCheck.required();
                    if (required) {
                        map.put("required", "1");
                    }

                    boolean repeat = fieldCheck.repeat();
                    if (repeat) {
                        map.put("repeat", "1");
                    }

                    String reg = fieldCheck.reg();
                    if (StringUtils.isNotEmpty(reg)) {
                        map.put("reg", reg);
                    }

                    if (map.size() > 0) {
                        checkField.put(name, map);
                    }
                }
            }
        }
    }

    @Override
    public void invoke(T data, AnalysisContext context) {
        // data为当前行的解析成实际对象的POJO
        Integer currentRowNum = context.readRowHolder().getRowIndex();

        // When no field carries a rule, every row goes straight to list without reflection.
        if (checkField != null && checkField.size() > 0) {
            check(data, currentRowNum);
        }

        // errorMsg accumulates across rows, so after the first failing row this returns for every
        // later row, valid or not; list then holds only rows read before the first error.
        if (errorMsg.length() > 0) {
            return;
        }

        list.add(data);
    }

    /**
     * For each checked field the getter name is "get" plus the capitalised field name, e.g. field
     * phone gives getPhone. A missing getter, a throwing getter or a non-String result is caught
     * and leaves value as the empty string. Such a value then fails the required rule, or skips
     * the other rules. Rules run in the order required, reg, repeat, and the continue statements
     * allow at most one message per field per row.
     */
    private void check(T data, Integer currentRowNum) {
        for (Map.Entry<String, Map<String, String>> entry : checkField.entrySet()) {
            String filedName = entry.getKey(); // 字段名
            Map<String, String> checkPropertys = entry.getValue();

            String value = "";
            try {
                Method method = clazz.getMethod("get" + initialCapitalization(filedName));
                value = (String) method.invoke(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            if (checkPropertys.containsKey("required") && StringUtils.isEmpty(value)) {
                errorMsg.append("第").append(currentRowNum)
                        .append("条<").append(fieldToHead.get(filedName))
                        .append(">必填字段未填</br>");
                continue;
            }

            // String.matches must match the whole value, not a part of it; empty values skip this
            // rule even when the field is not required.
            if (StringUtils.isNotEmpty(value) && checkPropertys.containsKey("reg") && !value.matches(checkPropertys.get("reg"))) {
                errorMsg.append("第").append(currentRowNum)
                        .append("条<").append(fieldToHead.get(filedName))
                        .append(">格式不正确</br>");
                continue;
            }

            // chckRepeat records a value the first time it is seen, so the first occurrence passes
            // and each later one is reported. A value that already failed reg never reaches here
            // and is not recorded.
            if (StringUtils.isNotEmpty(value) && checkPropertys.containsKey("repeat") && chckRepeat(value, filedName)) {
                errorMsg.append("第").append(currentRowNum)
                        .append("条<").append(fieldToHead.get(filedName))
                        .append(">重复</br>");
            }
        }
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        saveData();
        // After clearing, a second read with this instance would skip check entirely, because
        // invoke only checks while checkField is non-empty.
        this.checkField.clear();
        this.fieldToHead.clear();
        this.repeatSet.clear();
    }

    /**
     * 重复校验，true 重复，false未重复
     */
    private boolean chckRepeat(String str, String name) {
        // 获取Set集合（如果不存在则创建新的HashSet）
        Set<String> set = repeatSet.computeIfAbsent(name, k -> new HashSet<>());
        // Sets are kept per field name, so the same value in two different fields does not count
        // as a repeat.
        if (set.contains(str)) {
            // 元素重复
            return true;
        } else {
            // 元素未重复，添加到集合中
            set.add(str);
        }
        return false;
    }

    private void saveData() {
    }

    /**
     * Returns the listener's own list rather than a copy.
     */
    public List<T> getList() {
        return list;
    }

    /**
     * Messages are joined with the HTML break tag "</br>". The result is empty when every checked
     * row passed.
     */
    public String getErrorMsg() {
        return errorMsg.toString();
    }

    /**
     * 某个属性值首字母大写
     */
    private String initialCapitalization(String str) {
        // Field names from reflection are never empty, so substring(0, 1) always has a first
        // character here.
        String substring = str.substring(0, 1);
        String endStr = str.substring(1);
        String upperCase = substring.toUpperCase();
        return upperCase + endStr;
    }
}
