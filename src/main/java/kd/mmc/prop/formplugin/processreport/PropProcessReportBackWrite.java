/*
 * Updates processing orders, their routing operation entries and repair orders after process
 * report bills are written back to their source. afterCommitAmount collects each affected report
 * bill into tarMap, keyed by bill id. For a delete it reloads the bill from storage instead.
 * afterSaveSourceBill then reads tarMap and adjusts product and by-product quantities on the order
 * entries for the current operation type, and chooses start, finish or unstart actions and dates
 * for the operation entries. It runs those actions and adds or removes consumed hours on repair
 * order entries. tarMap must be filled before afterSaveSourceBill reads it, and an audited
 * charge-off bill is handled as an unaudit.
 */
package kd.mmc.prop.formplugin.processreport;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBean;
import kd.bd.mpdm.common.manuftech.bean.ManuFetchEntryBeanUtils;
import kd.bd.mpdm.common.manuftech.utils.ChangeEntryStartOrCompletionTimeUtil;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.LinkSetItemElement;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCalcWriteValueEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.AfterReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCloseRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateArticulationRowEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExecWriteBackRuleEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeTrackEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.plugin.args.RollbackSaveEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.prop.common.mftorder.utils.QueryOrderUtil;
import kd.mmc.prop.common.utils.PropGetOpentryUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 加工报工反写加工订单
 *
 */
public class PropProcessReportBackWrite extends AbstractWriteBackPlugIn {

    /**
     * 日志
     */
    private static final Log logger = LogFactory.getLog(PropProcessReportBackWrite.class);
    //存放目标单据数据
    private Map<String, DynamicObject> tarMap = new HashMap<>();

    @Override
    public LinkSetItemElement getCurrLinkSetItem() {
        return super.getCurrLinkSetItem();
    }

    @Override
    public String getOpType() {
        return super.getOpType();
    }

    @Override
    public BillEntityType getTargetSubMainType() {
        return super.getTargetSubMainType();
    }

    /**
     * Delegates unchanged; both afterCommitAmount and afterSaveSourceBill branch on the value
     * later returned by getOpType.
     */
    @Override
    public void setContext(BillEntityType targetSubMainType, String opType, LinkSetItemElement linkSetItem) {
        super.setContext(targetSubMainType, opType, linkSetItem);
    }

    /**
     * Adds these target fields to the loaded set so the active rows seen in afterCommitAmount
     * carry what afterSaveSourceBill reads: entry links, charge-off flag, report date, sub-entry
     * times and the warehouse point flag.
     */
    @Override
    public void preparePropertys(PreparePropertysEventArgs e) {
        super.preparePropertys(e);
        e.getFieldKeys().add("manufactureentryid");//加工订单单据体Id
        e.getFieldKeys().add("oprentry");//加工订单工序分录
        e.getFieldKeys().add("oprentry.id");//加工订单工序分录Id
        e.getFieldKeys().add("completqty2");//副产品完工数量
        e.getFieldKeys().add("srcorderid2");//加工订单单据Id
        e.getFieldKeys().add("srcorderentryid2");//加工订单单据体Id
        e.getFieldKeys().add("ischargeoff");//是否冲销
        e.getFieldKeys().add("reportdate");//报工日期
        e.getFieldKeys().add("repactualbegintime");//报工子单据体实际开工时间
        e.getFieldKeys().add("repactualfinishtime");//报工子单据体实际完工时间
        // Warehouse point flag: afterSaveSourceBill rewrites main product quantities only for
        // summary rows where this is true.
        e.getFieldKeys().add("warehousepoint");
    }

    @Override
    public void beforeTrack(BeforeTrackEventArgs e) {
        super.beforeTrack(e);
    }

    @Override
    public void beforeCreateArticulationRow(BeforeCreateArticulationRowEventArgs e) {
        super.beforeCreateArticulationRow(e);
    }

    @Override
    public void beforeExecWriteBackRule(BeforeExecWriteBackRuleEventArgs e) {
        super.beforeExecWriteBackRule(e);
    }

    @Override
    public void afterCalcWriteValue(AfterCalcWriteValueEventArgs e) {
        super.afterCalcWriteValue(e);
    }

    @Override
    public void beforeReadSourceBill(BeforeReadSourceBillEventArgs e) {
        super.beforeReadSourceBill(e);
    }

    @Override
    public void afterReadSourceBill(AfterReadSourceBillEventArgs e) {
        super.afterReadSourceBill(e);
    }

    /**
     * 收集本次反写涉及的目标单据，供保存上游单据后使用
     *
     * @param e 反写已提交的可操作生单金额事件参数
     */
    @Override
    public void afterCommitAmount(AfterCommitAmountEventArgs e) {
        // The base handling runs first, then the target bill is captured for the later save step.
        super.afterCommitAmount(e);
        DynamicObject activeRow = e.getTargetActiveRow(); //当前目标行
        // Any op type other than delete takes the bill from the in-memory active row; delete
        // reloads it by bill id instead.
        String opType = getOpType();
        //非删除操作时，取当前目标行所属单据
        if (!("delete".equalsIgnoreCase(opType))) {
            // With no active row, this event adds nothing to tarMap.
            if (activeRow != null) {
                // The parent of the target row is the report bill header, which holds the sumentry
                // rows processed later.
                DynamicObject parent = (DynamicObject) activeRow.getParent();
                // Keyed by bill id, so several rows of one bill overwrite a single entry and each
                // bill is processed once in afterSaveSourceBill.
                tarMap.put(parent.getString("id"), parent);
            }
        } else {
            //删除单据时从库中加载目标单据
            Long billId = e.getTargetRowId().getBillId();
            // 构建目标单据的查询条件
            QFilter billqf = new QFilter("id", "in", billId);
            // 查询字段
            String selectColumn = "id,reportdate,manufactureentryid,oprentry,mroorderentryid,oprentryid,completbaseqty,ischargeoff,srcorderid2,warehousepoint,srcorderentryid2,completqty2,qualifyqty2,receiveqty2,workwasteqty2,scrapqty2,junkqty2,repairqty2,reworkqty2,repactualbegintime,repactualfinishtime";
            //查询目标单据
            tarMap.put(billId.toString(),
                    BusinessDataServiceHelper.loadSingle("prop_processreportbill", selectColumn, new QFilter[]{billqf}));
        }
    }

    @Override
    public void beforeExcessCheck(BeforeExcessCheckEventArgs e) {
        super.beforeExcessCheck(e);
    }

    @Override
    public void afterExcessCheck(AfterExcessCheckEventArgs e) {
        super.afterExcessCheck(e);
    }

    @Override
    public void beforeCloseRow(BeforeCloseRowEventArgs e) {
        super.beforeCloseRow(e);
    }

    @Override
    public void afterCloseRow(AfterCloseRowEventArgs e) {
        super.afterCloseRow(e);
    }

    @Override
    public void beforeSaveSourceBill(BeforeSaveSourceBillEventArgs e) {
        super.beforeSaveSourceBill(e);
    }

    /**
     * Runs after the source bills are saved and does all downstream updates from the bills
     * gathered in tarMap; with an empty tarMap the id sets stay empty and no quantity, status or
     * hour changes are made.
     */
    @Override
    public void afterSaveSourceBill(AfterSaveSourceBillEventArgs e) {
        super.afterSaveSourceBill(e);


        // Sets deduplicate ids across all bills so each IN filter below lists every entry once.
        Set<Object> orderEntryIds = new HashSet<>(16);
        Set<Object> oprEntryIds = new HashSet<>(16);
        Set<Long> mroOrderEntryIds = new HashSet<>(16);
        // One timing bean per summary row that links to an operation entry.
        List<ManuFetchEntryBean> list = new ArrayList<>(10);
        //收集加工订单分录、工序分录及报工开工、完工时间
        this.tarMap.forEach((k, v) -> {
            DynamicObjectCollection sumentitys = v.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                if (obj.getDynamicObject("manufactureentryid") != null) {
                    orderEntryIds.add(obj.getDynamicObject("manufactureentryid").getLong("id"));
                }
                // Added without a null check, unlike the order and repair entry ids above.
                oprEntryIds.add(PropGetOpentryUtils.getOprentryId(obj));
                if (obj.getDynamicObject("mroorderentryid") != null) {
                    mroOrderEntryIds.add(obj.getDynamicObject("mroorderentryid").getLong("id"));
                }
                // Only rows with an operation entry produce timing data for the routing update.
                if (obj.getDynamicObject("oprentry") != null) {
                    DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection("repsubentryentity");
                    // Earliest actual begin and latest actual finish across sub-entries, skipping
                    // null times; e.g. begins 08:00, 09:30 and null give 08:00. Either Optional is
                    // empty when no sub-entry has that time.
                    Optional<DynamicObject> min = dynamicObjectCollection.stream().filter(x -> x.getDate("repactualbegintime") != null).min(Comparator.comparing(x -> x.getDate("repactualbegintime")));
                    Optional<DynamicObject> max = dynamicObjectCollection.stream().filter(x -> x.getDate("repactualfinishtime") != null).max(Comparator.comparing(x -> x.getDate("repactualfinishtime")));
                    // The bean pairs the operation entry id with these two times and the header
                    // report date.
                    list.add(ManuFetchEntryBeanUtils.buildBean(PropGetOpentryUtils.getOprentryId(obj), min, max, v.getDate("reportdate")));
                }
            }
        });

        // Groups beans by operation entry so rows from several bills reporting the same operation
        // are merged.
        Map<Long, List<ManuFetchEntryBean>> map = list.stream().collect(Collectors.groupingBy(ManuFetchEntryBean::getOprEntry));

        Map<Long, ManuFetchEntryBean> dateMap = new HashMap<>(16);
        // Per operation, keeps the earliest start and the latest finish; e.g. beans (08:00, 12:00)
        // and (07:30, 11:00) for one operation merge to 07:30 and 12:00.
        map.forEach((k, v) -> {
            ManuFetchEntryBean max = v.stream().max(Comparator.comparing(ManuFetchEntryBean::getMax)).orElseGet(() -> new ManuFetchEntryBean());
            ManuFetchEntryBean min = v.stream().min(Comparator.comparing(ManuFetchEntryBean::getMin)).orElseGet(() -> new ManuFetchEntryBean());
            ManuFetchEntryBean bean = new ManuFetchEntryBean();
            bean.setOprEntry(k);
            bean.setMin(min.getMin());
            bean.setMax(max.getMax());
            dateMap.put(k, bean);
        });

        // The query field list starts from the helper's properties for the routing entity, and
        // more fields are appended comma separated below.
        String selectProperties = QueryOrderUtil.selectProperties("prop_manftech");
        StringBuilder stringBuilder = new StringBuilder(selectProperties);
        stringBuilder.append(',');
        // pushreportbaseqty is appended because rewriteProductInfo reads it from the operation
        // entry to set rptqty.
        stringBuilder.append("oprentryentity")
                .append('.').append("pushreportbaseqty")
                .append(',');
        stringBuilder.append("modifier").append(',').append("modifytime");

        //查询本次报工的加工订单信息
        DynamicObject[] mftOrders = CollectionUtils.isNotEmpty(orderEntryIds) ? BusinessDataServiceHelper.load("prop_mftorder"
                , "unit,baseunit,materielmasterid,qualifiedqty,rptqty,workwasteqty,reworkqty,mtlcostqty,acceptqty,scrapqty,repairqty,reportqty,unreportqty,qty"
                , new QFilter[]{new QFilter("treeentryentity.id", "in", orderEntryIds)}) : new DynamicObject[0];
        //查询工艺路线的信息
        DynamicObject[] manftechs = BusinessDataServiceHelper.load("prop_manftech"
                , stringBuilder.toString()
                , new QFilter[]{new QFilter("oprentryentity.id", "in", oprEntryIds)});
        //将工序分录id作为key，方便后面按工序分录id获取工序分录对象
        Map<Long, DynamicObject> oprDynamicObjectMap = new HashMap<>(16);
        // Indexes every loaded operation entry by id so rewriteProductInfo gets the matching entry
        // directly.
        for (int i = 0; i < manftechs.length; i++) {
            DynamicObjectCollection collection = manftechs[i].getDynamicObjectCollection("oprentryentity");
            for (DynamicObject object : collection) {
                oprDynamicObjectMap.put(object.getLong("id"), object);
            }
        }

        // Row key is the operation entry id, column is the action name and value is a status code;
        // put on the same cell overwrites, so each entry appears at most once per action however
        // many rows report it.
        Table<Long, String, String> param = HashBasedTable.create();
        //循环每一个报工单
        this.tarMap.forEach((k, v) -> {
            DynamicObjectCollection sumentitys = v.getDynamicObjectCollection("sumentry");
            for (DynamicObject obj : sumentitys) {
                // Main product quantities are rewritten only at the warehouse point.
                if (obj.getBoolean("warehousepoint")) {
                    //入库节点时，反写加工订单的产品数量
                    rewriteProductInfo(obj, this.getOpType().toLowerCase(), mftOrders, oprDynamicObjectMap.get(PropGetOpentryUtils.getOprentryId(obj)));
                }
                // By-product entries are rewritten for every summary row, whatever its warehouse
                // point flag.
                DynamicObjectCollection otherProductEntity = obj.getDynamicObjectCollection("otherproductentity");
                //根据不同的报工操作,更新加工订单的副产品数量
                for (DynamicObject otherEntry : otherProductEntity) {
                    // The op type is lower-cased because the helper compares it with
                    // case-sensitive equals.
                    rewriteOtherProductInfo(otherEntry, this.getOpType().toLowerCase(), mftOrders);
                }
                // A null operation entry id skips the routing update for this row.
                Long entryPkvalue = PropGetOpentryUtils.getOprentryId(obj);
                if (entryPkvalue != null) {
                    for (DynamicObject manftech : manftechs) {
                        DynamicObjectCollection manftechEntrys = manftech.getDynamicObjectCollection("oprentryentity");
                        for (DynamicObject manftechentry : manftechEntrys) {
                            // Keys are compared as strings because the primary key object and the
                            // Long id may differ in type.
                            if (manftechentry.getPkValue().toString().equals(entryPkvalue.toString())) {
                                //开始设置工艺路线
                                String option = this.getOpType();
                                // An audited charge-off bill reverses its effect, so it takes the
                                // unaudit path.
                                if (v.getBoolean("ischargeoff") && "audit".equalsIgnoreCase(option)) {
                                    option = "unaudit";
                                }

                                // The merged start and finish times for this operation, built
                                // above from all gathered bills.
                                ManuFetchEntryBean manuFetchEntryBean = dateMap.get(entryPkvalue);
                                if ("audit".equalsIgnoreCase(option)) {
                                    // For confirm status 10070 the operation finishes only once
                                    // floorqty is no more than total qualified plus received; e.g.
                                    // 100 against 80 + 20 finishes, while 80 + 10 only starts.
                                    if (StringUtils.equals("10070", obj.getString("confirmoprstatus"))) {
                                        //先检查，是否需要触发完工操作
                                        if (manftechentry.getBigDecimal("floorqty").compareTo(
                                                manftechentry.getBigDecimal("oprtotalqualifiedqty").add(manftechentry.getBigDecimal("oprtotalreceiveqty"))) <= 0) {
                                            // Status E gets only a finish to F; status D gets a
                                            // start to E and a finish to F, and the calls below
                                            // run start before finish.
                                            if ("E".equals(manftechentry.getString("oprstatus"))) {
                                                param.put(entryPkvalue, "row_finish", "F");
                                            }
                                            if ("D".equals(manftechentry.getString("oprstatus"))) {
                                                param.put(entryPkvalue, "row_start", "E");
                                                param.put(entryPkvalue, "row_finish", "F");
                                            }
                                            //更新工序开工、完工时间
                                            ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToFinish(manftechentry, manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
                                            // The matched entry is fully handled, so the
                                            // start-only steps below are skipped.
                                            continue;
                                        }

                                        // Below the completion threshold, only a D entry is queued
                                        // to start, and the merged earliest time becomes its start
                                        // time.
                                        if ("D".equals(manftechentry.getString("oprstatus"))) {
                                            param.put(entryPkvalue, "row_start", "E");
                                        }
                                        ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToStart(manftechentry, manuFetchEntryBean.getMin());
                                    }
                                    // Confirm status 10080 finishes the operation whatever the
                                    // quantities, with the same status steps as the completed
                                    // branch above.
                                    if (StringUtils.equals("10080", obj.getString("confirmoprstatus"))) {
                                        if ("E".equals(manftechentry.getString("oprstatus"))) {
                                            param.put(entryPkvalue, "row_finish", "F");
                                        }
                                        if ("D".equals(manftechentry.getString("oprstatus"))) {
                                            param.put(entryPkvalue, "row_start", "E");
                                            param.put(entryPkvalue, "row_finish", "F");
                                        }
                                        //更新工序开工、完工时间
                                        ChangeEntryStartOrCompletionTimeUtil.changeEntryStartOrCompletionTimeToFinish(manftechentry, manuFetchEntryBean.getMin(), manuFetchEntryBean.getMax());
                                    }
                                } else if ("unaudit".equalsIgnoreCase(option)) {
                                    // On unaudit, a finished F entry whose totals fall back below
                                    // floorqty is queued to return to E; other statuses are left
                                    // as they are.
                                    if (manftechentry.getBigDecimal("floorqty").compareTo(
                                            manftechentry.getBigDecimal("oprtotalqualifiedqty").add(manftechentry.getBigDecimal("oprtotalreceiveqty"))) > 0 &&
                                            "F".equals(manftechentry.getString("oprstatus"))) {
                                        param.put(entryPkvalue, "row_unstart", "E");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
        //将变化的信息，保存到数据库
        SaveServiceHelper.save(mftOrders);

        // One option set is shared by the three routing actions: warnings, interaction and
        // validation are skipped, workflow is off, and orderBillType names the order entity.
        OperateOption operateOption = OperateOption.create();
        operateOption.setVariableValue("ignorewarn", String.valueOf(true));
        operateOption.setVariableValue("ignoreinteraction", String.valueOf(true));
        operateOption.setVariableValue("strictvalidation", String.valueOf(true));
        operateOption.setVariableValue("ignoreValidation", String.valueOf(true));
        operateOption.setVariableValue("WF", "false");
        operateOption.setVariableValue("orderBillType", "prop_mftorder");

        //按工序状态变更执行对应操作
        Map<Long, String> column = param.column("row_start");
        // column returns entry id to status for one action, and its key set is the list of entries
        // the action applies to.
        if (CollectionUtils.isNotEmpty(column.keySet())) {
            // The entry ids go to the operation as JSON under operateOption, while all loaded
            // routing bills are passed; each action overwrites this value before it runs.
            operateOption.setVariableValue("operateOption", JSON.toJSONString(column.keySet()));
            // Start runs before finish so that a D entry moves through E before reaching F.
            OperationServiceHelper.executeOperate("donothing_start", "prop_manftech", manftechs, operateOption);
        }

        column = param.column("row_finish");
        if (CollectionUtils.isNotEmpty(column.keySet())) {
            operateOption.setVariableValue("operateOption", JSON.toJSONString(column.keySet()));
            OperationServiceHelper.executeOperate("donothing_finish", "prop_manftech", manftechs, operateOption);
        }

        // Unstart runs last, with only the entries queued by the unaudit branch.
        column = param.column("row_unstart");
        if (CollectionUtils.isNotEmpty(column.keySet())) {
            operateOption.setVariableValue("operateOption", JSON.toJSONString(column.keySet()));
            OperationServiceHelper.executeOperate("donothing_unstart", "prop_manftech", manftechs, operateOption);
        }

        //反写维修订单的实际工时
        DynamicObject[] mroOrders = CollectionUtils.isNotEmpty(mroOrderEntryIds) ? BusinessDataServiceHelper.load("pom_mroorder"
                , "planhours,actualhours"
                , new QFilter[]{new QFilter("treeentryentity.id", "in", mroOrderEntryIds)}) : new DynamicObject[0];
        // Repair orders are loaded and saved only when some summary row links to a repair order
        // entry.
        if (mroOrders.length > 0) {
            //循环每一个报工单
            this.tarMap.forEach((k, v) -> {
                DynamicObjectCollection sumentitys = v.getDynamicObjectCollection("sumentry");
                for (DynamicObject obj : sumentitys) {
                    // Rows without a repair order entry are skipped.
                    DynamicObject mroorderentryid = obj.getDynamicObject("mroorderentryid");
                    if (mroorderentryid != null) {
                        for (DynamicObject mroOrder : mroOrders) {
                            DynamicObjectCollection orderEntrys = mroOrder.getDynamicObjectCollection("treeentryentity");
                            for (DynamicObject orderEntry : orderEntrys) {
                                // Entries are matched by primary key string, as in the routing
                                // loop.
                                if (orderEntry.getPkValue().toString().equals(mroorderentryid.getPkValue().toString())) {
                                    String option = this.getOpType();
                                    // Same charge-off reversal as for operation entries.
                                    if (v.getBoolean("ischargeoff") && "audit".equalsIgnoreCase(option)) {
                                        option = "unaudit";
                                    }
                                    if ("audit".equalsIgnoreCase(option)) {
                                        // Audit adds the row's consumed hours and unaudit
                                        // subtracts them, e.g. 10 + 2.5 gives 12.5; other op types
                                        // leave hours unchanged.
                                        orderEntry.set("actualhours", orderEntry.getBigDecimal("actualhours").add(obj.getBigDecimal("totalconsumedhours")));
                                    } else if ("unaudit".equalsIgnoreCase(option)) {
                                        orderEntry.set("actualhours", orderEntry.getBigDecimal("actualhours").subtract(obj.getBigDecimal("totalconsumedhours")));
                                    }
                                }
                            }
                        }
                    }
                }
            });
            //将变化的信息，保存到数据库
            SaveServiceHelper.save(mroOrders);
        }
    }

    @Override
    public void finishWriteBack(FinishWriteBackEventArgs e) {
        super.finishWriteBack(e);
    }

    @Override
    public void rollbackSave(RollbackSaveEventArgs e) {
        super.rollbackSave(e);
    }

    /**
     * 反写副产品信息
     */
    private void rewriteOtherProductInfo(DynamicObject otherentry, String option, DynamicObject[] mftOrders) {
        // The by-product's source order and entry ids are read as strings and compared with the
        // order entry primary key as text.
        String srcorderid = otherentry.getString("srcorderid2");
        String srcorderentryid = otherentry.getString("srcorderentryid2");
        // Skips by-products with no source entry id or a blank source order id.
        if (srcorderid != null && srcorderentryid != null && !srcorderid.trim().isEmpty()) {
            for (int i = 0; i < mftOrders.length; i++) {
                DynamicObjectCollection orderentrys = mftOrders[i].getDynamicObjectCollection("treeentryentity");
                for (DynamicObject ordentry : orderentrys) {
                    if (ordentry.getPkValue().toString().equals(srcorderentryid)) {
                        // Audit adds each by-product quantity to its order field: qualifyqty2 to
                        // qualifiedqty, scrapqty2 to mtlcostqty, junkqty2 to scrapqty, completqty2
                        // to reportqty and so on, then recomputes the unreported quantity.
                        if ("audit".equals(option)) {
                            ordentry.set("qualifiedqty", ordentry.getBigDecimal("qualifiedqty").add(
                                    otherentry.getBigDecimal("qualifyqty2")));
                            ordentry.set("workwasteqty", ordentry.getBigDecimal("workwasteqty").add(
                                    otherentry.getBigDecimal("workwasteqty2")));
                            ordentry.set("mtlcostqty", ordentry.getBigDecimal("mtlcostqty").add(
                                    otherentry.getBigDecimal("scrapqty2")));
                            ordentry.set("acceptqty", ordentry.getBigDecimal("acceptqty").add(
                                    otherentry.getBigDecimal("receiveqty2")));
                            ordentry.set("scrapqty", ordentry.getBigDecimal("scrapqty").add(
                                    otherentry.getBigDecimal("junkqty2")));
                            ordentry.set("repairqty", ordentry.getBigDecimal("repairqty").add(
                                    otherentry.getBigDecimal("repairqty2")));
                            ordentry.set("reworkqty", ordentry.getBigDecimal("reworkqty").add(
                                    otherentry.getBigDecimal("reworkqty2")));
                            ordentry.set("reportqty", ordentry.getBigDecimal("reportqty").add(
                                    otherentry.getBigDecimal("completqty2")));
                            updateUnReportQty(ordentry);
                        } else if ("unaudit".equals(option)) {
                            ordentry.set("qualifiedqty", ordentry.getBigDecimal("qualifiedqty").subtract(
                                    otherentry.getBigDecimal("qualifyqty2")));
                            ordentry.set("workwasteqty", ordentry.getBigDecimal("workwasteqty").subtract(
                                    otherentry.getBigDecimal("workwasteqty2")));
                            ordentry.set("mtlcostqty", ordentry.getBigDecimal("mtlcostqty").subtract(
                                    otherentry.getBigDecimal("scrapqty2")));
                            ordentry.set("acceptqty", ordentry.getBigDecimal("acceptqty").subtract(
                                    otherentry.getBigDecimal("receiveqty2")));
                            ordentry.set("scrapqty", ordentry.getBigDecimal("scrapqty").subtract(
                                    otherentry.getBigDecimal("junkqty2")));
                            ordentry.set("repairqty", ordentry.getBigDecimal("repairqty").subtract(
                                    otherentry.getBigDecimal("repairqty2")));
                            ordentry.set("reworkqty", ordentry.getBigDecimal("reworkqty").subtract(
                                    otherentry.getBigDecimal("reworkqty2")));
                            ordentry.set("reportqty", ordentry.getBigDecimal("reportqty").subtract(
                                    otherentry.getBigDecimal("completqty2")));
                            updateUnReportQty(ordentry);
                        } else if ("save".equals(option) || "draft".equals(option)) {
                            ordentry.set("rptqty", ordentry.getBigDecimal("rptqty").add(otherentry.getBigDecimal("completqty2")));
                        } else if ("delete".equals(option)) {
                            ordentry.set("rptqty", ordentry.getBigDecimal("rptqty").subtract(otherentry.getBigDecimal("completqty2")));
                        }
                    }
                }
            }
        }
        //将变化的信息，保存到数据库
        SaveServiceHelper.save(mftOrders);
    }

    /**
     * Finds the order entry that the summary row links to through manufactureentryid, which must
     * be set, and converts each base quantity into the order unit through getQtyByBaseQty. For
     * save, draft and delete, rptqty is set to the operation entry's converted pushreportbaseqty
     * rather than changed by a step, so opr must be present. Audit adds and unaudit subtracts
     * mapped quantities: qualifybaseqty to qualifiedqty, scrapbaseqty to mtlcostqty, junkbaseqty
     * to scrapqty, checkreworkbaseqty to reworkqty and completbaseqty to reportqty.
     */
    private void rewriteProductInfo(DynamicObject object, String option, DynamicObject[] mftOrders, DynamicObject opr) {
        for (int i = 0; i < mftOrders.length; i++) {
            DynamicObjectCollection orderentrys = mftOrders[i].getDynamicObjectCollection("treeentryentity");
            for (DynamicObject dynamicObject : orderentrys) {
                // Objects.equals compares the primary key values directly, so a null key on either
                // side fails the match instead of throwing.
                if (Objects.equals(dynamicObject.getPkValue(), object.getDynamicObject("manufactureentryid").getPkValue())) {
                    DynamicObject unit = dynamicObject.getDynamicObject("unit");
                    DynamicObject baseUnit = dynamicObject.getDynamicObject("baseunit");
                    DynamicObject materielmaster = dynamicObject.getDynamicObject("materielmasterid");

                    // Save, draft and delete take the same assignment, so rptqty always follows
                    // the routing total rather than this row's own quantity.
                    if ("save".equals(option) || "draft".equals(option)) {
                        dynamicObject.set("rptqty", this.getQtyByBaseQty(opr.getBigDecimal("pushreportbaseqty"), unit, baseUnit, materielmaster));
                    } else if ("delete".equals(option)) {
                        dynamicObject.set("rptqty", this.getQtyByBaseQty(opr.getBigDecimal("pushreportbaseqty"), unit, baseUnit, materielmaster));
                    } else if ("audit".equals(option)) {
                        dynamicObject.set("qualifiedqty", dynamicObject.getBigDecimal("qualifiedqty").add(this.getQtyByBaseQty(
                                object.getBigDecimal("qualifybaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("workwasteqty", dynamicObject.getBigDecimal("workwasteqty").add(this.getQtyByBaseQty(
                                object.getBigDecimal("workwastebaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("mtlcostqty", dynamicObject.getBigDecimal("mtlcostqty").add(this.getQtyByBaseQty(
                                object.getBigDecimal("scrapbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("acceptqty", dynamicObject.getBigDecimal("acceptqty").add(this.getQtyByBaseQty(
                                object.getBigDecimal("receivebaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("scrapqty", dynamicObject.getBigDecimal("scrapqty").add(this.getQtyByBaseQty(
                                object.getBigDecimal("junkbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("repairqty", dynamicObject.getBigDecimal("repairqty").add(this.getQtyByBaseQty(
                                object.getBigDecimal("repairbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("reworkqty", dynamicObject.getBigDecimal("reworkqty").add(this.getQtyByBaseQty(
                                object.getBigDecimal("checkreworkbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("reportqty", dynamicObject.getBigDecimal("reportqty").add(this.getQtyByBaseQty(
                                object.getBigDecimal("completbaseqty"), unit, baseUnit, materielmaster)));
                        // The unreported quantity depends on reportqty and repairqty, so it is
                        // recomputed after both have changed.
                        updateUnReportQty(dynamicObject);
                    } else if ("unaudit".equals(option)) {
                        dynamicObject.set("qualifiedqty", dynamicObject.getBigDecimal("qualifiedqty").subtract(this.getQtyByBaseQty(
                                object.getBigDecimal("qualifybaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("workwasteqty", dynamicObject.getBigDecimal("workwasteqty").subtract(this.getQtyByBaseQty(
                                object.getBigDecimal("workwastebaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("mtlcostqty", dynamicObject.getBigDecimal("mtlcostqty").subtract(this.getQtyByBaseQty(
                                object.getBigDecimal("scrapbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("acceptqty", dynamicObject.getBigDecimal("acceptqty").subtract(this.getQtyByBaseQty(
                                object.getBigDecimal("receivebaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("scrapqty", dynamicObject.getBigDecimal("scrapqty").subtract(this.getQtyByBaseQty(
                                object.getBigDecimal("junkbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("repairqty", dynamicObject.getBigDecimal("repairqty").subtract(this.getQtyByBaseQty(
                                object.getBigDecimal("repairbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("reworkqty", dynamicObject.getBigDecimal("reworkqty").subtract(this.getQtyByBaseQty(
                                object.getBigDecimal("checkreworkbaseqty"), unit, baseUnit, materielmaster)));
                        dynamicObject.set("reportqty", dynamicObject.getBigDecimal("reportqty").subtract(this.getQtyByBaseQty(
                                object.getBigDecimal("completbaseqty"), unit, baseUnit, materielmaster)));
                        updateUnReportQty(dynamicObject);
                    }
                }
            }
        }
    }

    /**
     * 设置加工订单的未报工数量
     */
    private void updateUnReportQty(DynamicObject dynamicObject) {
        BigDecimal reportqty = dynamicObject.getBigDecimal("reportqty");
        BigDecimal qty = dynamicObject.getBigDecimal("qty");
        BigDecimal repairqty = dynamicObject.getBigDecimal("repairqty");
        // Unreported = qty − reportqty + repairqty; e.g. 100 − 90 + 5 gives 15.
        BigDecimal unreportqty = qty.subtract(reportqty).add(repairqty);
        // A negative result is stored as zero, e.g. 100 − 110 + 0 = −10 becomes 0.
        if (BigDecimal.ZERO.compareTo(unreportqty) > 0) {
            dynamicObject.set("unreportqty", BigDecimal.ZERO);
        } else {
            dynamicObject.set("unreportqty", unreportqty);
        }
    }

    /**
     * Passes the ids of the unit, base unit and material to the platform converter, with null for
     * any missing reference; the fresh StringBuilder receives any message, and its content is not
     * read afterwards.
     */
    private BigDecimal getQtyByBaseQty(BigDecimal baseQty, DynamicObject unit, DynamicObject baseUnit, DynamicObject materielmaster) {
        return UnitConvertHelper.calculateNewQty(baseQty,
                unit == null ? null : unit.getLong("id"),
                baseUnit == null ? null : baseUnit.getLong("id"),
                materielmaster == null ? null : materielmaster.getLong("id"),
                new StringBuilder());
    }

}
