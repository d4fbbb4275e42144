// Stand-in of the host platform's data entity marker (kd.bos), not the real platform code.
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
