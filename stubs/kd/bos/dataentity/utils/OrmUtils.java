// Stand-in of the host platform's ORM helper (kd.bos), not the real platform code.
package kd.bos.dataentity.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;

public class OrmUtils {
    /** A copy with its own entries; references are shared. */
    public static Object clone(IDataEntityBase source, boolean onlyDbProperty, boolean clearPrimaryKey) {
        // Both flags are ignored in this stub, so the copy keeps every value, primary key
        // included; the platform clears them when asked.
        DynamicObject from = (DynamicObject) source;
        DynamicObject copy = new DynamicObject(from.getDynamicObjectType());
        copy.setReference(from.isReference());
        for (Map.Entry<String, Object> e : from.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) v;
                DynamicObjectCollection copyRows = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                rows.forEach(row -> copyRows.add((DynamicObject) clone(row, onlyDbProperty, clearPrimaryKey)));
                v = copyRows;
            }
            copy.getValues().put(e.getKey(), v);
        }
        return copy;
    }
}
