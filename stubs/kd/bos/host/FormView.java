// Part of the stand-in host: an open form or list, its plug-ins, and what a user does on it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.FinishWriteBackEventArgs;
import kd.bos.entity.botp.plugin.args.PreparePropertysEventArgs;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A bill, form or list view. The public methods past the view interface are what a user does
 * (set a value, select or click rows, click controls and toolbar items, open an F7, run an
 * operation, import, add a row, open a bill from a list) and what a run reads back (messages,
 * notifications, shown forms, enabled and visible states, list filters).
 */
public final class FormView implements IBillView {
    private final FormMeta meta;
    private final FormShowParameter parameter;
    private final boolean list;
    private final FormView opener;
    private DataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> children = new ArrayList<>();
    private final List<QFilter> listFilters = new ArrayList<>();
    private Object returnData;
    private boolean closed;

    private FormView(FormMeta meta, FormShowParameter parameter, boolean list, FormView opener) {
        this.meta = meta;
        this.parameter = parameter;
        this.list = list;
        this.opener = opener;
    }

    static FormView open(FormShowParameter parameter, FormView opener) {
        boolean list = parameter instanceof ListShowParameter;
        String formId = list ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
        FormView view = new FormView(FormMeta.get(formId), parameter, list, opener);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? new DynamicObject(new DynamicObjectType(formId)) : BusinessDataServiceHelper.loadSingle(pk, formId);
        view.model = new DataModel(view.meta, data, view);
        view.meta.kinds.forEach((key, kind) -> view.controls.put(key, FormMeta.isReference(kind) ? new BasedataEdit(key) : new TextEdit(key)));
        view.meta.parentOf.keySet().forEach(entry -> view.controls.put(entry, view.meta.isTree(entry) ? new TreeEntryGrid(entry) : new EntryGrid(entry)));
        Map<String, Object> others = view.meta.json.getJSONObject("controls") == null ? Map.of() : view.meta.json.getJSONObject("controls");
        others.forEach((key, kind) -> view.controls.put(key, "tab".equals(kind) ? new Tab(key) : new Control(key)));
        if (list) {
            view.controls.put("billlistap", new BillList("billlistap"));
            view.controls.put("toolbarap", new Control("toolbarap"));
        }
        for (String type : view.meta.plugins(list ? "listPlugins" : "plugins")) {
            AbstractFormPlugin plugin = (AbstractFormPlugin) instance(type);
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        EventObject event = new EventObject(view);
        view.plugins.forEach(AbstractFormPlugin::initialize);
        view.plugins.forEach(p -> p.registerListener(event));
        if (list) {
            SetFilterEvent filter = new SetFilterEvent();
            view.plugins.forEach(p -> ((AbstractListPlugin) p).setFilter(filter));
            view.listFilters.addAll(((ListShowParameter) parameter).getListFilterParameter().getQFilters());
            view.listFilters.addAll(filter.getBasedataCoreQFilters());
            return view;
        }
        if (pk == null) {
            view.plugins.forEach(p -> p.afterCreateNewData(event));
        }
        view.plugins.forEach(p -> p.afterBindData(event));
        return view;
    }

    private static Object instance(String type) {
        try {
            return Class.forName(type).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(type, e);
        }
    }

    void fireChanged(String key, int row, Object oldValue, Object newValue) {
        PropertyChangedArgs args = new PropertyChangedArgs(() -> key, new ChangeData[] { new ChangeData(row, oldValue, newValue) });
        plugins.forEach(p -> p.propertyChanged(args));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public Map<String, String> getPageCache() {
        return pageCache;
    }

    /** A form opens as a child view; its close() calls the opener's close call-back. */
    @Override
    public void showForm(FormShowParameter shown) {
        children.add(open(shown, this));
    }

    /**
     * Only keeps the text for messages(). The platform shows the message to the user in a dialog.
     */
    @Override
    public void showMessage(String message) {
        messages.add(message);
    }

    @Override
    public void showMessage(String message, String detail, Object type) {
        messages.add(detail == null ? message : message + "\n" + detail);
    }

    /**
     * Tip and error notifications go into the same list here, so a run cannot tell them apart. The
     * platform shows them to the user as differently styled notices.
     */
    @Override
    public void showTipNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notifications.add(message);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    /**
     * The three updateView overloads do nothing in this stub, as there is no client page to
     * refresh. In the platform they push the model's current values to the page.
     */
    @Override
    public void updateView() {
    }

    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /**
     * A cancel that a plug-in sets on the before-closed event is not read here, so the view always
     * ends closed and the call-back still runs. The platform keeps the form open when the close is
     * cancelled.
     */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(event));
        closed = true;
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (opener != null && callBack != null) {
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(this, callBack.getActionId(), returnData));
        }
    }

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    public void selectRows(String grid, int... rows) {
        ((AbstractGrid) controls.get(grid)).setSelectRows(rows);
    }

    /** Selects the row, makes it the entry's current row, then raises entryRowClick. */
    public void clickRow(String grid, int row) {
        selectRows(grid, row);
        model.setEntryCurrentRowIndex(grid, row);
        RowClickEvent event = new RowClickEvent(controls.get(grid), row);
        listeners(grid, RowClickEventListener.class).forEach(l -> l.entryRowClick(event));
    }

    public void click(String key) {
        EventObject event = new EventObject(controls.get(key));
        listeners(key, ClickListener.class).forEach(l -> l.click(event));
    }

    /** The listeners of a kind on a control, as they stand before the event runs. */
    private <T> List<T> listeners(String key, Class<T> type) {
        List<T> found = new ArrayList<>();
        controls.get(key).getListeners().stream().filter(type::isInstance).forEach(l -> found.add(type.cast(l)));
        return found;
    }

    /** A list raises itemClick on its plug-ins, a form on the plug-ins listening to the toolbar. */
    public void clickItem(String toolbar, String item) {
        Control control = controls.get(toolbar);
        ItemClickEvent event = new ItemClickEvent(control, item);
        List<Object> targets = list ? new ArrayList<>(plugins) : new ArrayList<>(control.getListeners());
        targets.stream().filter(l -> l instanceof AbstractFormPlugin).forEach(l -> ((AbstractFormPlugin) l).itemClick(event));
    }

    /** Opens a reference field's F7 on a row; gives the list parameter, or null when cancelled. */
    public ListShowParameter f7(String key, int row) {
        String entry = meta.entryOf.get(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        ListShowParameter f7 = new ListShowParameter();
        f7.setBillFormId(meta.kind(key));
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(controls.get(key), row, f7);
        listeners(key, BeforeF7SelectListener.class).forEach(l -> l.beforeF7Select(event));
        return event.isCancel() ? null : f7;
    }

    /** Runs an operation; false when a plug-in cancels it. */
    public boolean operate(String key) {
        FormOperate operate = new FormOperate(key);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return false;
        }
        List<Object> ids = new ArrayList<>();
        if (list) {
            for (ListSelectedRow row : ((BillList) controls.get("billlistap")).getSelectedRows()) {
                ids.add(row.getPrimaryKeyValue());
                hostPart(key, BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), meta.id));
            }
        } else {
            hostPart(key, model.getDataEntity());
            ids.add(model.getDataEntity().getPkValue());
        }
        Host.log(key, meta.id, ids.toArray(), operate.getOption());
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, key);
        plugins.forEach(p -> p.afterDoOperation(after));
        return true;
    }

    private void hostPart(String key, DynamicObject bill) {
        String summary = meta.json.getString("summaryEntry");
        switch (key) {
            case "audit":
            case "unaudit":
                bill.set("billstatus", "audit".equals(key) ? "C" : "A");
            case "save":
                Host.store(meta.id, bill);
                writeBack(key, bill.getPkValue());
                break;
            case "delete":
                writeBack(key, bill.getPkValue());
                Host.remove(meta.id, bill.getPkValue());
                break;
            case "previousentry":
            case "nextentry":
                int[] selected = ((EntryGrid) controls.get(summary)).getSelectRows();
                int row = selected.length == 0 ? 0 : selected[0] + ("nextentry".equals(key) ? 1 : -1);
                row = Math.max(0, Math.min(row, model.getEntryRowCount(summary) - 1));
                selectRows(summary, row);
                model.setEntryCurrentRowIndex(summary, row);
                break;
            case "deleteentryuser":
                int[] rows = ((EntryGrid) controls.get("childreportentity")).getSelectRows();
                for (int i = rows.length - 1; i >= 0; i--) {
                    model.deleteEntryRow("childreportentity", rows[i]);
                }
                selectRows("childreportentity");
                break;
            default:
                break;
        }
    }

    private void writeBack(String opType, Object billId) {
        for (String type : meta.plugins("writeBackPlugins")) {
            AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) instance(type);
            plugin.setContext(null, opType, null);
            plugin.preparePropertys(new PreparePropertysEventArgs());
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, meta.id);
            BFRowId rowId = new BFRowId(bill.getLong("id"));
            for (DynamicObject row : bill.getDynamicObjectCollection(meta.json.getString("summaryEntry"))) {
                plugin.afterCommitAmount(new AfterCommitAmountEventArgs("delete".equals(opType) ? null : row, rowId));
            }
            plugin.beforeSaveSourceBill(new BeforeSaveSourceBillEventArgs());
            plugin.afterSaveSourceBill(new AfterSaveSourceBillEventArgs());
            plugin.finishWriteBack(new FinishWriteBackEventArgs());
        }
    }

    /** The cancel messages of an import; empty when the import went through. */
    public List<String> importData() {
        ImportDataEventArgs event = new ImportDataEventArgs();
        plugins.forEach(p -> p.afterImportData(event));
        return event.isCancel() ? event.getCancelMessages() : List.of();
    }

    public int addRow(String entry) {
        int row = model.createNewEntryRow(entry);
        AfterAddRowEventArgs event = new AfterAddRowEventArgs(() -> entry);
        plugins.forEach(p -> p.afterAddRow(event));
        return row;
    }

    public void selectListRows(ListSelectedRow... rows) {
        BillList billList = getControl("billlistap");
        billList.getSelectedRows().clear();
        billList.getSelectedRows().addAll(List.of(rows));
    }

    /** Opens a bill from the list: beforeShowBill on the list plug-ins, then the bill as a child view. */
    public FormView openBill(Object pk) {
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(meta.id);
        bill.setPkId(pk);
        plugins.forEach(p -> ((AbstractListPlugin) p).beforeShowBill(new BeforeShowBillFormEvent(bill)));
        showForm(bill);
        return children.get(children.size() - 1);
    }

    /** The stored bills that the list's filters let through. */
    public List<DynamicObject> listBills() {
        return Host.find(meta.id, listFilters.toArray(new QFilter[0]));
    }

    public List<QFilter> listFilters() {
        return listFilters;
    }

    public List<String> messages() {
        return messages;
    }

    public List<String> notifications() {
        return notifications;
    }

    public List<FormView> children() {
        return children;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Enabled state of a control (row -1) or of a field on a row; true until a plug-in sets it. */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(row < 0 ? key : key + "#" + row, true);
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }
}
