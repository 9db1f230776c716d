/*
 * Spring application event carrying a new link between a terminal and a destination: the terminal
 * mobile number, the destination id, a type code and the destination details. All values are fixed
 * at construction and only read back through getters.
 */
package com.zw.tool.forward.dto.event;

import com.zw.tool.forward.dto.DestinationDTO;

import org.springframework.context.ApplicationEvent;

public class AddLinkEvent extends ApplicationEvent {
    private final String mobile;

    private final Long destId;

    private final int type;

    private final DestinationDTO destinationDTO;

    /**
     * source is the publishing object that ApplicationEvent requires; other arguments are stored
     * unchecked, and type, being a primitive int, can never be null.
     */
    public AddLinkEvent(Object source, String mobile, Long destId, int type, DestinationDTO destinationDTO) {
        super(source);
        this.mobile = mobile;
        this.destId = destId;
        this.type = type;
        this.destinationDTO = destinationDTO;
    }

    public String getMobile(){
        return this.mobile;
    }

    public Long getDestId(){
        return this.destId;
    }

    public int getType(){
        return this.type;
    }

    public DestinationDTO getDestinationDTO(){
        return this.destinationDTO;
    }
}
