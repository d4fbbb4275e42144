// Replacement for the maker's kd.bd.mpdm module (not its code): quantity between units.
package kd.bd.mpdm.common.mftorder.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.UnitConvertHelper;

public class BillUnitAndQtytHelper {
    /** qty in srcUnit turned into desUnit. */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal qty, DynamicObject desUnit) {
        return UnitConvertHelper.calculateNewQty(qty, desUnit == null ? null : desUnit.getLong("id"),
                srcUnit == null ? null : srcUnit.getLong("id"), material == null ? null : material.getLong("id"), new StringBuilder());
    }
}
