/*
 * Supplies the process-production order and stock form ids and the localized order name to the
 * inherited technics list plugin, matching the values returned by the edit plugin.
 */
package kd.mmc.prop.formplugin.manftech;

import kd.bd.mpdm.formplugin.manufacturemodel.TechnicsTplListPlugin;
import kd.bos.dataentity.resource.ResManager;

/**
 * Description 工艺路线列表
 */
public class PropTechnicsListPlugin extends TechnicsTplListPlugin {
    protected String getOrderBillType() {
        return "prop_mftorder";
    }

    protected String getOrderBillName() {
        return ResManager.loadKDString("流程生产工单", "PropTechnicsEditPlugin_0", "mmc-prop-formplugin",
                new Object[0]);
    }

    protected String getStockBillType() {
        return "prop_mftstock";
    }
}
