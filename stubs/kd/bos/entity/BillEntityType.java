// Stand-in of the host platform's bill entity type (kd.bos), not the real platform code.
package kd.bos.entity;

public class BillEntityType {
}
