package kd.mmc.prop.common.utils;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 汇总行的工序分录
 */
public class PropGetOpentryUtils {
    /**
     * The id of the row's oprentry, else its oprentryid when above 0, else null.
     */
    public static Long getOprentryId(DynamicObject sumentryRow) {
        DynamicObject oprentry = sumentryRow.getDynamicObject("oprentry");
        if (oprentry != null) {
            return oprentry.getLong("id");
        }
        long oprentryId = sumentryRow.getLong("oprentryid");
        return oprentryId > 0 ? oprentryId : null;
    }
}
