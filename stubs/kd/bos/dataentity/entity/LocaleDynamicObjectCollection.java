// Stand-in of the host platform's multilingual value collection (kd.bos), not the real platform code.
package kd.bos.dataentity.entity;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
}
