// Replacement for the maker's kd.bd.mpdm module (not its code): production material info by master.
package kd.bd.mpdm.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class CreateStockUtils {
    /**
     * For each org of orgMasterMap: the bd_materialmftinfo records the org may use whose masterid is
     * one of its material ids, as masterId -> record, put under the org; the org joins supplyOrgIdSet.
     */
    public static void getMaterialMftInfoByMaster(Long orgId, Map<Long, Object> orgMaterialMftInfoMap,
            Map<Long, Set<Long>> orgMasterMap, Set<Long> supplyOrgIdSet) {
        orgMasterMap.forEach((org, masterIds) -> {
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo", org).and("masterid", "in", masterIds);
            Map<Long, DynamicObject> byMaster = new HashMap<>();
            for (DynamicObject info : BusinessDataServiceHelper.load("bd_materialmftinfo", "id,masterid,mftunit", filter.toArray())) {
                byMaster.put(info.getLong("masterid"), info);
            }
            orgMaterialMftInfoMap.put(org, byMaster);
            supplyOrgIdSet.add(org);
        });
    }
}
