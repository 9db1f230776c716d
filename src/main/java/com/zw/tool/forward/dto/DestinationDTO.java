package com.zw.tool.forward.dto;

/**
 * A forwarding destination as the web API and the cached links see it. key mirrors id for the
 * list page.
 */
public class DestinationDTO {

    private Long id;

    private Long key;

    private String name;

    private String address;

    private Integer port;

    /**
     * 0 disabled, 1 enabled. DestinationMapper keeps this default when a new destination asks for
     * status 0.
     */
    private Integer status = 0;

    /**
     * Takes over the given destination's name, address, port and status, keeping id and key.
     */
    public void copy(DestinationDTO other) {
        this.name = other.getName();
        this.address = other.getAddress();
        this.port = other.getPort();
        this.status = other.getStatus();
    }

    public Long getId() {
        return id;
    }

    public Long getKey() {
        return key;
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

    public void setKey(final Long key) {
        this.key = key;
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
