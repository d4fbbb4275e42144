// Stand-in of the host platform's selected list row (kd.bos), not the real platform code.
package kd.bos.entity.datamodel;

public class ListSelectedRow {
    private final Object primaryKeyValue;
    private final Object entryPrimaryKeyValue;
    private final String billNo;

    public ListSelectedRow(Object primaryKeyValue, Object entryPrimaryKeyValue, String billNo) {
        this.primaryKeyValue = primaryKeyValue;
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
        this.billNo = billNo;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }
}
