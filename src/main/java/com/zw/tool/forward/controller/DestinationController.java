/*
 * REST endpoints under /destination that pass request parameters to DestinationService and wrap
 * the results in ResultEntity or PageResultEntity. Add and update requests are mapped to the same
 * DTO type and both go through save, so they differ only in the request class and the mapper
 * method used.
 */
package com.zw.tool.forward.controller;

import com.zw.tool.forward.domain.common.PageResultEntity;
import com.zw.tool.forward.domain.common.ResultEntity;
import com.zw.tool.forward.dto.DestinationDTO;
import com.zw.tool.forward.dto.DestinationStatisticDTO;
import com.zw.tool.forward.dto.req.destination.AddDestinationReq;
import com.zw.tool.forward.dto.req.destination.DestinationQuery;
import com.zw.tool.forward.dto.req.destination.UpdateDestinationReq;
import com.zw.tool.forward.mapper.DestinationMapper;
import com.zw.tool.forward.service.destination.DestinationService;

import jakarta.validation.Valid;

import org.mapstruct.factory.Mappers;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/destination")
public class DestinationController {

    private final DestinationService destinationService;

    /**
     * A MapStruct-generated mapper obtained from its factory rather than injected by Spring.
     */
    private final DestinationMapper destinationMapper = Mappers.getMapper(DestinationMapper.class);

    public DestinationController(DestinationService destinationService) {
        this.destinationService = destinationService;
    }


    @PostMapping()
    public ResultEntity<Boolean> addDestination(@Valid AddDestinationReq addDestinationReq) {
        destinationService.save(destinationMapper.addReqToDTO(addDestinationReq));
        // The response is TRUE whenever save does not throw.
        return new ResultEntity<>(Boolean.TRUE);
    }


    @PutMapping()
    public ResultEntity<Boolean> updateDestination(@Valid UpdateDestinationReq updateDestinationReq) {
        destinationService.save(destinationMapper.updateReqToDTO(updateDestinationReq));
        return new ResultEntity<>(Boolean.TRUE);
    }


    @DeleteMapping()
    public ResultEntity<Boolean> deleteDestination(Long id) {
        // Passes the service's boolean result through, unlike add and update, which always answer
        // TRUE.
        return new ResultEntity<>(destinationService.deleteDestination(id));
    }


    @PostMapping("/list")
    public PageResultEntity<DestinationDTO> listDestination(DestinationQuery query) {
        return new PageResultEntity<>(destinationService.listDestination(query));

    }

    @GetMapping("/info")
    public ResultEntity<DestinationDTO> getDestination(Long id) {
        return new ResultEntity<>(destinationService.getDestinationById(id));
    }


    @GetMapping("/statistic")
    public ResultEntity<DestinationStatisticDTO> getStatistic() {
        return new ResultEntity<>(destinationService.getStatisticInfo());
    }


}
