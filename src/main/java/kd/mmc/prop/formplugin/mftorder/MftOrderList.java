/*
 * Handles toolbar clicks and completed operations on the list of process production work orders,
 * reading the selection from the bill list control. The pushpick, pushreturn and pushapply keys go
 * to pushPick. For each selected entry, pushPick loads the order, checks the product type,
 * business status and plan status, and gathers the errors. If no entry fails, it builds a
 * conversion parameter through MftOrderToProorderUtil and opens the prop_botp_convertop modal form
 * with that parameter as JSON. After the viewmftprooder operation, viewMftProorder follows the
 * selected entry ids to prop_mftstock records and then to linked im_mdc_mftproorder bills. It
 * opens prop_proorder in a new main tab and passes a map of form id to bill id set under
 * "paramList".
 */
package kd.mmc.prop.formplugin.mftorder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.prop.common.mftorder.utils.MftOrderToProorderUtil;

/**
 * 流程生产工单-列表插件
 */
public class MftOrderList extends AbstractListPlugin {
    /**
     * Key of the BillList control that both actions read their selected rows from, so it must
     * match the control key on the list form.
     */
    private static final String BILLLISTAP="billlistap";//列表名称

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // All three push buttons share one validation path, and each passes its own item key on as
        // the conversion type for buildParameter.
        if ("pushpick".equals(itemKey)||"pushreturn".equals(itemKey)||"pushapply".equals(itemKey)) {
            pushPick(itemKey);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Handled in afterDoOperation rather than itemClick, so the lookup runs only once the
        // platform has processed the viewmftprooder operation.
        if("viewmftprooder".equals(key)){
            viewMftProorder();
        }
    }

    private void viewMftProorder() {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        List<Object> idList = new ArrayList<>(selects.size());
        // 收集选中行的分录id，对应流程生产组件清单的 orderentryid
        for(int i = 0; i < selects.size(); ++i) {
            ListSelectedRow row = selects.get(i);
            Object entryPk = row.getEntryPrimaryKeyValue();
            if (entryPk == null) {
                throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-prop-formplugin", new Object[0]));
            }

            idList.add(entryPk);
        }
        // 通过流程生产组件清单 prop_mftstock 查询 orderentryid 符合条件的流程生产组件清单
        List<Object> stockids=new ArrayList<>();
        QFilter qFilterStock = new QFilter("orderentryid", "in", idList);
        // Only the id field is loaded; when no component list matches, control falls to the else
        // branch and shows the no-component-list tip.
        DynamicObject[] stock = BusinessDataServiceHelper.load("prop_mftstock", "id", qFilterStock.toArray());
        if(stock!=null&&stock.length>0){
            for(DynamicObject dynamicObject : stock){
                stockids.add(dynamicObject.getLong("id"));
            }
            // 通过流程生产组件清单id的集合，查询 im_mdc_mftproorder 中符合条件的下游单据id
            if(stockids.size()>0){
                QFilter qmftProorder = new QFilter("billentry.mainbillid", "in", stockids);
                // Bills are matched through their entry field mainbillid, and the HashSets below
                // collapse any id that comes back more than once.
                DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftproorder", "id,billtype.billformid", qmftProorder.toArray());
                HashSet<Long> prolinkids = new HashSet<>();//流程
                HashSet<Long> returnlinkids = new HashSet<>();//退货主键id存储
                for (DynamicObject linkBill : query) {
                    String billformid = linkBill.getString("billtype.billformid");
                    // 根据单据类型，将对应的下游单据id，存到对应的集合中
                    if ("im_mdc_mftproorder".equals(billformid)) {
                        prolinkids.add(linkBill.getLong("id"));
                    }
                }
                // 目标单单据类型和单据id集合的map
                Map<String, HashSet<Long>> findTargetBills = new HashMap<>();
                // The tip appears when neither set holds an id, for example when every returned
                // row has a different billformid.
                if (prolinkids.isEmpty() && returnlinkids.isEmpty()){
                    getView().showTipNotification(ResManager.loadKDString("没有下游领料单。", "MftOrderList_15", "mmc-prop-formplugin", new Object[0]));
                    return;
                }
                // The key must match the name the receiving form reads from paramList;
                // showDataByName in ProOrderBillShowViewPlugin looks up exactly
                // im_mdc_propproorder.
                findTargetBills.put("im_mdc_propproorder", prolinkids);

                Map<String, Object> para = new HashMap<>();
                // 查看界面表单标识
                para.put("formId", "prop_proorder");
                // 单据显示参数
                FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
                fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The set travels through the custom parameters, and the receiver may get it back
                // as a JSONArray, which is why showDataByName accepts both shapes.
                fsParameter.setCustomParam("paramList", findTargetBills);
                getView().showForm(fsParameter);
            }
        }else{
            getView().showTipNotification(ResManager.loadKDString("没有生产组件清单。", "MftOrderList_16", "mmc-prop-formplugin", new Object[0]));
        }
    }

    /**
     * 校验选中的流程生产工单分录并打开下推界面
     */
    private void pushPick(String type) {
        BillList billList = this.getView().getControl(BILLLISTAP);
        ListSelectedRowCollection selects = billList.getSelectedRows();
        IFormView view = this.getView();
        StringBuilder errorMsg =new StringBuilder();
        // An empty selection only shows a prompt and returns before any bill is loaded.
        if (null == selects || selects.size() == 0) {
            this.getView().showMessage(ResManager.loadKDString("请选择要执行的数据","MftOrderList_1", "mmc-prop-formplugin", new Object[0]));
            return;
        } else if (selects.size() >= 1) {
            // 循环判断这张单据是否满足下推条件
            for (ListSelectedRow row : selects) {
                // Each selected row loads its whole bill, so selecting three entries of one order
                // loads that order three times.
                String pkid = row.getPrimaryKeyValue().toString();
                Object entryPk = row.getEntryPrimaryKeyValue();
                if (entryPk == null) {
                    throw new KDBizException(ResManager.loadKDString("无法获取单据分录的主键，请检查列表数据显示的准确性。", "MftOrderList_19", "mmc-prop-formplugin", new Object[0]));
                }
                DynamicObject manubill =
                        BusinessDataServiceHelper.loadSingle(pkid, "prop_mftorder");
                DynamicObjectCollection entryCol =
                        manubill.getDynamicObjectCollection("treeentryentity");
                StringBuilder entryErrorMsg = new StringBuilder();// 错误信息
                for (int j = 0; j < entryCol.size(); j++) {
                    DynamicObject entry = entryCol.get(j);
                    // Entries are scanned for the one whose key matches the selected entry key,
                    // and both keys are compared as strings so their numeric types do not have to
                    // agree.
                    if(entry.getPkValue().toString().equals(entryPk.toString())){
                         // 生产类型不为: 主产品
                        String producttype = entry.getString("producttype");//主副产品类型(C-主产品)
                        // 计划状态 等于  C.下达
                        String planstatus = entry.getString("planstatus");
                        // 业务状态 等于  A
                        String bizstatus = entry.getString("bizstatus");
                        // The three checks run independently, so one message lists every rule the
                        // row fails; for example, producttype "B" with bizstatus "A" and
                        // planstatus "B" adds two reasons.
                        if (!"C".equals(producttype)) {
                            entryErrorMsg.append(ResManager.loadKDString("产品类型不为主产品", "MftOrderList_2", "mmc-prop-formplugin", new Object[0]));
                        }
                        // 业务状态 如果不为: 正常
                        if(!"A".equals(bizstatus)) {
                            entryErrorMsg.append(ResManager.loadKDString("业务状态不为正常", "MftOrderList_3", "mmc-prop-formplugin", new Object[0]));
                        }
                        // 计划状态 如果不为: 下达
                        if (!"C".equals(planstatus)) {
                            entryErrorMsg.append(ResManager.loadKDString("计划状态不为下达", "MftOrderList_4", "mmc-prop-formplugin", new Object[0]));
                        }
                        if(entryErrorMsg.length() > 0){
                            // The bill number and row seq prefix is inserted at position 0 only
                            // after a reason was added, giving a line of the form prefix, reasons,
                            // then "。" and a newline.
                            entryErrorMsg.insert(0, String.format(
                                    ResManager.loadKDString("流程生产工单：%1$s 第%2$s行，", "MftOrderList_17", "mmc-prop-formplugin", new Object[0]),
                                    row.getBillNo(),entry.get("seq")));
                            entryErrorMsg.append("。\n");
                            errorMsg.append(entryErrorMsg);
                        }
                    }
                }
            }
            // Errors from all rows are gathered before anything is reported, so a single invalid
            // entry blocks the push for the whole selection.
            if(errorMsg.length() > 0){
                this.getView().showMessage(ResManager.loadKDString("流程生产工单领料失败。", "MftOrderList_8", "mmc-prop-formplugin", new Object[0]),errorMsg.toString(), null);
                return;
            }
            // 如果可以下推
            ConvertOpParameter opParameter = MftOrderToProorderUtil.buildParameter(view,null,type);
            // An empty row list in the built parameter means no material list entry needs pushing,
            // so the modal is not opened.
            if (opParameter.getSelectedRows().size()==0) {
                //流程生产工单关联的流程用料清单不存在需要下推的数据
                this.getView().showMessage(ResManager.loadKDString("流程生产工单关联的流程用料清单不存在需要下推的数据。","MftOrderList_9", "mmc-prop-formplugin", new Object[0]));
                return;
            }
            // 弹出下推参数配置窗口
            String opParameterJson = SerializationUtils.toJsonString(opParameter);
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getCustomParams().put("opparam", opParameterJson);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCaption(ResManager.loadKDString("下推","MftOrderList_10", "mmc-prop-formplugin", new Object[0]));
            showParameter.setFormId("prop_botp_convertop");
            this.getView().showForm(showParameter);
        }
    }
}
