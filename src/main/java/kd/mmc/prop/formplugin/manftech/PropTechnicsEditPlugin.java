/*
 * Extends the technics template edit form for process production by tying the display grid
 * oprentryentity1 to stored operation rows through each row's row4 index. The isstage4 flag shows
 * or hides the plan, report and detail tabs and enables parent-process selection. Clicking
 * parentprocessno4 collects the non-stage operations and passes them to the prop_oprnoselect
 * modal, and closedCallBack writes the chosen number back to both the display row and the stored
 * row. F7 lookups for programme and oproperation4 are narrowed by material and by the product
 * line's step sequences, and imports are refused unless the bill is an initialization bill.
 */
package kd.mmc.prop.formplugin.manftech;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.formplugin.manufacturemodel.TechnicsTplEditPlugin;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Description 工艺路线
 */
public class PropTechnicsEditPlugin extends TechnicsTplEditPlugin implements RowClickEventListener {
    /**
     * Supply the order form id, its localized display name and the stock form id used by the
     * inherited template; the list plugin returns the same three values.
     */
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

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setSkipNoField(true);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        super.entryRowClick(evt);
        EntryGrid entryGrid = (EntryGrid) evt.getSource();
        // Only rows of oprentryentity1 matter; a row whose isstage4 is null leaves the tabs as
        // they are.
        if (StringUtils.equals("oprentryentity1", entryGrid.getKey())) {
            int row = evt.getRow();
            if (this.getModel().getValue("isstage4", row) != null) {
                boolean isstage = (boolean) this.getModel().getValue("isstage4", row);
                setTabVisible(isstage);
            }
        }
    }

    @Override
    protected void showData(int selectRow) {
        // After the parent shows the selected row, the tabs are re-synced to that row's isstage4
        // so they match without a click.
        super.showData(selectRow);
        if (this.getModel().getValue("isstage4", selectRow) != null) {
            boolean isstage = (boolean) this.getModel().getValue("isstage4", selectRow);
            setTabVisible(isstage);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        super.propertyChanged(e);
        Object isinitbill = this.getModel().getValue("isinitbill");
        // On an initialization bill every changed property is first passed to
        // initBillPropertyChanged, then the isstage4 case runs as for any bill.
        if (isinitbill != null && Boolean.parseBoolean(isinitbill.toString())) {
            this.initBillPropertyChanged(e);
        }

        String propertyName = e.getProperty().getName();
        ChangeData[] changeArr = e.getChangeSet();
        switch (propertyName) {
            case "isstage4":
                this.isstageChange(changeArr);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        // The action id must match the CloseCallBack registered in showOprnoselect. A selector
        // closed without data (cancel) leaves the row's parent number as it is.
        if (StringUtils.equals(key, "oprnoselect") && closedCallBackEvent.getReturnData() != null) {
            Object returnValue = closedCallBackEvent.getReturnData();
            // The return value goes to the row that was current when the selector opened: the
            // display field on that row, the stored field on the row that its row4 names.
            int row = this.getModel().getEntryCurrentRowIndex("oprentryentity1");
            this.getModel().setValue("parentprocessno4", returnValue, row);
            this.getModel().setValue("parentprocessno", returnValue, (int) this.getModel().getValue("row4", row));
		}
	}

    /**
     * @Description 当前工序是否为阶段组委托标识改变
     * @param changeArr
     * @return void
     */
    private void isstageChange(ChangeData[] changeArr) {
        for (int i = 0; i < changeArr.length; i++) {
            ChangeData changedata = changeArr[i];
            // row4 on the display row gives the index of the stored row; -1 means no stored row
            // and ends the loop, so later changes in the same set are not applied.
            int row = (int) this.getModel().getValue("row4", changedata.getRowIndex());
            if (row == -1)
                break;
            this.getModel().setValue("isstage", changedata.getNewValue(), row);
            // A null new value is copied to isstage but leaves the tabs, buttons and parent number
            // untouched.
            if (changedata.getNewValue() != null) {
                boolean isstage = Boolean.parseBoolean(changedata.getNewValue() + "");
                setTabVisible(isstage);
                // Turning the flag on lets the user pick a parent process on this row and use the
                // toolbar items. Turning it off also deletes the actsubentryentity rows and clears
                // the parent number on both the display row and the stored row, so no stage data
                // stays behind.
                if (isstage) {
                    this.getView().setEnable(true, changedata.getRowIndex(), new String[] { "parentprocessno4" });
                    this.getView().setEnable(true, new String[] { "baritemap", "baritemap1", "baritemap2",
                            "baritemap9", "baritemap10" });
                } else {
                    this.getView().setEnable(false, changedata.getRowIndex(), new String[] { "parentprocessno4" });
                    this.getView().setEnable(false, new String[] { "baritemap", "baritemap1", "baritemap2",
                            "baritemap9", "baritemap10" });
                    this.getModel().deleteEntryData("actsubentryentity");
                    this.getModel().setValue("parentprocessno4", null, changedata.getRowIndex());
                    this.getModel().setValue("parentprocessno", null, row);
                }
            }
        }
    }

    /**
     * @Description 计划、报工明细界面是否可见
     * @param isstage
     * @return void
     */
    private void setTabVisible(boolean isstage) {
        // The three tabs share one flag: all are shown for a stage operation and all are hidden
        // otherwise.
        this.getView().setVisible(isstage, new String[] { "planpage", "reportpage", "detailpage" });
    }

    @Override
    public void registerListener(EventObject e) {
        // The listeners registered here route F7 opening to beforeF7Select, clicks on the
        // parentprocessno4 text to click, and row clicks to entryRowClick.
        super.registerListener(e);
        BasedataEdit programme = this.getView().getControl("programme");
        programme.addBeforeF7SelectListener(this);
        BasedataEdit oproperation = this.getView().getControl("oproperation4");
        oproperation.addBeforeF7SelectListener(this);
        TextEdit text = this.getView().getControl("parentprocessno4");
        text.addClickListener(this);
		EntryGrid entryGrid = this.getView().getControl("oprentryentity1");
		entryGrid.addRowClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		if (StringUtils.equals(key, "parentprocessno4")) {
			showOprnoselect();
		}
	}

	private void showOprnoselect()
	{
		List<Map<String, String>> oprnoMaps=new ArrayList<>();
		DynamicObjectCollection oprentryentity = this.getModel().getEntryEntity("oprentryentity1");
		// Candidates are rows that are not stage operations and have a process number. For
		// example, of three rows, one with isstage4 set and one with a blank oprno4, only the
		// third is offered.
		for (DynamicObject oprentry : oprentryentity) {
			if(!oprentry.getBoolean("isstage4")&& StringUtils.isNotEmpty(oprentry.getString("oprno4"))) {
				// These keys must match the keys read by OprNoSelectPlugin.showData.
				Map<String, String> oprnoMap=new HashMap<>(4);
				oprnoMap.put("oprno4", oprentry.getString("oprno4"));
				oprnoMap.put("oproperation4",oprentry.getString("oproperation4.number") );
				oprnoMap.put("oproperationname4",oprentry.getString("oproperation4.name") );
				oprnoMap.put("oprdescription4",oprentry.getString("oprdescription4") );
				oprnoMaps.add(oprnoMap);
			}
		}
		if(oprnoMaps.isEmpty()){
			this.getView().showTipNotification(
					ResManager.loadKDString("没有可选择的工序", "PropTechnicsEditPlugin_1", "mmc-prop-formplugin",
							new Object[0]));
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("prop_oprnoselect");
		// The list travels Base64-encoded under oprnoMaps, the key that OprNoSelectPlugin decodes
		// in afterBindData; the action id oprnoselect is what closedCallBack checks.
		parameter.setCustomParam("oprnoMaps", SerializationUtils.serializeToBase64(oprnoMaps));
		parameter.setCloseCallBack(new CloseCallBack(this, "oprnoselect"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(parameter);
	}

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
        Control con = (Control) evt.getSource();
        String source = con.getKey();
        // Dispatch is by control key; other F7 fields get no extra filter here.
        switch (source) {
            case "programme":
                programmeBeforeF7(evt);
                break;
            case "oproperation4":
                this.oproperationBeforeF7(evt);
                break;
            default:
                break;
        }
    }

    private void oproperationBeforeF7(BeforeF7SelectEvent evt) {
        // The product line id is read as a Long and compared with 0; an id of 0 skips the query
        // and leaves the set empty.
        Long productlineid = (Long) this.getModel().getValue("productline_id");
        Set<Long> stepsequenceIds = new HashSet<>();
        if (productlineid != 0) {
            // Collects the step sequence ids listed in the product line's operation entries; the
            // set removes duplicates when one sequence appears in several entries.
            DataSet dataset = QueryServiceHelper.queryDataSet("query_fmm_productline_opera",
                    "fmm_productline_opera", "proseq_entryentity.step_sequence_num stepsequencenum",
                    new QFilter("product_line.id", "=", productlineid).toArray(), null);
            try {
                for (Row row : dataset) {
                    stepsequenceIds.add(row.getLong("stepsequencenum"));
                }
            } finally {
                if (dataset != null) {
                    dataset.close();
                }
            }
        }
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        // The operation lookup is limited to ids in the collected set, and this filter is added to
        // any filters already present.
        listShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", stepsequenceIds));
    }

    /**
     * @Description 方案按当前物料过滤
     * @param evt
     * @return void
     */
    private void programmeBeforeF7(BeforeF7SelectEvent evt) {
        Object masterObj = this.getModel().getValue("material");
        // Without a material, the filter compares material with -1L.
        Object masterPkValue = null == masterObj ? -1L : ((DynamicObject) masterObj).getPkValue();
        ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
        QFilter qfilter = new QFilter("material", "=", masterPkValue);
        listShowParameter.getListFilterParameter().getQFilters().add(qfilter);
    }

    /**
     * @Description 初始化引入时工序下任务量改变
     * @param e
     * @return void
     */
    private void initBillPropertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            // A change to any of these eight quantity fields triggers calculateQty.
            case "oprtotalinqty1":
            case "oprtotaloutqty1":
            case "oprtotalqualifiedqty1":
            case "oprtotalreceiveqty1":
            case "oprtotalwasteqty1":
            case "oprtotalmaterialqty1":
            case "oprtotalreworkqty1":
            case "oprrepairedqty1":

                this.calculateQty();
                break;
            default:
                break;
        }
    }

    private void calculateQty() {

    }

    @Override
    public void afterImportData(ImportDataEventArgs e) {
        super.afterImportData(e);

        IDataModel model = getModel();
        StringBuilder err = new StringBuilder();
        DynamicObject dataEntity = model.getDataEntity();
        boolean isinitbill = dataEntity.getBoolean("isinitbill");
        // Import is only allowed into an initialization bill; otherwise it is cancelled with one
        // message attached at index 0, 0.
        if (!isinitbill) {
            err.append(ResManager.loadKDString("系统中单据为非初始化单据，不允许引入", "OMTechnicsEditPlugin_1",
                    "mmc-om-formplugin", new Object[0]));
            e.setCancel(true);
            List<String> errors = new ArrayList<String>(2);
            errors.add(err.toString());
            e.setCancelMessages(0, 0, errors);
            return;
        }
    }
}
