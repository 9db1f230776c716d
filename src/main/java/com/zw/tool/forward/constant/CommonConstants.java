/*
 * Shared response markers: 1 and 0 flag success and failure, while 400 and 500 follow their HTTP
 * status meanings. The private constructor blocks instantiation.
 */
package com.zw.tool.forward.constant;

/**
 * 常量类
 */
public class CommonConstants {
    /**
     * 请求成功通用标识
     */
    public static final int SUCCESS_CODE = 1;

    /**
     * 请求失败通用标识
     */
    public static final int FAILURE_CODE = 0;

    /**
     * 请求参数错误
     */
    public static final int REQUEST_ERROR = 400;
    /**
     * 服务器内部错误
     */
    public static final int SERVER_ERROR = 500;

    /**
     * 调用失败
     */
    public static final String RESULT_FAILURE = "false";
    /**
     * 调用成功
     */
    public static final String RESULT_SUCCESS = "success";

    private CommonConstants() {

    }
}
