/*
 * Declares no members; all paging and search state comes from BaseQuery.
 */
package com.zw.tool.forward.dto.req.destination;

import com.zw.tool.forward.dto.req.basic.BaseQuery;

public class DestinationQuery extends BaseQuery {
}
