// Replacement for the maker's kd.bd.mpdm module (not its code): a unit's precision and rounding.
package kd.bd.mpdm.common.mftorder.utils;

import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

public class MPDMMftGenStocksUtils {
    public static int getPrecision(DynamicObject unit) {
        return unit == null ? 0 : (int) unit.getLong("precision");
    }

    /** precisionaccount "2" rounds down, "3" up, anything else half up. */
    public static RoundingMode getRoundType(DynamicObject unit) {
        String account = unit == null ? null : unit.getString("precisionaccount");
        return "2".equals(account) ? RoundingMode.DOWN : "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
    }
}
