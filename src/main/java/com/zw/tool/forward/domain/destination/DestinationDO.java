/*
 * Holds one destination as stored (its name, the IP or domain in address, its port and its
 * status), with getters and setters for the data layer to fill.
 */
package com.zw.tool.forward.domain.destination;

/**
 * A row of the destination table.
 */
public class DestinationDO {

    private Long id;

    private String name;

    private String address;

    private Integer port;

    /**
     * DestinationTest shows status 1 counted under connection and 0 under closeNum in
     * /destination/statistic.
     */
    private Integer status;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Integer getPort() {
        return port;
    }

    public Integer getStatus() {
        return status;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public void setAddress(final String address) {
        this.address = address;
    }

    public void setPort(final Integer port) {
        this.port = port;
    }

    public void setStatus(final Integer status) {
        this.status = status;
    }
}
