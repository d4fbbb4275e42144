// Stand-in of the host platform's write-back row id (kd.bos), not the real platform code.
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;

    public BFRowId(Long billId) {
        this.billId = billId;
    }

    public Long getBillId() {
        return billId;
    }
}
