/*
 * Service contract for forwarding destinations: save (create or update), delete, page through
 * destinations, fetch one or all, and count destinations by connection status.
 */
package com.zw.tool.forward.service.destination;

import com.github.pagehelper.Page;
import com.zw.tool.forward.dto.DestinationDTO;
import com.zw.tool.forward.dto.DestinationStatisticDTO;
import com.zw.tool.forward.dto.req.destination.DestinationQuery;

import java.util.List;

import org.springframework.lang.NonNull;

public interface DestinationService {

	/**
	 * A null id means create; a non-null id updates that record.
	 */
	void save(@NonNull DestinationDTO dest);
	boolean deleteDestination(Long id);
	Page<DestinationDTO> listDestination(DestinationQuery destinationQuery);
	DestinationDTO getDestinationById(Long id);
	DestinationStatisticDTO getStatisticInfo();
    List<DestinationDTO> getAllDestInfo();
}
