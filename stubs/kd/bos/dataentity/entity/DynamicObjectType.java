// Stand-in of the host platform's data type (kd.bos), not the real platform code.
package kd.bos.dataentity.entity;

/** The entity or entry name of a data object. */
public class DynamicObjectType {
    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
