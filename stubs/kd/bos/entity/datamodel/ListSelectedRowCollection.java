// Stand-in of the host platform's selected list rows (kd.bos), not the real platform code.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
