// Part of the stand-in host: a form's data model over its data object and metadata.
package kd.bos.host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.UnitConvertHelper;

/**
 * Header fields live on the data object, entry fields on the rows of their entry, a sub-entry's
 * rows under its parent entry's current row. "xxx_id" is a reference's id, "entry.id" a row's id.
 * A value change outside beginInit/endInit raises propertyChanged on the view's plug-ins.
 */
final class DataModel implements IDataModel {
    private static final int CURRENT = -2;
    private final FormMeta meta;
    private final DynamicObject data;
    private final FormView view;
    private final Map<String, Integer> current = new HashMap<>();
    private int init;

    DataModel(FormMeta meta, DynamicObject data, FormView view) {
        this.meta = meta;
        this.data = data;
        this.view = view;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, CURRENT);
    }

    @Override
    public Object getValue(String key, int row) {
        String base = key.substring(0, Math.max(0, key.length() - 3));
        if (key.endsWith("_id") && meta.kinds.containsKey(base)) {
            Object ref = getValue(base, row);
            return ref == null ? 0L : ((DynamicObject) ref).getLong("id");
        }
        if (key.endsWith(".id") && meta.isEntry(base)) {
            DynamicObject entryRow = rowOf(base, row);
            return entryRow == null ? 0L : entryRow.getLong("id");
        }
        String kind = meta.kind(key);
        String entry = meta.entryOf.get(key);
        DynamicObject holder = entry == null ? data : rowOf(entry, row);
        Object value = convert(kind, holder == null ? null : holder.get(key));
        if (value != null) {
            return value;
        }
        switch (kind) {
            case "integer":
                return 0;
            case "long":
                return 0L;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return false;
            default:
                return null;
        }
    }

    private static Object convert(String kind, Object v) {
        if (v == null || FormMeta.isReference(kind)) {
            return v;
        }
        switch (kind) {
            case "text":
                return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
            case "integer":
                return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString());
            case "long":
                return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString());
            case "decimal":
                return v instanceof BigDecimal ? v : "".equals(v) ? null : new BigDecimal(v.toString());
            case "boolean":
                return v instanceof Boolean ? v : Boolean.valueOf(v.toString());
            default:
                return DynamicObject.toDate(v);
        }
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, CURRENT);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        if (key.endsWith("_id") && meta.kinds.containsKey(key.substring(0, key.length() - 3))) {
            key = key.substring(0, key.length() - 3);
        }
        if (meta.isEntry(key)) {
            DynamicObjectCollection rows = getEntryEntity(key);
            if (rows != value) {
                List<DynamicObject> given = new ArrayList<>((DynamicObjectCollection) value);
                rows.clear();
                rows.addAll(given);
            }
            return;
        }
        String kind = meta.kind(key);
        String entry = meta.entryOf.get(key);
        int index = entry == null ? -1 : row == CURRENT ? getEntryCurrentRowIndex(entry) : row;
        DynamicObject holder = entry == null ? data : rowOf(entry, index);
        Object newValue = FormMeta.isReference(kind) ? reference(kind, value) : convert(kind, value);
        Object oldValue = convert(kind, holder.get(key));
        holder.set(key, newValue);
        follow(key, holder);
        if (init == 0 && !same(oldValue, newValue)) {
            view.fireChanged(key, index, oldValue, newValue);
        }
    }

    /**
     * The platform's part of a change, declared in the metadata's "follows": a field set from a
     * reference's property ("path"), or a base quantity from the quantity in "unit" to "baseunit"
     * (a missing unit leaves the quantity as it is).
     */
    private void follow(String key, DynamicObject holder) {
        JSONObject follows = meta.json.getJSONObject("follows");
        if (follows == null) {
            return;
        }
        follows.forEach((target, value) -> {
            JSONObject spec = (JSONObject) value;
            if (!key.equals(spec.getString("from"))) {
                return;
            }
            Object source = holder.get(key);
            if (spec.containsKey("path")) {
                holder.set(target, source == null ? null : ((DynamicObject) source).get(spec.getString("path")));
            } else {
                holder.set(target, UnitConvertHelper.calculateNewQty((BigDecimal) source,
                        holder.getLong(spec.getString("baseunit")), holder.getLong(spec.getString("unit")), 0L, null));
            }
        });
    }

    private static Object reference(String entity, Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = Long.parseLong(value.toString());
        if (id == 0L) {
            return null;
        }
        DynamicObject record = Host.record(entity, id);
        if (record != null) {
            return Host.copy(record);
        }
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.set("id", id);
        ref.setReference(true);
        return ref;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) a).getPkValue()).equals(String.valueOf(((DynamicObject) b).getPkValue()));
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        return Objects.equals(a, b);
    }

    private DynamicObject rowOf(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        int index = row == CURRENT ? getEntryCurrentRowIndex(entry) : row;
        return index >= 0 && index < rows.size() ? rows.get(index) : null;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * The flag is ignored in this stub, and the same data object comes back either way, with its
     * entry rows inside; in the platform the flag says whether entry rows are included.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        String parent = meta.parentOf.get(entry);
        if (parent == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObject parentRow = rowOf(parent, CURRENT);
        return parentRow == null ? new DynamicObjectCollection(new DynamicObjectType(entry), null)
                : parentRow.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return rowOf(entry, row);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        int size = getEntryRowCount(entry);
        return size == 0 ? -1 : Math.min(current.getOrDefault(entry, 0), size - 1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        current.put(entry, row);
    }

    /** Adds a child of the row after its children, with pid = the row's id. */
    @Override
    public int insertEntryRow(String entry, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        Set<Long> family = new HashSet<>();
        family.add(rows.get(parentRow).getLong("id"));
        int at = parentRow + 1;
        while (at < rows.size() && family.contains(rows.get(at).getLong("pid"))) {
            family.add(rows.get(at++).getLong("id"));
        }
        DynamicObject row = newRow(rows, at);
        row.set("pid", rows.get(parentRow).getLong("id"));
        return at;
    }

    /** Adds a row at the end; a tree entry's new row has pid 0. */
    int createNewEntryRow(String entry) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = newRow(rows, rows.size());
        if (meta.isTree(entry)) {
            row.set("pid", 0L);
        }
        return rows.size() - 1;
    }

    private static DynamicObject newRow(DynamicObjectCollection rows, int at) {
        DynamicObject row = rows.getDynamicObjectType().createInstance();
        row.set("id", Host.newId());
        rows.add(at, row);
        renumber(rows);
        return row;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", (long) i + 1);
        }
    }

    /**
     * Only removes the row and renumbers seq. No row-deletion event reaches the plug-ins in this
     * stub, while the platform raises delete-row events on them.
     */
    @Override
    public void deleteEntryRow(String entry, int row) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        rows.remove(row);
        renumber(rows);
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
    }

    /**
     * Does nothing in this stub, so any cached copy of entry rows is never refreshed; rows are
     * always read straight from the data object through getEntryEntity.
     */
    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init--;
    }
}
