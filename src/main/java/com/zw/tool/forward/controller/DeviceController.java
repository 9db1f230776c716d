/*
 * REST endpoints under /device that manage links between devices and destinations, each delegating
 * to DeviceService. Single and batch delete both call deleteDeviceLinkInfo with a device id and
 * destination id pair; the batch form receives the pairs as a JSON array string. The template
 * download writes straight to the servlet response, and import hands the uploaded multipart file
 * to the service.
 */
package com.zw.tool.forward.controller;

import com.zw.tool.forward.domain.common.PageResultEntity;
import com.zw.tool.forward.domain.common.ResultEntity;
import com.zw.tool.forward.dto.LinkDTO;
import com.zw.tool.forward.dto.req.device.DeleteLinkReq;
import com.zw.tool.forward.dto.req.device.DeviceLinkDTO;
import com.zw.tool.forward.dto.req.device.DeviceQuery;
import com.zw.tool.forward.dto.req.device.UpdateDeviceLinkDTO;
import com.zw.tool.forward.service.device.DeviceService;
import com.zw.tool.forward.util.JSONUtils;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import java.util.List;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
@RequestMapping("/device")
public class DeviceController {
    private final DeviceService deviceService;

    public DeviceController(DeviceService deviceService) {
        this.deviceService = deviceService;
    }


    @PostMapping("/list")
    public PageResultEntity<LinkDTO> queryDeviceLink(DeviceQuery query) {
        return new PageResultEntity<>(deviceService.listConnectionDeviceInfo(query));
    }


    @PostMapping("")
    public ResultEntity<Boolean> addDeviceLink(@Valid DeviceLinkDTO deviceLinkDTO) {
        return new ResultEntity<>(deviceService.addDeviceLinkInfo(deviceLinkDTO));
    }

    @PutMapping("")
    public ResultEntity<Boolean> updateDeviceLink(UpdateDeviceLinkDTO updateDeviceLinkDTO) {
        return new ResultEntity<>(deviceService.updateDeviceLinkInfo(updateDeviceLinkDTO));
    }

    @DeleteMapping("")
    public ResultEntity<Boolean> deleteDeviceLink(Long deviceId, Long destId) {
        // The response is TRUE whenever the service call returns without throwing.
        deviceService.deleteDeviceLinkInfo(deviceId, destId);
        return new ResultEntity<>(Boolean.TRUE);
    }

    @DeleteMapping("/batch")
    public ResultEntity<Boolean> deleteDeviceLinkByBatch(String deleteLinks) {
        // deleteLinks is a JSON array of objects carrying deviceId and destId, parsed into
        // DeleteLinkReq instances.
        List<DeleteLinkReq> deleteLinkReqs = JSONUtils.parseArray(deleteLinks, DeleteLinkReq.class);
        // Pairs are deleted one at a time in list order, and an exception from one pair stops the
        // remaining pairs from being processed.
        deleteLinkReqs.forEach(linkInfo -> deviceService.deleteDeviceLinkInfo(linkInfo.getDeviceId(), linkInfo.getDestId()));
        return new ResultEntity<>(Boolean.TRUE);
    }

    @PostMapping("/connection")
    public ResultEntity<Boolean> deviceConnection(Long deviceId, Long destId) {
        return new ResultEntity<>(deviceService.deviceConnection(deviceId, destId));
    }


    /**
     * Returns void because the service writes the template file directly into res.
     */
    @GetMapping("/downloadImportTemplate")
    public void downloadImportTemplate(HttpServletResponse res) throws Exception {
        deviceService.downloadImportTemplate(res);
    }

    /**
     * The multipart part must be named file. The answer is TRUE whenever importLink does not
     * throw.
     */
    @PostMapping("/import")
    public ResultEntity<?> importDevice(@RequestParam("file") MultipartFile file) throws Exception {
        deviceService.importLink(file);
        return new ResultEntity<>(Boolean.TRUE);
    }
}
