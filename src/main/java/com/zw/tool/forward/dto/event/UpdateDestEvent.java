/*
 * Spring application event that wraps one changed destination, keeping the same DestinationDTO
 * reference it was constructed with.
 */
package com.zw.tool.forward.dto.event;

import com.zw.tool.forward.dto.DestinationDTO;

import org.springframework.context.ApplicationEvent;

public class UpdateDestEvent extends ApplicationEvent {
    private final DestinationDTO dest;

    public UpdateDestEvent(final Object source, final DestinationDTO dest) {
        super(source);
        this.dest = dest;
    }

    public DestinationDTO getDest() {
        return dest;
    }
}
