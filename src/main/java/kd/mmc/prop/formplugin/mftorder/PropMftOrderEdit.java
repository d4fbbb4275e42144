/*
 * Drives a process manufacturing order form whose tree entry "treeentryentity" holds main-product
 * rows (producttype "C") and related-product rows that point back to their main row through pid.
 * Field edits arrive in propertyChanged and are dispatched per changed row. A programme edit
 * deletes the main row's child rows and rebuilds them from the programme's group entries, with
 * quantities scaled from the main row's base quantity. Later qty and productline edits on the main
 * row are pushed down to those children. Toolbar pushes open a modal conversion form, and the
 * "viewmftprooder" operation opens the downstream bills found through the component lists.
 */
package kd.mmc.prop.formplugin.mftorder;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bd.mpdm.common.mftorder.utils.CreateStockUtils;
import kd.bd.mpdm.common.mftorder.utils.MPDMMftGenStocksUtils;
import kd.bd.mpdm.common.query.helper.MaterialQueryHelper;
import kd.bd.mpdm.common.utils.AuxQtyAndUnitHelper;
import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOpParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.KDDateUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.prop.business.helper.PropBillHelper;
import kd.mmc.prop.common.mftorder.utils.MftOrderToProorderUtil;

/**
 * Also acts as the F7 listener for the programme field, so the selection list can be filtered per
 * row; the only field it holds is the static logger.
 */
public class PropMftOrderEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {
    public static final String MASTERID = "masterid";
    private static Log logger = LogFactory.getLog(PropMftOrderEdit.class);

    /**
     * 注册事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration beforeF7Select would never run for programme, and the list
        // would show programmes of every material.
        BasedataEdit programme = this.getView().getControl("programme");
        programme.addBeforeF7SelectListener(this);
        // Needed so itemClick receives the pushpick, pushreturn and pushapply keys from this
        // toolbar.
        this.addItemClickListeners("advcontoolbarap");

    }

    /**
     * 视图、模型、控件绑定数据之后
     *
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Uses the same helper as transactypePropChange, so a loaded bill and an edited one show
        // or hide the version field by the same rule.
        PropBillHelper.versionVisible(this.getModel().getValue("transactiontype"), this.getView());
    }

    /**
     * 属性监听事件
     */
    public void propertyChanged(PropertyChangedArgs e) {
        // 当逻辑中知道某一事件不需要被响应的时候可以通过页面缓存去控制
        if ("true".equals(getPageCache().get("isIgnoreChangeListener"))) {
            // Only the exact string "true" suppresses handling; an absent key or any other value
            // lets every change through.
            return;
        }

        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeSet = e.getChangeSet();


        // 用于清理bomid为无法关联到的子项清单关联值
        if ("bomid".equals(name)) {
            // Runs once per event, before the per-row loop below, and clears every row, not just
            // the changed one.
            IDataModel model = this.getModel();
            DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactiontype");
            // Parsed as null type OR (not A AND not B); a type whose stockmaterials is "D", for
            // example, clears all rows, while "A" or "B" keeps them.
            if (null == transactype || !"A".equals(transactype.get("stockmaterials")) && !"B".equals(transactype.get("stockmaterials"))) {
                DynamicObjectCollection entryEntity = model.getEntryEntity("treeentryentity");
                for (DynamicObject entryRow : entryEntity) {
                    // Writes straight onto the row objects rather than through model.setValue, so
                    // updateEntryCache and updateView below are what make the cleared values reach
                    // the model cache and the grid.
                    entryRow.set("bomid", null);
                    entryRow.set("versionid", null);
                }
                model.updateEntryCache(entryEntity);
                this.getView().updateView("treeentryentity");
            }
        }

        // Each changed row is dispatched by the same field name; for bomid the per-row
        // versionChange runs after the whole-entry clear above.
        for (ChangeData changeData : changeSet) {
            switch (name) {
                case "transactiontype":
                    this.transactypePropChange(changeData);
                    break;
                case "material":
                    this.materialPropChange(changeData);
                    break;
                case "programme":
                    this.programmePropChange(changeData);
                    break;
                case "expendbomtime":
                    this.expendBomTimeChange(changeData);
                    break;
                case "bomid":
                    this.versionChange(changeData);
                    break;
                case "qty":
                    this.qtyPropChange(changeData);
                    break;
                case "productline":
                    /* 主产品行的生产线改变时，同步调整其下非主产品子行的生产线。 */
                    this.autoChangeCoproduct(changeData.getRowIndex(), name);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 子项清单变化时，联动变化版本的值
     *
     * @param changeData
     */
    private void versionChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        DynamicObject bom = (DynamicObject) changeData.getNewValue();
        // A cleared BOM writes version id 0 rather than null; otherwise the row takes the version
        // referenced by the chosen BOM.
        Long versionId = null == bom ? 0 : bom.getLong("version.id");
        this.getModel().setValue("versionid_id", versionId, rowIndex);
    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        // Only the programme field gets a filter; any other F7 source passes through untouched.
        switch (source) {
            case "programme":
                this.programmeBeforeF7(evt);
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String operationKey = evt.getItemKey();
        // All three keys share one push path; the key itself is passed on as the conversion type.
        if ("pushpick".equals(operationKey) || "pushreturn".equals(operationKey) || "pushapply".equals(operationKey)) {
            this.pushPick(operationKey);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // Targets the selected entry rows, or every entry row when none is selected, then follows
        // them to component lists and on to downstream bills.
        if ("viewmftprooder".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl("treeentryentity");
            List<Object> idList = new ArrayList<>();
            if (entryGrid.getSelectRows().length == 0) {
                DynamicObject manuBill = this.getModel().getDataEntity();
                DynamicObjectCollection entryCol = manuBill.getDynamicObjectCollection("treeentryentity");
                for (int i = 0; i < entryCol.size(); i++) {
                    DynamicObject entry = entryCol.get(i);
                    idList.add(entry.getPkValue());
                }
            } else {
                for (int i = 0; i < entryGrid.getSelectRows().length; i++) {
                    DynamicObject entry = this.getModel().getEntryRowEntity("treeentryentity", entryGrid.getSelectRows()[i]);
                    idList.add(entry.getPkValue());
                }
            }
            List<Object> stockids = new ArrayList<>();
            QFilter qFilterStock = new QFilter("orderentryid", "in", idList);
            // Component lists are matched by orderentryid, so the ids collected above must be
            // entry primary keys.
            DynamicObject[] stock = BusinessDataServiceHelper.load("prop_mftstock", "id", qFilterStock.toArray());
            if (stock == null || stock.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("没有生产组件清单。", "MftOrderEdit_38", "mmc-prop-formplugin", new Object[0]));
                return;
            }
            for (DynamicObject dynamicObject : stock) {
                stockids.add(dynamicObject.getPkValue());
            }
            if (stockids.size() > 0) {
                // Finds bills whose entries point at these component lists through
                // billentry.mainbillid.
                QFilter qmftProorder = new QFilter("billentry.mainbillid", "in", stockids);
                DynamicObjectCollection query = QueryServiceHelper.query("im_mdc_mftproorder", "id,billtype.billformid", qmftProorder.toArray());
                HashSet<Long> prolinkids = new HashSet<>();
                for (DynamicObject dym : query) {
                    String billformid = dym.getString("billtype.billformid");
                    // Only rows whose bill type form id equals the queried entity are kept; other
                    // bill types in the result are dropped.
                    if ("im_mdc_mftproorder".equals(billformid)) {
                        prolinkids.add(dym.getLong("id"));
                    }
                }
                Map<String, HashSet<Long>> findTargetBills = new HashMap<>(16);
                if (prolinkids.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有下游领料单。", "MftOrderEdit_37", "mmc-prop-formplugin", new Object[0]));
                    return;
                } else {
                    // The ids are stored under a different form key than the one queried and
                    // passed to prop_proorder as "paramList".
                    findTargetBills.put("im_mdc_propproorder", prolinkids);
                }
                Map<String, Object> para = new HashMap<String, Object>();
                para.put("formId", "prop_proorder");
                FormShowParameter fsParameter = FormShowParameter.createFormShowParameter(para);
                fsParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                fsParameter.setCustomParam("paramList", findTargetBills);
                this.getView().showForm(fsParameter);
            }
        }
    }

    /**
     * 生产组件领用下推
     *
     * @param type
     */
    private void pushPick(String type) {
        EntryGrid entryGrid = this.getView().getControl("treeentryentity");
        // A push needs at least one selected row; with none the user gets a message and nothing is
        // built.
        if (entryGrid.getSelectRows().length == 0) {
            getView().showMessage(ResManager.loadKDString("未选中分录", "MftOrderEdit_0", "mmc-pom-formplugin", new Object[0]));
            return;
        }
        IBillView billView = (IBillView) this.getView();
        // The conversion parameter is built from the current view and the pushed key; an empty
        // selection means the linked material list has nothing to push.
        ConvertOpParameter opParameter = MftOrderToProorderUtil.buildParameter(null, billView, type);
        if (opParameter.getSelectedRows().size() == 0) {
            String billno = this.getModel().getValue("billno").toString();
            String format = String.format(ResManager.loadKDString("流程生产工单%s关联的流程用料清单不存在需要下推的数据。", "MftOrderEdit_8", "mmc-prop-formplugin", new Object[0]), billno);
            this.getView().showMessage(format);
            return;
        }
        // The parameter crosses into the modal form as a JSON string under the "opparam" custom
        // parameter of "mft_botp_convertop".
        String opParameterJson = SerializationUtils.toJsonString(opParameter);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getCustomParams().put("opparam", opParameterJson);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("下推", "MftOrderEdit_9", "mmc-prop-formplugin", new Object[0]));
        showParameter.setFormId("mft_botp_convertop");
        this.getView().showForm(showParameter);
    }

    /**
     * 物料改变时，默认根据该物料来获取已审核且可用的套餐档案
     *
     * @param changeData
     */
    private void materialPropChange(ChangeData changeData) {
        logger.info("--materialPropChange in--");
        IDataModel model = this.getModel();
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactiontype");
        // Only a transaction type whose stockmaterials is "D" (any case) looks up a programme;
        // other types leave the programme field alone.
        if (null != transactype && "D".equalsIgnoreCase(transactype.getString("stockmaterials"))) {
            Object materialObj = changeData.getNewValue();
            int rowIndex = changeData.getRowIndex();
            DynamicObject masterObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "materielmasterid", rowIndex);
            // The lookup is limited to programme base data that the bill's org may use.
            QFilter filter = BaseDataServiceHelper.getBaseDataFilter("fmm_programe", DynamicObjDataUtil.getDataModelDynamicObjectData(model, "org").getLong("id"));
            if (materialObj instanceof DynamicObject && null != masterObj && null != filter) {
                // Narrowed to the row's material master with status "C" and enable "1"; when
                // several match, the first returned row is taken.
                filter.and("material", "=", masterObj.getPkValue()).and("status", "=", "C").and("enable", "=", "1");
                DynamicObjectCollection ids = QueryServiceHelper.query("fmm_programe", "id", filter.toArray());
                if (!ids.isEmpty()) {
                    model.setValue("programme", ids.get(0).getLong("id"), rowIndex);
                    return;
                }
            }
            // Reached when the material was cleared, no master or filter was found, or no
            // programme matched, so the row never keeps a programme from an earlier material.
            model.setValue("programme", null, rowIndex);
        }
    }

    /**
     * 套餐档案过滤
     *
     * @param evt
     */
    private void programmeBeforeF7(BeforeF7SelectEvent evt) {
        IDataModel model = this.getModel();
        int row = evt.getRow();
        DynamicObject masterObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "materielmasterid", row);
        // Without a material master on the row there is nothing to filter by, so the selection is
        // cancelled with a tip.
        if (null == masterObj) {
            this.getView().showTipNotification(ResManager.loadKDString("请先录入物料。", "PropMftOrderEdit_0", "mmc-prop-formplugin", new Object[0]));
            evt.setCancel(true);
            return;
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qfilter = new QFilter("material", "=", masterObj.getPkValue());
        // Added to the list's existing filters, so only programmes for this row's material are
        // offered.
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * 修改套餐档案，联动修改生产线、版本、成品率字段值
     *
     * @param changeData
     */
    private void programmePropChange(ChangeData changeData) {
        int rowIndex = changeData.getRowIndex();
        Object newValue = changeData.getNewValue();
        // Shared with expendBomTimeChange, which calls the two-argument form with the row's
        // current programme.
        this.programmePropChange(rowIndex, newValue);
    }

    private void programmePropChange(int rowIndex, Object newValue) {
        IDataModel model = this.getModel();
        // 删除行分录的子分录
        this.deleteRelEntryRow(rowIndex);
        // 数据修改记录信息，统一处理：用于替换model的setValue，统一在endInit后执行
        Map<Integer, Map<String, Object>> propChangeMap = new HashMap<>(16);
        // Field writes between beginInit and endInit are made in init mode; the qty values
        // collected in propChangeMap are held back and set only after endInit.
        model.beginInit();
        if (newValue instanceof DynamicObject) {
            DynamicObject programme = (DynamicObject) newValue;

            // 获取套餐档案上工艺路线信息
            DynamicObject proute = programme.getDynamicObject("proroute");
            // A programme without a process route sets productline to 0, not null.
            Object workCenterPk = null == proute ? Long.valueOf(0) : proute.getPkValue();
            model.setValue("productline", workCenterPk,
                    rowIndex);

            // 获取套餐档案上 套餐的版本
            Long versionId = programme.getLong("version.id");
            // Read through the "version.id" path, so the version is taken from the programme
            // itself.
            model.setValue("versionid_id", versionId, rowIndex);

            // 获取套餐档案的成品率
            model.setValue("yieldrate", programme.get("yieldrate"), rowIndex);

            // 关联产品数据
            DynamicObjectCollection groupEntity = programme.getDynamicObjectCollection("groupentity");
            // Product types "A" and "B" are the related products; the main row itself is type "C".
            List<String> relproductList = Arrays.asList("A", "B");
            Date now = KDDateUtils.now();
            // 只取有效期内、产品类型为A或B且有物料的套餐组成项
            Set<DynamicObject> relProductSet = groupEntity.stream()
                    .filter(x -> relproductList.contains(x.getString("prodtype"))
                            && null != x.get("entrymaterial")
                            && now.after(x.getDate("entryvaliddate")) && now.before(x.getDate("entryinvaliddate")))
                    .collect(Collectors.toSet());
            DynamicObject orgObj = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "org");
            // Child rows are added only when at least one group entry survives the filter and the
            // bill has an org.
            if (!relProductSet.isEmpty() && null != orgObj) {
                this.relProductProgrammePropChange(rowIndex, model, propChangeMap, programme, workCenterPk, relProductSet, orgObj);
            }
        }
        model.endInit();
        // 遍历设值记录结果
        propChangeMap.forEach((index, value) -> value.forEach((propKey, propvalue) -> model.setValue(propKey, propvalue, index)));

        // 展开树形行信息
        TreeEntryGrid treeEntryGrid = this.getControl("treeentryentity");
        // Expands the main row so the rebuilt children are visible, then refreshes the whole tree
        // entry.
        treeEntryGrid.expand(rowIndex);
        this.getView().updateView("treeentryentity");
    }

    /**
     * 修改套餐后，根据关联产品新增对应行
     *
     * @param rowIndex
     * @param model
     * @param propChangeMap
     * @param programme
     * @param workCenterPk
     * @param relProductSet
     * @param orgObj
     */
    private void relProductProgrammePropChange(int rowIndex, IDataModel model,
                                               Map<Integer, Map<String, Object>> propChangeMap,
                                               DynamicObject programme,
                                               Object workCenterPk,
                                               Set<DynamicObject> relProductSet, DynamicObject orgObj) {
        Map<Long, Object> orgMaterialMftInfoMap = new HashMap<>(16);
        Set<Long> supplyOrgIdSet = new HashSet<>(16);

        // Collects the material ids of all related products so their manufacturing info is fetched
        // in one call for the bill's org.
        Set<Long> materialIdSet = relProductSet.stream()
                .map(x -> x.getDynamicObject("entrymaterial").getLong("id"))
                .collect(Collectors.toSet());
        Map<Long, Set<Long>> orgMasterMap = new HashMap<>(16);
        Long orgId = orgObj.getLong("id");
        orgMasterMap.put(orgId, materialIdSet);
        // 获取关联产品中，生产属性符合当前组织要求的物料id
        CreateStockUtils.getMaterialMftInfoByMaster(orgId, orgMaterialMftInfoMap, orgMasterMap, supplyOrgIdSet);
        Map<Long, DynamicObject> materialMftInfoMap = (Map<Long, DynamicObject>) orgMaterialMftInfoMap.get(orgId);
        if (!materialMftInfoMap.isEmpty()) {
            for (DynamicObject relProduct : relProductSet) {
                DynamicObject entryMaterial = relProduct.getDynamicObject("entrymaterial");
                if (null == entryMaterial) {
                    continue;
                }
                Object masterId = entryMaterial.getPkValue();
                // Related products with no manufacturing info for this org are skipped, so no row
                // is inserted for them.
                Object mftmaterialObj = materialMftInfoMap.get(masterId);
                if (mftmaterialObj instanceof DynamicObject) {
                    DynamicObject mftmaterial = (DynamicObject) mftmaterialObj;
                    // Every field below is written at the index returned here, not at rowIndex.
                    int insertRowIndex = model.insertEntryRow("treeentryentity", rowIndex);
                    model.setValue("producttype", relProduct.get("prodtype"), insertRowIndex);
                    model.setValue("material", mftmaterial, insertRowIndex);
                    model.setValue("materielmasterid", masterId, insertRowIndex);
                    model.setValue("versionid", relProduct.get("entryversion"), insertRowIndex);
                    model.setValue("outputoperation", relProduct.get("prodstage"), insertRowIndex);
                    DynamicObject unitDO = mftmaterial.getDynamicObject("mftunit");
                    model.setValue("unit", unitDO, insertRowIndex);
                    DynamicObject material = mftmaterial.getDynamicObject("masterid");
                    // 按主键重新获取物料数据
                    material = MaterialQueryHelper.getDataCacheByID(material.getPkValue());
                    DynamicObject baseunitDO = material.getDynamicObject("baseunit");
                    model.setValue("baseunit", baseunitDO, insertRowIndex);
                    DynamicObject auxunitDO = material.getDynamicObject("auxptyunit");
                    model.setValue("auxptyunit", auxunitDO, insertRowIndex);
                    // 根据主产品基本用量和套餐组成分录上的用量分子分母，计算关联产品实际基本用量
                    BigDecimal mainBaseQty = DynamicObjDataUtil.getDataModelBigDecimalData(model, "baseqty", rowIndex);
                    // Example: main base qty 100, numerator 3, denominator 2 gives 150, scaled to
                    // the base unit's precision with its rounding type.
                    BigDecimal baseQty = mainBaseQty.multiply(relProduct.getBigDecimal("entryqtynumerator")).divide(relProduct.getBigDecimal("entryqtydenominator"),
                            MPDMMftGenStocksUtils.getPrecision(baseunitDO),
                            MPDMMftGenStocksUtils.getRoundType(baseunitDO));
                    // Converts the base quantity into the row's manufacturing unit using the
                    // material's conversion.
                    BigDecimal qty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, baseQty, unitDO);

                    // Only qty is deferred to after endInit; all other fields are set directly in
                    // init mode.
                    addPropChangeValue(propChangeMap, insertRowIndex, "qty", qty);
                    // These fields are copied from the main row so the related product follows the
                    // same department, line, tracking number and schedule.
                    model.setValue("producedept", model.getValue("producedept", rowIndex), insertRowIndex);
                    model.setValue("productline", workCenterPk, insertRowIndex);
                    model.setValue("tracknumber", model.getValue("tracknumber", rowIndex), insertRowIndex);
                    model.setValue("planbegintime", model.getValue("planbegintime", rowIndex), insertRowIndex);
                    model.setValue("planpreparetime", model.getValue("planpreparetime", rowIndex), insertRowIndex);
                    model.setValue("planendtime", model.getValue("planendtime", rowIndex), insertRowIndex);

                    model.setValue("expendbomtime", model.getValue("expendbomtime", rowIndex), insertRowIndex);
                    model.setValue("inwardept", model.getValue("inwardept", rowIndex), insertRowIndex);
                    model.setValue("routereplace", model.getValue("routereplace", rowIndex), insertRowIndex);
                    // Storing the same programme on the child lets qtyPropChange later look up its
                    // numerator and denominator.
                    model.setValue("programme", programme, insertRowIndex);
                    // 关联产品的成品率使用主产品上的值
                    model.setValue("yieldrate", model.getValue("yieldrate", rowIndex), insertRowIndex);
                }
            }
        }
    }

    /**
     * 删除行的子级关联产品行
     *
     * @param rowIndex
     */
    private void deleteRelEntryRow(int rowIndex) {
        // The main row's entry id is what child rows carry in pid.
        long rowid = (long) this.getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        // Walks from the last row up so a deletion never shifts the index of a row still to be
        // checked.
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) this.getModel().getValue("producttype", i);
            if ("C".equals(producttype)) {
                // 主产品类型直接跳过
                continue;
            }
            // A missing pid reads as 0, so such rows only match a main row whose id is 0.
            long pid = (null == this.getModel().getValue("pid", i) ? 0
                    : (long) this.getModel().getValue("pid", i));
            if (rowid == pid) {
                this.getModel().deleteEntryRow("treeentryentity", i);
            }
        }
    }

    /**
     * 主产品数量变更，关联产品数量/辅单数量随之变化
     *
     * @param changeData
     */
    private void qtyPropChange(ChangeData changeData) {
        IDataModel model = this.getModel();
        int rowIndex = changeData.getRowIndex();
        String producttype = (String) model.getValue("producttype", rowIndex);
        // Only a main-product row drives recalculation; edits to a related product's qty change
        // nothing else.
        if (!"C".equals(producttype)) {
            return;
        } else {
            // The plan quantity of the main row follows its new qty.
            this.getModel().setValue("planqty", changeData.getNewValue(), rowIndex);
            int rowCount = model.getEntryRowCount("treeentryentity");
            // 主产品
            DynamicObject mainProductRow = model.getEntryRowEntity("treeentryentity", rowIndex);
            Object mainId = mainProductRow.get("id");
            // 遍历主产品之后的行，处理其下的关联产品行
            for (int i = rowCount - 1; i > rowIndex; i--) {
                DynamicObject entryentity = model.getEntryRowEntity("treeentryentity", i);
                DynamicObject programme = (DynamicObject) model.getValue("programme", rowIndex);
                DynamicObject copmaterial = (DynamicObject) model.getValue("materielmasterid", i);
                if (entryentity.get("pid").equals(mainId) && copmaterial != null && programme != null) {
                    // 根据套餐档案，重新计算套餐基本数量
                    QFilter qFilter = new QFilter("id", "=", programme.getLong("id"));
                    qFilter.and(new QFilter("groupentity.entrymaterial", "=", copmaterial.getPkValue()));
                    DynamicObjectCollection coproductCollection = QueryServiceHelper.query("fmm_programe",
                            "groupentity.entryqtynumerator, groupentity.entryqtydenominator", qFilter.toArray());
                    if (coproductCollection != null && !coproductCollection.isEmpty()) {
                        DynamicObject mftmaterial = entryentity.getDynamicObject("material");
                        DynamicObject material = mftmaterial.getDynamicObject("masterid");
                        DynamicObject baseunitDO = entryentity.getDynamicObject("baseunit");
                        DynamicObject unitDO = entryentity.getDynamicObject("unit");
                        DynamicObject coproduct = coproductCollection.get(0);
                        BigDecimal entryQtyNumerator = coproduct.getBigDecimal("groupentity.entryqtynumerator");
                        BigDecimal entryQtyDenominator = coproduct.getBigDecimal("groupentity.entryqtydenominator");
                        BigDecimal mainBaseQty = (BigDecimal) model.getValue("baseqty", rowIndex);
                        // When either value is zero or negative, the main base qty is copied
                        // unchanged; e.g. base qty 80 with 1/4 gives 20, but 0/4 leaves 80.
                        if (entryQtyNumerator.compareTo(BigDecimal.ZERO) > 0 && entryQtyDenominator.compareTo(BigDecimal.ZERO) > 0) {
                            mainBaseQty = mainBaseQty.multiply(entryQtyNumerator).divide(entryQtyDenominator,
                                    MPDMMftGenStocksUtils.getPrecision(baseunitDO),
                                    MPDMMftGenStocksUtils.getRoundType(baseunitDO));
                        }
                        model.setValue("baseqty", mainBaseQty, i);
                        // Order-unit quantity is derived from the new base quantity and written as
                        // both qty and planqty.
                        BigDecimal mainQty = BillUnitAndQtytHelper.getDesQtyConv(material, baseunitDO, mainBaseQty, unitDO);
                        model.setValue("qty", mainQty, i);
                        if (null != entryentity) {
                            // 根据基本用量和基本计量单位，辅计量单位  来计算辅计量数量
                            AuxQtyAndUnitHelper.changeUntAndQty(entryentity, null == entryentity.getDynamicObject("material") ? null : entryentity.getDynamicObject("material").getDynamicObject("masterid"), entryentity.getDynamicObject("auxptyunit"), "baseqty", "baseunit", "auxptyqty");
                            // 辅计量数量字段刷新
                            this.getView().updateView("auxptyqty", i);
                        }
                        model.setValue("planqty", mainQty, i);
                    }
                }
            }
        }
    }

    /**
     * 加入要修改的属性值集合
     *
     * @param propChangeMap
     * @param rowIndex
     * @param propKey
     * @param propValue
     */
    private void addPropChangeValue(Map<Integer, Map<String, Object>> propChangeMap, int rowIndex, String propKey, Object propValue) {
        // Creates the row's map on first use; a second value for the same field and row replaces
        // the first.
        Map<String, Object> propMap = propChangeMap.get(rowIndex);
        if (null == propMap) {
            propMap = new HashMap<>(16);
            propChangeMap.put(rowIndex, propMap);
        }
        propMap.put(propKey, propValue);
    }

    /**
     * 修改事务类型，联动修改流程版本号显隐
     *
     * @param changeData
     */
    private void transactypePropChange(ChangeData changeData) {
        IDataModel model = this.getModel();
        Object newValue = changeData.getNewValue();
        // 流程版本号是否显示
        PropBillHelper.versionVisible(newValue, this.getView());
        // A cleared or non-object transaction type leaves this empty, which falls into the branch
        // that clears both fields.
        String stockMaterials = "";
        if (newValue instanceof DynamicObject) {
            DynamicObject transactype = (DynamicObject) newValue;
            stockMaterials = transactype.getString("stockmaterials");
        }

        // 根据事务类型，清空套餐字段、BOM字段
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        // Runs from the last row up; "A" keeps BOM and clears programme, "D" keeps programme and
        // clears BOM, anything else clears both.
        for (int i = rowCount - 1; i >= 0; i--) {
            if ("A".equals(stockMaterials)) {
                // 清空：套餐
                model.setValue("programme", null, i);
            } else if ("D".equals(stockMaterials)) {
                // 清空：BOM
                model.setValue("bomid", null, i);
            } else {
                // 清空：套餐、BOM
                model.setValue("programme", null, i);
                model.setValue("bomid", null, i);
            }
        }
    }

    /**
     * 展开BOM时间改变时，按当前套餐重新生成关联产品行
     *
     * @param changeData
     */
    private void expendBomTimeChange(ChangeData changeData) {
        IDataModel model = this.getModel();
        DynamicObject transactype = DynamicObjDataUtil.getDataModelDynamicObjectData(model, "transactiontype");
        // Only "D" transaction types use programmes; for them the row's children are rebuilt from
        // the current programme, or just deleted when it is empty.
        if (null != transactype && "D".equalsIgnoreCase(transactype.getString("stockmaterials"))) {
            int rowIndex = changeData.getRowIndex();
            this.programmePropChange(rowIndex, model.getValue("programme", rowIndex));
        }
    }

    /**
     * 实现主产品行以外，相同主行标识（pid）下关联产品符合条件信息更新
     *
     * @param rowIndex
     * @param changekey
     */
    private void autoChangeCoproduct(int rowIndex, String changekey) {
        // Same traversal as deleteRelEntryRow: main rows skipped, missing pid read as 0, children
        // matched by pid.
        long rowid = (long) this.getModel().getValue("treeentryentity.id", rowIndex);
        int rowCount = this.getModel().getEntryRowCount("treeentryentity");
        for (int i = rowCount - 1; i >= 0; i--) {
            String producttype = (String) this.getModel().getValue("producttype", i);
            if ("C".equals(producttype)) {
                // 主产品类型直接跳过
                continue;
            }
            long pid = (null == this.getModel().getValue("pid", i) ? 0
                    : (long) this.getModel().getValue("pid", i));
            // 说明该子行为当前主行的子级行
            if (rowid == pid) {
                // Only "productline" is copied from the main row to each child; any other key
                // leaves the children unchanged.
                switch (changekey) {
                    case "productline":
                        Object workcenter = this.getModel().getValue("productline", rowIndex);
                        this.getModel().setValue("productline", workcenter, i);
                        break;
                    default:
                        break;
                }
            }
        }
    }


}
