package kd.mmc.prop.formplugin.mftorder;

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

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;

class MftOrderJobsTest {
    private static final String TREE = "treeentryentity";

    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.load("mftorder.json");
    }

    private static FormView bill(long pk) {
        return Host.openBill("prop_mftorder", pk, Map.of());
    }

    private static List<DynamicObject> rows(FormView view) {
        return view.getModel().getEntryEntity(TREE);
    }

    private static DynamicObject rowOf(FormView view, long masterId) {
        return rows(view).stream().filter(r -> r.getLong("materielmasterid") == masterId).findFirst().orElseThrow();
    }

    private static void assertQty(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " vs " + actual);
    }

    private static List<Object> pushedEntries(FormView push) {
        JSONObject param = JSON.parseObject((String) push.getFormShowParameter().getCustomParam("opparam"));
        return param.getJSONArray("selectedRows").stream()
                .map(r -> ((JSONObject) r).getLong("entryPrimaryKeyValue")).collect(Collectors.toList());
    }

    /** A programme fills the main row and replaces its child rows by the valid A/B items. */
    @Test
    void programmeChangeBuildsChildRows() {
        FormView order = bill(100L);
        order.setValue("programme", 700L, 0);
        assertEquals(41L, order.getModel().getValue("productline_id", 0));
        assertEquals(51L, order.getModel().getValue("versionid_id", 0));
        assertQty("98", order.getModel().getValue("yieldrate", 0));
        assertEquals(3, rows(order).size());
        assertTrue(rows(order).stream().noneMatch(r -> r.getLong("id") == 103L));
        DynamicObject a = rowOf(order, 22L);
        assertEquals("A", a.getString("producttype"));
        assertEquals(101L, a.getLong("pid"));
        assertEquals(32L, a.getLong("material"));
        assertEquals(12L, a.getLong("unit"));
        assertEquals(11L, a.getLong("baseunit"));
        assertEquals(52L, a.getLong("versionid"));
        assertEquals(41L, a.getLong("productline"));
        assertQty("75000", a.get("qty"));
        assertQty("75", a.get("baseqty"));
        DynamicObject b = rowOf(order, 23L);
        assertEquals("B", b.getString("producttype"));
        assertQty("0.010", b.get("qty"));
        assertEquals(order.getModel().getValue("planbegintime", 0), b.get("planbegintime"));
    }

    /** expendbomtime rebuilds the child rows from the programme; no programme leaves none. */
    @Test
    void rebuildOnExpendBomTimeAndClearing() {
        FormView order = bill(200L);
        order.setValue("expendbomtime", "2024-05-01", 0);
        assertEquals(3, rows(order).size());
        DynamicObject a = rowOf(order, 22L);
        assertTrue(a.getLong("id") != 202L);
        assertQty("75000", a.get("qty"));
        assertEquals(order.getModel().getValue("expendbomtime", 0), a.get("expendbomtime"));
        order.setValue("programme", null, 0);
        assertEquals(1, rows(order).size());
    }

    /** A main-row qty change recomputes its base qty, planqty and each child's base qty, qty, aux qty, planqty. */
    @Test
    void mainQtyChangeRecomputesChildRows() {
        FormView order = bill(200L);
        order.setValue("qty", new BigDecimal("200"), 0);
        assertQty("200", order.getModel().getValue("baseqty", 0));
        assertQty("200", order.getModel().getValue("planqty", 0));
        assertQty("150", order.getModel().getValue("baseqty", 1));
        assertQty("150000", order.getModel().getValue("qty", 1));
        assertQty("0.150", order.getModel().getValue("auxptyqty", 1));
        assertQty("150000", order.getModel().getValue("planqty", 1));
    }

    /**
     * A zero ratio part keeps the main base qty; a child row's qty change converts only its own
     * base qty (g to kg at two places); an added row (pid 0) is no child.
     */
    @Test
    void zeroPartAndChildRowChange() {
        FormView order = bill(200L);
        order.setValue("qty", new BigDecimal("12345"), 1);
        assertQty("12.35", order.getModel().getValue("baseqty", 1));
        assertQty("0", order.getModel().getValue("planqty", 1));
        assertQty("100", order.getModel().getValue("baseqty", 2));
        int added = order.addRow(TREE);
        order.setValue("qty", new BigDecimal("200"), 0);
        assertEquals(0L, order.getModel().getValue("pid", added));
        assertQty("200", order.getModel().getValue("baseqty", 2));
        assertQty("0.200", order.getModel().getValue("qty", 2));
    }

    /** A material change on a type D order takes the first approved, enabled programme. */
    @Test
    void materialChangeTakesProgramme() {
        FormView order = bill(100L);
        order.setValue("material", 32L, 0);
        assertEquals(22L, order.getModel().getValue("materielmasterid_id", 0));
        order.setValue("material", 31L, 0);
        assertEquals(21L, order.getModel().getValue("materielmasterid_id", 0));
        assertEquals(700L, order.getModel().getValue("programme_id", 0));
        FormView other = bill(100L);
        other.setValue("material", 32L, 1);
        assertEquals(0L, other.getModel().getValue("programme_id", 1));
    }

    /** No material clears the programme; a type other than D leaves it. */
    @Test
    void noMasterOrOtherType() {
        FormView order = bill(100L);
        order.clickRow(TREE, 1);
        order.setValue("material", null, 1);
        assertEquals(0L, order.getModel().getValue("programme_id", 1));
        FormView typeB = bill(300L);
        typeB.setValue("material", 31L, 0);
        assertEquals(700L, typeB.getModel().getValue("programme_id", 0));
    }

    /** Another transaction type hides the version and clears programme and BOM. */
    @Test
    void transactionTypeChange() {
        FormView order = bill(200L);
        assertTrue(order.isVisible("versionid"));
        order.setValue("transactiontype", 64L);
        assertFalse(order.isVisible("versionid"));
        assertEquals(1, rows(order).size());
        assertEquals(0L, order.getModel().getValue("programme_id", 0));
        assertEquals(0L, order.getModel().getValue("bomid_id", 0));
        assertEquals(0L, order.getModel().getValue("versionid_id", 0));
    }

    /** stockmaterials A clears the programme and keeps the BOM; D keeps the programme and clears the BOM. */
    @Test
    void stockMaterialsAAndD() {
        FormView order = bill(200L);
        order.setValue("transactiontype", 62L);
        assertTrue(order.isVisible("versionid"));
        assertEquals(0L, order.getModel().getValue("programme_id", 0));
        assertEquals(71L, order.getModel().getValue("bomid_id", 0));
        FormView other = bill(300L);
        other.setValue("transactiontype", 61L);
        assertEquals(700L, other.getModel().getValue("programme_id", 0));
        assertEquals(0L, other.getModel().getValue("bomid_id", 0));
        assertEquals(0L, other.getModel().getValue("bomid_id", 1));
    }

    /** A BOM change on a type B order keeps the other rows and sets the row's version from the BOM. */
    @Test
    void bomChangeSetsVersion() {
        FormView order = bill(300L);
        order.setValue("bomid", 72L, 0);
        assertEquals(72L, order.getModel().getValue("bomid_id", 0));
        assertEquals(52L, order.getModel().getValue("versionid_id", 0));
        assertEquals(71L, order.getModel().getValue("bomid_id", 1));
        assertEquals(51L, order.getModel().getValue("versionid_id", 1));
    }

    /** Type D clears every row's BOM and version, the version still following the new BOM; no BOM, no version. */
    @Test
    void bomClearedUnlessAOrB() {
        FormView order = bill(100L);
        order.setValue("bomid", 72L, 0);
        assertEquals(52L, order.getModel().getValue("versionid_id", 0));
        assertEquals(0L, order.getModel().getValue("bomid_id", 1));
        assertEquals(0L, order.getModel().getValue("versionid_id", 1));
        FormView typeB = bill(300L);
        typeB.setValue("bomid", null, 1);
        assertEquals(0L, typeB.getModel().getValue("versionid_id", 1));
    }

    /** The main row's product line goes to its child rows. */
    @Test
    void productLineCopiedToChildRows() {
        FormView order = bill(200L);
        order.setValue("productline", 42L, 0);
        assertEquals(42L, order.getModel().getValue("productline_id", 1));
        assertEquals(42L, order.getModel().getValue("productline_id", 2));
    }

    /** The programme F7 is filtered by the row's material master; without one, tip and cancel. */
    @Test
    void programmeF7() {
        FormView order = bill(100L);
        ListShowParameter f7 = order.f7("programme", 0);
        assertEquals("[material = 21]", f7.getListFilterParameter().getQFilters().toString());
        assertNull(order.f7("programme", 1));
        assertEquals(List.of("请先录入物料。"), order.notifications());
    }

    /** Pushing picks from the order opens mft_botp_convertop with the selected rows' stock rows. */
    @Test
    void pushFromOrder() {
        FormView order = bill(200L);
        order.selectRows(TREE, 0);
        order.clickItem("advcontoolbarap", "pushpick");
        FormView push = order.children().get(0);
        assertEquals("mft_botp_convertop", push.getFormShowParameter().getFormId());
        assertEquals(List.of(501L, 502L), pushedEntries(push));
        JSONObject param = JSON.parseObject((String) push.getFormShowParameter().getCustomParam("opparam"));
        assertEquals("pushpick", param.getJSONObject("customParams").getString("type"));
    }

    /** No selected row, or nothing to push, gives a message and no push form. */
    @Test
    void noSelectionOrNothingToPush() {
        FormView order = bill(100L);
        order.clickItem("advcontoolbarap", "pushreturn");
        order.selectRows(TREE, 0);
        order.clickItem("advcontoolbarap", "pushapply");
        assertEquals(List.of("未选中分录", "流程生产工单MO-0001关联的流程用料清单不存在需要下推的数据。"), order.messages());
        assertTrue(order.children().isEmpty());
    }

    /** Pushing from the list opens prop_botp_convertop with the stock rows of the selected entries. */
    @Test
    void pushFromList() {
        FormView list = Host.openList("prop_mftorder", Map.of());
        list.selectListRows(new ListSelectedRow(200L, 201L, "MO-0002"));
        list.clickItem("toolbarap", "pushpick");
        FormView push = list.children().get(0);
        assertEquals("prop_botp_convertop", push.getFormShowParameter().getFormId());
        assertEquals(List.of(501L, 502L), pushedEntries(push));
    }

    /** No selection, failed checks (one message for all), nothing to push. */
    @Test
    void listPushChecks() {
        FormView list = Host.openList("prop_mftorder", Map.of());
        list.clickItem("toolbarap", "pushpick");
        list.selectListRows(new ListSelectedRow(200L, 201L, "MO-0002"), new ListSelectedRow(100L, 103L, "MO-0001"));
        list.clickItem("toolbarap", "pushpick");
        list.selectListRows(new ListSelectedRow(100L, 101L, "MO-0001"));
        list.clickItem("toolbarap", "pushpick");
        assertEquals(List.of("请选择要执行的数据",
                "流程生产工单领料失败。\n流程生产工单：MO-0001 第2行，产品类型不为主产品业务状态不为正常计划状态不为下达。\n",
                "流程生产工单关联的流程用料清单不存在需要下推的数据。"), list.messages());
        assertTrue(list.children().isEmpty());
    }

    /** Viewing downstream pick bills from the order opens prop_proorder with one list tab of them. */
    @Test
    void viewPickBillsFromOrder() {
        FormView order = bill(200L);
        order.operate("viewmftprooder");
        FormView proorder = order.children().get(0);
        assertEquals("prop_proorder", proorder.getFormShowParameter().getFormId());
        assertEquals(1, proorder.children().size());
        ListShowParameter tab = (ListShowParameter) proorder.children().get(0).getFormShowParameter();
        assertEquals("im_mdc_propproorder", tab.getBillFormId());
        assertEquals("tabbills", tab.getOpenStyle().getTargetKey());
        assertEquals(List.of(600L), tab.getLinkQueryPkIds());
    }

    /** The list opens prop_proorder too, which closes itself when its list tab closes. */
    @Test
    void fromListAndCloseWithTab() {
        FormView list = Host.openList("prop_mftorder", Map.of());
        list.selectListRows(new ListSelectedRow(200L, 201L, "MO-0002"));
        list.operate("viewmftprooder");
        FormView proorder = list.children().get(0);
        FormView tab = proorder.children().get(0);
        assertEquals(List.of(600L), ((ListShowParameter) tab.getFormShowParameter()).getLinkQueryPkIds());
        assertFalse(proorder.isClosed());
        tab.close();
        assertTrue(proorder.isClosed());
    }

    /** Tips without a component list or without a downstream pick bill (edit and list). */
    @Test
    void tipsWhenNothingLinked() {
        FormView noStock = bill(100L);
        noStock.operate("viewmftprooder");
        FormView noPick = bill(300L);
        noPick.operate("viewmftprooder");
        FormView list = Host.openList("prop_mftorder", Map.of());
        list.selectListRows(new ListSelectedRow(100L, 101L, "MO-0001"));
        list.operate("viewmftprooder");
        list.selectListRows(new ListSelectedRow(300L, 302L, "MO-0003"));
        list.operate("viewmftprooder");
        assertEquals(List.of("没有生产组件清单。"), noStock.notifications());
        assertEquals(List.of("没有下游领料单。"), noPick.notifications());
        assertEquals(List.of("没有生产组件清单。", "没有下游领料单。"), list.notifications());
        assertTrue(noStock.children().isEmpty() && noPick.children().isEmpty() && list.children().isEmpty());
    }
}
