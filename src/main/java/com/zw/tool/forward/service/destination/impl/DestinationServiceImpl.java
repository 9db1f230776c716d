/*
 * Applies the destination rules before and after the DAO calls. Saving rejects duplicate names and
 * duplicate address+port pairs, writes the record, and publishes an update event only when the
 * save was an edit. Deleting is refused while links still point at the destination. Listing and
 * statistics read from the DAO and map entities to DTOs through the MapStruct mapper.
 */
package com.zw.tool.forward.service.destination.impl;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.zw.tool.forward.domain.destination.DestinationDO;
import com.zw.tool.forward.domain.device.LinkDO;
import com.zw.tool.forward.dto.DestinationDTO;
import com.zw.tool.forward.dto.DestinationStatisticDTO;
import com.zw.tool.forward.dto.event.UpdateDestEvent;
import com.zw.tool.forward.dto.req.destination.DestinationQuery;
import com.zw.tool.forward.exception.BusinessException;
import com.zw.tool.forward.exception.ZwExceptionEnum;
import com.zw.tool.forward.mapper.DestinationMapper;
import com.zw.tool.forward.repository.destination.DestinationDao;
import com.zw.tool.forward.repository.device.LinkDao;
import com.zw.tool.forward.service.destination.DestinationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.mapstruct.factory.Mappers;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.lang.NonNull;
import org.springframework.stereotype.Service;

@Service
public class DestinationServiceImpl implements DestinationService {
	/**
	 * Obtained from MapStruct's factory rather than injected, so one instance serves all calls.
	 */
	private final DestinationMapper destinationMapper = Mappers.getMapper(DestinationMapper.class);

	private final DestinationDao destinationDao;
	private final LinkDao linkDao;
    private final ApplicationEventPublisher publisher;

    public DestinationServiceImpl(DestinationDao destinationDao, LinkDao linkDao, ApplicationEventPublisher publisher) {
        this.destinationDao = destinationDao;
        this.linkDao = linkDao;
        this.publisher = publisher;
    }

    @Override
    //注意原子性问题  使用synchronized
    public  synchronized void save( @NonNull DestinationDTO dest) {
        Long id = dest.getId();
        //名称
        DestinationDO byName = destinationDao.findByName(dest.getName());
        // On create, id is null, so any record with the same name is a conflict; on update,
        // finding the record itself is allowed.
        if(byName!=null && !Objects.equals(id,byName.getId())){
            throw  new BusinessException(ZwExceptionEnum.DESTINATION_NAME_REPETITION);
        }
        //同一个IP+端口的不能有两个目标
        DestinationDO byIP = destinationDao.findByIP(dest.getAddress(), dest.getPort());
        // The address+port check follows the same rule: only a match with a different id rejects
        // the save.
        if(byIP!=null && !byIP.getId().equals(id)){
            throw new BusinessException(ZwExceptionEnum.FAIL_SAVE_OF_DESTINATION_REPETITION);
        }

        //业务逻辑
        this.saveToDB(dest);
        //如果是修改目标 需要在保存目标之后发事件
        if(id!=null){
            publisher.publishEvent(new UpdateDestEvent(this, dest));
        }


	}

	 private void saveToDB(DestinationDTO destinationDTO){
	        DestinationDO destinationDO = destinationMapper.dtoToDO(destinationDTO);
	        destinationDao.save(destinationDO);
	    }

	@Override
    public boolean deleteDestination(Long id) {
		List<LinkDO> destLinks = linkDao.getLinkByDestId(id);
		// A destination that still has any link cannot be deleted.
		if(CollectionUtils.isNotEmpty(destLinks)){
			throw new BusinessException(ZwExceptionEnum.DELETE_DESTINATION_FAIL_HAS_LINK);
		}
		DestinationDO destinationDO = destinationDao.findById(id);
		if(Objects.isNull(destinationDO)){
	        // An unknown id counts as already deleted and returns true.
	        return true;
        }
        return destinationDao.delete(id);
    }

    @Override
    public Page<DestinationDTO> listDestination(DestinationQuery query) {
        // PageHelper applies to the next query on this thread, so this call must stay directly
        // before pageDestination.
        PageHelper.startPage(query.getPage().intValue(),query.getLimit().intValue());
        Page<DestinationDTO> pageInfo = Optional.ofNullable(destinationDao.pageDestination()).orElse(new Page<>());
        // Each row's key is copied from its id.
        pageInfo.forEach(data->data.setKey(data.getId()));
        return  pageInfo;
    }

    @Override
    public DestinationDTO getDestinationById(Long id) {
	    DestinationDO doEntity= destinationDao.findById(id);
        return destinationMapper.doToDTO(doEntity);
    }

    @Override
    public DestinationStatisticDTO getStatisticInfo() {
       List<DestinationDO> destinationDOList = Optional.ofNullable(destinationDao.findAll()).orElse(new ArrayList<>());
        DestinationStatisticDTO destinationStatisticDTO = new DestinationStatisticDTO();
        Integer count = destinationDOList.size();
        destinationStatisticDTO.setCount(count);
        // Only status 1 counts as connected. For example, 5 destinations with 3 at status 1 give
        // connection 3 and closeNum 2.
        Integer connection = (int) destinationDOList.stream().filter(data -> data.getStatus() == 1).count();
        destinationStatisticDTO.setConnection(connection);
        destinationStatisticDTO.setCloseNum(count-connection);
        return destinationStatisticDTO;
    }

    @Override
    public List<DestinationDTO> getAllDestInfo() {
        // Maps every stored destination to a DTO with no filtering.
        return destinationMapper.doToDTOList(destinationDao.findAll());
    }
}
