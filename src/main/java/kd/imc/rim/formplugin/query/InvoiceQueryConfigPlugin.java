/*
 * Maintains an invoice query configuration record whose detail entry "entryentity" lists item keys
 * with a display name and a show flag. The kind of items depends on "configtype": "1" loads
 * toolbar items, "2" list columns and "3" filter fields, with query type and invoice type
 * selecting the default set. The entry is rebuilt when a new record is bound (id not positive) and
 * whenever one of those three fields changes. On save the bill number is built from the three
 * fields, and the save is cancelled if another record already has that number.
 */
package kd.imc.rim.formplugin.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.query.config.ColumnConfig;
import kd.imc.rim.common.invoice.query.config.ListConfig;
import kd.imc.rim.common.invoice.query.config.ListConfigUtil;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 发票查看风格
 */
public class InvoiceQueryConfigPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
    }

    @Override
    public void afterCreateNewData(EventObject event) {

    }

    @Override
    public void afterBindData(EventObject event) {
        super.afterBindData(event);
        // The id is converted to a number so an unsaved record, whose id is empty or zero, takes
        // the default-loading branch; saved records keep their stored entry rows.
        long id = BigDecimalUtil.transDecimal(getModel().getValue("id")).longValue();
        if (id <= 0) {
            String configtype = (String) this.getModel().getValue("configtype");
            String querytype = (String) this.getModel().getValue("querytype");
            String invoicetype = (String) this.getModel().getValue("invoicetype");
            loadDefault(configtype, querytype, invoicetype);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Only the three fields that make up the configuration key trigger a reload, and each
        // reload discards any rows the user had edited.
        if ("configtype".equals(name) || "querytype".equals(name) || "invoicetype".equals(name)) {
            ChangeData[] changeDatas = args.getChangeSet();
            // Only the first change row is read. This form has no entry field among the three, so
            // one change is expected.
            String newValue = changeDatas[0].getNewValue() == null ? null : changeDatas[0].getNewValue().toString();
            // The changed field is taken from the event's new value and the other two are read
            // from the model, so all three reflect the edit being made.
            String configtype = getValue(newValue, name, "configtype");
            String querytype = getValue(newValue, name, "querytype");
            String invoicetype = getValue(newValue, name, "invoicetype");
            loadDefault(configtype, querytype, invoicetype);
        }
    }

    /**
     * Any configtype other than "1", "2" or "3" leaves the existing entry rows untouched. Each
     * branch clears the entry before filling it, so rows never accumulate across reloads.
     */
    private void loadDefault(String configtype, String querytype, String invoicetype) {
        String locale = RequestContext.get().getLang().getLangTag();
        if ("1".equals(configtype)) {
            List<String> list = InvoiceOperateService.getToolItems(querytype, invoicetype);
            this.getModel().deleteEntryData("entryentity");
            for (String itemKey : list) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("itemkey", itemKey, index);
                this.getModel().setValue("show", true, index);
                this.getModel().setValue("itemname", InvoiceOperateService.getItemName(itemKey), index);
            }
        } else if ("2".equals(configtype)) {
            this.getModel().deleteEntryData("entryentity");
            // Only the local variable is remapped for the default-config lookup; the model still
            // holds "all", so the bill number built on save keeps "all".
            if ("all".equals(invoicetype)) {
                invoicetype = "0";
            }
            ListConfig config = ListConfigUtil.getListDefConfig(querytype, invoicetype);
            // When no default config exists, the entry stays empty because the metadata columns
            // are added only inside this check. The filter branch below behaves differently.
            if (config != null) {
                // Columns from the form's list metadata come first, then default-config columns
                // whose key is not already present. For example, metadata keys A,B and config keys
                // B,C produce rows A,B,C.
                Set<String> existsSet = new HashSet<>(8);
                List<ColumnConfig> listMeta = getListMeta(locale);
                for (ColumnConfig column : listMeta) {
                    int index = this.getModel().createNewEntryRow("entryentity");
                    this.getModel().setValue("itemkey", column.getFieldKey(), index);
                    this.getModel().setValue("show", true, index);
                    this.getModel().setValue("itemname", column.getName(), index);
                    existsSet.add(column.getFieldKey());
                }
                List<ColumnConfig> listCoumn = config.getListColumn();
                for (ColumnConfig column : listCoumn) {
                    // Set.add returns false for a key already seen, so this single call both tests
                    // and records the key.
                    if (existsSet.add(column.getFieldKey())) {
                        int index = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("itemkey", column.getFieldKey(), index);
                        this.getModel().setValue("show", true, index);
                        this.getModel().setValue("itemname", column.getName(), index);
                    }
                }
            }
        } else if ("3".equals(configtype)) {
            this.getModel().deleteEntryData("entryentity");
            if ("all".equals(invoicetype)) {
                invoicetype = "0";
            }
            // Unlike list columns, filter-metadata rows are added even when no default config is
            // found; config filter fields are appended only if their field name is new.
            Set<String> existsSet = new HashSet<>(8);
            List<ColumnConfig> listMeta = getFilterMeta(locale);
            for (ColumnConfig column : listMeta) {
                int index = this.getModel().createNewEntryRow("entryentity");
                this.getModel().setValue("itemkey", column.getFieldKey(), index);
                this.getModel().setValue("show", true, index);
                this.getModel().setValue("itemname", column.getName(), index);
                existsSet.add(column.getFieldKey());
            }
            ListConfig config = ListConfigUtil.getListDefConfig(querytype, invoicetype);
            if (config != null) {
                List<FilterColumn> listFilterColumn = config.getListFilterColumn();
                for (FilterColumn column : listFilterColumn) {
                    if (existsSet.add(column.getFieldName())) {
                        int index = this.getModel().createNewEntryRow("entryentity");
                        this.getModel().setValue("itemkey", column.getFieldName(), index);
                        this.getModel().setValue("show", true, index);
                        // Config filter fields take their caption from the FilterColumn's own
                        // locale value, whereas metadata rows go through getCaption with the
                        // request language.
                        this.getModel().setValue("itemname", column.getCaption().getLocaleValue(), index);
                    }
                }
            }
        }
    }

    /**
     * Serializes the cached filter metadata of "rim_invoice" to JSON and walks
     * FilterContainer.Items. Only children of items whose "_Type_" is "FilterGridView" become
     * entries, each with FieldName as key and its caption.
     */
    private List<ColumnConfig> getFilterMeta(String locale) {
        List<ColumnConfig> listCoumn = new ArrayList<>(8);
        Map<String, Object> filterMeta = FormMetadataCache.getFilterMeta("rim_invoice");
        JSONObject listMetaJSon = JSONObject.parseObject(SerializationUtils.toJsonString(filterMeta));
        JSONObject filterContainer = listMetaJSon.getJSONObject("FilterContainer");
        JSONArray filterArray = filterContainer.getJSONArray("Items");
        for (int i = 0; i < filterArray.size(); i++) {
            JSONObject item = filterArray.getJSONObject(i);
            String type = item.getString("_Type_");
            if ("FilterGridView".equals(type)) {
                JSONArray subItems = item.getJSONArray("Items");
                for (int j = 0; j < subItems.size(); j++) {
                    JSONObject subitem = subItems.getJSONObject(j);
                    ColumnConfig config = new ColumnConfig();
                    config.setFieldKey(subitem.getString("FieldName"));
                    config.setName(getCaption(locale, subitem.getJSONObject("Caption")));
                    listCoumn.add(config);
                }
            }
        }
        return listCoumn;
    }

    /**
     * Serializes the cached list metadata of "rim_invoice" and collects every grandchild of
     * BillList.Items, using ListFieldKey as key. Top-level items without an "Items" array are
     * skipped.
     */
    private List<ColumnConfig> getListMeta(String locale) {
        List<ColumnConfig> listCoumn = new ArrayList<>(8);
        Map<String, Object> listMeta = FormMetadataCache.getListMeta("rim_invoice");
        JSONObject listMetaJSon = JSONObject.parseObject(SerializationUtils.toJsonString(listMeta));
        JSONObject billList = listMetaJSon.getJSONObject("BillList");
        JSONArray Items = billList.getJSONArray("Items");
        for (int i = 0; i < Items.size(); i++) {
            JSONObject item = Items.getJSONObject(i);
            JSONArray subItems = item.getJSONArray("Items");
            if (subItems != null) {
                for (int j = 0; j < subItems.size(); j++) {
                    ColumnConfig config = new ColumnConfig();
                    JSONObject subItem = subItems.getJSONObject(j);
                    config.setFieldKey(subItem.getString("ListFieldKey"));
                    config.setName(getCaption(locale, subItem.getJSONObject("Caption")));
                    listCoumn.add(config);
                }
            }
        }
        return listCoumn;
    }

    /**
     * The caption is a JSON object keyed by language tag. When the request language is missing,
     * the "zh_CN" value is returned untrimmed and may itself be null. A null caption yields an
     * empty string.
     */
    private String getCaption(String locale, JSONObject caption) {
        if (caption != null) {
            if (caption.getString(locale) == null) {
                return caption.getString("zh_CN");
            } else {
                return StringUtils.trimToEmpty(caption.getString(locale));
            }
        } else {
            return "";
        }
    }

    private String getValue(String newValue, String changeProperty, String field) {
        if (field.equals(changeProperty)) {
            return newValue;
        }
        return (String) this.getModel().getValue(field);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        if (source instanceof Save) {
            // For toolbar configs the invoice type is cleared before the bill number is built, so
            // such records are keyed by configtype and querytype only.
            if ("1".equals(this.getModel().getValue("configtype"))) {
                getModel().setValue("invoicetype", "");
            }
            // For example configtype "2", querytype "1" and invoicetype "all" give "21all". The
            // lookup finds any existing record with that number.
            String billNo = getBillNo();
            DynamicObject obj = QueryServiceHelper.queryOne("rim_query_config", "id", new QFilter("billno", "=", billNo).toArray());
            if (obj != null) {
                // A match with the same id is this record being re-saved and is allowed; a
                // different id means the key combination is taken.
                if (!obj.get("id").equals(this.getModel().getValue("id"))) {
                    // Shows the duplicate number for 5000 ms and cancels the save, so no bill
                    // number is written.
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("编码重复%1$s", "InvoiceQueryConfigPlugin_0", "imc-rim-formplugin", new Object[0]), billNo), 5000);
                    args.setCancel(true);
                    return;
                }
            }
            this.getModel().setValue("billno", billNo);
        }
    }

    private String getBillNo() {
        // Null fields become empty strings through trimToEmpty, so a missing part shortens the
        // number instead of inserting "null".
        return StringUtils.trimToEmpty((String) this.getModel().getValue("configtype"))
                + StringUtils.trimToEmpty((String) this.getModel().getValue("querytype"))
                + StringUtils.trimToEmpty((String) this.getModel().getValue("invoicetype"));
    }
}
