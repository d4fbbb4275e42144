/*
 * Drives the edit form of a process report bill, where the header fields act as an editor for
 * whichever row of the summary grid "sumentry" is selected. Binding, clicking a row, or stepping
 * with previous/next copies that row into the header through the getFieldMaps table. Editing a
 * mapped header field writes the value back into the selected row through the same table. Entering
 * a quantity converts it to base units from the row's operation entry data and then reruns the
 * formula of every activity row. Lookups are narrowed from current values, saving is cancelled
 * while a lot-controlled completion row lacks a batch number, and the shared
 * isIgnoreChangeListener flag mutes propertyChanged during the plugin's own writes.
 */
package kd.mmc.prop.formplugin.processreport;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.business.manuftech.OprUnitHelper;
import kd.bd.mpdm.business.mftorder.OrderQualityOrgService;
import kd.bd.mpdm.business.mftorder.SerialNumberHelper;
import kd.bd.mpdm.common.manuftech.utils.SFCCustFormulaFuntions;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.platform.engine.FormulaEngine;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.mmc.prop.common.mftorder.utils.QueryOrderUtil;
import kd.mmc.prop.common.mftorder.utils.WarehouseHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Sets;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Besides the form events it overrides, it receives row clicks from the summary grid and lookup
 * openings from the fields registered in registerListener.
 */
public class PropProcessReportBillEdit extends AbstractFormPlugin implements RowClickEventListener, BeforeF7SelectListener {

    /**
     * Mute switch that propertyChanged reads first. showEntryDetail and calRepActualQty raise it
     * around their own writes and lower it afterwards; it must be lowered after every programmatic
     * batch, or all later user edits would be ignored.
     */
    protected Boolean isIgnoreChangeListener = Boolean.FALSE;

    private static final Log logger = LogFactory.getLog(PropProcessReportBillEdit.class);

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String operationKey = evt.getItemKey();
        // The three serial-number toolbar keys fall through to one shared handler, which gets the
        // event and acts on its key; any other toolbar key is ignored here.
        switch (operationKey) {
            case "checksnnumber":
                // 检查序列号
            case "entersnnumber":
                // 录入序列号
            case "importsnnumber": {
                // 引入序列号
                SerialNumberHelper.handleSNNumber(this, evt);

                break;
            }

            default:
                break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // 注册工具栏
        this.addItemClickListeners("advcontoolbarap");

        // 汇总信息
        EntryGrid entryGrid = this.getView().getControl("sumentry");
        if (entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }

        BasedataEdit inwarconsigner3 = this.getView().getControl("inwarconsigner3");
        if (inwarconsigner3 != null) {
            inwarconsigner3.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarconsigner2 = this.getView().getControl("inwarconsigner2");
        if (inwarconsigner2 != null) {
            inwarconsigner2.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarehouseorg3 = this.getView().getControl("inwarehouseorg3");
        if (inwarehouseorg3 != null) {
            inwarehouseorg3.addBeforeF7SelectListener(this);
        }
        BasedataEdit inwarehouseorg2 = this.getView().getControl("inwarehouseorg2");
        if (inwarehouseorg2 != null) {
            inwarehouseorg2.addBeforeF7SelectListener(this);
        }
        BasedataEdit position3 = this.getView().getControl("position3");
        if (position3 != null) {
            position3.addBeforeF7SelectListener(this);
        }
        BasedataEdit position2 = this.getView().getControl("position2");
        if (position2 != null) {
            position2.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouse2 = this.getView().getControl("warehouse2");
        if (warehouse2 != null) {
            warehouse2.addBeforeF7SelectListener(this);
        }
        BasedataEdit warehouse3 = this.getView().getControl("warehouse3");
        if (warehouse3 != null) {
            warehouse3.addBeforeF7SelectListener(this);
        }
        BasedataEdit qualityOrg = this.getView().getControl("qualityorg");
        if (qualityOrg != null) {
            qualityOrg.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Set while showEntryDetail copies a summary row into the header and while formulas are
        // recalculated. Without it, those programmatic writes would be synced back into the entry
        // and would retrigger the base-quantity logic.
        if (isIgnoreChangeListener) {
            return;
        }
        // Only the first entry of the change set is read, so a change spanning several rows is
        // handled as if it touched the first row alone.
        String key = e.getProperty().getName();
        Object oldObj = e.getChangeSet()[0].getOldValue();
        Object newObj = e.getChangeSet()[0].getNewValue();
        // 当前选中的行号
        int currentIndex = getSelectEntryRowIndex();
        switch (key) {
            // A position can be picked only in a warehouse that opens locations. Example: choosing
            // a warehouse whose isopenlocation is false on row 2 disables position2 on row 2 and
            // clears it; a change with a negative row index disables position2 on row 0 and leaves
            // its value.
            case "warehouse2":
                if(newObj!=null && ((DynamicObject) newObj).getBoolean("isopenlocation")){
                    getView().setEnable(Boolean.TRUE,e.getChangeSet()[0].getRowIndex(),new String[]{"position2"});
                }else{
                    if(e.getChangeSet()[0].getRowIndex()<0){
                        getView().setEnable(Boolean.FALSE,0,new String[]{"position2"});
                    }else{
                        getView().setEnable(Boolean.FALSE,e.getChangeSet()[0].getRowIndex(),new String[]{"position2"});
                        getModel().setValue("position2", null,e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
            case "warehouse3":
                if(newObj!=null && ((DynamicObject) newObj).getBoolean("isopenlocation")){
                    getView().setEnable(Boolean.TRUE,e.getChangeSet()[0].getRowIndex(),new String[]{"position3"});
                }else{
                    if(e.getChangeSet()[0].getRowIndex()<0){
                        getView().setEnable(Boolean.FALSE,0,new String[]{"position3"});
                    }else{
                        getView().setEnable(Boolean.FALSE,e.getChangeSet()[0].getRowIndex(),new String[]{"position3"});
                        getModel().setValue("position3", null,e.getChangeSet()[0].getRowIndex());
                    }
                }
                break;
            // Only a switch from one org to a different one clears warehouse3, comparing primary
            // keys as text. Setting the org from empty, or clearing it, keeps the chosen
            // warehouse.
            case "inwarehouseorg3":
                if(newObj!=null && oldObj!=null && !((DynamicObject) oldObj).getPkValue().toString().equals(((DynamicObject) newObj).getPkValue().toString())){
                    getModel().setValue("warehouse3", null,e.getChangeSet()[0].getRowIndex());
                }
                break;
            // All eight quantity cases follow one pattern: find the edited row's operation entry,
            // convert the new quantity to base units, then store it in the row's base field and in
            // the matching header base field. A new value that is not a decimal, such as null
            // after clearing, skips the conversion.
            case "completqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    // The row write sits inside init so it raises no further change event. The
                    // header write after endInit is an ordinary change, so it comes back through
                    // this method and is synced by getFieldMaps.
                    getModel().beginInit();
                    getModel().setValue("completbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entrycompletbaseqty", value);
                }
                break;
            case "qualifyqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("qualifybaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryqualifybaseqty", value);
                }
                break;
            case "receiveqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("receivebaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryreceivebaseqty", value);
                }
                break;
            case "workwasteqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("workwastebaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryworkwastebaseqty", value);
                }
                break;
            case "scrapqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("scrapbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryscrapbaseqty", value);
                }
                break;
            case "junkqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("junkbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryjunkbaseqty", value);
                }
                break;
            case "repairqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("repairbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entryrepairbaseqty", value);
                }
                break;
            case "checkreworkqty":
                if (newObj instanceof BigDecimal) {
                    String oprentryId = getOprEntryId(e);
                    BigDecimal value = calBaseQty(oprentryId, (BigDecimal) newObj);
                    getModel().beginInit();
                    getModel().setValue("checkreworkbaseqty", value, e.getChangeSet()[0].getRowIndex());
                    getModel().endInit();
                    getModel().setValue("entrycheckreworkbaseqty", value);
                }
                break;
            case "operator":
                break;
            default:
                break;
        }

        // 检查同步表头字段至下层分录
        if (currentIndex > -1) {
            String entryFieldName = this.getFieldMaps().get(key);
            if (StringUtils.isNotEmpty(entryFieldName) && currentIndex >= 0) {
                // A multilingual value arrives as a collection of locale rows. Only the first
                // row's text under the same property name is copied, and an empty collection
                // writes an empty string.
                if (newObj instanceof LocaleDynamicObjectCollection) {
                    LocaleDynamicObjectCollection locales = (LocaleDynamicObjectCollection) newObj;
                    String str = locales.size() > 0 ? locales.get(0).getString(key) : "";
                    getModel().setValue(entryFieldName, str, currentIndex);
                } else {
                    getModel().setValue(entryFieldName, newObj, currentIndex);
                }
            }
        }

        // After any of these eight quantities changes, every activity formula is rerun against the
        // bill's current data so that repactualqty is refreshed.
        Set<String> fields = Sets.newHashSet("checkreworkqty", "repairqty", "junkqty", "scrapqty", "workwasteqty",
                "receiveqty", "qualifyqty", "completqty");
        if (fields.contains(key))
        {
            calRepActualQty();
        }
    }

    /**
     * Reads the "oprentry" reference on the edited row and returns its id as text, or "0" when the
     * row has none; calBaseQty treats "0" as no entry.
     */
    private String getOprEntryId(PropertyChangedArgs e) {
        String oprentryId = "0";
        DynamicObject dyn = (DynamicObject) getModel().getValue("oprentry", e.getChangeSet()[0].getRowIndex());
        if (dyn != null) {
            oprentryId = dyn.getString("id");
        }
        return oprentryId;
    }

    /**
     * Runs runFormula for each activity row and shows a tip with the seq of each row that fails.
     * The results are set directly on the row objects rather than through the model, so the grid
     * is refreshed with updateView afterwards. An empty activity collection does nothing.
     */
    private void calRepActualQty() {
        DynamicObjectCollection entryEntity1 = getModel().getEntryEntity("repsubentryentity");
        if (entryEntity1 != null) {
            isIgnoreChangeListener= Boolean.TRUE;

            DynamicObjectCollection repsubentrys = getModel().getEntryEntity("repsubentryentity");
            if (repsubentrys != null && repsubentrys.size() > 0) {
                for (DynamicObject repentry : repsubentrys) {
                    if (!runFormula(repentry)) {
                        getView().showTipNotification(String.format(ResManager.loadKDString("活动第%d行活动公式执行失败,请检查公式语法是否正确。", "PropProcessReportBillEdit_8", "mmc-prop-formplugin", new Object[0]), repentry.getLong("seq")));
                    }
                }

                getView().updateView("repsubentryentity");
            }

            isIgnoreChangeListener=Boolean.FALSE;
        }
    }

    /**
     * Looks up the manufacturing data of one operation entry, and OprUnitHelper converts the
     * quantity to base units with it. The id is parsed to a long and kept only if positive, so "0"
     * or a non-numeric id sends an empty id set to the query, and the map is then read with key 0.
     */
    private BigDecimal calBaseQty(String oprentryId, BigDecimal newvalue) {
        Map<Long, Map<String, Object>> manftechByEntryId = QueryOrderUtil.getManftechByEntryId(
                Sets.newHashSet(oprentryId).stream().map(NumberUtils::toLong).filter(v -> v > 0L).collect(Collectors.toSet()));

        Map<String, Object> map = manftechByEntryId.get(NumberUtils.toLong(oprentryId));
        return OprUnitHelper.getBaseQty(map, newvalue);
    }

    /**
     * Totals actconsumedhours over the childreportentity rows whose opactivity is "A", and
     * separately "B", then writes the totals to actchours and actihours on each given row that has
     * an activity with a unit. The unit number scales the hours: "minute" ×60, "second" ×3600,
     * anything else ×1. Example: A rows of 1.5 and 2 give 3.5, written as 210 for a minute unit.
     * Rows lacking an activity or unit keep their values.
     */
    private void calTime(DynamicObjectCollection entryEntity) {
        BigDecimal decimal = BigDecimal.ONE;
        DynamicObjectCollection entity = getModel().getEntryEntity("childreportentity");

        BigDecimal activityAHours = entity.stream().filter(x -> "A".equals(x.getString("opactivity")))
                .map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal activityBHours = entity.stream().filter(x -> "B".equals(x.getString("opactivity")))
                .map(x -> x.getBigDecimal("actconsumedhours")).reduce(BigDecimal.ZERO, BigDecimal::add);

        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = entryEntity.get(i);
            DynamicObject repActivity = dynamicObject.getDynamicObject("repactivity");
            if (repActivity == null) {
                continue;
            }
            DynamicObject unit = repActivity.getDynamicObject("unit");
            if (unit == null) {
                continue;
            }
            // The multiplier is reset for each row, so a minute row does not carry 60 into a
            // following row with an hour unit.
            decimal = BigDecimal.ONE;
            if ("minute".equals(unit.getString("number"))) {
                decimal = new BigDecimal("60");
            } else if ("second".equals(unit.getString("number"))) {
                decimal = new BigDecimal("3600");
            }
            getModel().setValue("actchours", activityAHours.multiply(decimal), i);
            getModel().setValue("actihours", activityBHours.multiply(decimal), i);
        }

    }

    /**
     * Computes the rework quantity still open for an operation entry: oprtotalreworkqty minus
     * pushreworkreportqty. If this bill is already stored, the stored summary row with the given
     * key adds its own completqty back when flagged isreworkreport. Example: 10 total, 4 pushed
     * and a stored rework row of 2 give 8.
     */
    private BigDecimal getReworkqty(String currententryPK, DynamicObject oprentry) {
        BigDecimal qty = oprentry.getBigDecimal("oprtotalreworkqty")
                .subtract(oprentry.getBigDecimal("pushreworkreportqty"));
        // Only a bill already in the database has a stored copy of the row to read its saved
        // quantity from; a new bill returns the plain difference.
        boolean exists = QueryServiceHelper.exists("prop_processreportbill", getModel().getDataEntity().getPkValue());
        if (exists) {
            DynamicObject reportbill = BusinessDataServiceHelper.loadSingle(getModel().getDataEntity().getPkValue(),
                    "prop_processreportbill");
            DynamicObjectCollection sumentrys = reportbill.getDynamicObjectCollection("sumentry");
            for (DynamicObject sumentry : sumentrys) {
                if (!sumentry.getPkValue().toString().equals(currententryPK)) {
                    continue;
                }

                if (sumentry.getBoolean("isreworkreport")) {
                    qty = qty.add(sumentry.getBigDecimal("completqty"));
                    break;
                }
            }
        }
        return qty;
    }

    /**
     * Evaluates the activity row's standard formula, stores the result in repactualqty and returns
     * true only then. It returns false and leaves repactualqty unchanged when the row has no
     * formula object, when the formula text is blank, or when evaluation throws.
     */
    private boolean runFormula(DynamicObject repentry) {
        boolean success = false;
        DynamicObject actstandardformula = repentry.getDynamicObject("actstandardformula");
        if (actstandardformula != null) {
            String formulaStr = actstandardformula.getString("formula");
            if (StringUtils.isBlank(formulaStr)) {
                return false;
            }

            Map<String, Object> varValues = new HashMap<>();

            // The formula sees a trimmed copy of the bill. It gets a clone of the parent summary
            // row holding only this activity row, placed as the only summary row of a clone of the
            // bill. Any function that walks the bill therefore reads just this row's context.
            DynamicObjectCollection repentrys = new DynamicObjectCollection();
            DynamicObject sumentry = (DynamicObject) OrmUtils
                    .clone((DynamicObject) repentry.getParent(), false, true); // 这里浅copy,因此沿用工序汇报单的所有字段
            repentrys.add((DynamicObject) OrmUtils.clone(repentry, false, true));

            sumentry.set("repsubentryentity", repentrys);

            DynamicObject cloneProcessReport = (DynamicObject) OrmUtils
                    .clone((IDataEntityBase) ((DynamicObject) repentry.getParent()).getParent(), false, true); // 浅拷贝-保留顶层字段 工序汇报单
            DynamicObjectCollection dynamicObjectCollection = cloneProcessReport.getDynamicObjectCollection("sumentry");
            dynamicObjectCollection.clear();// clear掉其他的sumentry，只放置当前选中数据行
            dynamicObjectCollection.add(sumentry);

            // The trimmed clone is passed under the bill's entity name, which is the variable the
            // formula uses to refer to the bill.
            varValues.put("prop_processreportbill", cloneProcessReport);

            try {
                // The custom functions are registered on every call, right before evaluation, so
                // they are in place whatever ran earlier.
                FormulaEngine.registerFunctions(new SFCCustFormulaFuntions());
                // 执行公式
                Object result = FormulaEngine.runFormula(formulaStr, varValues);
                // The result goes onto the live activity row, not the clone, so it shows in the
                // form once the caller refreshes the grid.
                repentry.set("repactualqty", result);

                success = true;
            } catch (Exception exp) {
                // A failure is logged with the formula text and the variable map, then becomes a
                // false return that the caller reports as a tip.
                logger.error(
                        String.format("公式计算时出现异常 - 参数1 %s  参数2 %s ", formulaStr,
                                varValues.toString()),
                        exp);
            }

        }

        return success;
    }

    /**
     * Returns the first selected row index of the summary grid, or -1 with no selection. When
     * several rows are selected, only the first counts.
     */
    public int getSelectEntryRowIndex() {
        int currentEntryIndex = -1;

        EntryGrid entryGrid = this.getView().getControl("sumentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }

        return currentEntryIndex;
    }

    /**
     * A click on a summary row loads that row into the header, then recomputes which completion
     * rows may take a batch number. Clicks on other grids are ignored.
     */
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        if (StringUtils.equals("sumentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", evt.getRow());
            showEntryDetail(entryentity);
            setEntryEnable();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        setEntryEnable();
    }

    /**
     * Copies the given summary row into the header fields listed in getFieldMaps, or clears them
     * all when the row is null. The flag keeps these writes from flowing back into the entry.
     */
    protected void showEntryDetail(DynamicObject entryentity) {
        isIgnoreChangeListener=Boolean.TRUE;

        IDataModel model = getModel();
        if (entryentity != null) {
            Map<String, String> fieldMaps = this.getFieldMaps();
            for (Map.Entry<String, String> key : fieldMaps.entrySet()) {
                model.setValue(key.getKey(), entryentity.get(key.getValue()));
            }

            // Report type and remark are editable only while the bill status is "A"; any other
            // status locks them. This runs only when a row is shown, not when the header is
            // cleared.
            if (StringUtils.equals(getModel().getValue("billstatus").toString(), "A")) {
                setControlState(Boolean.TRUE);
            } else {
                setControlState(Boolean.FALSE);
            }

        } else {
            // With no row, every mapped header field is cleared so nothing from an earlier row
            // remains.
            Map<String, String> fieldMaps = this.getFieldMaps();
            for (String key : fieldMaps.keySet()) {
                model.setValue(key, null);
            }
        }

        isIgnoreChangeListener=Boolean.FALSE;
    }

    /**
     * Enables or disables the two header fields that mirror the row's report type and remark.
     */
    protected void setControlState(Boolean flag) {
        this.getView().setEnable(flag, "entryreporttype", "entryremark");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        if (!StringUtils.equalsIgnoreCase(key, "previousentry") && !StringUtils.equalsIgnoreCase(key, "nextentry")) {
            if ("deleteentryuser".equals(key)) {
                calTime(getModel().getEntryEntity("repsubentryentity"));
                this.getView().updateView("sumentry");

            }
        } else {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry",
                    getSelectEntryRowIndex());
            showEntryDetail(entryentity);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate source;
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (key) {
            case "save":
                // Reports every completion-inbound row whose material enables lot control but has
                // no batchno3, naming the bill number, summary seq and row seq, and cancels the save.
                DynamicObjectCollection sumentrys = this.getModel().getEntryEntity("sumentry");
                for (DynamicObject sumentry : sumentrys) {
                    DynamicObjectCollection subentrys = sumentry.getDynamicObjectCollection("subentryentity1");
                    for (DynamicObject subentry : subentrys) {
                        if (subentry.getDynamicObject("material3") != null
                                && subentry.getDynamicObject("material3").getDynamicObject("masterid")
                                .getBoolean("enablelot") && subentry.get("batchno3") == null) {
                            this.getView()
                                    .showErrorNotification(String.format(
                                            ResManager.loadKDString(
                                                    "%1$s： 请填写汇总第%2$s行, 完工入库第%3$s行: 批号。",
                                                    "PropProcessReportBillEdit_1", "mmc-prop-formplugin",
                                                    new Object[0]),
                                            getModel().getValue("billno").toString(), sumentry.getString("seq"),
                                            subentry.getString("seq")));
                            // Cancelling does not end the loop, so every missing batch number is
                            // checked and reported before the save is dropped.
                            args.setCancel(true);
                        }
                    }
                }
                break;
            // For audit, the option variable "processreportaudit" is set to "true" and travels
            // with the operation's options.
            case "audit":
                source = (FormOperate) args.getSource();
                source.getOption().setVariableValue("processreportaudit", "true");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        Control con = (Control) beforeF7SelectEvent.getSource();
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String source = con.getKey();
        switch (source) {
            case "inwarconsigner3":
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                this.setListShowParameter(beforeF7SelectEvent);
                // When the owner type is an organization and an inward org is set, consigners are
                // limited to the orgs OrgUnitServiceHelper.getFromOrgs returns for that inward
                // org, and the caption changes. Otherwise the list is only single-select with
                // subordinates included.
                Object ownertype = this.getModel().getValue("ownertype3");
                if (ownertype != null && "bos_org".equals(ownertype.toString())
                        && this.getModel().getValue("inwarehouseorg3") != null) {
                    DynamicObject inwarehouseorg3 = (DynamicObject) this.getModel().getValue("inwarehouseorg3");
                    List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", inwarehouseorg3.getLong("id"), "10");
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
                    listShowParameter
                            .setCaption(ResManager.loadKDString("核算组织", "PropProcessReportBillEdit_5", "mmc-prop-formplugin", new Object[0]));
                }
                break;
            case "inwarconsigner2":
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                // Same restriction as for inwarconsigner3, keyed on the second owner type and
                // inward org, without the caption change.
                Object ownertype2 = this.getModel().getValue("ownertype2");
                if (ownertype2 != null && "bos_org".equals(ownertype2.toString())
                        && this.getModel().getValue("inwarehouseorg2") != null) {
                    DynamicObject inwarehouseorg2 = (DynamicObject) this.getModel().getValue("inwarehouseorg2");
                    List<Long> idList = OrgUnitServiceHelper.getFromOrgs("05", inwarehouseorg2.getLong("id"), "10");
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", idList));
                }
                break;
            // Both inward org fields are limited to the ids getInwareOrgFilter returns for the
            // bill's org; with no org set, no filter is added.
            case "inwarehouseorg3":
                DynamicObject org1 = (DynamicObject) this.getModel().getValue("org");
                if (org1 != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", getInwareOrgFilter((Long) org1.getPkValue())));
                }
            case "inwarehouseorg2":
                DynamicObject org2 = (DynamicObject) this.getModel().getValue("org");
                if (org2 != null) {
                    listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", getInwareOrgFilter((Long) org2.getPkValue())));
                }
                break;
            // A warehouse can be chosen only after the inward org. The list then holds only the
            // warehouses WarehouseHelper returns for that org, with null ids dropped.
            case "warehouse2": //入库仓库
                DynamicObject inOrg2 = (DynamicObject) this.getModel().getValue("inwarehouseorg2");
                if (inOrg2 == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先录入入库组织。", "PropProcessReportBillEdit_6", "mmc-prop-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long[] warehouseIds = WarehouseHelper.getAllWarehouseIDs(NumberUtils.toLong(inOrg2.getPkValue().toString()));
                List<Long> ids = new ArrayList<>();
                for (Long id : warehouseIds) {
                    if (id == null) {
                        continue;
                    }
                    ids.add(id);
                }

                if (CollectionUtils.isNotEmpty(ids)) {
                    ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qfilter = new QFilter("id", "in", ids);
                    parameter.getListFilterParameter().getQFilters().add(qfilter);
                } else {
                    ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qfilter = new QFilter("id", "=", 0L);
                    parameter.getListFilterParameter().getQFilters().add(qfilter);
                }

                this.setListShowParameter(beforeF7SelectEvent);
                break;
            case "warehouse3":
                DynamicObject inOrg3 = (DynamicObject) this.getModel().getValue("inwarehouseorg3");
                if (inOrg3 == null) {
                    this.getView().showTipNotification(
                            ResManager.loadKDString("请先录入入库组织。", "PropProcessReportBillEdit_6", "mmc-prop-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                Long[] warehouseId = WarehouseHelper.getAllWarehouseIDs(NumberUtils.toLong(inOrg3.getPkValue().toString()));
                List<Long> idList = new ArrayList<>();
                for (Long id : warehouseId) {
                    if (id == null) {
                        continue;
                    }
                    idList.add(id);
                }
                if(CollectionUtils.isNotEmpty(idList)){
                    ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qfilter = new QFilter("id", "in", idList);
                    parameter.getListFilterParameter().getQFilters().add(qfilter);
                }else{
                    ListShowParameter parameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                    QFilter qfilter = new QFilter("id", "=", 0L);
                    parameter.getListFilterParameter().getQFilters().add(qfilter);
                }
                this.setListShowParameter(beforeF7SelectEvent);
                break;
            // Positions are limited by positionFilter to the locations of the warehouse in the
            // same field group.
            case "position2":
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                DynamicObject warehouse2 = (DynamicObject) this.getModel().getValue("warehouse2");
                positionFilter(listShowParameter, warehouse2,beforeF7SelectEvent);
                break;
            case "position3":
                listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
                listShowParameter.setMultiSelect(false);
                DynamicObject warehouse3 = (DynamicObject) this.getModel().getValue("warehouse3");
                positionFilter(listShowParameter, warehouse3,beforeF7SelectEvent);
                break;

            case "qualityorg": // 控制质量主体的可选范围
                filterQualityOrg(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * Makes the quality org lookup single-select and, when a summary row is selected and the bill
     * has an org, restricts it to the range OrderQualityOrgService returns for that org.
     */
    private void filterQualityOrg(BeforeF7SelectEvent evt) {
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);

        // 下层单据体
        EntryGrid entryGrid = this.getView().getControl("sumentry");

        // Without a selected summary row, the list opens with no range filter.
        if (entryGrid.getSelectRows().length == 0) {
            return;
        }

        DynamicObject mftOrderReportBill = this.getModel().getDataEntity();
        DynamicObject mftOrg = (DynamicObject)mftOrderReportBill.get("org");//生产组织

        if(null == mftOrg)
        {
            return;
        }

        Long mftOrgId = mftOrg.getLong("id");
        List<Long> rangeList = OrderQualityOrgService.queryFisqcRangeList(mftOrgId, "fisqc", "06");//获取能够创建这个组织质检单的组织

        // An empty range adds no filter, so the list is then not restricted by it.
        if (CollectionUtils.isNotEmpty(rangeList)) {
            QFilter qfilter = new QFilter("id", "in", rangeList);
            listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
        }
    }

    /**
     * Restricts positions to the locations listed in the warehouse's entryentity rows. With no
     * warehouse, or one that does not open locations, a tip is shown and the lookup is cancelled.
     * A location-enabled warehouse with no rows opens the list without an id filter.
     */
    private void positionFilter(ListShowParameter listShowParameter, DynamicObject warehouse,BeforeF7SelectEvent event) {
        if (warehouse != null && warehouse.getBoolean("isopenlocation")) {
            DynamicObjectCollection entryentity = warehouse.getDynamicObjectCollection("entryentity");
            List<Object> id = entryentity.stream().map(x -> x.getDynamicObject("location").getPkValue())
                    .collect(Collectors.toList());
            if(!id.isEmpty()) {
                listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", id));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("仓库为空或此仓库没有启用仓位", "PropProcessReportBillEdit_7", "mmc-prop-formplugin", new Object[0]));
            event.setCancel(true);
        }
    }

    /**
     * Makes the lookup single-select with subordinate data included.
     */
    private void setListShowParameter(BeforeF7SelectEvent beforeF7SelectEvent) {
        ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        listShowParameter.setCustomParam("isIncludeAllSub", Boolean.TRUE);
        listShowParameter.setMultiSelect(false);
    }

    /**
     * Enables batchno3 on each completion row whose material's inventory info has enablelot set,
     * and disables it otherwise. Rows without a material are left as they are. It makes one query
     * per row that has a material, keyed by the material's master id.
     */
    private void setEntryEnable() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection subentryentity1 = model.getEntryEntity("subentryentity1");
        if (subentryentity1==null){
            return;
        }
        for (int i = 0; i < subentryentity1.size(); i++) {
            Object masterid=subentryentity1.get(i).getDynamicObject("material3")==null?null:subentryentity1.get(i).getDynamicObject("material3").getDynamicObject("masterid").getPkValue();
            if(masterid!=null) {
                DynamicObject inventoryInfo = BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "id,enablelot", new QFilter[]{new QFilter("id", "=", masterid)});
                if (inventoryInfo!=null && inventoryInfo.getBoolean("enablelot")) {
                    view.setEnable(Boolean.TRUE, i, new String[]{"batchno3"});
                } else {
                    view.setEnable(Boolean.FALSE, i, new String[]{"batchno3"});
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        EntryGrid entryGrid = this.getView().getControl("sumentry");
        int rowcount = getModel().getEntryRowCount("sumentry");
        if (entryGrid != null && rowcount > 0) {
            entryGrid.selectRows(0, true);
            DynamicObject entryentity = this.getModel().getEntryRowEntity("sumentry", 0);
            this.showEntryDetail(entryentity);
        }
        setEntryEnable();
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // A new row may be a completion row, so batch number enablement is recomputed.
        setEntryEnable();

        String entityName = e.getEntryProp().getName();
        BusinessDataServiceHelper.loadSingleFromCache("mpdm_manuperson", "id",
                new QFilter[]{new QFilter("user", "=", RequestContext.get().getCurrUserId())});

        if ("childreportentity".equals(entityName)) {
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    /**
     * Lists the orgs an inward org may be picked from for a given org. It starts from the first
     * org getFromOrgs returns; if there is none, it uses the org's company, or 0 when no company
     * is found. The result is every org getAllToOrg returns for that starting org, or an empty
     * list.
     */
    private List<Long> getInwareOrgFilter(Long mftOrg) {
        List<Long> filterList = new ArrayList<>();
        List<Long> fromOrgs = OrgUnitServiceHelper.getFromOrgs("04", mftOrg, "10");
        if (fromOrgs.isEmpty()) {
            Map<String, Object> map = OrgUnitServiceHelper.getCompanyByOrg(mftOrg, false, true);
            Object fromOrg = (map == null || map.isEmpty()) ? Long.valueOf(0L) : map.get("id");
            Long longFromOrg = (Long)fromOrg;
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", longFromOrg, true);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        } else {
            Long fromOrg = fromOrgs.get(0);
            List<Long> allToOrg = OrgUnitServiceHelper.getAllToOrg("10", "05", fromOrg, true);
            if (!allToOrg.isEmpty()) {
                filterList.addAll(allToOrg);
            }
        }
        return filterList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Builds a new map on every call. Keys are header field names and values are the summary row
     * fields they mirror. showEntryDetail reads it value to key, while propertyChanged reads it
     * key to value. Several keys share one row field, so showing a row fills all of them, and
     * editing any one writes that same row field.
     */
    private Map<String, String> getFieldMaps() {
        Map<String, String> fieldMaps = new HashMap<>(256);
        fieldMaps.put("entrymanufacturenun", "manufacturenun");
        fieldMaps.put("entrymanufacturerow", "manufacturerow");
        // These "1" keys mirror the same row fields as the unsuffixed manufacture number and row
        // keys.
        fieldMaps.put("entrymanufacturenun1", "manufacturenun");
        fieldMaps.put("entrymanufacturerow1", "manufacturerow");
        fieldMaps.put("entryauxproperty", "auxproperty");
        // 汇报类型
        fieldMaps.put("entryreporttype", "reporttype");
        fieldMaps.put("entryremark", "remarks");

        fieldMaps.put("entrybatchno", "batchno");
        fieldMaps.put("entrylot", "lot");

        fieldMaps.put("entryresource", "resource");
        fieldMaps.put("entrymfttechnics", "mfttechnics");
        fieldMaps.put("entryprocessseq", "processseq");

        fieldMaps.put("entryoprno", "oprno");
        fieldMaps.put("entryopra", "opra");
        fieldMaps.put("entryconfirmoprstatus", "confirmoprstatus");
        fieldMaps.put("entryseqreportctrl", "seqreportctrl");

        // The product header field is the only key without the entry prefix; it mirrors the row's
        // material.
        fieldMaps.put("productid", "material");

        // 基本单位
        fieldMaps.put("entrybaseunit", "baseunit");
        // 推送送检信息-数量
        fieldMaps.put("entryphinspectionbaseqty", "pushinspectionbaseqty");
        // 报检信息-数量
        fieldMaps.put("entryinspectionbaseqty", "inspectionbaseqty");
        // 完工入库-数量
        fieldMaps.put("entrycompletbaseqty", "completbaseqty");
        // 完工入库-合格数
        fieldMaps.put("entryqualifybaseqty", "qualifybaseqty");
        // 完工入库-在制品
        fieldMaps.put("entryreceivebaseqty", "receivebaseqty");
        // 完工入库-返修品
        fieldMaps.put("entryworkwastebaseqty", "workwastebaseqty");
        // 完工入库-报废品
        fieldMaps.put("entryscrapbaseqty", "scrapbaseqty");
        // 完工入库-废料
        fieldMaps.put("entryjunkbaseqty", "junkbaseqty");
        // 不合格品信息-维修品
        fieldMaps.put("entryrepairbaseqty", "repairbaseqty");
        // 不合格品信息-返工返修数量
        fieldMaps.put("entrycheckreworkbaseqty", "checkreworkbaseqty");
        // 单据体-合计(产品数量)完工入库-数量	
        fieldMaps.put("entrytotalcompletqty", "totalcompletqty");
        //  完工入库-合格数
        fieldMaps.put("entrytotalqualifyqty", "totalqualifyqty");
        //  完工入库-返修品数
        fieldMaps.put("entrytotalworkwasteqty", "totalworkwasteqty");
        //  完工入库-报废品
        fieldMaps.put("entrytotalscrapqty", "totalscrapqty");
        // 返修方法
        fieldMaps.put("entryreworkmethod", "reworkmethod");

        // A third group of header aliases for row fields mapped above, filled together with the
        // other groups when a row is shown.
        fieldMaps.put("entrymanufacturenun2", "manufacturenun");
        fieldMaps.put("entrymanufacturerow2", "manufacturerow");
        fieldMaps.put("entrymfttechnics2", "mfttechnics");
        fieldMaps.put("entryprocessseq2", "processseq");
        fieldMaps.put("entryoprno2", "oprno");
        fieldMaps.put("entryopra2", "opra");

        return fieldMaps;
    }
}
