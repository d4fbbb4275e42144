/*
 * Shows related downstream bills as lists inside the tab container "tabbills" and closes itself
 * once those lists are closed. afterBindData reads the "paramList" map from its show parameter,
 * and showDataByName pulls the ids stored under im_mdc_propproorder. showBillList opens a list
 * form limited to those ids, with a close callback whose action id is the entity id. The page id
 * of each opened list is recorded per entity and written to the page cache key "pageids" as JSON.
 * closedCallBack and closePage read that cache, remove the closed entity and close this form when
 * no entries remain.
 */
package kd.mmc.prop.formplugin.mftorder;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

/**
  * 查看多个关联下游单据的列表页签界面
 *
 */
public class ProOrderBillShowViewPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * key:单据标识, value:list列表表单pageId
     */
    private Map<String, String> childPageIds = new HashMap<>(8);

    /**
     * 显示关联的单据
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView fv = this.getView();
        if (fv == null) {
            return;
        }
        FormShowParameter fsp = fv.getFormShowParameter();
        // Cleared so that a rebind starts with no recorded lists before the cache is overwritten.
        childPageIds.clear();

        // 目标单单据类型和单据id集合的map
        Map<String, Object> findTargetBills = (Map<String, Object>) fsp.getCustomParam("paramList");
        // 显示领料单
        this.showDataByName(findTargetBills, "im_mdc_propproorder");

        // Written after showDataByName, so the cache holds the page id that showBillList recorded,
        // or an empty map if no ids were found.
        this.putPageIds(childPageIds);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control key must match the target key used in showBillList, since the lists are
        // opened inside this tab container.
        Tab tab = this.getView().getControl("tabbills");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent evt) {

    }

    /**
     * 单据列表展示
     *
     * @param entityid 单据标识
     * @param billIds  id
     */
    private void showBillList(String entityid, Set<Long> billIds) {
        ListShowParameter showParam = new ListShowParameter();
        showParam.setHasRight(true);// 是否校验权限
        showParam.setIsolationOrg(false);// 是否过滤授权组织数据
        showParam.setBillFormId(entityid);// 列表单据标识
        showParam.getOpenStyle().setShowType(ShowType.NewTabPage);// 设置页面打开方式
        showParam.setShowFilter(false); // 不显示过滤面板
        showParam.setShowQuickFilter(false); // 不显示快捷过滤面板
        showParam.setCustomParam("isshowtoolbarap", "yes");// 显示工具栏
        showParam.getOpenStyle().setTargetKey("tabbills");// 显示在页签容器中
        // Each id becomes a link query key, so the list shows only those bills.
        for (Long billId : billIds) {
            showParam.addLinkQueryPkId(billId);// 联查单据id
        }
        // The page id is recorded before showForm, keyed by the entity id, which is also the
        // callback action id, so closedCallBack can map a closed list back to its entry.
        childPageIds.put(entityid, showParam.getPageId());

        // 设置回调事件
        CloseCallBack closeCallBack = new CloseCallBack(this, entityid);
        showParam.setCloseCallBack(closeCallBack);

        this.getView().showForm(showParam);
    }

    /**
     * 窗口关闭回调事件
     *
     * @param closedCallBackEvent 关闭事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String entityNumber = closedCallBackEvent.getActionId();// 获取回调的动作id
        // 获取开始的plugin生成的pageid
        String pageId = this.getPageId(entityNumber);
        // A callback for an entity that has no cached page id is ignored.
        if (pageId == null || pageId.length() <= 0) {
            return;
        }
        // 关闭子页面
        this.closePage(entityNumber);
    }

    /**
     * 根据名称显示数据
     *
     * @param findTargetBills 单据信息
     * @param name            名字
     */
    private void showDataByName(Map<String, Object> findTargetBills, String name) {
        Set<Long> prolinkids = new HashSet<>();

        Object object = findTargetBills.get(name);
        // 自定义参数反序列化后可能为JSONArray
        if (object instanceof JSONArray) {
            String jsonStr = JSONObject.toJSONString(object);
            List<Long> idlist = JSONObject.parseArray(jsonStr, Long.class);
            for (Long id : idlist) {
                prolinkids.add(id);
            }
        } else {
            // Otherwise the value is cast directly and is expected to still be the Set<Long> the
            // caller stored.
            prolinkids = (Set<Long>) findTargetBills.get(name);
        }


        // An absent or empty id set opens no list, so the cache written afterwards stays empty.
        if (prolinkids == null || prolinkids.isEmpty()) {
            return;
        }
        this.showBillList(name, prolinkids);

    }

    /**
     * 获取pageid
     *
     * @param entityNumber 动作id
     * @return 对应列表的pageid
     */
    private String getPageId(String entityNumber) {
        Map<String, String> pageIds = this.getPageIds();
        return pageIds.get(entityNumber);
    }

    private void closePage(String entityNumber) {
        Map<String, String> pageIds = this.getPageIds();
        if (pageIds.containsKey(entityNumber)) {
            pageIds.remove(entityNumber);
        }

        // Closing the last list closes this form; otherwise the reduced map is written back so
        // later callbacks see only the lists still open.
        if (pageIds.isEmpty()) {
            // 如果已经没有列表打开, 则关闭此窗口
            this.getView().close();
        } else {
            // 保存最新的缓存
            this.putPageIds(pageIds);
        }
    }

    /**
     * 缓存列表pageids
     *
     * @param childPageIds 子PageIds
     */
    private void putPageIds(Map<String, String> childPageIds) {
        //向页面缓存写入一个对象
        this.getPageCache().put("pageids", SerializationUtils.toJsonString(childPageIds));
    }

    /**
     * 获取缓存pageid列表
     *
     * @return Map<String, String>
     */
    private Map<String, String> getPageIds() {
        String cacheValue = this.getPageCache().get("pageids");
        // A blank cache yields a fresh empty map, so lookups return null instead of failing on
        // parse.
        if (StringUtils.isBlank(cacheValue)) {
            return new HashMap<>();
        } else {
            // The map is deserialized through the raw Map type and cast to string keys and values,
            // which is how putPageIds stored it.
            return (Map<String, String>) SerializationUtils.fromJsonString(cacheValue, Map.class);
        }
    }
}
