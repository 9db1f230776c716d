/*
 * MyBatis mapper for links between a device and a destination, each identified by the deviceId and
 * destId pair. Links can be added, retyped, deleted and queried by device, mobile, destination or
 * a pair of these. The destination service checks getLinkByDestId to refuse deleting a destination
 * that is still linked.
 */
package com.zw.tool.forward.repository.device;

import com.zw.tool.forward.domain.device.DeviceLinkDO;
import com.zw.tool.forward.domain.device.LinkDO;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;

@Mapper
public interface LinkDao {

    List<LinkDO> listAll();

    void addLink(LinkDO linkInfo);

    void updateLinkType(@Param("deviceId") Long deviceId, @Param("destId") Long destId, @Param("type") Integer type);

    void updateBiLink(@Param("deviceId") Long deviceId);

    void deleteLink(@Param("deviceId") Long deviceId, @Param("destId") Long destId);

    /**
     * Returns the joined link view, filtered by the fuzzy text passed to the query.
     */
    List<DeviceLinkDO> listAllLinkInfo(@Param("fuzzyParam") String fuzzyParam);

    List<LinkDO> getLinkByMobile(@Param("mobile") String mobile);

    List<LinkDO> getLinkByDeviceId(@Param("deviceId") Long deviceId);

    List<LinkDO>  getLinkByDestId(@Param("destId") Long destId);

    LinkDO getLinkByMobileAndDest(@Param("mobile") String mobile, @Param("destId") Long destId);

    LinkDO getLinkByDeviceIdAndDest(@Param("deviceId") Long deviceId, @Param("destId") Long destId);
}
