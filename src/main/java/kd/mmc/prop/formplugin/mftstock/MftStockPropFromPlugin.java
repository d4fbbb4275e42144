/*
 * Turns the auxiliary property field on or off as the user clicks rows of the stock entry grid.
 * registerListener hooks this plugin to the grid, and entryRowClick reads the material on the
 * first selected row. isUseAuxpty then loads that material's master record from the bd_material
 * cache and reads its isuseauxpty flag, which becomes the enable state of auxpropertyfield.
 */
package kd.mmc.prop.formplugin.mftstock;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MftStockPropFromPlugin  extends AbstractFormPlugin implements RowClickEventListener {

    /**
     * 注册分录行点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        // Only clicks on the stockentry grid change the field; if the row or its material is
        // missing, the enable state stays as it was.
        if (StringUtils.equals("stockentry",entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            if (entryentity == null){
                return;
            }
            DynamicObject material = entryentity.getDynamicObject("materialid");
            if (material == null){
                return;
            }
            Boolean enable = this.isUseAuxpty(material);
            this.getView().setEnable(enable,new String[]{"auxpropertyfield"});
        }
    }

    private Boolean isUseAuxpty(DynamicObject material){
        // The flag is read from the master record, found by the primary key held in masterid, not
        // from the row's material object itself.
        Object pkValue = material.getDynamicObject("masterid").getPkValue();
        DynamicObject masterMaterial = BusinessDataServiceHelper.loadSingleFromCache("bd_material",
                new QFilter[]{new QFilter("id", "=", pkValue)});
         if (masterMaterial.getBoolean("isuseauxpty")){
             return true;
         }
        return false;
    }
    /**
     * 获取选中行索引
     *
     * @return 选中行索引，如果未选中，返回-1
     */
    private int getSelectEntryRowIndex() {
        // 当前选中的行，从0开始
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }
}
