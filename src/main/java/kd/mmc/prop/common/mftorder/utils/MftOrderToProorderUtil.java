package kd.mmc.prop.common.mftorder.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 流程生产工单下推流程用料清单的转换参数
 */
public class MftOrderToProorderUtil {
    private static final String STOCK_BILL = "prop_mftstock";

    /**
     * Builds the push parameter for the selected order entries: the bill list's selected entries
     * when listView is set, else the selected treeentryentity rows of billView. Every stockentry row
     * of the component lists of those entries becomes a selected row.
     *
     * @param listView 列表视图
     * @param billView 单据视图
     * @param type     pushpick, pushreturn or pushapply
     */
    public static ConvertOpParameter buildParameter(IFormView listView, IBillView billView, String type) {
        List<Object> orderEntryIds = new ArrayList<>();
        if (listView != null) {
            BillList billList = listView.getControl("billlistap");
            for (ListSelectedRow row : billList.getSelectedRows()) {
                orderEntryIds.add(row.getEntryPrimaryKeyValue());
            }
        } else {
            EntryGrid entryGrid = billView.getControl("treeentryentity");
            for (int row : entryGrid.getSelectRows()) {
                orderEntryIds.add(billView.getModel().getEntryRowEntity("treeentryentity", row).getPkValue());
            }
        }
        ConvertOpParameter opParameter = new ConvertOpParameter();
        opParameter.setSrcEntityNumber(STOCK_BILL);
        opParameter.getCustomParams().put("type", type);
        DynamicObject[] stocks = BusinessDataServiceHelper.load(STOCK_BILL, "id,billno,stockentry.id",
                new QFilter("orderentryid", "in", orderEntryIds).toArray());
        for (DynamicObject stock : stocks) {
            for (DynamicObject stockEntry : stock.getDynamicObjectCollection("stockentry")) {
                opParameter.getSelectedRows().add(new ListSelectedRow(stock.getPkValue(), stockEntry.getPkValue(), stock.getString("billno")));
            }
        }
        return opParameter;
    }
}
