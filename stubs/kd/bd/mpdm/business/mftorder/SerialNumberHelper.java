// Replacement for the maker's kd.bd.mpdm module (not its code): the serial number buttons.
package kd.bd.mpdm.business.mftorder;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class SerialNumberHelper {
    /** Opens, modal, the form named by the item key with the bill's id and the selected summary row's id. */
    public static void handleSNNumber(AbstractFormPlugin plugin, ItemClickEvent evt) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(evt.getItemKey());
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("billid", plugin.getModel().getDataEntity().getPkValue());
        int[] rows = ((EntryGrid) plugin.getView().getControl("sumentry")).getSelectRows();
        if (rows.length > 0) {
            parameter.setCustomParam("entryid", plugin.getModel().getEntryRowEntity("sumentry", rows[0]).getPkValue());
        }
        plugin.getView().showForm(parameter);
    }
}
