/*
 * Contract for error values that expose a numeric code and a readable description.
 */
package com.zw.tool.forward.exception;

public interface IExceptionCode {
    String getDescription();

    Integer getCode();
}
