/*
 * Unchecked exception carrying a ZwExceptionEnum whose description becomes the exception message;
 * Lombok generates getZwExceptionEnum.
 */
package com.zw.tool.forward.exception;

import lombok.Getter;

import org.springframework.lang.NonNull;

@Getter
public class BusinessException extends RuntimeException {
    private ZwExceptionEnum zwExceptionEnum;

    /**
     * Falls back to DEFAULT_ERROR.
     */
    public BusinessException() {
        super(ZwExceptionEnum.DEFAULT_ERROR.getDescription());
        this.zwExceptionEnum = ZwExceptionEnum.DEFAULT_ERROR;
    }

    /**
     * NonNull is only a marker; a null argument throws NullPointerException at getDescription.
     */
    public BusinessException(@NonNull ZwExceptionEnum exceptionEnum) {
        super(exceptionEnum.getDescription());
        this.zwExceptionEnum = exceptionEnum;
    }
}
