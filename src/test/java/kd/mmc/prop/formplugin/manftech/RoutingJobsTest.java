/*
 * Drives the prop_manftech routing form through the Host harness. Each test resets the host, loads
 * routing-stock.json and opens routing 50 or 60, then clicks, selects and sets values and checks
 * model values, tab visibility, enabled states, F7 filters, child forms and notifications. Routing
 * 50 has candidate parent operations, sub rows and a linked order. Routing 60 serves the empty
 * cases: no candidate operation, no material or product line, import accepted and no linked order.
 */
package kd.mmc.prop.formplugin.manftech;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.FormView;
import kd.bos.host.Host;
import kd.bos.list.ListShowParameter;

class RoutingJobsTest {
    /**
     * The operation entry that clickRow uses to make a row current before a header field is used.
     */
    private static final String ENTRY = "oprentryentity1";

    @BeforeEach
    void setUp() throws Exception {
        // Clears the state kept from the previous test so that every test starts from the same
        // loaded data.
        Host.reset();
        Host.load("routing-stock.json");
    }

    private static FormView routing(long id) {
        return Host.openBill("prop_manftech", id, Map.of());
    }

    @Test
    void parentOperationPick() {
        FormView view = routing(50L);
        view.clickRow(ENTRY, 2);
        // With row 2 current, clicking the parentprocessno4 header copy opens the prop_oprnoselect
        // picker as the first child form.
        view.click("parentprocessno4");
        FormView selector = view.children().get(0);
        IDataModel rows = selector.getModel();
        assertEquals("prop_oprnoselect", selector.getFormShowParameter().getFormId());
        // For row 2 the picker lists two candidates, numbers 10 and 20, with code, name and, for
        // the first, a description.
        assertEquals(2, rows.getEntryRowCount("entryentity"));
        assertEquals(List.of("10", "OP10", "Mixing", "mix"), List.of(rows.getValue("oprno", 0), rows.getValue("oproperation", 0),
                rows.getValue("oproperationname", 0), rows.getValue("oprdescription", 0)));
        assertEquals(List.of("20", "OP20", "Filling"), List.of(rows.getValue("oprno", 1), rows.getValue("oproperation", 1),
                rows.getValue("oproperationname", 1)));
        // Choosing candidate 20 and confirming closes the picker and writes 20 into both
        // parentprocessno4 at index 2 and parentprocessno at index 3, so the two fields are
        // asserted together.
        selector.selectRows("entryentity", 1);
        selector.click("btnok");
        assertTrue(selector.isClosed());
        assertEquals("20", view.getModel().getValue("parentprocessno4", 2));
        assertEquals("20", view.getModel().getValue("parentprocessno", 3));
    }

    /** Tip without candidates; cancel closes and keeps the parent number. */
    @Test
    void parentOperationPickRules() {
        FormView stageOnly = routing(60L);
        stageOnly.click("parentprocessno4");
        // Routing 60 has no candidate operation, so the click gives one tip and opens no picker.
        assertEquals(List.of("没有可选择的工序"), stageOnly.notifications());
        assertTrue(stageOnly.children().isEmpty());

        FormView view = routing(50L);
        view.clickRow(ENTRY, 2);
        view.click("parentprocessno4");
        // Cancel closes the picker and leaves both parent fields at their previous number 10.
        view.children().get(0).click("btncancel");
        assertTrue(view.children().get(0).isClosed());
        assertEquals("10", view.getModel().getValue("parentprocessno4", 2));
        assertEquals("10", view.getModel().getValue("parentprocessno", 3));
    }

    @Test
    void stageFlag() {
        FormView view = routing(50L);
        // On open, row 0 is not a stage, so planpage is hidden.
        assertFalse(view.isVisible("planpage"));
        // Setting the header stage flag on row 0 copies it into isstage, shows the plan, report
        // and detail tabs, and enables the parent field and baritemap10.
        view.setValue("isstage4", true, 0);
        assertEquals(true, view.getModel().getValue("isstage", 0));
        assertTrue(view.isVisible("planpage") && view.isVisible("reportpage") && view.isVisible("detailpage"));
        assertTrue(view.isEnabled("parentprocessno4", 0) && view.isEnabled("baritemap10", -1));
    }

    /** Clearing deletes sub rows and parent number, disables; row click keeps tabs in step. */
    @Test
    void stageFlagRules() {
        FormView view = routing(50L);
        view.clickRow(ENTRY, 2);
        assertTrue(view.isVisible("planpage"));
        assertEquals(1, view.getModel().getEntryRowCount("actsubentryentity"));
        // Clearing the flag at index 2 clears isstage at index 3, deletes the one
        // actsubentryentity row, nulls both parent number fields, hides detailpage and disables
        // the parent field and each listed bar item.
        view.setValue("isstage4", false, 2);
        assertEquals(false, view.getModel().getValue("isstage", 3));
        assertEquals(0, view.getModel().getEntryRowCount("actsubentryentity"));
        assertNull(view.getModel().getValue("parentprocessno4", 2));
        assertNull(view.getModel().getValue("parentprocessno", 3));
        assertFalse(view.isVisible("detailpage"));
        assertFalse(view.isEnabled("parentprocessno4", 2));
        for (String item : List.of("baritemap", "baritemap1", "baritemap2", "baritemap9", "baritemap10")) {
            assertFalse(view.isEnabled(item, -1), item);
        }
        // After the flag is set at index 1, clicking row 0, which is no stage, hides reportpage,
        // so the tabs follow the clicked row.
        view.setValue("isstage4", true, 1);
        view.clickRow(ENTRY, 0);
        assertFalse(view.isVisible("reportpage"));
    }

    @Test
    void f7Filters() {
        FormView view = routing(50L);
        // The programme F7 filters on the routing's material 11 and the operation F7 on ids 1 and
        // 2.
        assertEquals("[material = 11]", view.f7("programme", -1).getListFilterParameter().getQFilters().toString());
        assertEquals("[id in [1, 2]]", view.f7("oproperation4", 0).getListFilterParameter().getQFilters().toString());
    }

    /** Programme -1 without a material, no operations without a product line. */
    @Test
    void f7FiltersWithoutMaterialOrLine() {
        FormView view = routing(60L);
        // Routing 60 gives material -1 and an empty id list instead.
        assertEquals("[material = -1]", view.f7("programme", -1).getListFilterParameter().getQFilters().toString());
        assertEquals("[id in []]", view.f7("oproperation4", 0).getListFilterParameter().getQFilters().toString());
    }

    @Test
    void importOnlyIntoInitialRouting() {
        // Routing 50 refuses import with one message; routing 60 returns no message.
        assertEquals(List.of("系统中单据为非初始化单据，不允许引入"), routing(50L).importData());
        assertEquals(List.of(), routing(60L).importData());
    }

    @Test
    void viewOrderAndStock() {
        FormView view = routing(50L);
        // The same vieworder and viewstock items run from the bill's tbmain and then from the
        // list's toolbarap with routing 50 selected.
        view.clickItem("tbmain", "vieworder");
        view.clickItem("tbmain", "viewstock");
        FormView list = Host.openList("prop_manftech", Map.of());
        list.selectListRows(new ListSelectedRow(50L, null, "R50"));
        list.clickItem("toolbarap", "vieworder");
        list.clickItem("toolbarap", "viewstock");
        // Each opener then holds order 40 as first child and a prop_mftstock list filtered on
        // orderentryid 41, showing two bills, as second child.
        for (FormView opener : List.of(view, list)) {
            FormView order = opener.children().get(0);
            assertEquals("prop_mftorder", order.getFormShowParameter().getFormId());
            assertEquals(40L, ((BillShowParameter) order.getFormShowParameter()).getPkId());
            ListShowParameter stock = (ListShowParameter) opener.children().get(1).getFormShowParameter();
            assertEquals("prop_mftstock", stock.getBillFormId());
            assertEquals("[orderentryid = 41]", stock.getListFilterParameter().getQFilters().toString());
            assertEquals(2, opener.children().get(1).listBills().size());
        }
    }

    /** Tip when no order holds the routing's order entry; list without selection does nothing. */
    @Test
    void viewOrderWithoutOrder() {
        FormView view = routing(60L);
        view.clickItem("tbmain", "vieworder");
        // Routing 60 links no order, so vieworder only notifies and opens no child.
        assertEquals(List.of("没有找到关联的流程生产工单。"), view.notifications());
        assertTrue(view.children().isEmpty());
        FormView list = Host.openList("prop_manftech", Map.of());
        // A list with no selected row opens nothing.
        list.clickItem("toolbarap", "vieworder");
        assertTrue(list.children().isEmpty());
    }
}
