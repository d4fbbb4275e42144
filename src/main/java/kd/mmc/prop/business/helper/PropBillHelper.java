package kd.mmc.prop.business.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;

/**
 * 流程生产工单界面辅助
 */
public class PropBillHelper {
    /** Transaction types whose BOM or programme sets a version. */
    private static final List<String> VERSION_STOCKMATERIALS = Arrays.asList("A", "B", "D");

    /**
     * Shows the order's versionid for transaction types A, B and D, and hides it otherwise.
     */
    public static void versionVisible(Object transactionType, IFormView view) {
        boolean visible = transactionType instanceof DynamicObject
                && VERSION_STOCKMATERIALS.contains(((DynamicObject) transactionType).getString("stockmaterials"));
        view.setVisible(visible, "versionid");
    }
}
