package kd.mmc.prop.common.mftorder.utils;

import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 仓库查询
 */
public class WarehouseHelper {
    /**
     * The ids of the bd_warehouse records the org may use.
     */
    public static Long[] getAllWarehouseIDs(long orgId) {
        return QueryServiceHelper.query("bd_warehouse", "id", BaseDataServiceHelper.getBaseDataFilter("bd_warehouse", orgId).toArray())
                .stream().map(row -> row.getLong("id")).toArray(Long[]::new);
    }
}
