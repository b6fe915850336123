/*
 * Scheduled job that pulls purchase in-stock bills for a date window from a paged remote query and
 * stores them as rim_instock_bill records, keyed by bill number plus a fixed source-system value.
 * execute takes a distributed lock and hands the task parameters to doExecute, which resolves the
 * window, walks the pages through PurchaseInStockBillService and passes each bill to
 * saveInStockBill. New bills get a header and lines built by fillHeader and fillEntries. Existing
 * bills only have their open lines refreshed through updateUnmatchedEntries, and their header is
 * rewritten only when no line is locked. fillMaterial and fillEntryAmounts serve both paths, so a
 * change there affects inserts and updates alike.
 */
package kd.imc.rim.schedule.billmatch;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.billmatch.service.PurchaseInStockBillService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.StringUtils;

/**
 * 保存采购入库单自动任务
 * 同步星空平台采购入库单数据并保存到数据库
 */
public class SaveInStockBillTask extends AbstractTask {

    /**
     * Shared logger for every step, including per-bill failures that are logged and then skipped.
     */
    private static final Log LOGGER = LogFactory.getLog(SaveInStockBillTask.class);

    /** 参数Key：查询开始日期 */
    private static final String PARAM_START_DATE = "startDate";
    /** 参数Key：查询结束日期 */
    private static final String PARAM_END_DATE = "endDate";

    /** 默认查询日期范围：近3个月 */
    private static final int DEFAULT_MONTHS = 3;

    /** 分页大小 */
    private static final int PAGE_SIZE = 200;

    /** 来源系统标识 */
    private static final String SOURCE_SYSTEM = "XK_SCMC";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        LOGGER.info("保存采购入库单自动任务执行开始...");
        // The elapsed time covers lock acquisition and the whole import, and it is also logged for
        // a run that skipped because the lock was held.
        long start = System.currentTimeMillis();
        // Lets only one run execute the body at a time: tryLock does not wait, so a run that finds
        // the lock held logs and returns without importing, and try-with-resources closes the lock
        // on every exit, including when doExecute throws.
        try (DLock lock = DLock.create("SaveInStockBillTask", "SaveInStockBillTask.lock")) {
            if (lock.tryLock()) {
                doExecute(map);
            } else {
                LOGGER.info("SaveInStockBillTask 已在执行中，跳过本次");
            }
        }
        LOGGER.info("保存采购入库单自动任务执行结束，耗时：{}ms", System.currentTimeMillis() - start);
    }

    /**
     * 执行保存采购入库单
     */
    private void doExecute(Map<String, Object> map) {
        // 1. 从自动任务参数中获取查询时间范围（默认近三月）
        String endDate = StringUtils.defaultIfBlank(
                getParam(map, PARAM_END_DATE),
                DateUtils.format(new Date(), "yyyy-MM-dd"));
        // Each bound falls back on its own: with no parameters the window runs from three months
        // before today to today, and supplying only startDate keeps today as the end. Supplied
        // values are passed on as trimmed strings, with no check of their format.
        String startDate = StringUtils.defaultIfBlank(
                getParam(map, PARAM_START_DATE),
                DateUtils.format(DateUtils.addMonth(new Date(), -DEFAULT_MONTHS), "yyyy-MM-dd"));
        LOGGER.info("保存采购入库单，查询时间范围：{} ~ {}", startDate, endDate);

        // 2. 调用星空采购入库单接口（支持分页查询）
        PurchaseInStockBillService service = RimConfigUtils.isUnitTest()
                ? PurchaseInStockBillService.newUnitTestInstance()
                : new PurchaseInStockBillService();

        // pageNo starts at 1 and grows by one per processed page. totalSaved counts bills reported
        // as inserted or updated, totalSkipped counts bills that returned false, and a bill whose
        // save threw is in neither count.
        int pageNo = 1;
        int totalSaved = 0;
        int totalSkipped = 0;
        boolean hasMore = true;

        while (hasMore) {
            // A null result is treated as a failed call, so the loop stops; bills from earlier
            // pages remain stored because each was saved by its own call.
            JSONObject result = service.queryPurchaseInStockBills(startDate, endDate, pageNo, PAGE_SIZE);
            if (result == null) {
                LOGGER.error("调用星空采购入库单接口失败，停止执行");
                break;
            }

            JSONArray billList = service.extractBillList(result);
            // An empty page ends the loop even when isLastPage has not yet reported the end.
            if (billList == null || billList.isEmpty()) {
                LOGGER.info("第{}页无数据，查询结束", pageNo);
                break;
            }

            LOGGER.info("第{}页获取到{}条采购入库单", pageNo, billList.size());

            // 3. 保存采购入库单（有则更新明细、无则新增）
            for (Object item : billList) {
                // The cast sits outside the try block below, so only failures raised inside
                // saveInStockBill are caught and logged per bill.
                JSONObject bill = (JSONObject) item;
                try {
                    boolean saved = saveInStockBill(bill);
                    if (saved) {
                        totalSaved++;
                    } else {
                        totalSkipped++;
                    }
                } catch (Exception e) {
                    // A failing bill is logged with its number and skipped, so the rest of the
                    // page is still processed.
                    LOGGER.error("保存采购入库单异常，billNo：{}", bill.getString("billno"), e);
                }
            }

            // 4. 判断是否需要查询下一页
            if (service.isLastPage(result)) {
                LOGGER.info("已是最后一页，查询结束");
                hasMore = false;
            } else {
                // Advanced only when isLastPage reports more pages; the same date window and page
                // size are reused for every page.
                pageNo++;
            }
        }

        // The skipped count mixes bills with a blank number and existing bills that had no
        // refreshable line.
        LOGGER.info("保存采购入库单完成，新增：{}条，跳过（已存在）：{}条", totalSaved, totalSkipped);
    }

    /**
     * 保存或更新采购入库单
     * 已存在则更新状态为1、4的明细行，无锁定行时同时更新表头
     *
     * @param bill 星空返回的单据JSON
     * @return true-新增或有更新, false-跳过
     */
    private boolean saveInStockBill(JSONObject bill) {
        // The bill number is half of the lookup key used by loadExisting; a blank number returns
        // false, so the caller counts the bill as skipped.
        String billNo = bill.getString("billno");
        if (StringUtils.isEmpty(billNo)) {
            LOGGER.error("入库单号为空，跳过");
            return false;
        }

        // 查询是否已存在
        DynamicObject existing = loadExisting(billNo);
        // The insert path builds a fresh rim_instock_bill with its header and every source line,
        // while the update path touches only the open lines of the stored bill.
        if (existing == null) {
            // 不存在：新增单据
            DynamicObject inStockBill = new DynamicObject(
                    EntityMetadataCache.getDataEntityType("rim_instock_bill"));
            fillHeader(inStockBill, bill, billNo);
            fillEntries(inStockBill, bill);
            // Each new bill is saved on its own, so one bad bill does not hold back the others on
            // the page.
            SaveServiceHelper.save(new DynamicObject[]{inStockBill});
            LOGGER.info("新增采购入库单成功，billNo：{}", billNo);
            return true;
        } else {
            // 已存在：更新可更新的明细行
            return updateUnmatchedEntries(existing, bill, billNo);
        }
    }

    /**
     * 更新已存在单据的未匹配明细行
     *
     * @param existing 已存在的单据动态对象
     * @param src      星空返回的单据JSON
     * @param billNo   单据号（日志用）
     * @return true-有更新, false-无需更新
     */
    private boolean updateUnmatchedEntries(DynamicObject existing, JSONObject src, String billNo) {
        // A source bill without lines leaves the stored bill untouched, header included, and is
        // reported as not updated.
        JSONArray srcEntries = src.getJSONArray("billentry");
        if (srcEntries == null || srcEntries.isEmpty()) {
            return false;
        }

        // 构建明细序号 -> JSONObject 的映射
        Map<Integer, JSONObject> srcEntryMap = new HashMap<>(srcEntries.size());
        // Indexes source lines by seq. Lines with seq 0 or less are dropped (getIntValue yields 0
        // for a missing key), and for duplicate seqs the later line wins because put overwrites.
        for (Object obj : srcEntries) {
            JSONObject entry = (JSONObject) obj;
            // 用 seq 字段作为匹配键
            int seq = entry.getIntValue("seq");
            if (seq > 0) {
                srcEntryMap.put(seq, entry);
            }
        }

        DynamicObjectCollection items = existing.getDynamicObjectCollection("items");
        boolean hasUpdate = false;
        boolean hasLockedLine = false;

        // Each stored line is sorted by line_match_status: 2 and 3 only set hasLockedLine, 1 and 4
        // may be refreshed, and any other value is ignored. Source lines with no stored
        // counterpart are never added here, and stored lines missing from the source are kept.
        for (DynamicObject item : items) {
            String lineStatus = item.getString("line_match_status");
            // 状态3、2为锁定状态，跳过
            if ("3".equals(lineStatus) || "2".equals(lineStatus)) {
                hasLockedLine = true;
                continue;
            }
            // 仅更新状态1、4的明细
            if (!"1".equals(lineStatus) && !"4".equals(lineStatus)) {
                continue;
            }

            // 通过 material_seq 匹配星空明细
            int materialSeq = item.getInt("material_seq");
            // material_seq was filled from the source seq when the line was inserted, which makes
            // it the join key. Example: a stored line with material_seq 3 and status 4 takes its
            // new values from the source line whose seq is 3.
            JSONObject srcEntry = srcEntryMap.get(materialSeq);
            if (srcEntry == null) {
                continue;
            }

            // 更新可变字段：物料、规格型号、数量、单价、金额
            updateEntry(item, srcEntry);
            // Set after any match, even when the new values equal the stored ones.
            hasUpdate = true;
        }

        // The header is rewritten only when at least one line changed and no line is locked.
        // fillHeader resets match_status to 1 and match_degree to zero, so a bill with locked
        // lines keeps its header match values. When no line changed, nothing is saved even if
        // header fields differ.
        if (hasUpdate) {
            // 仅当有锁定行时跳过表头，否则全量更新
            if (!hasLockedLine) {
                // 无锁定行，可安全更新表头
                fillHeader(existing, src, billNo);
            }
            SaveServiceHelper.update(new DynamicObject[]{existing});
            LOGGER.info("更新采购入库单明细成功{}，billNo：{}", hasLockedLine ? "" : "（含表头）", billNo);
        } else {
            LOGGER.info("入库单已存在且无需更新的明细行，跳过，billNo：{}", billNo);
        }

        return hasUpdate;
    }

    /**
     * 根据单号+来源系统查询已存在的采购入库单实体
     * 以 billno + system 确定唯一性
     *
     * @param billNo 单据号
     * @return 入库单动态对象，不存在则返回null
     */
    private DynamicObject loadExisting(String billNo) {
        // Loads only the listed header fields plus the items collection, which
        // updateUnmatchedEntries reads and fillHeader writes; with several matches the first is
        // used.
        DynamicObject[] results = BusinessDataServiceHelper.load(
                "rim_instock_bill",
                "id,billno,system,match_status,match_degree,org_no,org,supplier_no,supplier_name,supplier,"
                        + "remark,modifytime,issue_date,currencyid,items",
                new QFilter[]{
                        new QFilter("billno", "=", billNo),
                        new QFilter("system", "=", SOURCE_SYSTEM)
                });
        // A null or empty result means the bill is new, which sends saveInStockBill down the
        // insert path.
        return (results != null && results.length > 0) ? results[0] : null;
    }

    // ====================== 新增单据方法 ======================

    /**
     * 填充采购入库单表头字段（新增及无锁定行的更新时使用）
     *
     * @param inStockBill     采购入库单动态对象
     * @param src             星空返回的单据JSON
     * @param billNo          单据号
     */
    private void fillHeader(DynamicObject inStockBill, JSONObject src, String billNo) {
        // Runs for both new and existing bills, so every field set here overwrites stored values;
        // match status returns to 1 and match degree to zero.
        inStockBill.set("billno", billNo);
        inStockBill.set("system", SOURCE_SYSTEM);
        inStockBill.set("match_status", "1");
        inStockBill.set("match_degree", BigDecimal.ZERO);

        // 组织：优先取业务组织bizorg_number，其次取核算组织org_number
        String orgNo = StringUtils.trimToEmpty(src.getString("bizorg_number"));
        // trimToEmpty turns a missing value into an empty string, so an absent bizorg_number falls
        // through to org_number.
        if (StringUtils.isEmpty(orgNo)) {
            orgNo = StringUtils.trimToEmpty(src.getString("org_number"));
        }
        inStockBill.set("org_no", orgNo);
        // org is set only when the number resolves in bos_org; otherwise an existing bill keeps
        // its previous org reference while org_no takes the new text.
        if (StringUtils.isNotBlank(orgNo)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_org", "id",
                    new QFilter[]{new QFilter("number", "=", orgNo)});
            if (org != null) {
                inStockBill.set("org", org.getLong("id"));
            }
        }

        // 供应商：bd_supplier（number直接对应bd_supplier.number）
        String supplierNo = StringUtils.trimToEmpty(src.getString("supplier_number"));
        inStockBill.set("supplier_no", supplierNo);
        String supplierName = StringUtils.trimToEmpty(src.getString("supplier_name"));
        inStockBill.set("supplier_name", supplierName);
        // The supplier reference is set only when the number resolves, and a blank source name is
        // then replaced by the bd_supplier name.
        if (StringUtils.isNotBlank(supplierNo)) {
            DynamicObject supplier = BusinessDataServiceHelper.loadSingleFromCache(
                    "bd_supplier", "id,name",
                    new QFilter[]{new QFilter("number", "=", supplierNo)});
            if (supplier != null) {
                inStockBill.set("supplier", supplier.getLong("id"));
                if (StringUtils.isBlank(supplierName)) {
                    inStockBill.set("supplier_name", supplier.getString("name"));
                }
            }
        }

        // 备注
        inStockBill.set("remark", StringUtils.trimToEmpty(src.getString("comment")));

        // 修改时间：截取前19位（yyyy-MM-dd HH:mm:ss）
        String modifyTimeStr = src.getString("modifytime");
        // A value longer than 10 characters is cut to its first 19 (date plus time) before parsing
        // with the datetime pattern; a shorter value is parsed as is. Any exception while cutting
        // or parsing is logged, and the field keeps its previous value.
        if (StringUtils.isNotBlank(modifyTimeStr)) {
            try {
                inStockBill.set("modifytime",
                        DateUtils.stringToDate(
                                modifyTimeStr.length() > 10 ? modifyTimeStr.substring(0, 19) : modifyTimeStr,
                                "yyyy-MM-dd HH:mm:ss"));
            } catch (Exception e) {
                LOGGER.error("解析修改时间失败，billNo：{}，modifytime：{}", billNo, modifyTimeStr, e);
            }
        }

        // 入库日期：取biztime（字段可能不存在则跳过）
        String dateStr = src.getString("biztime");
        // A value longer than 10 characters is cut to its date part and parsed as yyyy-MM-dd. A
        // parse failure is logged and leaves issue_date unchanged.
        if (StringUtils.isNotBlank(dateStr)) {
            try {
                inStockBill.set("issue_date",
                        DateUtils.stringToDate(
                                dateStr.length() > 10 ? dateStr.substring(0, 10) : dateStr,
                                "yyyy-MM-dd"));
            } catch (Exception e) {
                LOGGER.error("解析入库日期失败，billNo：{}，biztime：{}", billNo, dateStr, e);
            }
        }

        // 币种
        String currencyNo = src.getString("settlecurrency_number");
        // The currency number is not trimmed before the lookup, and an unresolved number leaves
        // currencyid as it was.
        if (StringUtils.isNotBlank(currencyNo)) {
            DynamicObject currency = BusinessDataServiceHelper.loadSingleFromCache(
                    "bd_currency", "id",
                    new QFilter[]{new QFilter("number", "=", currencyNo)});
            if (currency != null) {
                inStockBill.set("currencyid", currency.getLong("id"));
            }
        }
    }

    /**
     * 填充采购入库单明细（新增时使用，遍历billentry）
     *
     * @param inStockBill 采购入库单动态对象
     * @param src         星空返回的单据JSON
     */
    private void fillEntries(DynamicObject inStockBill, JSONObject src) {
        // Lines are appended in source order, one row per element, with no check for repeated seq
        // values.
        JSONArray entries = src.getJSONArray("billentry");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        DynamicObjectCollection items = inStockBill.getDynamicObjectCollection("items");
        for (Object obj : entries) {
            JSONObject item = (JSONObject) obj;
            // addNew attaches the row to the bill's collection, so it is saved together with the
            // header.
            DynamicObject row = items.addNew();
            fillEntry(row, item);
        }
    }

    /**
     * 填充采购入库单明细行字段（完整字段，新增时使用）
     *
     * @param item 明细动态对象
     * @param src  星空明细JSON
     */
    private void fillEntry(DynamicObject item, JSONObject src) {
        // 明细行uniqueid
        item.set("uniqueid", UUID.randomUUID().toString().replace("-", ""));
        // 明细序号：对应 src.seq，更新时用此字段匹配星空明细
        item.set("material_seq", src.getIntValue("seq"));
        // 行匹配状态初始为"1"
        item.set("line_match_status", "1");
        // 订单号、订单行号：根据 mainbillentity 字段判断优先级
        // 优先级 1：mainbillentity = 'pm_purorderbill' → 取 mainbillnumber、mainbillentryseq
        // 优先级 2（其次）：未取到时 → 取 srcbillentity='pm_purorderbill' 的数据
        // 任何异常或无明确关联：orderno 为空，order_seq 赋值为 seq
        try {
            // Catching here keeps a malformed order reference from failing the insert of the whole
            // bill.
            parseAndSetOrderInfo(item, src);
        } catch (Exception e) {
            LOGGER.error("解析订单信息异常，使用默认值，billno：{}", src.getString("billno"), e);
            item.set("orderno", null);
            item.set("order_seq", src.getIntValue("seq"));
        }
        // 物料字段
        fillMaterial(item, src);
        // 数量/单价/金额
        fillEntryAmounts(item, src);
    }

    /**
     * 解析订单信息并设置到明细行
     * 优先级规则：
     *   1. 优先取 mainbillentity = 'pm_purorderbill' 的 mainbillnumber / mainbillentryseq
     *   2. 其次取 srcbillentity = 'pm_purorderbill' 的 srcbillnumber / srcbillentryseq
     *   3. 其他情况：orderno 设置为空，order_seq 赋值为明细序号 seq
     *
     * @param item 明细动态对象
     * @param src  星空明细JSON
     */
    private void parseAndSetOrderInfo(DynamicObject item, JSONObject src) {
        // orderNo stays null and orderSeq stays 0 unless one of the two purchase-order sources
        // below matches.
        String orderNo = null;
        int orderSeq = 0;

        // 优先级 1：mainbillentity = 'pm_purorderbill' → 取 mainbillnumber / mainbillentryseq
        String mainbillEntity = StringUtils.trimToEmpty(src.getString("mainbillentity"));
        String mainbillNumber = StringUtils.trimToEmpty(src.getString("mainbillnumber"));
        // Both the entity check and a non-blank number are needed. Example: mainbillentity
        // pm_purorderbill with mainbillnumber PO1 and mainbillentryseq 5 gives orderno PO1 and
        // order_seq 5.
        if ("pm_purorderbill".equals(mainbillEntity) && StringUtils.isNotBlank(mainbillNumber)) {
            orderNo = mainbillNumber;
            orderSeq = parseBillEntrySeq(src.getString("mainbillentryseq"), "mainbillentryseq");
        }
        // 优先级 2（其次）：src 来源为采购订单（srcbillentity = 'pm_purorderbill'）→ 取 srcbillnumber / srcbillentryseq
        if (orderNo == null) {
            // Checked only when the main bill gave no order number. A matched main bill with an
            // unparsable seq keeps its number, and the source bill is not consulted.
            String srcbillEntity = StringUtils.trimToEmpty(src.getString("srcbillentity"));
            String srcbillNumber = StringUtils.trimToEmpty(src.getString("srcbillnumber"));
            if ("pm_purorderbill".equals(srcbillEntity) && StringUtils.isNotBlank(srcbillNumber)) {
                orderNo = srcbillNumber;
                orderSeq = parseBillEntrySeq(src.getString("srcbillentryseq"), "srcbillentryseq");
            }
        }
        // 其他情况：orderno 留空，order_seq 赋值为明细序号 seq
        item.set("orderno", orderNo);
        // Any seq result of 0 or less falls back to the line's own seq. Example: orderno PO1 with
        // mainbillentryseq abc stores PO1 and order_seq equal to the line seq.
        item.set("order_seq", orderSeq > 0 ? orderSeq : src.getIntValue("seq"));
    }

    /**
     * 解析字符串类型的行seq值，异常时返回默认值
     *
     * @param seqStr    字符串形式的seq值
     * @param fieldName 来源字段名（日志用）
     * @return 解析后的int值，解析失败或超出int范围时返回0
     */
    private int parseBillEntrySeq(String seqStr, String fieldName) {
        // Blank input returns 0 without logging, and the caller then falls back to the line seq.
        if (StringUtils.isBlank(seqStr)) return 0;
        try {
            long seqLong = Long.parseLong(seqStr);
            // Parsing as long lets out-of-range numbers be caught: 3000000000 gives 0, 12 gives
            // 12, and a negative value passes through, so the caller's check for a value above 0
            // falls back to seq.
            return seqLong > Integer.MAX_VALUE ? 0 : (int) seqLong;
        } catch (NumberFormatException e) {
            // Unparsable text is logged with its field name and treated as 0.
            LOGGER.error("解析{}失败，使用默认值 seq，{}：{}", fieldName, fieldName, seqStr);
            return 0;
        }
    }

    // ====================== 更新单据方法 ======================

    /**
     * 更新已存在单据的明细行
     * 仅更新物料/规格型号/数量/单价/金额字段
     *
     * @param item 已存在的明细动态对象
     * @param src  星空返回的明细JSON
     */
    private void updateEntry(DynamicObject item, JSONObject src) {
        // 更新物料字段
        fillMaterial(item, src);
        // 更新数量/单价/金额
        fillEntryAmounts(item, src);
    }

    // ====================== 公共工具方法 ======================

    /**
     * 填充明细物料相关字段（新增和更新共用）
     * 1. material_no + material_name + material（关联bd_material）
     * 2. unit_text（计量单位）+ spec_model（规格型号从bd_material.modelnum）
     * 3. auxpty解析辅助属性
     *
     * @param item 明细动态对象
     * @param src  星空明细JSON
     */
    private void fillMaterial(DynamicObject item, JSONObject src) {
        // 物料编码和名称
        String materialNumber = StringUtils.trimToEmpty(src.getString("material_number"));
        // material_no and material_name are always overwritten, even with empty strings.
        // unit_text, material_auxpty and spec_model are set only from non-blank values, so on an
        // update a blank source value keeps the stored one.
        String materialName = StringUtils.trimToEmpty(src.getString("material_name"));
        item.set("material_no", materialNumber);
        item.set("material_name", materialName);

        // 计量单位文本
        String unitName = StringUtils.trimToEmpty(src.getString("unit_name"));
        if (StringUtils.isNotBlank(unitName)) {
            item.set("unit_text", unitName);
        }

        // 辅助属性解析：auxpty → material_auxpty
        JSONObject auxpty = src.getJSONObject("auxpty");
        if (auxpty != null && !auxpty.isEmpty()) {
            String auxptyText = parseAuxpty(auxpty);
            if (StringUtils.isNotBlank(auxptyText)) {
                item.set("material_auxpty", auxptyText);
            }
        }

        // 通过物料编码查询bd_material，获取业务关联和规格型号
        if (StringUtils.isEmpty(materialNumber)) {
            // 编码为空，按明细中的id字段查询bd_material
            String materialId = StringUtils.trimToEmpty(src.getString("id"));
            // Without a material number, the line's own id field is used as the bd_material
            // primary key, and number and name are then copied from the loaded material.
            if (StringUtils.isNotEmpty(materialId)) {
                try {
                    DynamicObject materialObj = BusinessDataServiceHelper.loadSingle(
                            materialId, "bd_material", "id,number,name,modelnum");
                    if (materialObj != null) {
                        item.set("material_no", materialObj.getString("number"));
                        item.set("material_name", materialObj.getString("name"));
                        item.set("material", materialObj);
                        // 规格型号从bd_material.modelnum取
                        String modelNum = StringUtils.trimToEmpty(materialObj.getString("modelnum"));
                        if (StringUtils.isNotBlank(modelNum)) {
                            item.set("spec_model", modelNum);
                        }
                    }
                } catch (Exception e) {
                    // A failed lookup only logs; the line keeps the text fields already set and
                    // gets no new material reference.
                    LOGGER.error("获取物料bd_material失败，id:{}", materialId, e);
                }
            }
        } else {
            // 编码不为空，通过编码查询bd_material
            try {
                // By number, the material comes from the cache with only id and modelnum fetched,
                // so the material name stays as the source sent it.
                DynamicObject materialObj = BusinessDataServiceHelper.loadSingleFromCache(
                        "bd_material", "id,modelnum",
                        new QFilter[]{new QFilter("number", "=", materialNumber)});
                if (materialObj != null) {
                    item.set("material", materialObj);
                    String modelNum = StringUtils.trimToEmpty(materialObj.getString("modelnum"));
                    if (StringUtils.isNotBlank(modelNum)) {
                        item.set("spec_model", modelNum);
                    }
                }
            } catch (Exception e) {
                // As above, a failure here is logged and leaves the material reference unchanged.
                LOGGER.error("通过编码获取物料bd_material失败，material_number:{}", materialNumber, e);
            }
        }
    }

    /**
     * 解析辅助属性 auxpty JSON 为字符串
     * 格式：属性1:值1;属性2:值2
     *
     * @param auxpty 辅助属性JSON对象
     * @return 格式化字符串，无有效属性时返回空串
     */
    private String parseAuxpty(JSONObject auxpty) {
        // Also guards direct calls, although fillMaterial checks for null and empty before
        // calling.
        if (auxpty == null || auxpty.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // 遍历auxpty中所有key-value对
        for (java.util.Map.Entry<String, Object> entry : auxpty.entrySet()) {
            // The id key is skipped so only attribute entries appear in the text.
            if ("id".equals(entry.getKey())) {
                continue;
            }
            Object value = entry.getValue();
            String valueStr = null;
            // A reference value contributes its name; an object without a name yields a blank
            // value that the check below drops.
            if (value instanceof JSONObject) {
                JSONObject refObj = (JSONObject) value;
                valueStr = refObj.getString("name");
            } else if (value != null) {
                valueStr = value.toString();
            }
            if (StringUtils.isNotBlank(valueStr)) {
                if (sb.length() > 0) {
                    sb.append(";");
                }
                // Pairs are joined in the JSON object's iteration order. Example: color as an
                // object named Red and size as L give color:Red;size:L.
                sb.append(entry.getKey()).append(":").append(valueStr);
            }
        }
        return sb.length() > 0 ? sb.toString() : "";
    }

    /**
     * 填充明细数量/单价/金额字段（新增和更新共用）
     *
     * @param item 明细动态对象
     * @param src  星空明细JSON
     */
    private void fillEntryAmounts(DynamicObject item, JSONObject src) {
        // 数量
        BigDecimal num = BigDecimalUtil.transDecimal(src.get("qty"));
        // Quantity and unit price are stored as converted, overwriting stored values on every
        // call, new or update.
        item.set("num", num);

        // 单价
        BigDecimal unitPrice = BigDecimalUtil.transDecimal(src.get("price"));
        item.set("unit_price", unitPrice);

        // 金额（优先取接口返回值，为0则自行计算）
        BigDecimal amount = BigDecimalUtil.transDecimal(src.get("amount"));
        // compareTo ignores scale, so 0.00 also counts as zero. Example: qty 2, price 3.5 and
        // amount 0 store 7.0; a non-zero amount is kept even if it differs from qty times price.
        if (amount.compareTo(BigDecimal.ZERO) == 0) {
            amount = num.multiply(unitPrice);
        }
        item.set("amount", amount);
    }

    /**
     * 从任务参数中获取指定Key的值
     */
    private String getParam(Map<String, Object> map, String key) {
        // A null map, a missing key or a null value all return null, which defaultIfBlank in
        // doExecute replaces with the default date.
        if (map == null) {
            return null;
        }
        Object val = map.get(key);
        return val != null ? val.toString().trim() : null;
    }
}
