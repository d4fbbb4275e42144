/*
 * Exercises the prop_mftstock component list form with routing-stock.json. Clicking a stockentry
 * row copies its operation number, operation and description into header fields, and editing a
 * header field writes back into that row. Stock 70 is used for the copy, the fallback when a
 * number is refused and the enabled rules per clicked row; stock 75 keeps its header fields
 * disabled.
 */
package kd.mmc.prop.formplugin.mftstock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.FormView;
import kd.bos.host.Host;

class MftStockJobsTest {
    @BeforeEach
    void setUp() throws Exception {
        Host.reset();
        Host.load("routing-stock.json");
    }

    private static FormView stock(long id) {
        return Host.openBill("prop_mftstock", id, Map.of());
    }

    @Test
    void rowClickAndHeaderEdits() {
        FormView view = stock(70L);
        IDataModel model = view.getModel();
        view.clickRow("stockentry", 0);
        // Row 0 brings number 20, operation 1 and description d1 into the header.
        assertEquals("20", model.getValue("oprnofield"));
        assertEquals(1L, model.getValue("workprocedurefield_id"));
        assertEquals("d1", model.getValue("operationdescfield"));
        view.setValue("operationdescfield", "new");
        assertEquals("new", model.getValue("operationdesc", 0));
        // Changing the number to 30 writes it into row 0 and clears the row's workprocedureid and
        // operationdesc as well as the header workprocedurefield.
        view.setValue("oprnofield", "30");
        assertEquals("30", model.getValue("oprno", 0));
        assertNull(model.getValue("workprocedureid", 0));
        assertNull(model.getValue("operationdesc", 0));
        assertNull(model.getValue("workprocedurefield"));
    }

    /** oprno fallback, editable only for billstatus A and not jump level, no row selected. */
    @Test
    void oprnoFallbackAndEditability() {
        FormView view = stock(70L);
        // With no row clicked, a header edit is dropped and oprnofield stays disabled.
        view.setValue("operationdescfield", "x");
        assertNull(view.getModel().getValue("operationdescfield"));
        assertFalse(view.isEnabled("oprnofield", -1));
        view.clickRow("stockentry", 0);
        assertTrue(view.isEnabled("oprnofield", -1) && view.isEnabled("workprocedurefield", -1));
        // The value abc is refused: header and row 0 keep 20, while row 0's workprocedureid reads
        // null.
        view.setValue("oprnofield", "abc");
        assertEquals("20", view.getModel().getValue("oprnofield"));
        assertEquals("20", view.getModel().getValue("oprno", 0));
        assertNull(view.getModel().getValue("workprocedureid", 0));
        // Row 1 leaves oprnofield disabled, and an edit there keeps its number 10 in header and
        // row.
        view.clickRow("stockentry", 1);
        assertFalse(view.isEnabled("oprnofield", -1));
        view.setValue("oprnofield", "x");
        assertEquals("10", view.getModel().getValue("oprnofield"));
        assertEquals("10", view.getModel().getValue("oprno", 1));
        FormView audited = stock(75L);
        audited.clickRow("stockentry", 0);
        assertFalse(audited.isEnabled("oprnofield", -1) || audited.isEnabled("workprocedurefield", -1));
    }

    @Test
    void auxPropertyFollowsMaster() {
        FormView view = stock(70L);
        // auxpropertyfield is disabled for row 1 and enabled for rows 0 and 2, following each
        // row's material master.
        view.clickRow("stockentry", 1);
        assertFalse(view.isEnabled("auxpropertyfield", -1));
        view.clickRow("stockentry", 0);
        assertTrue(view.isEnabled("auxpropertyfield", -1));
        view.clickRow("stockentry", 2);
        assertTrue(view.isEnabled("auxpropertyfield", -1));
    }
}
