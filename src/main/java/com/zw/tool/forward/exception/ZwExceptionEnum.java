/*
 * Catalog of business errors, each pairing a numeric code with a Chinese message that
 * BusinessException uses as its exception text.
 */
package com.zw.tool.forward.exception;

public enum ZwExceptionEnum implements IExceptionCode {

    /**
     * Used by the no-argument BusinessException constructor.
     */
    DEFAULT_ERROR(1000, "系统情绪不稳定"),
    INVALID_PARAMS(1001, "参数错误"),
    USERNAME_OR_PASSWORD_ERROR(1002, "用户名或密码错误"),
    FAIL_SAVE_OF_DESTINATION_REPETITION(1003, "保存失败，存在重复设置的转出目的地！"),
    DELETE_DESTINATION_FAIL(1004, "删除失败，请至少保留一个双向转发目的地！"),
    DESTINATION_NOT_EXIST(1005, "转发目的地不存在"),
    DEVICE_LIKE_REPETITION(1006, "操作失败，请勿重复录入！"),
    SYSTEM_BUSY(1007, "系统繁忙,请稍后重试"),
    LINK_NOT_EXIST_EDIT_FAIL(1008, "修改转发失败,转发连接不存在"),
    DELETE_DESTINATION_FAIL_HAS_LINK(1009, "操作失败，转发目的地存在设备转发！"),
    DEVICE_NOT_EXIST(1010, "终端不存在"),
    DEVICE_ALREADY_EXISTS(1011, "终端已存在"),
    DESTINATION_NAME_REPETITION(1012, "保存失败，存在重复设置的转出目的地名称！"),
    DESTINATION_DISABLED(1013, "连接失败，转出目的地未启用");

    /**
     * Codes run 1000 to 1013 in declaration order with none repeated, but nothing enforces
     * uniqueness, so a new constant must choose an unused code.
     */
    private final Integer code;
    private final String description;

    /**
     * Arguments are code then description, matching the order in each constant above.
     */
    ZwExceptionEnum(Integer code, String description) {
        this.description = description;
        this.code = code;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public Integer getCode() {
        return code;
    }
}
