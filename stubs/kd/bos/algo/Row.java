// Stand-in of the host platform's data set row (kd.bos), not the real platform code.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject values;

    public Row(DynamicObject values) {
        this.values = values;
    }

    public Long getLong(String name) {
        return values.getLong(name);
    }
}
