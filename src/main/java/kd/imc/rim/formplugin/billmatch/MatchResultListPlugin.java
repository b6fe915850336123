/*
 * Shows invoice-to-inbound-bill match results in the match_result_list entry grid. A query runs
 * after new data is created, on every property change and when the toolbar "query" item is
 * clicked, and each run clears the grid first. getSelectSqlAndParam builds a parameterized join of
 * invoice, match relation, inbound bill and inbound entry rows, filtered by organization, match
 * time, bill-match invoice types and an optional status list. Extension grid columns are added to
 * the select list by getExtendFields. queryMatchResultList runs the SQL, loads invoice details by
 * serial number and fills one grid row per result row, mapping each column key to a result column
 * through toDbColumn.
 */
package kd.imc.rim.formplugin.billmatch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.exception.KDException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.BillMatchStatusEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DBUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.StringUtils;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 入库单匹配结果列表插件类
 * 入库单匹配结果在此进行列表展示
 */
public class MatchResultListPlugin extends LicenseFormPlugin {

    private static Log logger = LogFactory.getLog(MatchResultListPlugin.class);

    private static final String MATCH_RESULT_LIST = "match_result_list";

    private static final String MATCH_STATUS_FILTER = "match_status_filter";

    private static final String TOOLBAR_AP = "toolbarap";

    private static final String GOODS_NAME = "goods_name";

    private static final String INVOICE_ITEM_NUM = "invoice_item_num";

    private static final String INVOICE_ITEM_AMOUNT = "invoice_item_amount";

    /**
     * These keys are the upper-case "F" column names that toDbColumn produces from grid field
     * keys, for example match_degree becomes FMATCH_DEGREE, so the fill loop compares against them
     * after conversion.
     */
    private static final String MATCH_DEGREE = "FMATCH_DEGREE";

    private static final String TOTAL_AMOUNT = "FTOTAL_AMOUNT";

    private static final String AMOUNT = "FAMOUNT";

    private static final String MATCH_STATUS = "FMATCH_STATUS";

    private static final String NUM = "FNUM";

    private static final String MATCH_TYPE = "FMATCH_TYPE";

    /**
     * Codes read from fmatch_type; the fill loop turns them into localized labels, and any other
     * value shows as blank.
     */
    private static final String HAND_MATCH = "1";

    private static final String AUTO_MATCH = "2";

    private static final String OUT_DISPATCH_MATCH = "3";

    /**
     * 扩展字段后缀：发票主表
     */
    private static final String INVOICE_MAIN = "1";

    /**
     * 扩展字段后缀：入库单
     */
    private static final String INSTOCK_BILL = "2";

    /**
     * 扩展字段后缀：入库单明细
     */
    private static final String INSTOCK_BILL_ITEM = "3";

    /**
     * Column count of the grid without extensions; getExtendFields scans field keys for table
     * suffixes only when the grid has more columns than this.
     */
    private static final int INIT_SIZE = 22;


    /**
     * 查询字段
     */
    private static String SELECT_FILEDS = " t_rim_invoice.finvoice_no,"
            + "t_rim_invoice.finvoice_code,"
            + "t_rim_invoice.finvoice_date,"
            + "t_rim_invoice.ftotal_amount,"
            + "t_rim_invoice.fsaler_name,"
            + "t_rim_invoice.fbuyer_name,"
            + "t_rim_invoice.fremark,"
            + "t_rim_invoice.fmatch_status,"
            + "t_rim_invoice.fserial_no,"
            + "t_rim_invoice.finvoice_type,"

            + "t_rim_bill_match_relation.fshow_seq,"
            + "t_rim_bill_match_relation.finvoice_seq,"

            + "t_rim_instock_bill.fbillno,"
            + "t_rim_instock_entry.fmaterial_seq,"
            + "t_rim_instock_entry.forderno,"
            + "t_rim_instock_entry.forder_seq,"
            + "t_rim_instock_entry.fmaterial_name,"
            + "t_rim_instock_entry.fnum,"
            + "t_rim_instock_entry.famount,"
            + "t_rim_bill_match_relation.fmatch_degree,"
            + "t_rim_bill_match_relation.fmatch_time,"
            + "t_rim_bill_match_relation.fmatch_type";

    /**
     * 注册事件监听
     */
    public void registerListener(EventObject e) {
        // Subscribes to the "toolbarap" toolbar (same value as TOOLBAR_AP) so that itemClick
        // receives its button clicks.
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 初始化
     */
    public void initialize() {
        super.initialize();
    }

    /**
     * 重写createNewData方法，开启分录服务端过滤排序
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // The context variable is set before super.createNewData so the model is built with
        // server-side entry filtering and sorting already on.
        getModel().putContextVariable("MODEL_BOSENTRYSERVERFILTERSORT", true);
        super.createNewData(e);
    }

    /**
     * 新建数据后初始化界面
     */
    public void afterCreateNewData(EventObject e) {
        initView();
    }

    /**
     * Fills default filter values and then runs the first query. The org and both dates must be
     * set before getSelectSqlAndParam, which rejects a missing value.
     */
    protected void initView() {
        // 开始截止时间
        Date startDate = DateUtils.trunc(new Date());
        Date endDate = (Date) getModel().getValue("match_enddate");
        // An end date already before now is kept; a missing, current or future end date becomes
        // today at midnight. For example, an end date of last week stays as it is.
        if (endDate != null && DateUtils.compare(new Date(), endDate) > 0) {
            getModel().setValue("match_enddate", endDate);
        } else {
            getModel().setValue("match_enddate", startDate);
        }

        // The start date defaults to today truncated to midnight unless the model already holds
        // one.
        if (getModel().getValue("match_startdate") != null) {
            startDate = (Date) getModel().getValue("match_startdate");
        }

        getModel().setValue("match_startdate", startDate);

        // 匹配状态筛选项默认值
        getModel().setValue("match_status_filter", "3");

        // 设置组织默认值
        Long orgId = RequestContext.get().getOrgId();
        // An org already on the model wins, and its masterid is used; otherwise the current
        // request's org id is used.
        if (getModel().getValue("org") != null) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            // 取组织的masterid
            orgId = org.getLong("masterid");
        }
        getModel().setValue("org", orgId);

        // 数据查询
        Pair<String, Object[]> sqlObject = getSelectSqlAndParam();

        // The grid is emptied before querying so rows from an earlier run do not stay next to the
        // new ones.
        clearListData();
        queryMatchResultList(sqlObject);

    }

    /**
     * 匹配结果列表查询
     */
    private void queryMatchResultList(Pair<String, Object[]> sqlObject) {
        // A null pair means getSelectSqlAndParam found the org or a date missing and has already
        // shown a tip.
        if (sqlObject == null) {
            return;
        }
        logger.info("开始查询匹配结果明细：{}", (Object[]) sqlObject.getRight());
        if (sqlObject == null) {
            return;
        }
        // 执行查询
        String sql = sqlObject.getLeft();
        Object[] param = (Object[]) sqlObject.getRight();

        List<Map<String, Object>> list = null;
        // On failure the grid stays empty. A KDException is reported as an extension-field
        // mismatch, and any other exception as a result set that is too large.
        try {
            list = DBUtils.query(sql, param);
        } catch (Exception e) {
            logger.info("查询匹配结果明细异常：{}", e);
            String message = ResManager.loadKDString("数据太多，请缩小日期范围。", "MatchResultListPlugin_12", "imc-rim-formplugin");
            if (e instanceof KDException) {
                message = ResManager.loadKDString("请检查扩展的字段标识是否与对应表的字段相同。",
                        "MatchResultListPlugin_15", "imc-rim-formplugin");
                getView().showTipNotification(message, 3000);
                return;
            }
            getView().showTipNotification(message, 3000);
            return;
        }
        // No matching rows gives an informational tip, and the grid is left empty.
        if (CollectionUtils.isEmpty(list)) {
            getView().showTipNotification(ResManager.loadKDString("暂无数据。", "MatchResultListPlugin_0", "imc-rim-formplugin"), 3000);
            return;
        }
        // 按发票类型分组加载发票明细
        Map<String, Set<String>> typeGroup = list.stream().collect(Collectors.groupingBy(
                m -> String.valueOf(m.get("FINVOICE_TYPE")),
                Collectors.mapping(m -> (String.valueOf(m.get("FSERIAL_NO"))), Collectors.toSet())
        ));
        // Only used to size detailMap, which is keyed by serial number across all invoice types.
        Set<String> uniqueSerial = list.stream().map(m -> String.valueOf(m.get("FSERIAL_NO"))).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<String, DynamicObject> detailMap = new HashMap<>(uniqueSerial.size());
        // Invoice details live in a different entity per invoice type, so each type is loaded once
        // with all its serial numbers. The type key must parse as a Long for Long.valueOf.
        for (Map.Entry<String, Set<String>> entry : typeGroup.entrySet()) {
            String type = entry.getKey();
            Set<String> serialNos = entry.getValue();
            if (CollectionUtils.isEmpty(serialNos)) {
                continue;
            }
            List<String> serialNoList = new ArrayList<>(serialNos);
            Long invoiceType = Long.valueOf(type);
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            DynamicObject[] invoiceObjects = InvoiceQueryService.loadBySerialNo(entity, " ", serialNoList);
            if (invoiceObjects == null || invoiceObjects.length == 0) {
                continue;
            }
            for (DynamicObject obj : invoiceObjects) {
                detailMap.put(obj.getString("serial_no"), obj);
            }
        }

        // All rows are written between beginInit and endInit, and updateView then pushes the
        // filled grid to the client.
        getModel().beginInit();

        // 列表填值
        EntryGrid entryGrid = (EntryGrid) getControl(MATCH_RESULT_LIST);
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        for (Map<String, Object> map : list) {
            // The invoice line is chosen by comparing FINVOICE_SEQ with each item's seq. When no
            // item matches, item stays null and the invoice-item columns fall through to the plain
            // column lookup below.
            String serialno = map.get("FSERIAL_NO").toString();
            String invoiceseq = map.get("FINVOICE_SEQ").toString();
            DynamicObject invoiceObj = detailMap.get(serialno);
            DynamicObject item = null;
            DynamicObjectCollection items = (DynamicObjectCollection) invoiceObj.get("items");
            for (DynamicObject obj : items) {
                if (StringUtils.isNotEmpty(invoiceseq) && invoiceseq.equals(obj.getString("seq"))) {
                    item = obj;
                    break;
                }
            }
            // 逐行创建和逐字段赋值
            int row = getModel().createNewEntryRow("match_result_list");
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getFieldKey();
                // Goods name, item amount and item quantity come from the matched invoice item,
                // not from the SQL row.
                if (GOODS_NAME.equals(fieldKey) && item != null) {
                    getModel().setValue(fieldKey, item.getString("goods_name"), row);
                    continue;
                }
                if (INVOICE_ITEM_AMOUNT.equals(fieldKey) && item != null) {
                    Object typeObj = map.get("FINVOICE_TYPE");
                    boolean isOversea = false;
                    if (typeObj != null) {
                        try {
                            isOversea = InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(Long.valueOf(typeObj.toString()));
                        } catch (NumberFormatException ignored) { // 类型应该是数字 预期内的异常，所以只打印日志
                            logger.warn("发票类型转换失败，typeObj:{}", typeObj);
                        }
                    }
                    // Oversea invoices take net_price and other types take detail_amount. A null
                    // amount becomes 0, and the value is rounded half-up to two places, so 12.345
                    // shows as 12.35.
                    BigDecimal amount = isOversea ? item.getBigDecimal("net_price") : item.getBigDecimal("detail_amount");
                    if (amount == null) {
                        amount = BigDecimal.ZERO;
                    }
                    amount = amount.setScale(2, RoundingMode.HALF_UP);
                    getModel().setValue(fieldKey, amount, row);
                    continue;
                }
                if (INVOICE_ITEM_NUM.equals(fieldKey) && item != null) {
                    BigDecimal num = item.getBigDecimal("num");
                    // Trailing zeros are dropped for display, so 5.000 shows as 5.
                    num = num.stripTrailingZeros();
                    getModel().setValue(fieldKey, num, row);
                    continue;
                }
                // Column key to result key, for example num becomes FNUM, which must match the key
                // in the query result map.
                String dbFieldKey = toDbColumn(fieldKey);
                Object value = map.get(dbFieldKey);
                // 匹配度转为百分比
                if (MATCH_DEGREE.equals(dbFieldKey) && value instanceof BigDecimal) {
                    BigDecimal bd = (BigDecimal) value;
                    String percentStr = bd.setScale(2, RoundingMode.HALF_UP).toPlainString() + "%";// 保留两位小数并加%
                    getModel().setValue(fieldKey, percentStr, row);
                    continue;
                }
                // A null match type becomes an empty string and falls to the default branch, which
                // shows a blank cell.
                if (MATCH_TYPE.equals(dbFieldKey)) {
                    String matchType = value == null ? "" : value.toString();
                    switch (matchType) {
                        case HAND_MATCH:
                            getModel().setValue(fieldKey, ResManager.loadKDString("手工匹配", "MatchResultListPlugin_1", "imc-rim-formplugin"), row);
                            break;
                        case AUTO_MATCH:
                            getModel().setValue(fieldKey, ResManager.loadKDString("自动匹配", "MatchResultListPlugin_10", "imc-rim-formplugin"), row);
                            break;
                        case OUT_DISPATCH_MATCH:
                            getModel().setValue(fieldKey, ResManager.loadKDString("外部调用", "MatchResultListPlugin_11", "imc-rim-formplugin"), row);
                            break;
                        default:
                            getModel().setValue(fieldKey, "", row);
                            break;
                    }
                    continue;
                }
                //保留两位小数，四舍五入
                if (TOTAL_AMOUNT.equals(dbFieldKey) || AMOUNT.equals(dbFieldKey)) {
                    BigDecimal decimal = (BigDecimal) value;
                    decimal = decimal.setScale(2, RoundingMode.HALF_UP);
                    getModel().setValue(fieldKey, decimal, row);
                    continue;
                }
                // 去掉末尾的0
                if (NUM.equals(dbFieldKey)) {
                    BigDecimal decimal = (BigDecimal) value;
                    decimal = decimal.stripTrailingZeros();
                    getModel().setValue(fieldKey, decimal, row);
                    if (BigDecimal.ZERO.compareTo(decimal) == 0) {
                        decimal = BigDecimal.ZERO;
                        getModel().setValue(fieldKey, decimal, row);
                    }
                    continue;
                }
                // The stored status code is shown as the display name from BillMatchStatusEnum.
                if (MATCH_STATUS.equals(dbFieldKey)) {
                    String matchStatus = (String) value;
                    matchStatus = BillMatchStatusEnum.fromCode(matchStatus).getName();
                    getModel().setValue(fieldKey, matchStatus, row);
                    continue;
                }
                // All remaining columns, extension columns included, get the raw query value or
                // null when the key is absent.
                getModel().setValue(fieldKey, value, row);
            }
        }
        getModel().endInit();
        getView().updateView();
    }

    /**
     * toolbar按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the "query" item triggers a reload; other toolbar items are ignored here.
        String itemKey = evt.getItemKey();
        if ("query".equals(itemKey)) {
            // 清除列表的数据
            clearListData();
            // 查询发票相关数据
            Pair<String, Object[]> sqlObject = getSelectSqlAndParam();
            queryMatchResultList(sqlObject);
        }
    }


    /**
     * 清除列表数据
     */
    private void clearListData() {
        // Removes every row of the result grid before a new query is written into it.
        getModel().deleteEntryData("match_result_list");

    }

    /**
     * 值变更事件：清空列表并重新查询
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Any field change on the form clears the grid and runs the whole query again with the
        // current filter values.
        clearListData();
        // 数据查询
        Pair<String, Object[]> sqlObject = getSelectSqlAndParam();
        queryMatchResultList(sqlObject);
    }

    /**
     * Maps a grid field key to its query result column name: null stays null, and match_type
     * becomes FMATCH_TYPE.
     */
    public static String toDbColumn(String javaField) {
        if (javaField == null) {
            return null;
        }
        return "F" + javaField.toUpperCase();
    }

    /**
     * 获取查询sql以及查询参数
     */
    private Pair<String, Object[]> getSelectSqlAndParam() {
        // 组织是必填项
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        // A null return tells queryMatchResultList to stop; the tip shown here is the only
        // feedback the user gets.
        if (org == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择核算组织", "MatchResultListPlugin_13", "imc-rim-formplugin"), 3000);
            return null;
        }
        Long orgId = org.getLong("masterid");
        // 开始时间和结束时间是必填项
        Date startDate = (Date) getModel().getValue("match_startdate");
        Date endDate = (Date) getModel().getValue("match_enddate");
        if (startDate == null || endDate == null) {
            getView().showTipNotification(ResManager.loadKDString("请选择完整的匹配时间范围", "MatchResultListPlugin_14", "imc-rim-formplugin"), 3000);
            return null;
        }

        // 判断开始日期和结束日期是否相同，相同则结束时间取到当天结束
        if (DateUtils.compare(startDate, endDate) == 0) {
            endDate = DateUtils.getDayEndTime(endDate);
        }

        // The parameters must follow the order of the ? placeholders: org, start, then the
        // optional end, then any statuses. The list grows past its initial capacity of 2 as
        // needed.
        List<Object> param = new ArrayList<>(2);
        param.add(orgId);
        param.add(startDate);
        // 匹配状态筛选
        String matchStatus = (getModel().getValue(MATCH_STATUS_FILTER) == null) ? "" : getModel().getValue(MATCH_STATUS_FILTER).toString();
        // 获取扩展字段
        String extendFields = getExtendFields();
        StringBuilder sb = new StringBuilder();
        sb.append("SELECT");
        sb.append(SELECT_FILEDS);
        sb.append(extendFields);
        sb.append(" FROM ");
        sb.append("t_rim_invoice");
        sb.append(" JOIN ");
        sb.append("t_rim_bill_match_relation");
        sb.append(" ON ");
        sb.append("t_rim_invoice");
        sb.append(".fserial_no = ");
        sb.append("t_rim_bill_match_relation");
        sb.append(".fserial_no");
        sb.append(" JOIN ");
        sb.append("t_rim_instock_bill");
        sb.append(" ON ");
        sb.append("t_rim_bill_match_relation");
        sb.append(".fbillid = ");
        sb.append("t_rim_instock_bill");
        sb.append(".fid");
        sb.append(" JOIN ");
        sb.append("t_rim_instock_entry");
        sb.append(" ON ");
        sb.append("t_rim_bill_match_relation");
        sb.append(".fbillid = ");
        sb.append("t_rim_instock_entry");
        sb.append(".fid");
        sb.append(" AND ");
        sb.append("t_rim_bill_match_relation");
        sb.append(".fmaterialid = ");
        sb.append("t_rim_instock_entry");
        sb.append(".funiqueid");
        sb.append(" WHERE ");
        sb.append("t_rim_invoice");
        sb.append(".forg_id =? ");
        sb.append("and ");
        sb.append("t_rim_bill_match_relation");
        sb.append(".fmatch_time >=? ");
        // 截止时间小于当前时间才参与筛选
        if (DateUtils.compare(new Date(), endDate) > 0) {
            sb.append("and ");
            sb.append("t_rim_bill_match_relation");
            sb.append(".fmatch_time ");
            sb.append("<? ");
            param.add(DateUtils.getDayEndTime(endDate));
        }
        sb.append("and ");
        sb.append("finvoice_type ");
        sb.append("in( ");
        // The bill-match invoice type ids are written into the SQL as numeric literals, not as
        // bound parameters.
        Long[] types = InputInvoiceTypeEnum.getBillMatchTypes();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(types[i]);
        }
        sb.append(")");

        if (StringUtils.isNotEmpty(matchStatus)) {

            // Empty pieces are dropped, and a list containing "0" adds no status filter. For
            // example, "1,3" produces "in( ?,? )" with parameters "1" and "3".
            List<String> matchStatusList = Arrays.stream(matchStatus.split(",")).filter(f -> !"".equals(f)).collect(Collectors.toList());
            if (!matchStatusList.contains("0")) {
                sb.append("and ");
                sb.append("t_rim_invoice");
                sb.append(".fmatch_status ");
                sb.append("in( ");
                for (int i = 0; i < matchStatusList.size(); i++) {
                    if (i > 0) sb.append(',');
                    sb.append("?");
                    param.add(matchStatusList.get(i));
                }
                sb.append(" )");
            }
        }
        Object[] array = param.toArray();
        return Pair.of(sb.toString(), array);
    }

    /**
     * 获取扩展的字段
     */
    private String getExtendFields() {
        // Each returned group starts with a comma so it can be appended straight after
        // SELECT_FILEDS; no extensions gives "".
        StringBuilder extendFields = new StringBuilder();
        // 先获取所有的列
        EntryGrid entryGrid = (EntryGrid) getControl(MATCH_RESULT_LIST);
        // 如果字段没有拓展，则直接返回
        List<FieldEdit> fieldEdits = entryGrid.getFieldEdits();
        if (fieldEdits.size() <= INIT_SIZE) {
            return "";
        }
        // Keys ending in _digits are grouped by that suffix, with the suffix removed from the
        // name. For example, tax_rate_1 ends up in group "1" as tax_rate.
        Map<String, List<String>> result = fieldEdits.stream().map(FieldEdit::getFieldKey).filter(k -> k.matches(".*_\\d+$"))
                .collect(Collectors.groupingBy(k -> k.replaceFirst(".*_(\\d+)$", "$1"),
                        Collectors.mapping(k -> k.replaceAll("_\\d+$", ""), Collectors.toList())));
        if (result == null) {
            return "";
        }
        // Suffix 1 selects from the invoice table, 2 from the inbound bill and 3 from the inbound
        // entry; other suffixes are ignored. For example, group 1 with [tax_rate] adds
        // ",t_rim_invoice.ftax_rate".
        for (Map.Entry<String, List<String>> entry : result.entrySet()) {
            String key = entry.getKey();
            if (INVOICE_MAIN.equals(key) && !CollectionUtils.isEmpty(entry.getValue())) {
                extendFields.append(",").append(addPrefixAndJoin("t_rim_invoice" + ".", entry.getValue(), ","));
            }
            if (INSTOCK_BILL.equals(key) && !CollectionUtils.isEmpty(entry.getValue())) {
                extendFields.append(",").append(addPrefixAndJoin("t_rim_instock_bill" + ".", entry.getValue(), ","));
            }
            if (INSTOCK_BILL_ITEM.equals(key) && !CollectionUtils.isEmpty(entry.getValue())) {
                extendFields.append(",").append(addPrefixAndJoin("t_rim_instock_entry" + ".", entry.getValue(), ","));
            }
        }
        return extendFields.toString();
    }

    /**
     * 为每个字段加上表前缀和"f"，再用分隔符拼接
     */
    public static String addPrefixAndJoin(String prefix, List<String> list, String delimiter) {
        // Null or empty input gives "", so callers can append the result without checking it
        // first.
        if (list == null || list.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // For example, prefix "t_rim_invoice.", the list [a, b] and "," give
        // "t_rim_invoice.fa,t_rim_invoice.fb".
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(delimiter);
            }
            sb.append(prefix).append("f").append(list.get(i));
        }
        return sb.toString();
    }

}
