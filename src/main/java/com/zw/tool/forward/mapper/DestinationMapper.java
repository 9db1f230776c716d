/*
 * Declares MapStruct conversions between destination requests, DTOs and entities; the DTO key is
 * never filled from any source.
 */
package com.zw.tool.forward.mapper;

import com.zw.tool.forward.domain.destination.DestinationDO;
import com.zw.tool.forward.dto.DestinationDTO;
import com.zw.tool.forward.dto.req.destination.AddDestinationReq;
import com.zw.tool.forward.dto.req.destination.UpdateDestinationReq;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;

@Mapper
public interface DestinationMapper {
    /**
     * On add, id and key stay unset, and status is copied only when it is not 0, so a 0 leaves the
     * DTO's default.
     */
    @Mappings({@Mapping(target = "id", ignore = true), @Mapping(target = "key", ignore = true),
            @Mapping(target = "status", conditionExpression = "java(!java.util.Objects.equals(req.getStatus(), 0))")})
    DestinationDTO addReqToDTO(AddDestinationReq req);

    @Mapping(target = "key", ignore = true)
    DestinationDTO updateReqToDTO(UpdateDestinationReq req);

    @Mapping(target = "key", ignore = true)
    DestinationDTO doToDTO(DestinationDO entity);

    List<DestinationDTO> doToDTOList(List<DestinationDO> entityList);

    DestinationDO dtoToDO(DestinationDTO dto);
}
