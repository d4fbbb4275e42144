// Replacement for the maker's kd.bd.mpdm module (not its code): auxiliary quantity of a row.
package kd.bd.mpdm.common.utils;

import java.math.BigDecimal;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.dataentity.entity.DynamicObject;

public class AuxQtyAndUnitHelper {
    /** row[auxQtyKey] = row[qtyKey] turned from row[unitKey] into auxUnit; zero without an aux unit. */
    public static void changeUntAndQty(DynamicObject row, DynamicObject material, DynamicObject auxUnit, String qtyKey,
            String unitKey, String auxQtyKey) {
        row.set(auxQtyKey, auxUnit == null ? BigDecimal.ZERO
                : BillUnitAndQtytHelper.getDesQtyConv(material, row.getDynamicObject(unitKey), row.getBigDecimal(qtyKey), auxUnit));
    }
}
