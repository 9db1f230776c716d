/*
 * Groups four destination counts into one object so they can be returned together. Each count is
 * an Integer with no default, so an unset count reads as null rather than 0, and readers must
 * handle that before doing arithmetic.
 */
package com.zw.tool.forward.dto;

public class DestinationStatisticDTO {
    private Integer count;

    private Integer connection;

    private Integer closeNum;

    private Integer bothWayModelNum;

    public Integer getCount() {
        return count;
    }

    public Integer getConnection() {
        return connection;
    }

    public Integer getCloseNum() {
        return closeNum;
    }

    public Integer getBothWayModelNum() {
        return bothWayModelNum;
    }

    public void setCount(final Integer count) {
        this.count = count;
    }

    public void setConnection(final Integer connection) {
        this.connection = connection;
    }

    public void setCloseNum(final Integer closeNum) {
        this.closeNum = closeNum;
    }

    public void setBothWayModelNum(final Integer bothWayModelNum) {
        this.bothWayModelNum = bothWayModelNum;
    }
}
