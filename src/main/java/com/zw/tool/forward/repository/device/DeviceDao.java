/*
 * MyBatis mapper for device records: it lists, adds and deletes devices, updates a device's mobile
 * number, and fetches a device by id or by mobile.
 */
package com.zw.tool.forward.repository.device;

import com.zw.tool.forward.domain.device.DeviceDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface DeviceDao {

    List<DeviceDO> listAll();

    void addDevice(DeviceDO deviceInfo);

    void updateMobile(@Param("id") Long id, @Param("mobile") String mobile);

    void deleteDevice(@Param("id") Long id);

    DeviceDO getDeviceById(Long id);

    DeviceDO getDeviceByMobile(String mobile);
}
