package com.zw.tool.forward.service.device;

import com.github.pagehelper.Page;
import com.zw.tool.forward.dto.LinkDTO;
import com.zw.tool.forward.dto.req.device.DeviceLinkDTO;
import com.zw.tool.forward.dto.req.device.DeviceQuery;
import com.zw.tool.forward.dto.req.device.UpdateDeviceLinkDTO;

import jakarta.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartFile;

/**
 * Operations on links between a device and a destination. Links are addressed by device id plus
 * destination id. Add, update and import name the device by its mobile number, and the first link
 * added for a number may have its type forced.
 */
public interface DeviceService {

    /**
     * 分页获取设备连接列表
     *
     * @return 设备连接列表信息
     */
    Page<LinkDTO> listConnectionDeviceInfo(DeviceQuery deviceQuery);

    /**
     * 添加用户连接信息
     *
     * @param addDeviceLinkDTO 添加的连接信息
     */
    boolean addDeviceLinkInfo(DeviceLinkDTO addDeviceLinkDTO);

    /**
     * 修改
     *
     * @param updateDeviceLinkDTO 修改的连接信息
     * @return 是否修改成功
     */
    boolean updateDeviceLinkInfo(UpdateDeviceLinkDTO updateDeviceLinkDTO);

    /**
     * 删除
     *
     * @param id     设备id
     * @param destId 目的地id
     */
    void deleteDeviceLinkInfo(Long id, Long destId);

    /**
     * 连接设备
     *
     * @param id     设备id
     * @param destId 目的地id
     * @return 连接结果 T/F
     */
    boolean deviceConnection(Long id, Long destId);

    /**
     * 下载导入模板
     *
     * @param res 响应，模板写入其中
     */
    void downloadImportTemplate(HttpServletResponse res) throws Exception;

    /**
     * 导入
     *
     * @param file 导入的Excel文件
     */
    void importLink(MultipartFile file) throws Exception;
}
