// Replacement for the maker's kd.bd.mpdm module (not its code): the functions object the report
// registers with the formula engine; the plug-ins call nothing on it.
package kd.bd.mpdm.common.manuftech.utils;

public class SFCCustFormulaFuntions {
}
