// Replacement for the maker's kd.bd.mpdm module (not its code): quantities in the operation unit.
package kd.bd.mpdm.business.manuftech;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.servicehelper.UnitConvertHelper;

public class OprUnitHelper {
    /** qty turned from the map's oprunit into its baseunit; qty as it is when the map is null. */
    public static BigDecimal getBaseQty(Map<String, Object> map, BigDecimal qty) {
        if (map == null) {
            return qty;
        }
        return UnitConvertHelper.calculateNewQty(qty, (Long) map.get("baseunit"), (Long) map.get("oprunit"), (Long) map.get("material"), new StringBuilder());
    }
}
