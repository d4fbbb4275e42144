/*
 * Fills a modal selection grid with process operations passed in by the opening form and returns
 * the chosen process number. After data binding, afterBindData decodes the Base64 list from the
 * custom parameter oprnoMaps, and showData copies each map into a new row of entryentity. Clicking
 * btnok reads the first selected row's oprno and hands it back to the parent before closing, while
 * btncancel closes without returning data.
 */
package kd.mmc.prop.formplugin.manftech;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.SerializationUtils;

public class OprNoSelectPlugin extends AbstractFormPlugin implements ClickListener {

	public void initialize() {
		super.initialize();
		this.addClickListeners(new String[] { "btncancel", "btnok" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		String oprnoMapstr = (String) parameter.getCustomParam("oprnoMaps");
		List<Map<String, String>> oprnoMaps = (List<Map<String, String>>) SerializationUtils
				.deSerializeFromBase64(oprnoMapstr);
		showData(oprnoMaps);
	}

	private void showData(List<Map<String, String>> oprnoMaps) {
		// An empty list leaves the grid as bound; showOprnoselect in the edit plugin shows a tip
		// instead of opening this form with one.
		if (oprnoMaps.isEmpty()) {
			return;
		}

		IDataModel model = this.getModel();
		model.getDataEntity(true);
		DynamicObjectCollection collection = model.getEntryEntity("entryentity");
		collection.clear();
		// Map keys carry the suffix 4 of the source grid's fields, and each value goes to the
		// same-named field without it, e.g. oprno4 to oprno.
		for (Map<String, String> oprnoMap : oprnoMaps) {
			DynamicObject row = (DynamicObject) collection.getDynamicObjectType().createInstance();
			row.set("oprno", oprnoMap.get("oprno4"));
			row.set("oproperation", oprnoMap.get("oproperation4"));
			row.set("oproperationname", oprnoMap.get("oproperationname4"));
			row.set("oprdescription", oprnoMap.get("oprdescription4"));
			collection.add(row);
		}
		model.setValue("entryentity", collection);
		this.getView().updateView("entryentity");
	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);
		String key = ((Control) evt.getSource()).getKey();
		switch (key) {
		case "btncancel":
			this.getView().close();
			break;
		case "btnok":
			String value = getSelectedValue();
			this.getView().returnDataToParent(value);
			this.getView().close();
			break;
		}
	}

	private String getSelectedValue() {
		AbstractGrid grid = this.getView().getControl("entryentity");
		int[] rows = grid.getEntryState().getSelectedRows();
		// Only the first selected row counts; with none selected null is returned, which the
		// parent's closedCallBack treats as no choice.
		if (rows != null && rows.length > 0) {
			int res = rows[0];
			return this.getModel().getValue("oprno", res) + "";
		}
		return null;
	}
}
