/*
 * Tests the prop_processreportbill process report through the Host harness with
 * processreport.json: the summary-row header mirror, quantity entry with activity formulas,
 * warehouse and picker rules, save checks, list filters, and the write-back that audit, unaudit,
 * save and delete make to stored prop_mftorder, prop_manftech and pom_mroorder records.
 * Host.operations() logs each operation run with its options and ids, which the options helper
 * reads. Stored records are reloaded through BusinessDataServiceHelper to see what an operation
 * wrote.
 */
package kd.mmc.prop.formplugin.processreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class ProcessReportJobsTest {
    private static final String BILL = "prop_processreportbill";

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.load("processreport.json");
    }

    private static FormView bill(long id) {
        return Host.openBill(BILL, id, Map.of());
    }

    /**
     * Renders the F7's QFilters as one string so a test compares the whole filter at once.
     */
    private static String filters(ListShowParameter f7) {
        return f7.getListFilterParameter().getQFilters().toString();
    }

    /** The option variables of the last logged run of an operation, null when none ran. */
    private static Map<?, ?> options(String operation) {
        Map<String, Object> found = null;
        // found is overwritten on each match, so the last matching run wins when an operation ran
        // more than once.
        for (Map<String, Object> run : Host.operations()) {
            found = operation.equals(run.get("operation")) ? run : found;
        }
        return found == null ? null : (Map<?, ?>) found.get("options");
    }

    /** A stored entry row, by its entity, record id, entry and row index. */
    private static DynamicObject stored(String entity, long id, String entry, int row) {
        // loadSingle reads the saved record, so this sees what an operation wrote rather than the
        // open form's model.
        return BusinessDataServiceHelper.loadSingle(id, entity).getDynamicObjectCollection(entry).get(row);
    }

    private static List<Long> ids(List<DynamicObject> bills) {
        return bills.stream().map(b -> b.getLong("id")).collect(Collectors.toList());
    }

    @Test
    void summaryRowMirror() {
        FormView view = bill(101L);
        IDataModel model = view.getModel();
        // On open the header mirror shows summary row 0.
        assertEquals("MO-1", model.getValue("entrymanufacturenun"));
        // Clicking row 1 switches the mirror to MO-2 with remark second.
        view.clickRow("sumentry", 1);
        assertEquals(List.of("MO-2", "second"), List.of(model.getValue("entrymanufacturenun"), model.getValue("entryremark")));
        // previousentry and nextentry move the mirror one row back and forward, and each header
        // copy, entrymanufacturenun1 here, follows the current row.
        view.operate("previousentry");
        assertEquals("first", model.getValue("entryremark"));
        view.operate("nextentry");
        assertEquals("MO-2", model.getValue("entrymanufacturenun1"));
        // A header edit goes into the current row only: row 1's remarks becomes late while row 0
        // keeps first.
        view.setValue("entryremark", "late");
        assertEquals(List.of("first", "late"), List.of(model.getValue("remarks", 0), model.getValue("remarks", 1)));
    }

    /** The type and remark are editable only for billstatus A; every header copy writes its entry field. */
    @Test
    void summaryRowMirrorRules() {
        // Bill 103 keeps its remark and type header fields disabled.
        FormView audited = bill(103L);
        assertFalse(audited.isEnabled("entryremark", -1));
        assertFalse(audited.isEnabled("entryreporttype", -1));
        FormView view = bill(101L);
        // With no row clicked, entrymanufacturenun2 writes to manufacturenun of row 0.
        view.setValue("entrymanufacturenun2", "MO-9");
        assertEquals("MO-9", view.getModel().getValue("manufacturenun", 0));
    }

    /** A formula reading a quantity not yet entered counts it as 0, without a tip. */
    @Test
    void quantityEntry() {
        FormView view = bill(101L);
        IDataModel model = view.getModel();
        // Each of the eight quantities is set to 1.24 on row 0, and both its base quantity, named
        // by replacing qty with baseqty (completqty to completbaseqty), and the header copy
        // prefixed entry read 15.
        for (String qty : List.of("completqty", "qualifyqty", "receiveqty", "workwasteqty", "scrapqty", "junkqty", "repairqty", "checkreworkqty")) {
            view.setValue(qty, new BigDecimal("1.24"), 0);
            String base = qty.replace("qty", "baseqty");
            assertEquals("15", String.valueOf(model.getValue(base, 0)), base);
            assertEquals("15", String.valueOf(model.getValue("entry" + base)), base);
        }
        // After all eight are set, activity rows 0 and 1 read 2.48 and 2.24 from their formulas,
        // with no tip.
        DynamicObjectCollection activities = model.getEntryEntity("repsubentryentity");
        assertEquals("2.48", activities.get(0).getString("repactualqty"));
        assertEquals("2.24", activities.get(1).getString("repactualqty"));
        assertEquals(List.of(), view.notifications());
    }

    /** A row without operation keeps the quantity as base; the tip names the activity row whose formula fails. */
    @Test
    void quantityEntryRules() {
        FormView view = bill(101L);
        view.clickRow("sumentry", 1);
        // Row 1 has no operation, so 5 is kept as its base quantity; activity row 0 evaluates to 6
        // and the one tip names the second activity row as failing.
        view.setValue("completqty", new BigDecimal("5"), 1);
        assertEquals("5", String.valueOf(view.getModel().getValue("completbaseqty", 1)));
        assertEquals("6", view.getModel().getEntryEntity("repsubentryentity").get(0).getString("repactualqty"));
        assertEquals(List.of("活动第2行活动公式执行失败,请检查公式语法是否正确。"), view.notifications());
    }

    @Test
    void warehouseAndPosition() {
        FormView view = bill(101L);
        // Warehouse 802 disables and clears position3; warehouse 801 enables it again.
        view.setValue("warehouse3", 802L, 0);
        assertFalse(view.isEnabled("position3", 0));
        assertNull(view.getModel().getValue("position3", 0));
        view.setValue("warehouse3", 801L, 0);
        assertTrue(view.isEnabled("position3", 0));
    }

    /** A first inbound org keeps the warehouse, another org clears it. */
    @Test
    void warehouseAndPositionRules() {
        FormView view = bill(101L);
        IDataModel model = view.getModel();
        // Org 14 on row 1 keeps warehouse 802, while org 15 on row 0 clears the warehouse.
        view.setValue("inwarehouseorg3", 14L, 1);
        assertEquals(802L, model.getValue("warehouse3_id", 1));
        view.setValue("inwarehouseorg3", 15L, 0);
        assertNull(model.getValue("warehouse3", 0));
    }

    @Test
    void pickerFilters() {
        FormView view = bill(101L);
        // Each picker is limited to an id list: consigner 16 with its caption, inbound orgs 13 and
        // 14, warehouses 801 and 802, positions 821 and 822, and quality org 17.
        ListShowParameter consigner = view.f7("inwarconsigner3", 0);
        assertEquals("[id in [16]]", filters(consigner));
        assertEquals("核算组织", consigner.getCaption());
        assertEquals("[id in [13, 14]]", filters(view.f7("inwarehouseorg2", 0)));
        assertEquals("[id in [801, 802]]", filters(view.f7("warehouse3", 0)));
        assertEquals("[id in [821, 822]]", filters(view.f7("position3", 0)));
        assertEquals("[id in [17]]", filters(view.f7("qualityorg", 0)));
    }

    /** Warehouse without inbound org and position without locations cancel with a tip; an org without warehouses gives id 0. */
    @Test
    void pickerFilterRules() {
        FormView view = bill(101L);
        // Row 1 has no inbound org and no usable position, so both F7s return null with one tip
        // each, in that order.
        assertNull(view.f7("warehouse3", 1));
        assertNull(view.f7("position3", 1));
        assertEquals(List.of("请先录入入库组织。", "仓库为空或此仓库没有启用仓位"), view.notifications());
        // Org 15 has no warehouse, so the warehouse filter becomes id = 0.
        view.setValue("inwarehouseorg3", 15L, 1);
        assertEquals("[id = 0]", filters(view.f7("warehouse3", 1)));
    }

    @Test
    void saveNamesRowsWithoutBatch() {
        FormView view = bill(101L);
        // batchno3 of row 1 is disabled until summary row 1 is clicked.
        assertFalse(view.isEnabled("batchno3", 1));
        // Save fails and gives one notification per summary row whose completion row lacks a batch
        // number.
        assertFalse(view.operate("save"));
        assertEquals(List.of("PR-101： 请填写汇总第1行, 完工入库第1行: 批号。", "PR-101： 请填写汇总第2行, 完工入库第2行: 批号。"),
                view.notifications());
        view.clickRow("sumentry", 1);
        assertTrue(view.isEnabled("batchno3", 1));
    }

    @Test
    void auditPassesOption() {
        // Audit from the bill passes processreportaudit as true.
        bill(102L).operate("audit");
        assertEquals("true", options("audit").get("processreportaudit"));
        // The log is cleared so the next lookups see only the list run.
        Host.operations().clear();
        FormView list = Host.openList(BILL, Map.of());
        list.selectListRows(new ListSelectedRow(104L, null, "PR-104"));
        // The list audit passes the same option and runs on just the selected id 104.
        list.operate("audit");
        assertEquals("true", options("audit").get("processreportaudit"));
        assertEquals(List.of(104L), Host.operations().stream().filter(r -> "audit".equals(r.get("operation")))
                .findFirst().get().get("ids"));
    }

    @Test
    void deleteEntryUserRecomputesHours() {
        FormView view = bill(101L);
        // Deleting row 2 of childreportentity leaves two rows and recomputes actchours and
        // actihours: 90 and 30 at index 0, 5400 and 1800 at index 1.
        view.selectRows("childreportentity", 2);
        view.operate("deleteentryuser");
        IDataModel model = view.getModel();
        assertEquals(2, model.getEntryRowCount("childreportentity"));
        assertEquals(List.of("90.0", "30.0"), List.of(model.getValue("actchours", 0).toString(), model.getValue("actihours", 0).toString()));
        assertEquals(List.of("5400.0", "1800.0"), List.of(model.getValue("actchours", 1).toString(), model.getValue("actihours", 1).toString()));
    }

    @Test
    void serialNumberButtons() {
        FormView view = bill(101L);
        // With summary row 1 current, each of the three serial-number items opens a modal form of
        // the same key with bill id 101 and the current entry id 112, in click order.
        view.clickRow("sumentry", 1);
        List<String> keys = List.of("checksnnumber", "entersnnumber", "importsnnumber");
        keys.forEach(key -> view.clickItem("advcontoolbarap", key));
        assertEquals(3, view.children().size());
        for (int i = 0; i < 3; i++) {
            FormShowParameter shown = view.children().get(i).getFormShowParameter();
            assertEquals(keys.get(i), shown.getFormId());
            assertEquals(ShowType.Modal, shown.getOpenStyle().getShowType());
            assertEquals(List.of(101L, 112L), List.of(shown.getCustomParam("billid"), shown.getCustomParam("entryid")));
        }
    }

    @Test
    void listFilters() {
        // A billtype of sfcreport adds a srctype filter, and the list shows bills 101 and 103.
        FormView list = Host.openList(BILL, Map.of("billtype", "sfcreport"));
        assertEquals("[srctype = ]", list.listFilters().toString());
        assertEquals(List.of(101L, 103L), ids(list.listBills()));
    }

    /** isopm keeps machining types 1002/1003; only an sfc_mroprocessreport list hands on its bill type. */
    @Test
    void listRules() {
        // isopm adds a filter on the summary rows' operation machining type, and the list shows
        // 101 and 102.
        FormView opm = Host.openList(BILL, Map.of("isopm", "true"));
        assertEquals("[sumentry.oprentry.machiningtype in [1003, 1002]]", opm.listFilters().toString());
        assertEquals(List.of(101L, 102L), ids(opm.listBills()));
        // The list's billtype reaches an opened bill only when billFormId is sfc_mroprocessreport;
        // with the report's own form id it stays null.
        FormView mro = Host.openList(BILL, Map.of("billFormId", "sfc_mroprocessreport", "billtype", "mrotype"));
        assertEquals("mrotype", ((BillShowParameter) mro.openBill(101L).getFormShowParameter()).getBillTypeId());
        FormView other = Host.openList(BILL, Map.of("billFormId", BILL, "billtype", "mrotype"));
        assertNull(((BillShowParameter) other.openBill(101L).getFormShowParameter()).getBillTypeId());
    }

    @Test
    void writeBackOnAudit() {
        // Auditing bill 101 writes order 601's main row (qualified 2.00, report 2.50, mtlcost
        // 0.50, unreport 7.50) and by-product row (3, 3, 1).
        bill(101L).operate("audit");
        DynamicObject main = stored("prop_mftorder", 601L, "treeentryentity", 0);
        assertEquals(List.of("2.00", "2.50", "0.50", "7.50"), List.of(main.getString("qualifiedqty"), main.getString("reportqty"),
                main.getString("mtlcostqty"), main.getString("unreportqty")));
        DynamicObject byProduct = stored("prop_mftorder", 601L, "treeentryentity", 1);
        assertEquals(List.of("3", "3", "1"), List.of(byProduct.getString("qualifiedqty"), byProduct.getString("reportqty"),
                byProduct.getString("unreportqty")));
        // Entry 501 is both started and finished, each through a donothing run whose operateOption
        // holds the ids.
        assertEquals("[501]", options("donothing_start").get("operateOption"));
        assertEquals("[501]", options("donothing_finish").get("operateOption"));
        // Routing 401's entry 0 gets its actual begin and finish times, and pom_mroorder 1001's
        // actualhours reads 7.
        DynamicObject opr = stored("prop_manftech", 401L, "oprentryentity", 0);
        assertEquals(DynamicObject.toDate("2024-05-01 08:00:00"), opr.getDate("opractualbegintime"));
        assertEquals(DynamicObject.toDate("2024-05-01 12:00:00"), opr.getDate("opractualfinishtime"));
        assertEquals("7", stored("pom_mroorder", 1001L, "treeentryentity", 0).getString("actualhours"));
    }

    /** 10070 below floorqty only starts (start time only); 10080 finishes whatever the quantities. */
    @Test
    void writeBackStatusRules() {
        // Bill 102 starts 502 and 505 and finishes 503 and 505 in the same audit.
        bill(102L).operate("audit");
        assertEquals("[502,505]", options("donothing_start").get("operateOption"));
        assertEquals("[503,505]", options("donothing_finish").get("operateOption"));
        // Entry index 1 gets only a begin time, while entry index 2 gets a finish time.
        DynamicObject started = stored("prop_manftech", 401L, "oprentryentity", 1);
        assertEquals(DynamicObject.toDate("2024-05-02 08:00:00"), started.getDate("opractualbegintime"));
        assertNull(started.getDate("opractualfinishtime"));
        assertEquals(DynamicObject.toDate("2024-05-02"), stored("prop_manftech", 401L, "oprentryentity", 2).getDate("opractualfinishtime"));
    }

    /** Unaudit takes quantities and hours back and reopens a finished entry below floorqty; a charge-off audit acts as unaudit. */
    @Test
    void writeBackReversals() {
        // Unaudit after audit returns reportqty to 0.00 and actualhours to 5 and runs no unstart.
        FormView view = bill(101L);
        view.operate("audit");
        view.operate("unaudit");
        assertEquals("0.00", stored("prop_mftorder", 601L, "treeentryentity", 0).getString("reportqty"));
        assertEquals("5", stored("pom_mroorder", 1001L, "treeentryentity", 0).getString("actualhours"));
        assertNull(options("donothing_unstart"));
        // Unauditing bill 103 unstarts 504.
        bill(103L).operate("unaudit");
        assertEquals("[504]", options("donothing_unstart").get("operateOption"));
        // The log is cleared so the lookups after it see only bill 104's runs.
        Host.operations().clear();
        // Auditing bill 104 also unstarts 504 and lowers actualhours from 5 to 3.
        bill(104L).operate("audit");
        assertEquals("[504]", options("donothing_unstart").get("operateOption"));
        assertEquals("3", stored("pom_mroorder", 1001L, "treeentryentity", 0).getString("actualhours"));
    }

    /** Save and delete set the main product's rptqty from the operation; the by-product's rptqty goes up and back. */
    @Test
    void writeBackOnSaveAndDelete() {
        FormView view = bill(101L);
        // Batch numbers are filled on both summary rows so that save passes its batch check.
        view.setValue("batchno3", "B2", 0);
        view.clickRow("sumentry", 1);
        view.setValue("batchno3", "B3", 1);
        assertTrue(view.operate("save"));
        // Save sets order row 0's rptqty to 1.50 and row 1's to 3.
        assertEquals("1.50", stored("prop_mftorder", 601L, "treeentryentity", 0).getString("rptqty"));
        assertEquals("3", stored("prop_mftorder", 601L, "treeentryentity", 1).getString("rptqty"));
        // Delete puts row 1's rptqty back to 0 and removes bill 101 from storage.
        view.operate("delete");
        assertEquals("0", stored("prop_mftorder", 601L, "treeentryentity", 1).getString("rptqty"));
        assertNull(BusinessDataServiceHelper.loadSingle(101L, BILL));
    }
}
