/*
 * Presents one device-destination link for display, combining ids and destination address data
 * with readable connection states and versions. fromLinkAndDest builds it from a live Link and a
 * DestinationDTO: ids and address come from the two inputs. The two link fields change from their
 * 未连接 default only when the matching Netty channel exists and is active.
 */
package com.zw.tool.forward.dto;

import com.zw.tool.forward.common.Link;

import io.netty.channel.Channel;

public class LinkDTO {
    private Long key;

    private Long deviceId;

    private String mobile;

    private Long destId;

    private String destName;

    private String address;

    private int port;

    private int type;

    /**
     * This default is shown when no active device channel is found; fromLinkAndDest replaces it
     * with the channel's remote address.
     */
    private String deviceLink = "未连接";

    private String deviceVersion;

    /**
     * Stays 未连接 unless an active server channel exists for this destination, and then becomes 已连接.
     */
    private String serverLink = "未连接";

    private String serverVersion;

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public Long getKey() {
        return key;
    }

    public void setKey(Long key) {
        this.key = key;
    }

    public Long getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(Long deviceId) {
        this.deviceId = deviceId;
    }

    public Long getDestId() {
        return destId;
    }

    public void setDestId(Long destId) {
        this.destId = destId;
    }

    public String getDestName() {
        return destName;
    }

    public void setDestName(String destName) {
        this.destName = destName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getDeviceLink() {
        return deviceLink;
    }

    public void setDeviceLink(String deviceLink) {
        this.deviceLink = deviceLink;
    }

    public String getDeviceVersion() {
        return deviceVersion;
    }

    public void setDeviceVersion(String deviceVersion) {
        this.deviceVersion = deviceVersion;
    }

    public String getServerLink() {
        return serverLink;
    }

    public void setServerLink(String serverLink) {
        this.serverLink = serverLink;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    public static LinkDTO fromLinkAndDest(Link link, DestinationDTO dest, int type) {
        LinkDTO linkDTO = new LinkDTO();
        // LinkDTO does not override hashCode, so this is the fresh object's identity hash. It is
        // not derived from the device or destination ids and does not identify the pair across
        // calls.
        linkDTO.setKey((long) linkDTO.hashCode());
        linkDTO.setDeviceId(link.getDeviceId());
        linkDTO.setMobile(link.getMobile());
        linkDTO.setDestId(dest.getId());
        linkDTO.setDestName(dest.getName());
        linkDTO.setAddress(dest.getAddress());
        linkDTO.setPort(dest.getPort());
        linkDTO.setType(type);

        Channel deviceChannel = link.getDeviceChannel();
        // The null check covers a link that has no device channel yet; an inactive channel also
        // keeps the default text.
        if (deviceChannel != null && deviceChannel.isActive()) {
            linkDTO.setDeviceLink(deviceChannel.remoteAddress().toString());
        }
        // Versions are copied whether or not the channels are active, so a version can appear
        // beside 未连接.
        linkDTO.setDeviceVersion(link.getDeviceVersion());

        // Server channels are looked up per destination id, so one Link can be connected to some
        // destinations and not to others.
        Channel serverChannel = link.getServerChannel(dest.getId());
        if (serverChannel != null && serverChannel.isActive()) {
            linkDTO.setServerLink("已连接");
        }
        linkDTO.setServerVersion(link.getDestVersion(dest.getId()));
        return linkDTO;
    }
}
