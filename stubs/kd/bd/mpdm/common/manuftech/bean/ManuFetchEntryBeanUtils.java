// Replacement for the maker's kd.bd.mpdm module (not its code).
package kd.bd.mpdm.common.manuftech.bean;

import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;

public class ManuFetchEntryBeanUtils {
    /** min from minRow's repactualbegintime, max from maxRow's repactualfinishtime, reportDate when empty. */
    public static ManuFetchEntryBean buildBean(Long oprEntryId, Optional<DynamicObject> minRow, Optional<DynamicObject> maxRow, Date reportDate) {
        ManuFetchEntryBean bean = new ManuFetchEntryBean();
        bean.setOprEntry(oprEntryId);
        bean.setMin(minRow.map(row -> row.getDate("repactualbegintime")).orElse(reportDate));
        bean.setMax(maxRow.map(row -> row.getDate("repactualfinishtime")).orElse(reportDate));
        return bean;
    }
}
