// Stand-in of the host platform that loads these plug-ins: its database, forms, operation log and user.
package kd.bos.host;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * The host's entry points for the example, a run or a test: load data files into the database,
 * open forms and lists, set the current user, read the operation log. Records live in memory.
 */
public final class Host {
    private static final Map<String, List<DynamicObject>> DB = new LinkedHashMap<>();
    private static final List<Map<String, Object>> LOG = new ArrayList<>();
    private static Map<Long, DynamicObject> index;
    private static long nextId = 1_000_000_000L;

    private Host() {
    }

    /** Empties the database and the operation log. */
    public static void reset() {
        DB.clear();
        LOG.clear();
        index = null;
        setUser(0L);
    }

    /** Loads {"entity": [ {record}, ... ]} from the class path or a file. */
    public static void load(String path) throws IOException {
        String text;
        try (InputStream in = Host.class.getResourceAsStream("/" + path)) {
            text = in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : Files.readString(Path.of(path));
        }
        Map<String, Object> json = JSON.parseObject(text);
        json.forEach((entity, records) -> {
            for (Object record : (List<?>) records) {
                store(entity, (DynamicObject) convert(record, entity, false));
            }
        });
    }

    private static Object convert(Object value, String name, boolean reference) {
        if (value instanceof Map) {
            DynamicObject obj = new DynamicObject(new DynamicObjectType(name));
            obj.setReference(reference);
            ((Map<?, ?>) value).forEach((k, v) -> obj.set((String) k, convert(v, (String) k, true)));
            return obj;
        }
        if (value instanceof List) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name), null);
            ((List<?>) value).forEach(row -> rows.add((DynamicObject) convert(row, name, false)));
            return rows;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof java.math.BigInteger) {
            return ((Number) value).longValue();
        }
        return value instanceof Number ? new BigDecimal(value.toString()) : value;
    }

    public static void setUser(long userId) {
        RequestContext.get().setCurrUserId(userId);
    }

    /** Each operation run: operation, entity, ids, options. */
    public static List<Map<String, Object>> operations() {
        return LOG;
    }

    public static void log(String operation, String entity, Object[] ids, OperateOption option) {
        Map<String, Object> entry = new HashMap<>();
        entry.put("operation", operation);
        entry.put("entity", entity);
        entry.put("ids", Arrays.asList(ids));
        entry.put("options", new HashMap<>(option.getVariables()));
        LOG.add(entry);
    }

    /** Opens a stored bill (pk) or a new one (pk null) with its edit plug-ins. */
    public static FormView openBill(String formId, Object pk, Map<String, Object> params) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        parameter.getCustomParams().putAll(params);
        return FormView.open(parameter, null);
    }

    /** Opens the list of a bill form with its list plug-ins. */
    public static FormView openList(String billFormId, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        parameter.getCustomParams().putAll(params);
        return FormView.open(parameter, null);
    }

    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : DB.getOrDefault(entity, List.of())) {
            if (matches(record, filters)) {
                found.add(record);
            }
        }
        return found;
    }

    public static boolean matches(DynamicObject record, QFilter[] filters) {
        return Arrays.stream(filters).allMatch(f -> f.test(record));
    }

    /** The stored record of an entity with this id, or null. */
    public static DynamicObject record(String entity, Object id) {
        List<DynamicObject> found = id == null ? List.of() : find(entity, new QFilter("id", "=", id).toArray());
        return found.isEmpty() ? null : found.get(0);
    }

    /** The stored record or entry row with this id, whatever its entity. */
    public static DynamicObject byId(Object id) {
        if (!(id instanceof Number)) {
            return null;
        }
        if (index == null) {
            index = new HashMap<>();
            DB.values().forEach(records -> records.forEach(Host::addToIndex));
        }
        return index.get(((Number) id).longValue());
    }

    private static void addToIndex(DynamicObject obj) {
        index.putIfAbsent(obj.getLong("id"), obj);
        obj.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(rows -> ((DynamicObjectCollection) rows).forEach(Host::addToIndex));
    }

    public static DynamicObject copy(DynamicObject obj) {
        return (DynamicObject) OrmUtils.clone(obj, false, false);
    }

    public static long newId() {
        return ++nextId;
    }

    /** Stores a copy; the object and its entry rows get an id when they have none, rows a seq from 1. */
    public static void store(String entity, DynamicObject obj) {
        assignIds(obj);
        DynamicObject copy = copy(obj);
        List<DynamicObject> records = DB.computeIfAbsent(entity, k -> new ArrayList<>());
        int at = records.indexOf(record(entity, obj.getPkValue()));
        if (at < 0) {
            records.add(copy);
        } else {
            records.set(at, copy);
        }
        index = null;
    }

    private static void assignIds(DynamicObject obj) {
        obj.getValues().putIfAbsent("id", newId());
        obj.getValues().values().stream().filter(v -> v instanceof DynamicObjectCollection).forEach(v -> {
            DynamicObjectCollection rows = (DynamicObjectCollection) v;
            for (int i = 0; i < rows.size(); i++) {
                rows.get(i).getValues().putIfAbsent("seq", (long) i + 1);
                assignIds(rows.get(i));
            }
        });
    }

    public static void remove(String entity, Object id) {
        DB.getOrDefault(entity, new ArrayList<>()).remove(record(entity, id));
        index = null;
    }
}
