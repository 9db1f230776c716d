/*
 * Paging and search parameters shared by list queries, keeping offset-style (start/length) and
 * page-style (page/limit) values in step. A positive length also becomes the limit, a positive
 * start recomputes page from the current limit, and getStart derives the offset from page when
 * start is not positive. Defaults are start 0, limit 20, page 1.
 */
package com.zw.tool.forward.dto.req.basic;

import java.io.Serial;
import java.io.Serializable;
import java.util.Objects;

import lombok.Getter;

public abstract class BaseQuery implements Serializable {

    @Serial
    private static final long serialVersionUID = 4768942409794240896L;

    /**
     * 查询类型
     */
    @Getter
    private String queryType;

    /**
     * 查询参数
     */
    @Getter
    private String simpleQueryParam;

    /**
     * 开始位置
     */
    private Long start = 0L;

    /**
     * 返回数据条数
     */
    @Getter
    private Long length;

    /**
     * 页面数据条数
     */
    private Long limit = 20L;

    /**
     * 结束位置
     */
    @Getter
    private Long end;

    /**
     * 页号
     */
    @Getter
    private Long page = 1L;

    /**
     * 总条数
     */
    @Getter
    private Long totalSize;

    /**
     * Only positive values are taken; page uses the limit at call time with integer division, so
     * call order matters: limit 10 then start 30 gives page 4, but the default limit 20 gives page
     * 2.
     */
    public void setStart(Long start) {
        if (start != null && start > 0) {
            this.start = start;
            this.page = this.start / this.limit + 1;
        }
    }

    /**
     * A positive length overwrites limit too, so the two agree afterwards; null, zero or negative
     * leaves both unchanged.
     */
    public void setLength(Long length) {
        if (length != null && length > 0) {
            this.length = length;
            this.limit = length;
        }
    }

    /**
     * A positive start wins; otherwise the offset comes from page, e.g. page 3 with limit 20 gives
     * 40. A null page returns start as stored.
     */
    public Long getStart() {
        if (this.start != null && this.start > 0) {
            return this.start;
        } else if (this.page != null) {
            return (this.page - 1) * getLimit();
        }
        return this.start;
    }

    /**
     * A limit cleared through setLimit(null) reads as Long.MAX_VALUE.
     */
    public Long getLimit() {
        return Objects.nonNull(this.limit) ? this.limit : Long.MAX_VALUE;
    }

    public void setQueryType(final String queryType) {
        this.queryType = queryType;
    }

    public void setSimpleQueryParam(final String simpleQueryParam) {
        this.simpleQueryParam = simpleQueryParam;
    }

    /**
     * Sets limit directly with no check, leaving length and page untouched.
     */
    public void setLimit(final Long limit) {
        this.limit = limit;
    }

    public void setEnd(final Long end) {
        this.end = end;
    }

    public void setPage(final Long page) {
        this.page = page;
    }

    public void setTotalSize(final Long totalSize) {
        this.totalSize = totalSize;
    }
}
