// Replacement for the maker's kd.bd.mpdm module (not its code): the routing edit template.
package kd.bd.mpdm.formplugin.manufacturemodel;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Keeps the operation grid's current row in step, and opens the routing's order (vieworder) or its
 * component lists (viewstock) through the bill types the routing plug-in names.
 */
public abstract class TechnicsTplEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, RowClickEventListener {
    protected abstract String getOrderBillType();

    protected abstract String getOrderBillName();

    protected abstract String getStockBillType();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (this.getModel().getEntryRowCount("oprentryentity1") > 0) {
            this.showData(0);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        viewOrderOrStock(this.getView(), evt.getItemKey(), this.getModel().getValue("orderentryid"), getOrderBillType(),
                getOrderBillName(), getStockBillType());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        if ("oprentryentity1".equals(((Control) evt.getSource()).getKey())) {
            this.showData(evt.getRow());
        }
    }

    protected void showData(int selectRow) {
        this.getModel().setEntryCurrentRowIndex("oprentryentity1", selectRow);
    }

    static void viewOrderOrStock(IFormView view, String itemKey, Object orderEntryId, String orderBillType,
            String orderBillName, String stockBillType) {
        if ("vieworder".equals(itemKey)) {
            DynamicObject order = BusinessDataServiceHelper.loadSingle(orderBillType, "id",
                    new QFilter("treeentryentity.id", "=", orderEntryId).toArray());
            if (order == null) {
                view.showTipNotification(String.format("没有找到关联的%s。", orderBillName));
                return;
            }
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId(orderBillType);
            parameter.setPkId(order.getPkValue());
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        } else if ("viewstock".equals(itemKey)) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(stockBillType);
            parameter.getListFilterParameter().getQFilters().add(new QFilter("orderentryid", "=", orderEntryId));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            view.showForm(parameter);
        }
    }
}
