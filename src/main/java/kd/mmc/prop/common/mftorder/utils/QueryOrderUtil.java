/*
 * Holds the property list and the routing lookup that the process report write-back and quantity
 * conversion use. A static map, filled once when the class loads, maps an entity number to the
 * comma-separated property string that selectProperties returns; only prop_manftech has an entry,
 * so any other number gives null. getManftechByEntryId loads the prop_manftech records holding any
 * of the given operation entry ids and flattens each matching entry into a small map keyed by that
 * entry id.
 */
package kd.mmc.prop.common.mftorder.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 工序汇报反写与数量换算用到的工艺路线查询
 */
public class QueryOrderUtil {
    private static final Map<String, String> SELECT_PROPERTIES = new HashMap<>();

    static {
        SELECT_PROPERTIES.put("prop_manftech", "id,oprentryentity.id,oprentryentity.oprstatus,oprentryentity.floorqty,"
                + "oprentryentity.oprtotalqualifiedqty,oprentryentity.oprtotalreceiveqty,"
                + "oprentryentity.opractualbegintime,oprentryentity.opractualfinishtime");
    }

    /**
     * The properties the report write-back reads from the entity.
     */
    public static String selectProperties(String entity) {
        return SELECT_PROPERTIES.get(entity);
    }

    /**
     * Per operation entry id: the entry's oprunit id and its routing's baseunit and material ids.
     */
    public static Map<Long, Map<String, Object>> getManftechByEntryId(Set<Long> oprEntryIds) {
        Map<Long, Map<String, Object>> result = new HashMap<>(16);
        // An empty id set returns the empty map at once and runs no query.
        if (oprEntryIds.isEmpty()) {
            return result;
        }
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("prop_manftech", "baseunit,material,oprentryentity.oprunit",
                new QFilter("oprentryentity.id", "in", oprEntryIds).toArray());
        for (DynamicObject manftech : manftechs) {
            for (DynamicObject oprEntry : manftech.getDynamicObjectCollection("oprentryentity")) {
                // The filter picks whole routings, so only entries whose id is in the requested
                // set are kept; any other entry of a loaded routing is skipped.
                if (oprEntryIds.contains(oprEntry.getLong("id"))) {
                    Map<String, Object> map = new HashMap<>(4);
                    map.put("oprunit", oprEntry.getLong("oprunit"));
                    map.put("baseunit", manftech.getLong("baseunit"));
                    map.put("material", manftech.getLong("material"));
                    // Each map carries the entry's own oprunit next to the routing-level baseunit
                    // and material.
                    result.put(oprEntry.getLong("id"), map);
                }
            }
        }
        return result;
    }
}
