// Stand-in of the host platform's property metadata (kd.bos), not the real platform code.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
