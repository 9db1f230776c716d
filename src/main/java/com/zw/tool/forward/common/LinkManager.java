/*
 * Keeps one Link per device mobile in a static sorted map and keeps it in step with the device,
 * destination and link tables. init fills the map at startup, getLink loads a missing device on
 * demand, and the listing methods flatten the links into one row per destination. The event
 * listeners edit a cached link in place. They either put it back or leave it out so that the next
 * getLink rebuilds it, and they close channels whose configuration changed.
 */
package com.zw.tool.forward.common;

import com.github.pagehelper.Page;
import com.zw.tool.forward.domain.destination.DestinationDO;
import com.zw.tool.forward.domain.device.DeviceDO;
import com.zw.tool.forward.domain.device.LinkDO;
import com.zw.tool.forward.dto.DestinationDTO;
import com.zw.tool.forward.dto.LinkDTO;
import com.zw.tool.forward.dto.event.AddLinkEvent;
import com.zw.tool.forward.dto.event.DeleteLinkEvent;
import com.zw.tool.forward.dto.event.UpdateDestEvent;
import com.zw.tool.forward.dto.event.UpdateLinkEvent;
import com.zw.tool.forward.mapper.DestinationMapper;
import com.zw.tool.forward.repository.destination.DestinationDao;
import com.zw.tool.forward.repository.device.DeviceDao;
import com.zw.tool.forward.repository.device.LinkDao;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.mapstruct.factory.Mappers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * 负责线路的创建与维护
 */
@Component
public class LinkManager {

	private static final Logger log = LoggerFactory.getLogger(LinkManager.class);

	/**
	 * The map is sorted by mobile, so listings come out in mobile string order.
	 */
	private static final Map<String, Link> links = new ConcurrentSkipListMap<>();
	private static final DestinationMapper destMapper = Mappers.getMapper(DestinationMapper.class);

	private final DeviceDao deviceDao;
	private final DestinationDao destinationDao;
	private final LinkDao linkDao;

	public LinkManager(DeviceDao deviceDao, DestinationDao destinationDao, LinkDao linkDao) {
		this.deviceDao = deviceDao;
		this.destinationDao = destinationDao;
		this.linkDao = linkDao;
	}

	@PostConstruct
	public void init() {
		log.info("初始化转发连接数据 - 开始");
		// Collectors.toMap needs unique ids; a repeated id throws IllegalStateException and fails
		// bean startup.
		Map<Long, DeviceDO> deviceMap = deviceDao.listAll().stream().collect(Collectors.toMap(DeviceDO::getId, Function.identity()));
		Map<Long, DestinationDO> destMap = destinationDao.findAll().stream().collect(Collectors.toMap(DestinationDO::getId, Function.identity()));
		List<LinkDO> linkDOs = linkDao.listAll();
		for (LinkDO linkDO : linkDOs) {
			Long deviceId = linkDO.getDeviceId();
			DeviceDO device = deviceMap.get(deviceId);
			String mobile = device.getMobile();
			// Several link rows for one device share one Link, and each row adds its destination.
			Link link = links.computeIfAbsent(mobile, k -> new Link(deviceId, mobile));
			setDest(destMap, linkDO, link);
		}
		log.info("初始化转发连接数据 - 结束");
	}

	private static void setDest(Map<Long, DestinationDO> destMap, LinkDO linkDO, Link link) {
		DestinationDO destination = destMap.get(linkDO.getDestId());
		DestinationDTO destDTO = destMapper.doToDTO(destination);
		// Type 0 makes this the two-way destination and replaces any earlier one; any other type
		// appends it to the one-way list.
		if (linkDO.getType() == 0) {
			link.setBiDestination(destDTO);
		} else {
			link.getMonoDestinations().add(destDTO);
		}
	}

	/**
	 * 获取终端的线路连接
	 */
	public Link getLink(String mobile) {
		// When loading fails the function returns null, so nothing is cached, null is returned,
		// and the next call reads the tables again.
		return links.computeIfAbsent(mobile, k -> {
			try {
				DeviceDO device = deviceDao.getDeviceByMobile(mobile);
				Link link = new Link(device.getId(), mobile);
				Map<Long, DestinationDO> destMap = destinationDao.findAll().stream().collect(Collectors.toMap(DestinationDO::getId, Function.identity()));
				List<LinkDO> linkList = linkDao.getLinkByDeviceId(device.getId());
				for (LinkDO linkDO : linkList) {
					setDest(destMap, linkDO, link);
				}
				return link;
			} catch (Exception e) {
				log.error("初始化设备[{}]缓存异常", mobile, e);
				return null;
			}
		});
	}

	/**
	 * 终端连接列表
	 */
	public List<LinkDTO> showLinks(int limit, int offset) {
		Collection<Link> allLink = links.values();
		List<LinkDTO> result = new ArrayList<>();
		for (Link link : allLink) {
			DestinationDTO bi = link.getBiDestination();
			if (Objects.nonNull(bi)) {
				// Each link gives one type 0 row for its two-way destination, then one type 1 row
				// per one-way destination, before offset and limit cut the list.
				result.add(LinkDTO.fromLinkAndDest(link, bi, 0));
			}
			List<DestinationDTO> destinations = link.getMonoDestinations();
			for (DestinationDTO dest : destinations) {
				result.add(LinkDTO.fromLinkAndDest(link, dest, 1));
			}
		}
		int toIndex = Math.min(offset + limit, result.size());
		return result.subList(offset, toIndex);
	}

	/**
	 * 终端连接列表
	 */
	public Page<LinkDTO> showPageLinks(int pageNum, int pageSize, String fuzzyParam) {
		// Pages count from 1, and page 0 or below counts as page 1. With 25 rows and size 10, page
		// 3 gives rows 20 to 24, page 4 is empty, and the total stays 25.
		int offset = Math.max(0, pageNum - 1) * pageSize;
		List<LinkDTO> result = showLinks(Integer.MAX_VALUE,0);
		// Keeps rows whose mobile or destination name contains the text, case-sensitive; the total
		// counts only filtered rows.
		if (StringUtils.isNotBlank(fuzzyParam)){
			result = result.stream().filter(entity->
					entity.getMobile().contains(fuzzyParam) || entity.getDestName().contains(fuzzyParam)
			).toList();
		}
		int toIndex = Math.min(offset + pageSize, result.size());
		Page<LinkDTO> pageResult = new Page<>(pageNum,pageSize);
		pageResult.setTotal(result.size());
		// 页码超出范围时返回空页
		pageResult.addAll(result.subList(Math.min(offset, toIndex), toIndex));
		return pageResult;
	}

	/**
	 * 新增转发
	 */
	@EventListener
	public void addNewLink(AddLinkEvent event) {
		try {
			String mobile = event.getMobile();
			DestinationDTO destDTO = event.getDestinationDTO();
			// A device with no cached link is left alone, since getLink loads it from the tables
			// when asked.
			Link link = links.remove(mobile);
			if (link == null) {
				return;
			}

			// Type 1 adds a one-way destination to the live link, puts the link back and tries to
			// connect at once.
			if (event.getType() == 1) {
				link.getMonoDestinations().add(destDTO);
				links.put(mobile, link);
				link.connect(destDTO.getId());
				return;
			}

			DestinationDTO biDest = link.getBiDestination();
			link.setBiDestination(destDTO);
			// A new two-way destination moves the old one to the one-way list and closes the
			// device channel. The link stays out of the map, so the next getLink rebuilds it.
			if (biDest != null) {
				link.getMonoDestinations().add(biDest);
				link.closeDeviceChannel();
			} else {
				links.put(mobile, link);
			}
		} catch (Exception e) {
			log.error("新增终端转发-更新LinkManager出错", e);
		}
	}

	/**
	 * 更新转发
	 */
	@EventListener
	public void updateLink(UpdateLinkEvent event) {
		try {
			String oldMobile = event.getOldMobile();
			String newMobile = event.getNewMobile();
			// Only a one-way destination that moves to another id puts the link back; on the other
			// paths the next getLink reloads it. A missing link throws here and is only logged.
			Link link = links.remove(oldMobile);
			// A changed mobile closes the device connection and leaves the link to be rebuilt
			// under the new mobile.
			if (!Objects.equals(oldMobile, newMobile)) {
				link.closeDeviceChannel();
				return;
			}

			DestinationDTO newDest = event.getNewDestinationDTO();
			Long oldDestId = event.getOldDestId();
			Long newDestId = event.getDestId();
			if (Objects.equals(event.getType(), 0)) {
				link.closeBiChannel();
				return;
			}

			if (Objects.equals(oldDestId, newDestId)) {
				return;
			}

			if (!Objects.equals(event.getType(), 0)) {
				// The old one-way channel is closed and the destination swapped in the list before
				// connecting to the new id. The link keeps its device and channels, so it goes back
				// into the map when the old destination was one-way.
				link.closeServerChannel(oldDestId);
				List<DestinationDTO> destinations = link.getMonoDestinations();
				boolean wasOneWay = destinations.removeIf(dest -> Objects.equals(dest.getId(), oldDestId));
				destinations.add(newDest);
				if (wasOneWay) {
					links.put(newMobile, link);
				}
				// connect starts a client only while the device channel is active and no channel
				// exists for the new id.
				link.connect(newDestId);
				return;
			}
			link.closeBiChannel();
		}catch(Exception e) {
			log.error("更新终端转发-维护LinkManager出错", e);
		}
	}

	/**
	 * 删除转发
	 */
	@EventListener
	public void deleteLink(DeleteLinkEvent event) {
		try {
			String mobile = event.getMobile();
			Link link = links.remove(mobile);
			DestinationDTO biDest = link.getBiDestination();
			Long destId = event.getDestId();
			// Deleting the two-way destination closes its channel and leaves the link out of the
			// map. Deleting a one-way one drops it from the list, closes its channel and puts the
			// link back.
			if (biDest != null && Objects.equals(biDest.getId(), destId)) {
				link.closeBiChannel();
				return;
			}
			link.getMonoDestinations().removeIf(dest -> Objects.equals(dest.getId(), destId));
			link.closeServerChannel(destId);
			links.put(mobile, link);
		}catch(Exception e) {
			log.error("删除终端转发-维护LinkManager出错", e);
		}
	}

	@EventListener
	public void onDestUpdate(UpdateDestEvent event) {
		DestinationDTO newDest = event.getDest();
		// Updates every cached link that holds this destination id.
		for (Map.Entry<String, Link> entry : links.entrySet()) {
			Link link = entry.getValue();
			updateLinkDest(newDest, link);
		}
	}

	private void updateLinkDest(DestinationDTO newDest, Link link) {
		Long destId = newDest.getId();
		DestinationDTO oldDest = link.getDestination(destId);
		if (oldDest == null) {
			return;
		}

		// Changes are measured before copy overwrites oldDest, which is the same instance the link
		// holds, so the link sees the new values.
		boolean isStatusChanged = !Objects.equals(oldDest.getStatus(), newDest.getStatus());
		boolean isAddressChanged = !Objects.equals(oldDest.getAddress(), newDest.getAddress());
		boolean isPortChanged = !Objects.equals(oldDest.getPort(), newDest.getPort());
		oldDest.copy(newDest);

		// Status 0 to 1 tries to connect. Status 1 to 0, or a port change such as 8080 to 8081,
		// closes the channel. Enabling takes precedence over an address change, and connect acts
		// only on one-way destinations.
		if (isStatusChanged && newDest.getStatus() == 1) {
			link.connect(destId);
		} else if ((isStatusChanged && newDest.getStatus() == 0) || isAddressChanged || isPortChanged) {
			link.closeServerChannel(destId);
		}
	}

}
