/*
 * Builds list and export column settings by layering approved admin rows over a bundled JSON
 * template. getListDefConfig reads each query type's template once into DEF_CACHE, picks the
 * section for the invoice type, and turns it into ColumnConfig and FilterColumn objects.
 * getListConfig asks getConfigRows for one approved rim_query_config entry list and rebuilds the
 * columns in that row order. The template's filter fields are carried over unchanged; only the
 * columns change.
 */
package kd.imc.rim.common.invoice.query.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.filter.FilterColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票列表和导出的列配置。
 * <p>
 * 默认配置随产品发布：类路径 templates/listconfig/查询类型.json（导出为“查询类型_export.json”），按发票类型分节，
 * 如 {"0": {...}, "102": {...}, "101_item,102_item": {...}}（几种类型共用一节时键以逗号分隔），
 * 每节 {"columns": [列], "filters": [{"fieldName", "caption"}]}。发票类型没有单独一节时用全部发票（0）一节；
 * 明细（类型_item）只用它自己的一节。
 * <p>
 * 管理员在“发票查看风格”（rim_query_config，configtype 2，已审核）中按查询类型和发票类型调整：配置行决定有哪些列、
 * 顺序、列名和是否显示。
 */
public class ListConfigUtil {

    private static final Log LOGGER = LogFactory.getLog(ListConfigUtil.class);

    private static final String DEF_PATH = "templates/listconfig/";

    private static final String ITEM = "_item";

    /** 查询类型 -> 默认配置文件内容（没有文件时为空对象） */
    private static final Map<String, JSONObject> DEF_CACHE = new ConcurrentHashMap<>();

    private ListConfigUtil() {
    }

    /**
     * 查询类型、发票类型的默认配置；没有该查询类型的文件或相应一节时为null
     */
    public static ListConfig getListDefConfig(String queryType, String invoiceType) {
        // The character check limits the query type to letters, digits and underscore before it
        // becomes part of a class-path resource name, so a value such as "../x" never reaches
        // getResourceAsStream.
        if (StringUtils.isBlank(queryType) || StringUtils.isBlank(invoiceType) || !queryType.matches("[A-Za-z0-9_]+")) {
            return null;
        }
        // Keys are only query types that passed the check above. A missing file, or one that fails
        // to read, is cached as an empty object, so it is not looked up again while the class is
        // loaded.
        JSONObject sections = DEF_CACHE.computeIfAbsent(queryType, ListConfigUtil::loadDefault);
        JSONObject section = sections.getJSONObject(invoiceType);
        // Fallback rule: "101" with no section of its own gets section "0", but "101_item" with
        // none returns null instead of the main-table columns.
        if (section == null && !invoiceType.endsWith(ITEM)) {
            section = sections.getJSONObject("0");
        }
        if (section == null) {
            return null;
        }
        ListConfig config = new ListConfig();
        JSONArray columns = section.getJSONArray("columns");
        // New ColumnConfig objects are built from the cached JSON on every call, so a caller may
        // change the returned config without touching the cache.
        for (int i = 0; columns != null && i < columns.size(); i++) {
            config.getListColumn().add(columns.getJSONObject(i).toJavaObject(ColumnConfig.class));
        }
        JSONArray filters = section.getJSONArray("filters");
        for (int i = 0; filters != null && i < filters.size(); i++) {
            JSONObject f = filters.getJSONObject(i);
            FilterColumn column = new FilterColumn();
            column.setFieldName(f.getString("fieldName"));
            column.setCaption(new OrmLocaleValue(f.getString("caption")));
            config.getListFilterColumn().add(column);
        }
        return config;
    }

    /**
     * 列表（或导出）使用的配置：默认配置按已审核的 rim_query_config 列配置调整。配置行的 itemkey 取默认配置中同名的列
     * （默认配置中没有时为发票主表的该字段），itemname 不为空时作列名，show 为否时列只参与取数、不显示。
     * 同一查询类型和发票类型有多份配置时，该用户建的优先。没有配置时为默认配置（可能为null）。
     */
    public static ListConfig getListConfig(String queryType, String invoiceType, Long userId) {
        // Example: template columns A, B, C and approved rows [C shown, X hidden, A named "Amt"]
        // give C, then X (field and name "X", visible 0), then A named "Amt". B is dropped because
        // only listed rows become columns.
        ListConfig def = getListDefConfig(queryType, invoiceType);
        List<DynamicObject> rows = getConfigRows(queryType, invoiceType, userId);
        if (rows.isEmpty()) {
            return def;
        }
        Map<String, ColumnConfig> defColumns = new LinkedHashMap<>();
        ListConfig config = new ListConfig();
        if (def != null) {
            for (ColumnConfig column : def.getListColumn()) {
                // putIfAbsent keeps the first template column when a field key appears twice, so a
                // row always takes that one.
                defColumns.putIfAbsent(column.getFieldKey(), column);
            }
            config.getListFilterColumn().addAll(def.getListFilterColumn());
        }
        for (DynamicObject row : rows) {
            String itemKey = row.getString("itemkey");
            ColumnConfig column;
            if (defColumns.containsKey(itemKey)) {
                // Copying gives each row its own object, so two rows naming the same key can carry
                // different names and visibility.
                column = defColumns.get(itemKey).copy();
            } else {
                column = new ColumnConfig();
                column.setFieldKey(itemKey);
                column.setName(itemKey);
            }
            if (StringUtils.isNotBlank(row.getString("itemname"))) {
                column.setName(row.getString("itemname"));
            }
            // A row with show off keeps its column for fetching data but sets visible to 0, which
            // differs from VISIBLE and so hides it.
            if (!row.getBoolean("show")) {
                column.setVisible(0);
            }
            config.getListColumn().add(column);
        }
        LOGGER.info("列配置{}-{}：{}列", queryType, invoiceType, config.getListColumn().size());
        return config;
    }

    /** 一份已审核配置的行（按分录顺序），该用户建的配置优先，否则取最先建的一份 */
    private static List<DynamicObject> getConfigRows(String queryType, String invoiceType, Long userId) {
        // Only configtype "2" in status "B" counts, and the invoice type must match exactly: a
        // config saved for "0" does not apply to "101".
        QFilter filter = new QFilter("configtype", "=", "2").and(new QFilter("billstatus", "=", "B"))
                .and(new QFilter("querytype", "=", queryType)).and(new QFilter("invoicetype", "=", invoiceType));
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_query_config",
                "id,creator,entryentity.itemkey as itemkey,entryentity.itemname as itemname,entryentity.show as show",
                new QFilter[]{filter}, "id");
        Map<Object, List<DynamicObject>> byConfig = new LinkedHashMap<>();
        Object mine = null;
        for (DynamicObject row : collect) {
            // Rows with a blank item key are skipped; a config whose rows are all blank counts as
            // absent, so another config or the template is used.
            if (StringUtils.isBlank(row.getString("itemkey"))) {
                continue;
            }
            byConfig.computeIfAbsent(row.get("id"), k -> new ArrayList<>()).add(row);
            // Creator and user id are compared as text, so a creator stored as a number or a
            // string both match. If the user made several configs, the last one read, with the
            // highest id, wins.
            if (userId != null && userId.toString().equals(String.valueOf(row.get("creator")))) {
                mine = row.get("id");
            }
        }
        if (byConfig.isEmpty()) {
            return new ArrayList<>();
        }
        return mine != null ? byConfig.get(mine) : byConfig.values().iterator().next();
    }

    private static JSONObject loadDefault(String queryType) {
        try (InputStream in = ListConfigUtil.class.getClassLoader().getResourceAsStream(DEF_PATH + queryType + ".json")) {
            if (in == null) {
                LOGGER.info("没有默认列配置：{}", queryType);
                return new JSONObject();
            }
            JSONObject file = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8));
            JSONObject sections = new JSONObject();
            for (Map.Entry<String, Object> e : file.entrySet()) {
                // A key such as "101_item,102_item" is split and trimmed so each type points at
                // the same section object; if a type is named twice in the file, the later key
                // overwrites the earlier one.
                for (String key : e.getKey().split(",")) {
                    sections.put(key.trim(), e.getValue());
                }
            }
            return sections;
        } catch (IOException e) {
            LOGGER.error("默认列配置读取失败：" + queryType, e);
            return new JSONObject();
        }
    }
}
