/*
 * Unchecked exception with an empty message; callers distinguish it only by type.
 */
package com.zw.tool.forward.exception;

public class PasswordErrorException extends  RuntimeException{

    public PasswordErrorException() {
        super("");
    }
}
