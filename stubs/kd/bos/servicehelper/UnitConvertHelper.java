// Stand-in of the host platform's unit conversion (kd.bos), computed from bd_measureunits records.
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;

public class UnitConvertHelper {
    /** qty in the base unit turned into the unit: qty x base.factor / unit.factor, at the unit's precision. */
    public static BigDecimal calculateNewQty(BigDecimal qty, Long unitId, Long baseUnitId, Long materialId, StringBuilder msg) {
        DynamicObject unit = Host.record("bd_measureunits", unitId);
        DynamicObject base = Host.record("bd_measureunits", baseUnitId);
        if (qty == null || unit == null || base == null) {
            return qty;
        }
        return qty.multiply(base.getBigDecimal("factor")).divide(unit.getBigDecimal("factor"), (int) unit.getLong("precision"), RoundingMode.HALF_UP);
    }
}
