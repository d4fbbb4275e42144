// Stand-in of the host platform's query filter (kd.bos), not the real platform code.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * A condition "path op value" with "=" or "in", joined by and(). A path walks references and
 * entries (a record matches when any row does); a reference compares by its id; numbers compare by
 * value; "" equals an unset value.
 */
public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    public boolean test(DynamicObject record) {
        Collection<?> wanted = "in".equalsIgnoreCase(cp) ? values(value) : Arrays.asList(value);
        List<Object> found = new ArrayList<>();
        read(record, property, found);
        boolean match = found.stream().anyMatch(f -> wanted.stream().anyMatch(w -> same(f, w)));
        return match && ands.stream().allMatch(f -> f.test(record));
    }

    /** Every value a path reaches, through references and every row of an entry. */
    public static void read(Object current, String path, List<Object> found) {
        if (current instanceof DynamicObjectCollection) {
            ((DynamicObjectCollection) current).forEach(row -> read(row, path, found));
            return;
        }
        if (path.isEmpty() || !(current instanceof DynamicObject)) {
            found.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.getValues().containsKey(path)) {
            read(obj.get(path), "", found);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        read(obj.get(head), dot < 0 ? "" : path.substring(dot + 1), found);
    }

    private static Collection<?> values(Object v) {
        return v instanceof Collection ? (Collection<?>) v : v instanceof Object[] ? Arrays.asList((Object[]) v) : Arrays.asList(v);
    }

    private static boolean same(Object a, Object b) {
        if (a == null || "".equals(a)) {
            return b == null || "".equals(b);
        }
        if (b == null) {
            return false;
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        return a.toString().equals(b.toString());
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + (value instanceof Object[] ? Arrays.toString((Object[]) value) : value));
        ands.forEach(f -> text.append(" AND ").append(f));
        return text.toString();
    }
}
