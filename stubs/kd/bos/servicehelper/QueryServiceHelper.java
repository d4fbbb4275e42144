// Stand-in of the host platform's query service (kd.bos): flat rows from the host's records.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Host;
import kd.bos.orm.query.QFilter;

/**
 * One row per matching record, or per matching entry row when an entry field is selected. Row keys
 * are the selected paths, or their aliases ("path alias").
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        String[] selects = fields.split(",");
        for (DynamicObject record : Host.find(entity, new QFilter[0])) {
            String entry = null;
            for (String select : selects) {
                String head = select.trim().split("[. ]")[0];
                if (record.get(head) instanceof DynamicObjectCollection) {
                    entry = head;
                }
            }
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(record);
            } else {
                for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
                    DynamicObject view = new DynamicObject(record.getDynamicObjectType());
                    view.getValues().putAll(record.getValues());
                    DynamicObjectCollection only = new DynamicObjectCollection(row.getDynamicObjectType(), null);
                    only.add(row);
                    view.getValues().put(entry, only);
                    views.add(view);
                }
            }
            for (DynamicObject view : views) {
                if (!Host.matches(view, filters)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject();
                for (String select : selects) {
                    String[] parts = select.trim().split("\\s+");
                    List<Object> found = new ArrayList<>();
                    QFilter.read(view, parts[0], found);
                    flat.set(parts[parts.length - 1], found.isEmpty() ? null : found.get(0));
                }
                result.add(flat);
            }
        }
        return result;
    }

    /**
     * The algoKey and orderBy arguments are ignored, so rows come in stored order, while the
     * platform sorts the data set by orderBy.
     */
    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        List<Row> rows = new ArrayList<>();
        query(entity, fields, filters).forEach(flat -> rows.add(new Row(flat)));
        return new DataSet(rows);
    }

    public static boolean exists(String entity, Object pk) {
        return !Host.find(entity, new QFilter("id", "=", pk).toArray()).isEmpty();
    }
}
