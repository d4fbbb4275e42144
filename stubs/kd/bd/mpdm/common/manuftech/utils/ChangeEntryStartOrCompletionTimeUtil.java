// Replacement for the maker's kd.bd.mpdm module (not its code): operation start and finish times.
package kd.bd.mpdm.common.manuftech.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class ChangeEntryStartOrCompletionTimeUtil {
    /** opractualbegintime becomes min when it is unset or later. */
    public static void changeEntryStartOrCompletionTimeToStart(DynamicObject oprEntry, Date min) {
        Date begin = oprEntry.getDate("opractualbegintime");
        if (begin == null || min != null && begin.after(min)) {
            oprEntry.set("opractualbegintime", min);
        }
    }

    /** The start as above; opractualfinishtime becomes max when it is unset or earlier. */
    public static void changeEntryStartOrCompletionTimeToFinish(DynamicObject oprEntry, Date min, Date max) {
        changeEntryStartOrCompletionTimeToStart(oprEntry, min);
        Date finish = oprEntry.getDate("opractualfinishtime");
        if (finish == null || max != null && finish.before(max)) {
            oprEntry.set("opractualfinishtime", max);
        }
    }
}
