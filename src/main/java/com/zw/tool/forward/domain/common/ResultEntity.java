package com.zw.tool.forward.domain.common;

import com.zw.tool.forward.constant.CommonConstants;

import java.io.Serializable;

/**
 * 通用返回实体
 *
 * @param <T>
 */
public class ResultEntity<T> implements Serializable {

	/**
	 * 返回值代码
	 * 0: 业务逻辑返回false;
	 * 1: 成功;
	 * 500: 内部服务异常
	 */
	private int code = CommonConstants.SUCCESS_CODE;

	/**
	 * 返回值信息
	 */
	private String msg = "success";

	/**
	 * data域
	 */
	private T data;

	public ResultEntity() {

	}

	/**
	 * 构造函数
	 *
	 * @param data 返回数据
	 */
	public ResultEntity(T data) {
		this.msg = "success";
		this.data = data;
	}

	public ResultEntity(T data, String msg) {
		this.msg = msg;
		this.data = data;
	}

	/**
	 * The message comes first and the code second, the reverse of the three-argument constructor;
	 * swapped, (int, String) still compiles but reaches ResultEntity(T data, String msg), so check
	 * which one is called.
	 */
	public ResultEntity(String description, int code) {
		this.code = code;
		this.msg = description;
	}

	public ResultEntity(int code, String msg, T data) {
		this.code = code;
		this.msg = msg;
		this.data = data;
	}

	/**
	 * msg is null when the exception carries no message.
	 */
	public ResultEntity(Throwable e) {
		this.code = CommonConstants.SERVER_ERROR;
		this.msg = e.getMessage();
	}

	/**
	 * 接收业务逻辑返回true false的处理
	 *
	 * @param result 是否成功
	 * @return
	 */
	public static ResultEntity<Boolean> result(boolean result) {
		// A false result gives code 0, msg "false" and data false; a true result keeps code 1 and
		// msg "success".
		ResultEntity<Boolean> resultEntity = new ResultEntity<>();
		if (!result) {
			resultEntity.setMsg("false");
			resultEntity.setCode(CommonConstants.FAILURE_CODE);
		}
		resultEntity.setData(result);
		return resultEntity;
	}

	public static ResultEntity<?> returnFailedMessage(String description, int code) {
		// data is always Boolean.FALSE whatever code is passed, even a success code.
		ResultEntity<Boolean> result = new ResultEntity<>();
		result.setData(Boolean.FALSE);
		result.setCode(code);
		result.setMsg(description);
		return result;
	}

	public ResultEntity<T> setData(final T data) {
		this.data = data;
		return this;
	}

	@Override
	public String toString() {
		return "ResultEntity(code=" + this.getCode() + ", msg=" + this.getMsg() + ", data=" + this.getData() + ")";
	}

	public int getCode() {
		return code;
	}

	public ResultEntity<T> setCode(final int code) {
		this.code = code;
		return this;
	}

	public String getMsg() {
		return msg;
	}

	public ResultEntity<T> setMsg(final String msg) {
		this.msg = msg;
		return this;
	}

	public T getData() {
		return data;
	}
}
