// Stand-in of the host platform's link set item (kd.bos), not the real platform code.
package kd.bos.entity;

public class LinkSetItemElement {
}
