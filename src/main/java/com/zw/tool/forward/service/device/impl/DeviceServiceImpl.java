/*
 * Manages links between devices, identified by mobile number, and destinations. Each write checks
 * the request against the destination service and the device and link tables, stores the rows,
 * publishes an add, update or delete event and then calls linkManager.getLink with the mobile. The
 * first link stored for a mobile is forced to two-way. Listing and connecting go through
 * LinkManager, whose Link objects perform the actual connect. Excel import looks up each row's
 * destination by name and sends it through addDeviceLinkInfo, so imports follow the same checks
 * and ordering as single adds.
 */
package com.zw.tool.forward.service.device.impl;

import com.github.pagehelper.Page;
import com.zw.tool.forward.common.Link;
import com.zw.tool.forward.common.LinkManager;
import com.zw.tool.forward.common.excel.ExcelResultDO;
import com.zw.tool.forward.common.excel.ExcelUtils;
import com.zw.tool.forward.domain.device.DeviceDO;
import com.zw.tool.forward.domain.device.LinkDO;
import com.zw.tool.forward.dto.DestinationDTO;
import com.zw.tool.forward.dto.LinkDTO;
import com.zw.tool.forward.dto.LinkImportDTO;
import com.zw.tool.forward.dto.LinkImportTemplateDTO;
import com.zw.tool.forward.dto.event.AddLinkEvent;
import com.zw.tool.forward.dto.event.DeleteLinkEvent;
import com.zw.tool.forward.dto.event.UpdateLinkEvent;
import com.zw.tool.forward.dto.req.device.DeviceLinkDTO;
import com.zw.tool.forward.dto.req.device.DeviceQuery;
import com.zw.tool.forward.dto.req.device.UpdateDeviceLinkDTO;
import com.zw.tool.forward.exception.BusinessException;
import com.zw.tool.forward.exception.ZwExceptionEnum;
import com.zw.tool.forward.repository.device.DeviceDao;
import com.zw.tool.forward.repository.device.LinkDao;
import com.zw.tool.forward.service.destination.DestinationService;
import com.zw.tool.forward.service.device.DeviceService;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.web.multipart.MultipartFile;

/**
 * 设备服务类
 *
 */
@Service
public class DeviceServiceImpl implements DeviceService {

    /**
     * 日志记录器
     */
    private static final Logger log = LoggerFactory.getLogger(DeviceServiceImpl.class);

    /**
     * Type value for a two-way link. getTypeByStr maps "双向" to it and every other text to 1.
     */
    public static final Integer BOTH_WAY = 0;

    private final DestinationService destinationService;

    private final LinkDao linkDao;

    private final DeviceDao deviceDao;

    private final LinkManager linkManager;

    private final ApplicationEventPublisher publisher;

    /**
     * All five collaborators arrive through this sole constructor, which Spring uses for
     * injection, and none is reassigned afterwards.
     */
    public DeviceServiceImpl(DestinationService destinationService, LinkDao linkDao, DeviceDao deviceDao, LinkManager linkManager, ApplicationEventPublisher publisher) {
        this.destinationService = destinationService;
        this.linkDao = linkDao;
        this.deviceDao = deviceDao;
        this.linkManager = linkManager;
        this.publisher = publisher;
    }

    @Override
    public Page<LinkDTO> listConnectionDeviceInfo(DeviceQuery deviceQuery) {
        // Paging is fully delegated: the query's page and limit are converted with intValue and
        // passed, with its simple query parameter, to LinkManager, which builds the page.
        return linkManager.showPageLinks(deviceQuery.getPage().intValue(),
                deviceQuery.getLimit().intValue(), deviceQuery.getSimpleQueryParam());
    }

    @Override
    public boolean addDeviceLinkInfo(DeviceLinkDTO addDeviceLinkDTO) {
        // 校验 设备是否已存在
        // 校验此手机号设备是否设置过连接，若没有，则设置为双向，若有，校验是否存在此连接关系，若存在则抛异常，不存在则设置连接
        // 添加
        String mobile = addDeviceLinkDTO.getMobile();
        // The destination is checked first, so a request for an unknown destination fails before
        // any device or link lookup or write.
        DestinationDTO destinationDTO = destinationService.getDestinationById(addDeviceLinkDTO.getDestId());
        if (destinationDTO == null) {
            // 目的地不存在
            throw new BusinessException(ZwExceptionEnum.DESTINATION_NOT_EXIST);
        }
        DeviceDO deviceDO = deviceDao.getDeviceByMobile(mobile);
        // A device that is not registered yet cannot have a link, so the duplicate check only runs
        // when the mobile already has a device row.
        if (Objects.nonNull(deviceDO)) {
            // 存在，判断是否存在连接
            LinkDO deviceLink = linkDao.getLinkByDeviceIdAndDest(deviceDO.getId(), addDeviceLinkDTO.getDestId());
            if (Objects.nonNull(deviceLink)) {
                // 存在设备与目的地的连接，不能再添加
                throw new BusinessException(ZwExceptionEnum.DEVICE_LIKE_REPETITION);
            }
        }
        // 校验或设置双向连接
        List<LinkDO> mobileLink = linkDao.getLinkByMobile(mobile);
        // When the mobile has no links yet, the requested type is overridden to two-way. For
        // example, a first request with type 1 is stored as 0. Later requests keep the type they
        // were given.
        if (CollectionUtils.isEmpty(mobileLink)) {
            addDeviceLinkDTO.setType(BOTH_WAY);
        }
        // 添加设备
        if (Objects.isNull(deviceDO)) {
            // The device row is created only after all checks pass, so a rejected request adds no
            // device. The link row below reads deviceDO.getId(), so it relies on addDevice giving
            // the new object its id.
            deviceDO = new DeviceDO(mobile);
            deviceDao.addDevice(deviceDO);
        }
        // 添加连接
        if (addDeviceLinkDTO.getType().equals(BOTH_WAY)) {
            // updateBiLink runs before addLink, so the new link row is not yet stored when it runs
            // for this device.
            linkDao.updateBiLink(deviceDO.getId());
        }
        linkDao.addLink(new LinkDO(deviceDO.getId(), addDeviceLinkDTO.getDestId(), addDeviceLinkDTO.getType()));
        // 发布添加连接的事件
        publisher.publishEvent(new AddLinkEvent(this, mobile, addDeviceLinkDTO.getDestId(), addDeviceLinkDTO.getType(), destinationDTO));
        // 初始化
        linkManager.getLink(mobile);
        // Rejections surface as BusinessException rather than as a false result.
        return true;
    }

    @Override
    public boolean updateDeviceLinkInfo(UpdateDeviceLinkDTO updateDeviceLinkDTO) {
        // 判断设备是否存在
        // 判断手机号是否已被其他人使用（针对修改了手机号的情形）
        // 判断设备对应的目的地是否存在
        // 判断设备是否与目的地有连接，如果有，判断目的地是否一样
        // 需要删除连接与新增连接
        String mobile = updateDeviceLinkDTO.getMobile();
        DeviceDO updateDevice = deviceDao.getDeviceById(updateDeviceLinkDTO.getDeviceId());
        if (Objects.isNull(updateDevice)) {
            // 设备不存在
            throw new BusinessException(ZwExceptionEnum.DEVICE_NOT_EXIST);
        }
        DestinationDTO destinationDTO = destinationService.getDestinationById(updateDeviceLinkDTO.getDestId());
        if (destinationDTO == null) {
            // 目的地不存在
            throw new BusinessException(ZwExceptionEnum.DESTINATION_NOT_EXIST);
        }

        LinkDO dbLinkInfo = linkDao.getLinkByDeviceIdAndDest(updateDeviceLinkDTO.getDeviceId(), updateDeviceLinkDTO.getDestId());
        // An existing link to the target destination is a conflict only when the destination
        // changes. Example: device 5 moving from destination 3 to 4 while a 5→4 link exists
        // throws, but keeping destination 3 finds its own 5→3 link and passes.
        if (Objects.nonNull(dbLinkInfo)
                && !Objects.equals(updateDeviceLinkDTO.getOldDestId(), updateDeviceLinkDTO.getDestId())) {
            // 修改后的连接已存在
            throw new BusinessException(ZwExceptionEnum.DEVICE_LIKE_REPETITION);
        }
        // The mobile is rewritten only when it differs from the stored one, and only if no other
        // device holds the new number. A lookup that returns this same device passes.
        if (!updateDevice.getMobile().equals(updateDeviceLinkDTO.getMobile())) {
            // 手机号有修改
            DeviceDO newDevice = deviceDao.getDeviceByMobile(mobile);
            if (Objects.nonNull(newDevice) && !Objects.equals(newDevice.getId(), updateDevice.getId())) {
                // 该手机号已被其他设备使用
                throw new BusinessException(ZwExceptionEnum.DEVICE_ALREADY_EXISTS);
            }
            // This call does not modify updateDevice, so that object still holds the old mobile,
            // which the UpdateLinkEvent later carries alongside the new one.
            deviceDao.updateMobile(updateDeviceLinkDTO.getDeviceId(), updateDeviceLinkDTO.getMobile());
        }

        // 将其他删除及新增即可
        // 删除原连接
        linkDao.deleteLink(updateDeviceLinkDTO.getDeviceId(), updateDeviceLinkDTO.getOldDestId());

        // After the checks, the old link is always deleted and a new one inserted, even when
        // destination and type are unchanged. As in add, updateBiLink runs before the insert.
        if (Objects.equals(BOTH_WAY, updateDeviceLinkDTO.getType())) {
            linkDao.updateBiLink(updateDeviceLinkDTO.getDeviceId());
        }
        // 添加新连接
        linkDao.addLink(new LinkDO(updateDeviceLinkDTO.getDeviceId(),
                updateDeviceLinkDTO.getDestId(), updateDeviceLinkDTO.getType()));
        // 发布修改连接关系的事件
        publisher.publishEvent(new UpdateLinkEvent(this,
                updateDevice.getMobile(), mobile, updateDeviceLinkDTO.getOldDestId(),
                updateDeviceLinkDTO.getDestId(), updateDeviceLinkDTO.getType(), destinationDTO));
        // 初始化
        linkManager.getLink(mobile);
        return true;
    }

    @Override
    public void deleteDeviceLinkInfo(Long deviceId, Long destId) {
        // 获取连接信息
        LinkDO linkInfo = linkDao.getLinkByDeviceIdAndDest(deviceId, destId);
        // Deleting a link that does not exist does nothing and raises no error.
        if (Objects.isNull(linkInfo)) {
            return;
        }
        // 发布删除连接关系的事件
        publisher.publishEvent(new DeleteLinkEvent(this,
                deviceId, linkInfo.getMobile(), destId, linkInfo.getType()));
        // 删除连接信息
        linkDao.deleteLink(deviceId, destId);
        // 查询此设备是否有连接信息，若无，则将其删除
        List<LinkDO> deviceLinks = linkDao.getLinkByDeviceId(deviceId);
        // The event is published before the row is deleted. The mobile comes from the row read at
        // the start, so it is still available after the delete. A device is removed once its last
        // link goes: a device linked to destinations 3 and 4 keeps its row after 3 is deleted and
        // loses it after 4.
        if (CollectionUtils.isEmpty(deviceLinks)) {
            deviceDao.deleteDevice(deviceId);
        }
        // 初始化
        linkManager.getLink(linkInfo.getMobile());
    }

    @Override
    public boolean deviceConnection(Long deviceId, Long destId) {
        // 获取连接信息
        LinkDO linkInfo = linkDao.getLinkByDeviceIdAndDest(deviceId, destId);
        // false covers both a missing link row and LinkManager returning no Link for the mobile.
        // Only a disabled destination throws.
        if (linkInfo == null) {
            return false;
        }
        // 获取 Link 对象
        Link link = linkManager.getLink(linkInfo.getMobile());
        if (link == null) {
            return false;
        }
        // 检查目的地是否被禁用
        DestinationDTO dest = link.getDestination(destId);
        // Status 0 marks a disabled destination. A destination the Link does not know (null) is
        // not rejected here and is passed on to connect.
        if (dest != null && dest.getStatus()==0) {
            throw new BusinessException(ZwExceptionEnum.DESTINATION_DISABLED);
        }
        // 建立连接
        return link.connect(destId);
    }

    @Override
    public void downloadImportTemplate(HttpServletResponse res) throws Exception {
        // The required list names the template's mobile, destName and type fields.
        List<String> requiredList = new ArrayList<>();
        requiredList.add("mobile");
        requiredList.add("destName");
        requiredList.add("type");

        List<LinkImportTemplateDTO> rowList = new ArrayList<>();
        LinkImportTemplateDTO linkImportTemplateDTO = new LinkImportTemplateDTO();
        // The template carries one sample row that shows the expected form of each column. The
        // type sample uses text that getTypeByStr reads.
        linkImportTemplateDTO.setMobile("00000000000");
        linkImportTemplateDTO.setDestName("目的地名称");
        linkImportTemplateDTO.setType("单向");
        rowList.add(linkImportTemplateDTO);

        ExcelUtils.generateTemplate(res, "导入模板", LinkImportTemplateDTO.class, requiredList, null, rowList);
    }

    @Override
    public void importLink(MultipartFile file) throws Exception {
        // 获取目的地信息
        List<DestinationDTO> allDestInfo = destinationService.getAllDestInfo();
        // Blank destination names are left out of the set that importExcel receives under the key
        // destName.
        Set<String> destNames = allDestInfo.stream().map(DestinationDTO::getName)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        // 导入
        Map<String, Set<String>> checkMap = new HashMap<>(8);
        checkMap.put("destName", destNames);
        ExcelResultDO<LinkImportDTO> excelResult = ExcelUtils.importExcel(file, LinkImportDTO.class, checkMap);
        List<LinkImportDTO> resultList = excelResult.getResultList();
        // Names map to ids. When two destinations share a name, the first one listed wins, so A→7
        // and A→9 give A→7.
        Map<String, Long> destIdNameMapping = allDestInfo.stream()
                .collect(Collectors.toMap(DestinationDTO::getName, DestinationDTO::getId, (key1, key2) -> key1));
        // 遍历字段填充
        resultList.forEach(importLink -> {
            Long destId = destIdNameMapping.get(importLink.getDestName());
            // Rows whose destination name matches no destination are skipped without a log entry.
            if (Objects.isNull(destId)) {
                return;
            }
            DeviceLinkDTO deviceLinkDTO = new DeviceLinkDTO();
            deviceLinkDTO.setMobile(importLink.getMobile());
            deviceLinkDTO.setDestId(destId);
            deviceLinkDTO.setType(getTypeByStr(importLink.getType()));
            // Each row goes through addDeviceLinkInfo on its own. A failing row, such as a
            // duplicate link, is logged and dropped and the rest continue. Row order matters,
            // because the first row for a mobile becomes two-way.
            try {
                this.addDeviceLinkInfo(deviceLinkDTO);
            } catch (Exception e) {
                log.error("导入终端[{}]转发到目的地[{}]失败", importLink.getMobile(), importLink.getDestName(), e);
            }
        });
    }


    // 将连接类型文字转换为类型值：双向为0，其余为1
    private int getTypeByStr(String typeStr) {
        // The match is exact, so any other text, including "双向" with a leading space, yields type
        // 1.
        if (typeStr.equals("双向")) {
            return BOTH_WAY;
        }
        return 1;
    }

}
