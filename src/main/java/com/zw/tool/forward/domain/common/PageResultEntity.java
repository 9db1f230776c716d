/*
 * Carries a result back to a caller in one of two shapes. The (totalPage, data) and (code,
 * message) constructors fill code, msg, data and totalPage. The PageHelper Page constructor fills
 * success, records and the count and range fields, and leaves code and msg at their defaults. The
 * Throwable constructor marks a server error and leaves success false, and setters let callers
 * fill either shape by hand.
 */
package com.zw.tool.forward.domain.common;

import com.github.pagehelper.Page;
import com.zw.tool.forward.constant.CommonConstants;

import java.util.List;

/**
 * 通用分页实体
 *
 * @param <E>
 */
public class PageResultEntity<E> {

	/**
	 * Starts as the success code, so only the (code, message) constructor, the Throwable
	 * constructor or setCode change it.
	 */
	private int code = CommonConstants.SUCCESS_CODE;

	private String msg = "success";

	private List<E> data;
	/**
	 * 总页数
	 */
	private int totalPage = 0;

	private boolean success;

	private long totalPages;

	private long totalRecords;

	/**
	 * No constructor sets draw, so it stays 0 unless setDraw is called.
	 */
	private int draw;

	private long recordsTotal;

	private long recordsFiltered;

	private long pageSize;

	private long page;

	private long start;

	private long end;

	/**
	 * This is a raw List, unlike data, so its element type is unchecked; the Page constructor
	 * fills it while data stays null.
	 */
	private List records;

	private String message;

	public PageResultEntity() {

	}

	/**
	 * 构造函数
	 *
	 * @param totalPage 总页数
	 * @param data      查询获取的结果
	 */
	public PageResultEntity(int totalPage, List<E> data) {
		this.totalPage = totalPage;
		this.data = data;
	}

	/**
	 * 构造函数
	 *
	 * @param code
	 * @param message
	 */
	public PageResultEntity(int code, String message) {
		// The message goes into msg, not message, so getMessage still returns null after this
		// constructor.
		this.code = code;
		this.msg = message;
	}

	public PageResultEntity(final Page<E> pageParam) {
		// Only this constructor sets success to true; every other one leaves it false.
		this.success = true;
		this.records = pageParam.getResult();
		// The same total is written to three fields, so with 35 matching rows totalRecords,
		// recordsTotal and recordsFiltered all read 35.
		this.totalRecords = pageParam.getTotal();
		this.recordsTotal = pageParam.getTotal();
		this.recordsFiltered = pageParam.getTotal();
		this.pageSize = pageParam.getPageSize();
		this.totalPages = pageParam.getPages();
		this.page = pageParam.getPageNum();
		this.start = pageParam.getStartRow();
		this.end = pageParam.getEndRow();
	}

	public PageResultEntity(Throwable e) {
		// getMessage can be null for some throwables, and then msg is null too.
		this.msg = e.getMessage();
		this.code = CommonConstants.SERVER_ERROR;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<E> getData() {
		return data;
	}

	public int getTotalPage() {
		return totalPage;
	}

	public boolean isSuccess() {
		return success;
	}

	public long getTotalPages() {
		return totalPages;
	}

	public long getTotalRecords() {
		return totalRecords;
	}

	public int getDraw() {
		return draw;
	}

	public long getRecordsTotal() {
		return recordsTotal;
	}

	public long getRecordsFiltered() {
		return recordsFiltered;
	}

	public long getPageSize() {
		return pageSize;
	}

	public long getPage() {
		return page;
	}

	public long getStart() {
		return start;
	}

	public long getEnd() {
		return end;
	}

	public List getRecords() {
		return records;
	}

	public String getMessage() {
		return message;
	}

	public void setCode(final int code) {
		this.code = code;
	}

	public void setMsg(final String msg) {
		this.msg = msg;
	}

	public void setData(final List<E> data) {
		this.data = data;
	}

	public void setTotalPage(final int totalPage) {
		this.totalPage = totalPage;
	}

	public void setSuccess(final boolean success) {
		this.success = success;
	}

	public void setTotalPages(final long totalPages) {
		this.totalPages = totalPages;
	}

	public void setTotalRecords(final long totalRecords) {
		this.totalRecords = totalRecords;
	}

	public void setDraw(final int draw) {
		this.draw = draw;
	}

	public void setRecordsTotal(final long recordsTotal) {
		this.recordsTotal = recordsTotal;
	}

	public void setRecordsFiltered(final long recordsFiltered) {
		this.recordsFiltered = recordsFiltered;
	}

	public void setPageSize(final long pageSize) {
		this.pageSize = pageSize;
	}

	public void setPage(final long page) {
		this.page = page;
	}

	public void setStart(final long start) {
		this.start = start;
	}

	public void setEnd(final long end) {
		this.end = end;
	}

	public void setRecords(final List records) {
		this.records = records;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

}
