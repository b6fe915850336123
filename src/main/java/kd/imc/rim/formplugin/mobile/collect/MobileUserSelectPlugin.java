/*
 * Lets a mobile user find enabled users by name and hand the chosen user ids back to the parent
 * form. Each change to the search text clears the entryentity grid. The text is then split on
 * whitespace, and each term runs its own name query. Rows are merged into the grid with one row
 * per user id. Clearing the text or cancelling the search empties the grid. The ok_btn handler
 * collects the userid of every selected row into a JSON array string under the key userIds,
 * returns it to the parent and closes the view.
 */
package kd.imc.rim.formplugin.mobile.collect;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.MobileSearchCancelListener;
import kd.bos.form.control.events.MobileSearchTextChangeEvent;
import kd.bos.form.control.events.MobileSearchTextChangeListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.list.MobileSearch;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 移动端用户选择
 */
public class MobileUserSelectPlugin extends AbstractMobFormPlugin implements MobileSearchTextChangeListener, ItemClickListener, ClickListener, MobileSearchCancelListener, RowClickEventListener {

    /**
     * Binds the search box, the grid rows, the mtoolbarap toolbar and ok_btn to this plugin, so
     * the callbacks below fire for those controls.
     */
    @Override
    public void registerListener(EventObject e) {
        //搜索框添加监听事件
        MobileSearch search = this.getControl("seach_input");
        search.addMobileSearchTextChangeListener(this);
        search.addMobileSearchCancelListener(this);
        EntryGrid entryGridControl = (EntryGrid) this.getView().getControl("entryentity");
        entryGridControl.addRowClickListener(this);

        Toolbar toolbar = this.getControl("mtoolbarap");
        toolbar.addItemClickListener(this);
        this.addClickListeners("ok_btn");

    }

    /**
     * Rebuilds the grid from scratch on every text change. For example, "li wang" gives the terms
     * "li" and "wang", and a user whose name contains both is added only once because uniqueIds
     * rejects the second add.
     */
    public void click(MobileSearchTextChangeEvent event) {
        String newValue = event.getText();
        if (StringUtils.isEmpty(newValue)) {
            this.getModel().deleteEntryData("entryentity");
        } else {
            // Leading whitespace makes split return an empty first element, which the empty-term
            // check below skips.
            String[] searchTerms = newValue.split("\\s+");
            // Clearing before querying ensures rows from the previous text never remain.
            this.getModel().deleteEntryData("entryentity");
            Set<Long> uniqueIds = new HashSet<>();
            for (String term : searchTerms) {
                if (StringUtils.isEmpty(term)) {
                    continue;
                }
                QFilter filter1 = new QFilter("name", "like", "%" + term + "%");
                QFilter filter2 = new QFilter("enable", "=", "1");
                // Only enabled users are returned, ordered by id and capped at 100 rows per term.
                // Two terms can therefore add up to 200 rows, less duplicates.
                DynamicObjectCollection collect = QueryServiceHelper.query("bos_user", "id,name,number", new QFilter[]{filter1, filter2}, "id", 100);
                for (DynamicObject object : collect) {
                    Long id = object.getLong("id");
                    if (uniqueIds.add(id)) {
                        int index = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("number", object.getString("number"),index);
                        this.getModel().setValue("name", object.getString("name"),index);
                        // The id is turned into text by string concatenation, so userid always
                        // holds a string form of the id.
                        this.getModel().setValue("userid", object.get("id") + "",index);
                    }
                }
            }
        }
    }

    /**
     * Only ok_btn is handled here, and clicks from other controls fall through with no effect.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("ok_btn".equals(key)) {
            EntryGrid entryGrid = this.getView().getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            // With no selection, a tip is shown and the method returns, leaving the view open and
            // nothing returned.
            if (selectRows.length==0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择数据。", "FpzsMainPlugin_124", "imc-rim-formplugin"));
                return;
            }

            JSONArray userIds = new JSONArray();
            // Ids are read in the order of the selected row indexes the grid reports.
            for (int i = 0; i < selectRows.length; i++) {
                userIds.add(this.getModel().getValue("userid", selectRows[i]));
            }
            // The parent receives a one-entry map whose userIds value is JSON array text, not a
            // list object.
            Map<String, String> useridMap = new HashMap<>(1);
            useridMap.put("userIds",userIds.toJSONString());
            this.getView().returnDataToParent(useridMap);
            this.getView().close();
        }
    }

    /**
     * Cancelling the search empties the grid, the same as clearing the text.
     */
    public void cancel() {
        this.getModel().deleteEntryData("entryentity");
    }
}
