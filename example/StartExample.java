// The start example: plays the host's part only. It loads the sample data beside it, opens the
// stored process production order, sets a programme on the main row and prints the tree rows.

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormView;
import kd.bos.host.Host;

public class StartExample {
    public static void main(String[] args) throws Exception {
        Host.load("example/sample-data.json");
        FormView order = Host.openBill("prop_mftorder", 100L, Map.of());
        order.setValue("programme", 300L, 0);
        System.out.println("material  producttype  qty  unit");
        for (DynamicObject row : order.getModel().getEntryEntity("treeentryentity")) {
            System.out.printf("%s  %s  %s  %s%n", row.getString("material.number"), row.getString("producttype"),
                    row.getBigDecimal("qty").toPlainString(), row.getString("unit.number"));
        }
    }
}
