// Replacement for the maker's kd.bd.mpdm module (not its code).
package kd.bd.mpdm.common.mftorder.utils;

public class StockCulUtils {
    /** The value's text is a whole number; null is not. */
    public static boolean isInteger(Object value) {
        return value != null && value.toString().matches("[-+]?\\d+");
    }
}
