/*
 * Implements DestinationMapper by copying fields by hand between requests, DTOs and entities.
 * Every method returns null for a null input, and none of them sets the DTO key. The list
 * conversion maps each element through doToDTO, which keeps order and size.
 */
package com.zw.tool.forward.mapper;

import com.zw.tool.forward.domain.destination.DestinationDO;
import com.zw.tool.forward.dto.DestinationDTO;
import com.zw.tool.forward.dto.req.destination.AddDestinationReq;
import com.zw.tool.forward.dto.req.destination.UpdateDestinationReq;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class DestinationMapperImpl implements DestinationMapper{

    @Override
    public DestinationDTO addReqToDTO(AddDestinationReq req) {
        if (req == null) {
            return null;
        }
        DestinationDTO destinationDTO = new DestinationDTO();
        // A status of 0 is skipped and leaves whatever default DestinationDTO has; null does not
        // equal 0, so a null status is copied as null.
        if (!Objects.equals(req.getStatus(), 0)) {
            destinationDTO.setStatus(req.getStatus());
        }
        destinationDTO.setName(req.getName());
        destinationDTO.setAddress(req.getAddress());
        destinationDTO.setPort(req.getPort());
        return destinationDTO;
    }

    @Override
    public DestinationDTO updateReqToDTO(UpdateDestinationReq req) {
        if (req == null) {
            return null;
        }
        DestinationDTO destinationDTO = new DestinationDTO();
        // Unlike addReqToDTO, id and status are copied exactly as given, including a status of 0.
        destinationDTO.setId(req.getId());
        destinationDTO.setName(req.getName());
        destinationDTO.setAddress(req.getAddress());
        destinationDTO.setPort(req.getPort());
        destinationDTO.setStatus(req.getStatus());
        return destinationDTO;
    }

    @Override
    public DestinationDTO doToDTO(DestinationDO entity) {
        if (entity == null) {
            return null;
        }
        DestinationDTO destinationDTO = new DestinationDTO();
        destinationDTO.setId(entity.getId());
        destinationDTO.setName(entity.getName());
        destinationDTO.setAddress(entity.getAddress());
        destinationDTO.setPort(entity.getPort());
        destinationDTO.setStatus(entity.getStatus());
        return destinationDTO;
    }

    @Override
    public List<DestinationDTO> doToDTOList(List<DestinationDO> entityList) {
        if (entityList == null) {
            return null;
        }
         List<DestinationDTO> list = new ArrayList<>(entityList.size());
        for (DestinationDO destinationDO : entityList) {
            // Null elements become null entries, because doToDTO returns null for them.
            list.add(doToDTO(destinationDO));
        }
        return list;
    }

    @Override
    public DestinationDO dtoToDO(DestinationDTO dto) {
        if (dto == null) {
            return null;
        }
        // The DTO key has no counterpart here; only id, name, address, port and status are carried
        // across.
        DestinationDO destinationDO = new DestinationDO();
        destinationDO.setId(dto.getId());
        destinationDO.setName(dto.getName());
        destinationDO.setAddress(dto.getAddress());
        destinationDO.setPort(dto.getPort());
        destinationDO.setStatus(dto.getStatus());
        return destinationDO;
    }
}
