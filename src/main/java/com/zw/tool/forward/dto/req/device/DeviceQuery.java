/*
 * Declares no members; all paging and search state comes from BaseQuery.
 */
package com.zw.tool.forward.dto.req.device;

import com.zw.tool.forward.dto.req.basic.BaseQuery;

public class DeviceQuery extends BaseQuery {
}
