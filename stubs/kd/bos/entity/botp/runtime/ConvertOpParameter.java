// Stand-in of the host platform's conversion (push) parameter (kd.bos), not the real platform code.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class ConvertOpParameter {
    private final List<ListSelectedRow> selectedRows = new ArrayList<>();
    private final Map<String, Object> customParams = new HashMap<>();
    private String srcEntityNumber;

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public String getSrcEntityNumber() {
        return srcEntityNumber;
    }

    public void setSrcEntityNumber(String srcEntityNumber) {
        this.srcEntityNumber = srcEntityNumber;
    }
}
