package com.zw.tool.forward.common.excel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 描述 excel导入字段校验
 *
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
public @interface ExcelFieldCheck {

    /**
     * 字段必填
     */
    boolean required() default false;

    /**
     * 自定义正则
     */
    String reg() default "";

    /**
     * 是否字段内容重复校验
     */
    boolean repeat() default false;

    /**
     * 是否需要与库里比对
     */
    boolean checkIsExistDb() default false;

}
