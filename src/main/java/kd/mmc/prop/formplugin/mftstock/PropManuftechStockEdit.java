/*
 * Keeps three header fields in step with the selected row of the stock entry grid: operation
 * number, operation and operation description. A row click copies the row's values up into the
 * header fields and sets whether the header can be edited. An edit to a header field is written
 * back down to the selected row through manuFieldMaps. The page-cache flag isIgnoreChangeListener
 * is true while the plugin makes its own setValue calls, and propertyChanged returns at once while
 * it is true, so those writes do not re-enter the handler.
 */
package kd.mmc.prop.formplugin.mftstock;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bd.mpdm.common.mftorder.utils.StockCulUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PropManuftechStockEdit extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Maps each header field key to the entry field it mirrors; a key not listed here gives null,
     * so setEntryDownFieldValue writes nothing for it.
     */
    protected static final Map<String, String> manuFieldMaps = new HashMap<>();

    static {
        // 基本页面字段Key 到 分录字段Key 映射
        manuFieldMaps.put("oprnofield", "oprno"); // 工序标识
        manuFieldMaps.put("workprocedurefield", "workprocedureid"); // 工序
        manuFieldMaps.put("operationdescfield", "operationdesc"); // 工序说明
    }

    /**
     * 注册分录行点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        entryGrid.addRowClickListener(this);
    }

    /**
     * 显示分录明细
     *
     * @param entryentity 选中的分录行
     */
    private void showEntryDetail(DynamicObject entryentity) {
        // 锁住PropertyChangedListener，避免循环执行
        this.getPageCache().put("isIgnoreChangeListener", "true");
        IDataModel model = this.getModel();
        // 分录选中行大于0，表示已选中明细
        if (entryentity == null || this.getSelectEntryRowIndex() == -1) {
            // 未选中，明细置空
            model.setValue("workprocedurefield", null); // 工序
            model.setValue("operationdescfield", null); // 工序说明
            model.setValue("oprnofield", null); // 工序标识
            // 未选中，设置默认，则不可编辑
            this.setControlState(false);
        } else {
            // The header is editable only when billstatus is A and the row is not a jump-level
            // row; any other status, or a jump-level row, leaves it read-only while it still shows
            // the row's values.
            if (StringUtils.equals(this.getModel().getValue("billstatus").toString(), "A")
                                   && !this.isJumpLevel(entryentity)) {
                this.setControlState(true);
            } else {
                this.setControlState(false);
            }
            model.setValue("workprocedurefield", entryentity.get("workprocedureid")); // 工序
            model.setValue("operationdescfield", entryentity.get("operationdesc")); // 工序说明
            model.setValue("oprnofield", entryentity.get("oprno")); // 工序标识
        }
        this.getPageCache().put("isIgnoreChangeListener", "false");
    }

    /**
     * 获取选中行索引
     *
     * @return 选中行索引，如果未选中，返回-1
     */
    public int getSelectEntryRowIndex() {
        // 当前选中的行，从0开始
        int currentEntryIndex = -1;
        EntryGrid entryGrid = this.getView().getControl("stockentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows != null && selectRows.length > 0) {
            currentEntryIndex = selectRows[0];
        }
        return currentEntryIndex;
    }

    /**
     * 设置控件的可编辑状态
     *
     * @param flag 是否可编辑
     */
    private void setControlState(boolean flag) {
        // Only the operation and operation number fields are toggled; the operation description
        // field is never enabled or disabled here.
        this.getView().setEnable(flag, "workprocedurefield", "oprnofield");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
    }

    /**
     * 分录行点击事件（分录控件）：显示工序和工序说明
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if (StringUtils.equals("stockentry", entryGrid.getKey())) {
            DynamicObject entryentity = this.getModel().getEntryRowEntity("stockentry", this.getSelectEntryRowIndex());
            showEntryDetail(entryentity); // 显示其他明细，如工序等
        }
    }

    /**
     * 数据改变事件
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 改变的字段名
        String key = e.getProperty().getName();
        // While the flag is true the change came from the plugin itself and is ignored; otherwise
        // the flag is raised for the rest of this handler.
        if ("true".equals(this.getPageCache().get("isIgnoreChangeListener"))) {
            return;
        }
        this.getPageCache().put("isIgnoreChangeListener", "true");

        // 只能选单行编辑，所以取索引为0的就行了
        // 当前选中的行，从0开始
        int currentIndex = this.getSelectEntryRowIndex();
        // Only the first entry of the change set is read, for the new value, the old value and the
        // row index.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        int changeIndex = e.getChangeSet()[0].getRowIndex();
        Object val = newValue;
        // 获取当前选中的行，更新页面其他字段值时，因为会导致currentIndex变为-1，把此处的currentIndex变动。
        int currentSelectIndex = this.getSelectEntryRowIndex();
        // 选中行大于0，表示已选中明细
        if (currentSelectIndex > -1) {
            // 修改了基本页面的字段，保存到分录字段
            this.setEntryDownFieldValue(key, newValue, currentSelectIndex);
        } else {

            this.showEntryDetail(null); // 显示其他明细，如工序等
            if (changeIndex == -1) {
                this.getPageCache().put("isIgnoreChangeListener", "false");
                return;
            }

        }
        // The operation number must be an integer: a non-integer entry falls back to the old value
        // if that was an integer, else to 10. For example, typing abc over 20 restores 20, while
        // typing abc over a non-integer old value sets 10.
        if ("oprnofield".equals(key)) {
            if (!StockCulUtils.isInteger(newValue)) {
                if (StockCulUtils.isInteger(oldValue)) {
                    val = oldValue;
                } else {
                    if ("oprnofield".equals(key)) {
                        val = "10";
                    }
                }
                if (val != newValue) {
                    // This setValue runs while the flag is "true", so it does not re-enter the
                    // handler; the selected row gets the fallback value as well.
                    this.getModel().setValue(key, val);
                    this.setEntryDownFieldValue(key, val, currentSelectIndex);
                }
            }
        }
        // currentIndex was read before any write in this handler, so the clear targets the row
        // that was selected when the change arrived.
        if (currentIndex > -1) {
            switch (key) {
                case "oprnofield":
                    // This runs after the write-back, so the entry row ends up with the accepted
                    // operation number and an empty operation and description.
                    this.clearManuftechInfo(currentIndex); // 工序标识改变，清空工序和工序说明
                    break;
                default:
                    break;
            }
        }
        this.getPageCache().put("isIgnoreChangeListener", "false");

    }

    /**
     * 保存页面显示字段值到分录字段
     *
     * @param key 页面字段key
     * @param newValue 页面字段newValue
     * @param currentSelectIndex 当前选中行索引
     */
    private void setEntryDownFieldValue(String key, Object newValue, int currentSelectIndex) {
        // The write needs a mapped entry field and a row index of 0 or more; for example,
        // workprocedurefield maps to workprocedureid, so a header operation change lands in that
        // row's workprocedureid.
        String entryFieldName = manuFieldMaps.get(key);
        if (StringUtils.isNotEmpty(entryFieldName) && currentSelectIndex >= 0) {
            this.getModel().setValue(entryFieldName, newValue, currentSelectIndex);
        }
    }

    /**
     * 改变了父要素，清空其他父要素相关信息
     *
     * @param currentIndex 当前选中行索引
     */
    private void clearManuftechInfo(int currentIndex) {
        // 清除基本页面显示
        this.getModel().setValue("workprocedurefield", null);
        this.getModel().setValue("operationdescfield", null);
        // 清除分录字段，否则选中行事件组织数据时，会回填
        this.getModel().setValue("workprocedureid", null, currentIndex);
        this.getModel().setValue("operationdesc", null, currentIndex);
    }
    /**
     * 分录行是否跳层
     */
    public boolean isJumpLevel(DynamicObject stockEntry) {
        // Reads the row's isjumplevel flag; showEntryDetail uses it to keep jump-level rows
        // read-only.
        return stockEntry.getBoolean("isjumplevel");
    }
}
