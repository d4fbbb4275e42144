// Replacement for the maker's kd.bd.mpdm module (not its code): the routing list template.
package kd.bd.mpdm.formplugin.manufacturemodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** vieworder and viewstock as in the edit template, for the first selected routing. */
public abstract class TechnicsTplListPlugin extends AbstractListPlugin {
    protected abstract String getOrderBillType();

    protected abstract String getOrderBillName();

    protected abstract String getStockBillType();

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        ListSelectedRowCollection rows = ((BillList) this.getView().getControl("billlistap")).getSelectedRows();
        if (rows.isEmpty()) {
            return;
        }
        String routingType = ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId();
        DynamicObject routing = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), routingType);
        TechnicsTplEditPlugin.viewOrderOrStock(this.getView(), evt.getItemKey(), routing.getLong("orderentryid"),
                getOrderBillType(), getOrderBillName(), getStockBillType());
    }
}
