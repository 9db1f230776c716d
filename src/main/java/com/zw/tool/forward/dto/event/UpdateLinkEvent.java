/*
 * Spring application event describing an edit to an existing link. It holds the mobile number and
 * destination id both before and after the change, plus the type and the new destination details;
 * every value is set once here and only read afterwards.
 */
package com.zw.tool.forward.dto.event;

import com.zw.tool.forward.dto.DestinationDTO;

import org.springframework.context.ApplicationEvent;

public class UpdateLinkEvent extends ApplicationEvent {
    private String oldMobile;

    private String newMobile;

    private Long oldDestId;

    private Long destId;

    private Integer type;

    private DestinationDTO newDestinationDTO;

    /**
     * Old mobile comes before new mobile and old destination id before new; each pair shares a
     * type, so swapped arguments still compile.
     */
    public UpdateLinkEvent(Object source, String oldMobile, String newMobile, Long oldDestId, Long destId, Integer type, DestinationDTO newDestinationDTO) {
        super(source);
        this.oldMobile = oldMobile;
        this.newMobile = newMobile;
        this.oldDestId = oldDestId;
        this.destId = destId;
        this.type = type;
        this.newDestinationDTO = newDestinationDTO;
    }

    public String getOldMobile(){
        return this.oldMobile;
    }

    public String getNewMobile(){
        return this.newMobile;
    }

    public Long getOldDestId(){
        return this.oldDestId;
    }

    public Long getDestId(){
        return this.destId;
    }

    public Integer getType(){
        return this.type;
    }

    public DestinationDTO getNewDestinationDTO(){
        return this.newDestinationDTO;
    }


}
