// Replacement for the maker's kd.bd.mpdm module (not its code): material records.
package kd.bd.mpdm.common.query.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MaterialQueryHelper {
    public static DynamicObject getDataCacheByID(Object pk) {
        return BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter("id", "=", pk).toArray());
    }
}
