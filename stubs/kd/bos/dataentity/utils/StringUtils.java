// Stand-in of the host platform's string helper (kd.bos): hands on to Apache Commons Lang.
package kd.bos.dataentity.utils;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
