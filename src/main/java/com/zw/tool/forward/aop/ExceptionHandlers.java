/*
 * Turns exceptions thrown from web handlers into ResultEntity bodies with a fixed HTTP status.
 * Spring picks the handler whose declared type is closest to the thrown exception. The Exception
 * handler therefore only gets what no narrower handler matches, and the Throwable handler is left
 * with throwables that are not Exceptions. Business, password and SQL grammar failures answer with
 * a code and text from ZwExceptionEnum, while validation failures join their messages. Only some
 * handlers log the cause.
 */
package com.zw.tool.forward.aop;

import com.zw.tool.forward.domain.common.ResultEntity;
import com.zw.tool.forward.exception.BusinessException;
import com.zw.tool.forward.exception.PasswordErrorException;
import com.zw.tool.forward.exception.UnauthorizedException;
import com.zw.tool.forward.exception.ZwExceptionEnum;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.BadSqlGrammarException;
import org.springframework.validation.BindException;
import org.springframework.validation.BindingResult;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class ExceptionHandlers {

    private static final Logger log = LoggerFactory.getLogger(ExceptionHandlers.class);

    /**
     * Covers missing request parameters, headers and similar bindings; the exception's own message
     * goes back with status 400.
     */
    @ExceptionHandler(ServletRequestBindingException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResultEntity<?> handle(final ServletRequestBindingException ex) {
        log.error("Missing parameter", ex);

        return new ResultEntity<>(ex.getMessage(), HttpStatus.BAD_REQUEST.value());
    }

    /**
     * Uses the same log text and 400 reply as the binding handler and returns the exception's
     * message as is.
     */
    @ExceptionHandler(IllegalArgumentException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResultEntity<?> handle(final IllegalArgumentException ex) {
        log.error("Missing parameter", ex);

        return new ResultEntity<>(ex.getMessage(), HttpStatus.BAD_REQUEST.value());
    }

    @ExceptionHandler(BusinessException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResultEntity<?> handle(final BusinessException ex) {
        // Writes no log entry; the reply code and text come only from the enum the exception
        // carries.
        return ResultEntity.returnFailedMessage(ex.getZwExceptionEnum().getDescription(),ex.getZwExceptionEnum().getCode());
    }

    @ExceptionHandler(Exception.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResultEntity<?> handle(final Exception ex) {
        // Catches any exception with no closer handler and logs its stack trace, while the client
        // gets only the generic DEFAULT_ERROR code and text.
        log.error("Checked error", ex);

        return ResultEntity.returnFailedMessage(ZwExceptionEnum.DEFAULT_ERROR.getDescription(),ZwExceptionEnum.DEFAULT_ERROR.getCode());
    }

    /**
     * 绑定异常处理
     *
     * @param exception 异常
     * @return 通用返回类
     */
    @ExceptionHandler(BindException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResultEntity<?> handle(BindException exception) {
        BindingResult result = exception.getBindingResult();
        StringBuilder errorInfo = new StringBuilder();
        // Only field errors are collected, each default message followed by "!", so "name
        // required" and "age invalid" give "name required!age invalid!". With only global errors
        // the message is empty.
        if (result.hasErrors()) {
            List<FieldError> fieldErrors = result.getFieldErrors();
            fieldErrors.forEach(error -> errorInfo.append(error.getDefaultMessage()).append("!"));
        }
        return ResultEntity.returnFailedMessage(errorInfo.toString(), ZwExceptionEnum.INVALID_PARAMS.getCode());
    }

    /**
     * 约束异常处理
     *
     * @param exception 异常
     * @return 通用返回类
     */
    @ExceptionHandler(ConstraintViolationException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResultEntity<?> handle(ConstraintViolationException exception) {
        Set<ConstraintViolation<?>> violations = exception.getConstraintViolations();
        StringBuilder errorInfo = new StringBuilder();
        // Joins messages as the bind handler does, but the violation set has no defined order, so
        // the order of the messages can vary between calls.
        violations.forEach(info -> errorInfo.append(info.getMessage()).append("!"));

        return ResultEntity.returnFailedMessage(errorInfo.toString(), ZwExceptionEnum.INVALID_PARAMS.getCode());
    }

    /**
     * 未授权异常
     *
     * @param exception 异常
     * @return 通用返回类
     */
    @ExceptionHandler(UnauthorizedException.class)
    @ResponseStatus(HttpStatus.UNAUTHORIZED)
    public ResultEntity<?> handle(final UnauthorizedException exception) {
        // The reply carries the HTTP 401 value as its code rather than an enum code.
        return ResultEntity.returnFailedMessage("Unauthorized", HttpStatus.UNAUTHORIZED.value());
    }

    /**
     * 账号密码错误异常
     *
     * @param exception 异常
     * @return 通用返回类
     */
    @ExceptionHandler(PasswordErrorException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    public ResultEntity<?> handle(final PasswordErrorException exception) {
        return ResultEntity.returnFailedMessage(ZwExceptionEnum.USERNAME_OR_PASSWORD_ERROR.getDescription(), ZwExceptionEnum.USERNAME_OR_PASSWORD_ERROR.getCode());
    }

    @ExceptionHandler(Throwable.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ResultEntity<?> handle(final Throwable ex) {
        // provide additional information in logs
        log.error("Unexpected error", ex);

        return new ResultEntity<>(HttpStatus.INTERNAL_SERVER_ERROR.value(), "Unexpected error occured");
    }



    @ExceptionHandler(BadSqlGrammarException.class)
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    public ResultEntity<?> handleError(BadSqlGrammarException sqlGrammarException){
        // The SQL exception only chooses the logged hint; the reply is always the generic
        // DEFAULT_ERROR.
        SQLException sqlException = sqlGrammarException.getSQLException();
        String errorMsg = "";
        // sql 错误 SQLSyntaxErrorException: Unknown column
        if(sqlException instanceof SQLSyntaxErrorException){
            String exceptionMsg = Optional.ofNullable(sqlException.getMessage()).orElse("");
            if(exceptionMsg.contains("Unknown column")){
                errorMsg = "检查sql语句表字段名与数据库表字段是否相同";
            }else if(exceptionMsg.contains("doesn't exist")){
                errorMsg = "数据库表不存在,请检查表名是否正确";
            }
        }else{
            errorMsg = "sql语句语法错误,请检查";
        }
        log.error(errorMsg,sqlException);
        return ResultEntity.returnFailedMessage(ZwExceptionEnum.DEFAULT_ERROR.getDescription(),ZwExceptionEnum.DEFAULT_ERROR.getCode());
    }


}
