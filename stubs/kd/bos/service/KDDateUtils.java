// Stand-in of the host platform's date helper (kd.bos), not the real platform code.
package kd.bos.service;

import java.util.Date;

public class KDDateUtils {
    public static Date now() {
        return new Date();
    }
}
