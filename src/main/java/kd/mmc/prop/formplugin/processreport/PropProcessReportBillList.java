/*
 * Adjusts the process report list in three hooks: setFilter narrows the rows by custom show
 * parameters, beforeShowBill sets the bill type of a bill opened from the list, and
 * beforeDoOperation sets an option variable on audits. Each hook reads only the list's show
 * parameters or the current operation, and no state is kept between calls.
 */
package kd.mmc.prop.formplugin.processreport;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class PropProcessReportBillList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter showParameter = (ListShowParameter) getView().getFormShowParameter();
        String customParam = (String) showParameter.getCustomParam("billtype");
        // Both filters go into one list, so when billtype is sfcreport and isopm is true, the
        // second setBasedataCoreQFilters call passes both the srctype filter and the machining
        // type filter.
        List<QFilter> qFilters = new ArrayList<QFilter>();
        if (customParam != null) {
            if ("sfcreport".equals(customParam)) {
                qFilters.add(new QFilter("srctype", "=", ""));
                e.setBasedataCoreQFilters(qFilters);
            }
        }
        //委外
        customParam = (String) showParameter.getCustomParam("isopm");
        if (customParam != null) {
            if("true".equals(customParam)) {
                // Keeps only reports where an operation row's machining type is one of the two
                // listed codes.
                qFilters.add(new QFilter("sumentry.oprentry.machiningtype", "in", Sets.newHashSet("1002", "1003")));
                e.setBasedataCoreQFilters(qFilters);
            }
        }
    }

    /**
     * 根据单据类型打开小单据
     **/
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        BillShowParameter parameter = (BillShowParameter)e.getParameter();
        if (getView() != null && getView().getFormShowParameter() instanceof ListShowParameter){
            ListShowParameter formShowParameter = (ListShowParameter) getView().getFormShowParameter();
            String billFormId = (String) formShowParameter.getCustomParam("billFormId");
            // The opened bill's type is taken from the list's billtype parameter only for the
            // sfc_mroprocessreport form; for other forms the bill parameter is left unchanged.
            if ("sfc_mroprocessreport".equals(billFormId)){
                parameter.setBillTypeId((String)formShowParameter.getCustomParam("billtype"));
            }
        }
    }

    /***
     * 开始单据审核传参
     **/
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (key){
            // 审核时传参处理
            case "audit":
                FormOperate source = (FormOperate)args.getSource();
                // The audit operation receives the variable processreportaudit set to true in its
                // option; all other operation keys pass through with no change.
                source.getOption().setVariableValue("processreportaudit", "true");
                break;
            default:
        }
    }
}
