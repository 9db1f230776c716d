/*
 * Spring application event naming a link to remove by device id, terminal mobile number,
 * destination id and type; values are stored unchanged and only exposed through getters.
 */
package com.zw.tool.forward.dto.event;

import org.springframework.context.ApplicationEvent;

public class DeleteLinkEvent extends ApplicationEvent {

    private Long deviceId;

    private String mobile;

    private Long destId;

    private Integer type;

    /**
     * Nothing is checked here, and type is a boxed Integer, so any argument may be null.
     */
    public DeleteLinkEvent(Object source, Long deviceId, String mobile, Long destId, Integer type) {
        super(source);
        this.deviceId = deviceId;
        this.mobile = mobile;
        this.destId = destId;
        this.type = type;
    }

    public Long getDeviceId(){
        return this.deviceId;
    }

    public String getMobile(){
        return this.mobile;
    }

    public Long getDestId(){
        return this.destId;
    }

    public Integer getType(){
        return this.type;
    }
}
