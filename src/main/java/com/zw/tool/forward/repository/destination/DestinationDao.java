/*
 * MyBatis mapper for destination records. It saves and deletes them, looks one up by address and
 * port, id or name, and lists them either all at once or a page at a time.
 */
package com.zw.tool.forward.repository.destination;

import com.github.pagehelper.Page;
import com.zw.tool.forward.domain.destination.DestinationDO;
import com.zw.tool.forward.dto.DestinationDTO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DestinationDao {
	boolean save(DestinationDO destinationDO);
	boolean delete(Long id);
	DestinationDO findByIP(@Param("address") String address, @Param("port")Integer port);
	DestinationDO findById(Long id);
	DestinationDO findByName(String name);
	/**
	 * Paging comes from PageHelper.startPage, which the caller runs just before this query.
	 */
	Page<DestinationDTO> pageDestination();
    List<DestinationDO> findAll();
}
