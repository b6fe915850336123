/*
 * Imports stock-in bills (rim_instock_bill) from the first sheet of an Excel workbook, and exports
 * saved bills into the same column layout. resolveAndSave records a progress entry in the cache
 * and groups data rows by bill number plus source system. It builds one bill per group through
 * parseBill, completeBasedata and completeData, saves all built bills in one batch, writes each
 * row's outcome into the result column and uploads the annotated workbook as a temporary file.
 * Existing bills and currencies are looked up once per import, before any group is parsed.
 * exportBills fills a classpath template, one row per detail line, using the same column constants
 * the import reads.
 */
package kd.imc.rim.formplugin.billmatch.instock.op;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 入库单 Excel 导入解析服务
 */
public class InstockBillExcelImportService {
    private static final Log logger = LogFactory.getLog(InstockBillExcelImportService.class);
    /**
     * Separator that joins bill number and source system into a group key. It is also passed to
     * String.split, where these three characters have no regex meaning, so the key splits back on
     * the exact sequence.
     */
    public static final String SPLIT = "●◆■";
    /**
     * Prefix of the per-user cache key, which is this prefix followed by the user id. Under that
     * key a JSON array of the user's import ids is kept.
     */
    public static final String excelFileIdCacheKey = "excel_instock_file_id";

    // 数据起始行：Row2=字段编号, Row3=字段描述, Row4+数据
    private static final int DATA_START_ROW = 4;
    /**
     * Zero-based column indexes of the sheet layout. Columns 0 to 10 hold bill header fields,
     * repeated on every row. Columns 11 to 23 hold one detail line, and column 24 receives the
     * result text written by this class.
     */
    private static final int COL_BILLNO = 0;
    private static final int COL_ISSUE_DATE = 1;
    private static final int COL_ORG_NO = 2;
    private static final int COL_ORG_NAME = 3;
    private static final int COL_SUPPLIER_NO = 4;
    private static final int COL_SUPPLIER_NAME = 5;
    private static final int COL_SYSTEM = 6;
    private static final int COL_REMARK = 7;
    private static final int COL_SUPPLIER_LOCATION = 8;
    private static final int COL_CURRENCY_NUMBER = 9;
    private static final int COL_CURRENCY_NAME = 10;
    /**
     * Written by exportBills only. The import never reads this column, so existing detail lines
     * are matched by the uniqueid column instead.
     */
    private static final int COL_ITEMS_ID = 11;
    private static final int COL_UNIQUEID = 12;
    private static final int COL_MATERIAL_SEQ = 13;
    private static final int COL_MATERIAL_NAME = 14;
    private static final int COL_MATERIAL_NO = 15;
    private static final int COL_MATERIAL_DESC = 16;
    private static final int COL_UNIT_TEXT = 17;
    private static final int COL_SPEC_MODEL = 18;
    private static final int COL_NUM = 19;
    private static final int COL_UNIT_PRICE = 20;
    private static final int COL_AMOUNT = 21;
    private static final int COL_ORDER_SEQ = 22;
    private static final int COL_ORDERNO = 23;
    private static final int COL_RESULT = 24;

    /**
     * Tried in this order by parseDate, and the first pattern that parses wins. Date-formatted
     * cells already arrive as yyyy-MM-dd text from getCellStringValue, so they match the first
     * pattern.
     */
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd", "yyyy/MM/dd", "yyyyMMdd", "MM/dd/yyyy"};

    /**
     * 解析并保存入库单 Excel 文件
     *
     * @param fileInputStream Excel输入流
     * @param fileParam 附件参数（含fileName）
     * @return 导入结果JSON
     */
    public static JSONObject resolveAndSave(InputStream fileInputStream, JSONObject fileParam) {
        String excelImportStatus = "1";// 1:正在导入 2:导入成功 3:全部导入失败
        JSONObject excelImportResult = new JSONObject();
        // A fresh id per call names this import's progress record in the cache. The record starts
        // with status 1 and is overwritten at the end with status 2 or 3 plus the result file
        // details.
        String fileId = UUID.randomUUID();
        excelImportResult.put("file_num", fileId);
        excelImportResult.put("resolve_status", excelImportStatus);
        String fileKey = excelFileIdCacheKey + RequestContext.get().getUserId();
        String cache = CacheHelper.get(fileKey);
        JSONArray fileIds;
        if (cache == null) {
            fileIds = new JSONArray();
        } else {
            fileIds = JSONArray.parseArray(cache);
        }
        // The user's list of import ids is read, extended with the new id and written back. The
        // list and each per-import record are stored with the same temp-file timeout value.
        int timeout = CommonUtils.getTempFileMaxTimeout();
        if (!fileIds.contains(fileId)) {
            fileIds.add(fileId);
            CacheHelper.put(fileKey, fileIds.toJSONString(), timeout);
        }
        CacheHelper.put(fileId, excelImportResult.toJSONString(), timeout);

        JSONObject result = new JSONObject();
        JSONArray successData = new JSONArray();
        JSONArray failData = new JSONArray();
        Workbook workbook = null;
        try {
            // WorkbookFactory picks the spreadsheet format from the stream content. A stream it
            // cannot read makes it throw, and the outer catch turns that into status 3.
            workbook = WorkbookFactory.create(fileInputStream);
            if (workbook == null) {
                throw new RuntimeException(ResManager.loadKDString("无法解析Excel文件", "InstockBillExcelImportService_0", "imc-rim-formplugin", new Object[0]));
            }
            // Only the first sheet is read; any further sheets are ignored.
            Sheet sheet = workbook.getSheetAt(0);
            if (sheet == null) {
                throw new RuntimeException(ResManager.loadKDString("Excel中sheet信息为空", "InstockBillExcelImportService_1", "imc-rim-formplugin", new Object[0]));
            }

            int lastRowNum = sheet.getLastRowNum();
            // Indexes 0 to 3 are template heading rows. getLastRowNum is zero-based, so a value
            // below 4 means no row exists at the first data index.
            if (lastRowNum < DATA_START_ROW) {
                throw new RuntimeException(ResManager.loadKDString("Excel中没有数据行", "InstockBillExcelImportService_2", "imc-rim-formplugin", new Object[0]));
            }

            // 在字段编号行和字段描述行写入result列标记
            writeResultHeader(sheet, workbook);

            // 按billno+system分组，跟踪每个分组的数据行索引
            // key: billno●◆■system, value: 该分组对应的Excel行索引列表
            Map<String, List<Integer>> billRowIndexMap = new LinkedHashMap<String, List<Integer>>(8);
            // Each non-empty data row is either rejected at once or appended to its group. Group
            // lists keep rows in sheet order, and the LinkedHashMap keeps groups in order of first
            // appearance, which is the order bills are parsed and saved.
            for (int i = DATA_START_ROW; i <= lastRowNum; i++) {
                Row row = sheet.getRow(i);
                // Missing rows, and rows whose columns 0 to 23 are all blank, are skipped without
                // any result entry. The result column is not checked, so a row carrying only an
                // old result text counts as empty.
                if (row == null || isEmptyRow(row)) {
                    continue;
                }
                String billno = getCellStringValue(row.getCell(COL_BILLNO));
                if (StringUtils.isBlank(billno)) {
                    String reason = ResManager.loadKDString("入库单号为空，不予保存", "InstockBillExcelImportService_3", "imc-rim-formplugin", new Object[0]);
                    writeCellValue(sheet, i, COL_RESULT, reason);
                    JSONObject fail = new JSONObject();
                    // Reported row numbers are one-based Excel numbers, so data index 4 is
                    // reported as row 5.
                    fail.put("row", i + 1);
                    fail.put("reason", reason);
                    failData.add(fail);
                    continue;
                }
                // 来源系统为空也不保存到数据库
                String system = getCellStringValue(row.getCell(COL_SYSTEM));
                if (StringUtils.isBlank(system)) {
                    String reason = ResManager.loadKDString("来源系统为空，不予保存", "InstockBillExcelImportService_22", "imc-rim-formplugin", new Object[0]);
                    writeCellValue(sheet, i, COL_RESULT, reason);
                    JSONObject fail = new JSONObject();
                    fail.put("row", i + 1);
                    fail.put("reason", reason);
                    failData.add(fail);
                    continue;
                }
                // Rows with the same bill number but different source systems become separate
                // bills. For example, two rows with bill number A and systems X and Y form two
                // groups.
                String groupKey = billno + SPLIT + system;
                billRowIndexMap.computeIfAbsent(groupKey, k -> new ArrayList<>(8)).add(i);
            }

            // 批量预查询已存在的单据和币别
            Map<String, Long> existBillMap = batchQueryExistBills(billRowIndexMap.keySet());
            // Currency numbers come only from the first row of each group, matching parseBill,
            // which reads every header field from that row. Currency cells on later rows are
            // ignored.
            Set<String> currencyNumbers = new HashSet<>(8);
            for (List<Integer> rowIndexes : billRowIndexMap.values()) {
                Row firstRow = sheet.getRow(rowIndexes.get(0));
                String currencyNumber = getCellStringValue(firstRow.getCell(COL_CURRENCY_NUMBER));
                if (StringUtils.isNotBlank(currencyNumber)) {
                    currencyNumbers.add(currencyNumber);
                }
            }
            // Unknown currency numbers are simply absent from the map, and parseBill then leaves
            // the currency unset instead of failing.
            Map<String, Long> currencyMap = batchQueryCurrency(currencyNumbers);

            // 解析入库单数据
            List<DynamicObject> billsToSave = new ArrayList<DynamicObject>(8);
            // 成功时记录的行索引（按groupKey映射），用于后续回填成功状态
            Map<String, List<Integer>> successGroupRows = new LinkedHashMap<String, List<Integer>>(8);
            // 因明细已匹配或匹配中而跳过的行索引，不纳入成功结果
            Set<Integer> skippedRowIndexes = new HashSet<>(8);
            // Each group is parsed on its own, so an exception from parseBill fails only that
            // group. Its message becomes the result text for every row of the group, including
            // rows parseBill had already marked as skipped.
            for (Map.Entry<String, List<Integer>> entry : billRowIndexMap.entrySet()) {
                String groupKey = entry.getKey();
                List<Integer> rowIndexes = entry.getValue();
                try {
                    // skippedRowIndexes is filled as a side effect. Entries from a group that
                    // later throws stay in the set but have no effect, because that group never
                    // enters successGroupRows.
                    DynamicObject billObj = parseBill(sheet, rowIndexes, existBillMap, currencyMap, skippedRowIndexes);
                    billsToSave.add(billObj);
                    successGroupRows.put(groupKey, rowIndexes);
                } catch (Exception e) {
                    logger.error("解析入库单失败, groupKey=" + groupKey, e);
                    String reason = e.getMessage();
                    // 该分组所有行标记失败
                    for (int rowIdx : rowIndexes) {
                        writeCellValue(sheet, rowIdx, COL_RESULT, reason);
                        JSONObject fail = new JSONObject();
                        fail.put("row", rowIdx + 1);
                        fail.put("reason", reason);
                        failData.add(fail);
                    }
                }
            }

            // 批量保存
            if (!billsToSave.isEmpty()) {
                try {
                    // All parsed bills are saved in one call, so the outcome is decided for the
                    // whole batch. On success every group is reported row by row; on an exception
                    // every parsed group is marked failed with the same message.
                    SaveServiceHelper.save(billsToSave.toArray(new DynamicObject[billsToSave.size()]));
                    // 回填成功状态：仅成功分组中未被跳过的行标记成功
                    for (Map.Entry<String, List<Integer>> entry : successGroupRows.entrySet()) {
                        List<Integer> rowIndexes = entry.getValue();
                        for (int rowIdx : rowIndexes) {
                            // Skipped rows already carry their skip reason in the result column,
                            // and that text is read back as the failure reason. A group can
                            // therefore yield both outcomes: a three-row group with one row whose
                            // uniqueid belongs to a matched line gives two successes and one
                            // failure.
                            if (!skippedRowIndexes.contains(rowIdx)) {
                                writeCellValue(sheet, rowIdx, COL_RESULT, ResManager.loadKDString("导入成功", "InstockBillExcelImportService_20", "imc-rim-formplugin", new Object[0]));
                                JSONObject success = new JSONObject();
                                success.put("row", rowIdx + 1);
                                successData.add(success);
                            } else {
                                // 跳过的行，将已有的result单元格内容归入失败
                                JSONObject fail = new JSONObject();
                                fail.put("row", rowIdx + 1);
                                fail.put("reason", getCellStringValue(sheet.getRow(rowIdx).getCell(COL_RESULT)));
                                failData.add(fail);
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.error("批量保存入库单异常", e);
                    // String.format inserts the save exception's message into the localised
                    // template.
                    String reason = String.format(ResManager.loadKDString("批量保存入库单失败：%s", "InstockBillExcelImportService_23", "imc-rim-formplugin", new Object[0]), e.getMessage());
                    for (Map.Entry<String, List<Integer>> entry : successGroupRows.entrySet()) {
                        List<Integer> rowIndexes = entry.getValue();
                        for (int rowIdx : rowIndexes) {
                            writeCellValue(sheet, rowIdx, COL_RESULT, reason);
                            JSONObject fail = new JSONObject();
                            fail.put("row", rowIdx + 1);
                            fail.put("reason", reason);
                            failData.add(fail);
                        }
                    }
                }
            }

            // 导出带结果的Excel并上传
            String resultFileUrl = uploadResultExcel(workbook, fileParam.getString("fileName"), true);

            // 状态：全失败=3，其他=2
            if (successData.isEmpty() && !failData.isEmpty()) {
                excelImportStatus = "3";
            } else {
                excelImportStatus = "2";
            }
            int cacheTimes = CommonUtils.getTempFileMaxTimeout();
            excelImportResult.put("resolve_status", excelImportStatus);
            excelImportResult.put("url", resultFileUrl);
            result.put("resultFileUrl", resultFileUrl);
            excelImportResult.put("export_file_name", resultFileUrl);
            excelImportResult.put("excel_name", fileParam.getString("fileName"));
            excelImportResult.put("upload_time", new Date());
            excelImportResult.put("operate_user", RequestContext.get().getUserId());
            // Overwrites the progress record created at the start under the same file id, now
            // holding the final status, result URL, file name and user.
            CacheHelper.put(fileId, excelImportResult.toJSONString(), cacheTimes);
        } catch (Exception e) {
            logger.error("解析入库单Excel异常", e);
            // Failures outside the per-group and batch-save handling, such as an unreadable file,
            // a missing sheet or no data rows, mark the record as fully failed. The exception is
            // then rethrown, so no result JSON is returned in that case.
            excelImportResult.put("resolve_status", "3");
            int cacheTimes = CommonUtils.getTempFileMaxTimeout();
            CacheHelper.put(fileId, excelImportResult.toJSONString(), cacheTimes);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            // The finally block closes both the workbook and the caller's input stream, so the
            // stream cannot be reused after this method returns or throws.
            if (workbook != null) {
                try {
                    workbook.close();
                } catch (IOException e) {
                    logger.error("关闭workbook异常", e);
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    logger.error("关闭fileInputStream异常", e);
                }
            }
        }

        // The counts are row counts, not bill counts. Each row is routed to exactly one outcome,
        // so no row appears twice across successData and failData.
        result.put("successData", successData);
        result.put("failData", failData);
        result.put("successCount", successData.size());
        result.put("failCount", failData.size());
        return result;
    }

    /**
     * 根据Excel行解析一张入库单（满行结构：同一张单据占多行，每行=一条物料明细）
     *
     * @param sheet Excel Sheet
     * @param rowIndexes 该groupKey对应的数据行索引（从小到大，第一次出现为首行）
     * @param existBillMap 已存在的单据（groupKey -> billId）
     * @param currencyMap 币别（number -> dynamicObjectId）
     * @param skippedRowIndexes 输出参数：因明细已匹配或匹配中而跳过的行索引
     * @return 组装好的入库单 DynamicObject
     */
    private static DynamicObject parseBill(Sheet sheet, List<Integer> rowIndexes,
                                           Map<String, Long> existBillMap,
                                           Map<String, Long> currencyMap,
                                           Set<Integer> skippedRowIndexes) {
        // The first row of the group supplies every header field; header cells on the group's
        // other rows are never read.
        Row firstRow = sheet.getRow(rowIndexes.get(0));

        String billno = getCellStringValue(firstRow.getCell(COL_BILLNO));
        String issueDateStr = getCellStringValue(firstRow.getCell(COL_ISSUE_DATE));
        String orgNo = getCellStringValue(firstRow.getCell(COL_ORG_NO));
        String supplierNo = getCellStringValue(firstRow.getCell(COL_SUPPLIER_NO));
        String supplierName = getCellStringValue(firstRow.getCell(COL_SUPPLIER_NAME));
        String system = getCellStringValue(firstRow.getCell(COL_SYSTEM));
        String remark = getCellStringValue(firstRow.getCell(COL_REMARK));
        String supplierLocation = getCellStringValue(firstRow.getCell(COL_SUPPLIER_LOCATION));
        String currencyNumber = getCellStringValue(firstRow.getCell(COL_CURRENCY_NUMBER));

        // 表头必填校验
        StringBuilder headerError = new StringBuilder();
        // Header errors are collected rather than thrown one by one, so a single message lists
        // every missing field. When called from resolveAndSave, billno and system are already
        // non-blank here.
        if (StringUtils.isBlank(billno)) {
            headerError.append(ResManager.loadKDString("入库单号必填；", "InstockBillExcelImportService_4", "imc-rim-formplugin", new Object[0]));
        }
        if (StringUtils.isBlank(issueDateStr)) {
            headerError.append(ResManager.loadKDString("入库日期必填；", "InstockBillExcelImportService_5", "imc-rim-formplugin", new Object[0]));
        }
        if (StringUtils.isBlank(orgNo)) {
            headerError.append(ResManager.loadKDString("购方组织编码必填；", "InstockBillExcelImportService_6", "imc-rim-formplugin", new Object[0]));
        }
        if (StringUtils.isBlank(supplierNo)) {
            headerError.append(ResManager.loadKDString("供应商编码必填；", "InstockBillExcelImportService_7", "imc-rim-formplugin", new Object[0]));
        }
        if (StringUtils.isBlank(supplierName)) {
            headerError.append(ResManager.loadKDString("供应商名称必填；", "InstockBillExcelImportService_8", "imc-rim-formplugin", new Object[0]));
        }
        if (StringUtils.isBlank(system)) {
            headerError.append(ResManager.loadKDString("来源系统必填；", "InstockBillExcelImportService_9", "imc-rim-formplugin", new Object[0]));
        }
        if (headerError.length() > 0) {
            throw new RuntimeException(headerError.toString());
        }

        // 日期解析
        Date issueDate = parseDate(issueDateStr);
        // parseDate returns null both for blank text and for text matching none of DATE_PATTERNS.
        // Blank text was rejected above, so null here means an unrecognised format, reported with
        // the raw text.
        if (issueDate == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("入库日期格式错误：%s", "InstockBillExcelImportService_10", "imc-rim-formplugin", new Object[0]), issueDateStr));
        }

        // 查找或创建单据
        String groupKey = billno + SPLIT + system;
        // existBillMap was filled by one batch query before any parsing. The existing bill is
        // loaded in full here so its detail lines and statuses can be inspected.
        Long existBillId = existBillMap.get(groupKey);
        DynamicObject billDynamicObject;
        if (existBillId != null) {
            // 单据已存在：判断状态
            billDynamicObject = BusinessDataServiceHelper.loadSingle(existBillId, "rim_instock_bill");
            String existMatchStatus = billDynamicObject.getString("match_status");
            // 匹配状态=已匹配(3)：不允许导入
            if ("3".equals(existMatchStatus)) {
                throw new RuntimeException(String.format(ResManager.loadKDString("入库单[%s]已匹配，不允许修改或导入新明细", "InstockBillExcelImportService_28", "imc-rim-formplugin", new Object[0]), billno));
            }
        } else {
            // A new bill starts empty; completeData later gives it default creator and status
            // values.
            billDynamicObject = BusinessDataServiceHelper.newDynamicObject("rim_instock_bill");
        }

        // 设置表头字段
        billDynamicObject.set("billno", billno);
        billDynamicObject.set("issue_date", issueDate);
        billDynamicObject.set("org_no", orgNo);
        billDynamicObject.set("supplier_no", supplierNo);
        billDynamicObject.set("supplier_name", supplierName);
        billDynamicObject.set("system", system);
        // Optional header fields are only written when non-blank. A blank cell in the sheet
        // therefore keeps an existing bill's current value instead of clearing it.
        if (StringUtils.isNotBlank(remark)) {
            billDynamicObject.set("remark", remark);
        }
        if (StringUtils.isNotBlank(supplierLocation)) {
            billDynamicObject.set("supplier_location", supplierLocation);
        }
        if (StringUtils.isNotBlank(currencyNumber)) {
            Long currencyId = currencyMap.get(currencyNumber);
            // A currency number with no match in bd_currency leaves currencyid unchanged, without
            // reporting an error.
            if (currencyId != null) {
                billDynamicObject.set("currencyid", currencyId);
            }
        }

        // 保留已匹配或匹配中的明细行，其余明细按Excel重新生成
        DynamicObjectCollection items = billDynamicObject.getDynamicObjectCollection("items");
        // 收集已匹配明细行的uniqueid，用于避免重复追加
        Map<String, DynamicObject> matchedItemMap = new HashMap<>();
        // Only lines with a non-blank uniqueid and line status 2 or 3 survive. Every other
        // existing line is dropped and recreated from the sheet, so lines absent from the sheet
        // disappear from the bill.
        if (existBillId != null) {
            for (DynamicObject oldItem : items) {
                String uid = oldItem.getString("uniqueid");
                String status = oldItem.getString("line_match_status");
                // line_match_status=3(已匹配)或2(匹配中)的明细保留
                if (StringUtils.isNotBlank(uid) && ("3".equals(status) || "2".equals(status))) {
                    matchedItemMap.put(uid, oldItem);
                }
            }
        }
        // 清空items，只保留已匹配明细行
        items.clear();
        // The kept lines are re-added after clearing, so every unmatched line of the bill is
        // replaced by the rows of this group.
        for (DynamicObject matchedItem : matchedItemMap.values()) {
            items.add(matchedItem);
        }

        // 解析所有物料明细行并追加（跳过已保留的uniqueid，避免重复追加）
        for (int i = 0; i < rowIndexes.size(); i++) {
            Row row = sheet.getRow(rowIndexes.get(i));
            String uniqueid = getCellStringValue(row.getCell(COL_UNIQUEID));

            // 已保留的uniqueid→跳过不更新，结果列回填跳过原因
            if (matchedItemMap.containsKey(uniqueid)) {
                String skipReason = String.format(ResManager.loadKDString("物料行[%s]已匹配或匹配中，跳过不更新", "InstockBillExcelImportService_29", "imc-rim-formplugin", new Object[0]), uniqueid);
                writeCellValue(sheet, rowIndexes.get(i), COL_RESULT, skipReason);
                // Recording the row lets resolveAndSave report it as a failure carrying this text,
                // instead of as a success.
                skippedRowIndexes.add(rowIndexes.get(i));
                continue;
            }

            // The line is added before validation. If validation throws, the caller discards the
            // whole bill object, so this half-filled line is never saved.
            DynamicObject item = items.addNew();

            String materialSeq = getCellStringValue(row.getCell(COL_MATERIAL_SEQ));
            String materialName = getCellStringValue(row.getCell(COL_MATERIAL_NAME));
            String materialNo = getCellStringValue(row.getCell(COL_MATERIAL_NO));
            String materialDesc = getCellStringValue(row.getCell(COL_MATERIAL_DESC));
            String unitText = getCellStringValue(row.getCell(COL_UNIT_TEXT));
            String specModel = getCellStringValue(row.getCell(COL_SPEC_MODEL));
            String numStr = getCellStringValue(row.getCell(COL_NUM));
            String unitPriceStr = getCellStringValue(row.getCell(COL_UNIT_PRICE));
            String amountStr = getCellStringValue(row.getCell(COL_AMOUNT));
            String orderSeq = getCellStringValue(row.getCell(COL_ORDER_SEQ));
            String orderno = getCellStringValue(row.getCell(COL_ORDERNO));

            // 明细行必填校验
            int rowNum = rowIndexes.get(i) + 1;
            StringBuilder itemError = new StringBuilder();
            if (StringUtils.isBlank(uniqueid)) {
                itemError.append(String.format(ResManager.loadKDString("第%d行：物料行ID必填；", "InstockBillExcelImportService_11", "imc-rim-formplugin", new Object[0]), rowNum));
            }
            if (StringUtils.isBlank(materialSeq)) {
                itemError.append(String.format(ResManager.loadKDString("第%d行：物料行号必填；", "InstockBillExcelImportService_12", "imc-rim-formplugin", new Object[0]), rowNum));
            }
            if (StringUtils.isBlank(materialName)) {
                itemError.append(String.format(ResManager.loadKDString("第%d行：物料名称必填；", "InstockBillExcelImportService_13", "imc-rim-formplugin", new Object[0]), rowNum));
            }
            if (StringUtils.isBlank(unitText)) {
                itemError.append(String.format(ResManager.loadKDString("第%d行：单位必填；", "InstockBillExcelImportService_14", "imc-rim-formplugin", new Object[0]), rowNum));
            }
            if (StringUtils.isBlank(numStr)) {
                itemError.append(String.format(ResManager.loadKDString("第%d行：数量必填；", "InstockBillExcelImportService_15", "imc-rim-formplugin", new Object[0]), rowNum));
            }
            if (StringUtils.isBlank(unitPriceStr)) {
                itemError.append(String.format(ResManager.loadKDString("第%d行：单价必填；", "InstockBillExcelImportService_16", "imc-rim-formplugin", new Object[0]), rowNum));
            }
            if (StringUtils.isBlank(orderno)) {
                itemError.append(String.format(ResManager.loadKDString("第%d行：订单编号必填；", "InstockBillExcelImportService_17", "imc-rim-formplugin", new Object[0]), rowNum));
            }
            if (StringUtils.isBlank(orderSeq)) {
                itemError.append(String.format(ResManager.loadKDString("第%d行：订单行号必填；", "InstockBillExcelImportService_18", "imc-rim-formplugin", new Object[0]), rowNum));
            }
            if (itemError.length() > 0) {
                throw new RuntimeException(itemError.toString());
            }

            // 设置明细字段
            item.set("uniqueid", uniqueid);
            item.set("material_seq", materialSeq);
            item.set("material_name", materialName);
            if (StringUtils.isNotBlank(materialNo)) {
                item.set("material_no", materialNo);
            }
            if (StringUtils.isNotBlank(materialDesc)) {
                item.set("material_desc", materialDesc);
            }
            item.set("unit_text", unitText);
            if (StringUtils.isNotBlank(specModel)) {
                item.set("spec_model", specModel);
            }
            item.set("num", BigDecimalUtil.transDecimal(numStr));
            item.set("unit_price", BigDecimalUtil.transDecimal(unitPriceStr));
            // Amount is optional and left unset when blank, while quantity and unit price are
            // required above and always converted.
            if (StringUtils.isNotBlank(amountStr)) {
                item.set("amount", BigDecimalUtil.transDecimal(amountStr));
            }
            item.set("order_seq", orderSeq);
            item.set("orderno", orderno);
            // seq is the row's position within the group, counted before skipped rows are left
            // out. In a group of three rows whose middle row is skipped, the new lines get seq 0
            // and 2.
            item.set("seq", i);
        }

        // 补全基础资料
        completeBasedata(billDynamicObject);

        // 补全数据
        completeData(billDynamicObject);

        return billDynamicObject;
    }

    /**
     * 补全基础资料
     */
    private static void completeBasedata(DynamicObject dynamicObject) {
        // Only enabled records are considered, for both the organisation and the supplier lookups.
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The organisation is resolved from org_no only when the bill has none yet. An existing
        // bill keeps its stored org even when the sheet now carries a different org_no.
        Object org = dynamicObject.get("org");
        long orgId = 0L;
        if (org == null) {
            String orgNo = dynamicObject.getString("org_no");
            QFilter qFilter = new QFilter("number", "=", orgNo);
            DynamicObject orgObject = BusinessDataServiceHelper.loadSingle("bos_org", "id", new QFilter[]{qFilter, enableFilter});
            // An unknown org number leaves org unset and orgId at 0, which also stops the supplier
            // lookup below.
            if (orgObject != null) {
                orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgObject);
                dynamicObject.set("org", orgId);
            }
        } else {
            orgId = DynamicObjectUtil.getDynamicObjectLongValue(org);
        }

        Object supplier = dynamicObject.get("supplier");
        // The supplier lookup needs an organisation, because the base-data filter for bd_supplier
        // is built from the org id. With no org, or with a supplier already set, nothing is
        // queried.
        if (supplier == null && orgId != 0L) {
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", orgId);
            String supplierNo = dynamicObject.getString("supplier_no");
            QFilter numberFilter = new QFilter("number", "=", supplierNo);
            DynamicObject supplierObject = BusinessDataServiceHelper.loadSingle("bd_supplier", "id", new QFilter[]{baseDataFilter, numberFilter, enableFilter});
            // No match leaves supplier unset silently; the text fields supplier_no and
            // supplier_name are still stored.
            if (supplierObject != null) {
                dynamicObject.set("supplier", DynamicObjectUtil.getDynamicObjectLongValue(supplierObject));
            }
        }
    }

    /**
     * 补全数据
     */
    private static void completeData(DynamicObject dynamicObject) {
        // An id of 0 from DynamicObjectUtil marks a bill that has not been saved yet. Only such
        // bills receive the defaults: creator set to the current user, match_status 1 and
        // match_degree 0, each only when still empty.
        long objectId = DynamicObjectUtil.getDynamicObjectLongValue(dynamicObject);
        if (objectId == 0L) {
            Object creator = dynamicObject.get("creator");
            if (creator == null) {
                // The user id from RequestContext is a string and is parsed to a long here.
                dynamicObject.set("creator", Long.parseLong(RequestContext.get().getUserId()));
            }
            String matchStatus = dynamicObject.getString("match_status");
            if (StringUtils.isBlank(matchStatus)) {
                dynamicObject.set("match_status", "1");
            }
            Object matchDegree = dynamicObject.get("match_degree");
            if (matchDegree == null) {
                dynamicObject.set("match_degree", BigDecimal.ZERO);
            }
        }
        DynamicObjectCollection items = dynamicObject.getDynamicObjectCollection("items");
        if (items != null && !items.isEmpty()) {
            // Tracks whether any line received the default status, which decides the header reset
            // below. If every sheet row was skipped, no new line exists and the bill's existing
            // match_status stays as it was.
            boolean addNewDetail = false;
            for (DynamicObject item : items) {
                String lineMatchStatus = item.getString("line_match_status");
                if (StringUtils.isBlank(lineMatchStatus)) {
                    // Lines created from the sheet have no line_match_status yet and get 1 here.
                    // Kept lines carry 2 or 3 and are left alone.
                    item.set("line_match_status", "1");
                    addNewDetail = true;
                }
            }
            // 有新增明细时，将单据匹配状态重置为"未匹配"
            if (addNewDetail) {
                dynamicObject.set("match_status", "1");
            }
        }
    }

    /**
     * 批量查询已存在的入库单
     *
     * @param groupKeys 分组键集合
     * @return billno●◆■system -> billId
     */
    private static Map<String, Long> batchQueryExistBills(Set<String> groupKeys) {
        Map<String, Long> resultMap = new HashMap<>(groupKeys.size());
        if (groupKeys.isEmpty()) {
            return resultMap;
        }
        // 构造查询条件：billno in [...] and system in [...]，查询结果再按billno+system组合建立映射
        Set<String> billnos = new HashSet<>(8);
        Set<String> systems = new HashSet<>(8);
        for (String groupKey : groupKeys) {
            // split with limit 2 returns the bill number and everything after the first separator.
            // For keys built by resolveAndSave, that second part is the source system.
            String[] parts = groupKey.split(SPLIT, 2);
            billnos.add(parts[0]);
            if (parts.length > 1) {
                systems.add(parts[1]);
            }
        }
        // The two in-filters select every stored bill whose number is in one set and whose system
        // is in the other, which can include pairs not in the import. For example, groups A+X and
        // B+Y also load A+Y. Rebuilding the key from each result keeps the map exact, since only
        // whole pairs are looked up later.
        QFilter billnoFilter = new QFilter("billno", "in", billnos);
        QFilter systemFilter = new QFilter("system", "in", systems);
        DynamicObject[] existBills = BusinessDataServiceHelper.load("rim_instock_bill",
                "id,billno,system", new QFilter[]{billnoFilter, systemFilter});
        for (DynamicObject bill : existBills) {
            String key = bill.getString("billno") + SPLIT + bill.getString("system");
            // If several stored bills share the same number and system, the one loaded last wins.
            resultMap.put(key, bill.getLong("id"));
        }
        return resultMap;
    }

    /**
     * 批量查询币别，编码转ID
     *
     * @param currencyNumbers 币别编码集合
     * @return number -> dynamicObjectId
     */
    private static Map<String, Long> batchQueryCurrency(Set<String> currencyNumbers) {
        Map<String, Long> resultMap = new HashMap<>(currencyNumbers.size());
        // Empty input returns early, so no query with an empty in-list is issued.
        if (currencyNumbers.isEmpty()) {
            return resultMap;
        }
        QFilter numberFilter = new QFilter("number", "in", currencyNumbers);
        DynamicObject[] currencies = BusinessDataServiceHelper.load("bd_currency",
                "id,number", new QFilter[]{numberFilter});
        for (DynamicObject currency : currencies) {
            // The map is keyed by the number as stored in bd_currency. parseBill looks it up with
            // the trimmed cell text, so only exact matches resolve.
            resultMap.put(currency.getString("number"), currency.getLong("id"));
        }
        return resultMap;
    }

    /**
     * 导出入库单Excel（使用入库单自己的字段列）
     *
     * @param billIds 入库单ID列表
     * @return 文件下载URL
     */
    public static String exportBills(List<Long> billIds) {
        // Returns null without building a file for a null or empty id list, and also when none of
        // the ids load.
        if (billIds == null || billIds.isEmpty()) {
            return null;
        }
        // Dotted fields such as org.name and currencyid.number read through the referenced
        // records. The items.* entries load the detail collection with only the listed line
        // fields.
        String selectFields = "id,billno,issue_date,org_no,org.name,supplier_no,supplier_name," +
                "system,remark,supplier_location,currencyid.number,currencyid.name," +
                "items.id,items.uniqueid,items.material_seq,items.material_name," +
                "items.material_no,items.material_desc,items.unit_text,items.spec_model," +
                "items.num,items.unit_price,items.amount,items.order_seq,items.orderno";
        QFilter idFilter = new QFilter("id", "in", billIds);
        DynamicObject[] bills = BusinessDataServiceHelper.load("rim_instock_bill", selectFields, new QFilter[]{idFilter});
        if (bills == null || bills.length == 0) {
            return null;
        }

        // 加载导出模板
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Workbook workbook;
        // The template is read through the context class loader, and try-with-resources closes the
        // stream once the workbook has been created from it.
        try (InputStream templateStream = classLoader.getResourceAsStream("templates/" + "入库单导入模板.xlsx")) {
            if (templateStream == null) {
                throw new RuntimeException(ResManager.loadKDString("找不到入库单导出模板", "InstockBillExcelImportService_24", "imc-rim-formplugin", new Object[0]));
            }
            workbook = WorkbookFactory.create(templateStream);
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        Sheet sheet = workbook.getSheetAt(0);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Writing starts at the first data index, so the template's four heading rows are
        // preserved; each further line goes on the next row.
        int rowIndex = DATA_START_ROW;
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");
            // Dates are written as yyyy-MM-dd text, the first of DATE_PATTERNS, so parseDate can
            // read them back on import.
            String issueDate = bill.getDate("issue_date") != null ? sdf.format(bill.getDate("issue_date")) : "";
            String orgNo = bill.getString("org_no");
            String orgName = "";
            Object orgObj = bill.get("org.name");
            if (orgObj != null) {
                orgName = orgObj.toString();
            }
            String supplierNo = bill.getString("supplier_no");
            String supplierName = bill.getString("supplier_name");
            String system = bill.getString("system");
            String remark = bill.getString("remark");
            String supplierLocation = bill.getString("supplier_location");
            String currencyNumber = "";
            String currencyName = "";
            Object currNumObj = bill.get("currencyid.number");
            Object currNameObj = bill.get("currencyid.name");
            if (currNumObj != null) {
                currencyNumber = currNumObj.toString();
            }
            if (currNameObj != null) {
                currencyName = currNameObj.toString();
            }

            DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
            if (items == null || items.isEmpty()) {
                // 无明细行也要写一行表头
                Row row = getOrCreateRow(sheet, rowIndex);
                writeHeaderCells(row, billno, issueDate, orgNo, orgName, supplierNo, supplierName, system, remark, supplierLocation, currencyNumber, currencyName);
                rowIndex++;
                continue;
            }

            // Every detail line gets its own row with the bill header repeated. This is the same
            // one-row-per-line layout that resolveAndSave groups back by bill number and system.
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = items.get(i);
                Row row = getOrCreateRow(sheet, rowIndex);
                // 写入表头字段
                writeHeaderCells(row, billno, issueDate, orgNo, orgName, supplierNo, supplierName, system, remark, supplierLocation, currencyNumber, currencyName);
                // 写入明细字段（索引11~23）
                setCellValue(row, COL_ITEMS_ID, String.valueOf(item.get("id")));
                setCellValue(row, COL_UNIQUEID, item.getString("uniqueid"));
                // material_seq, order_seq and the amounts are read as BigDecimal and written
                // through bigDecimalToStr, so a stored 10.00 is exported as 10.
                setCellValue(row, COL_MATERIAL_SEQ, bigDecimalToStr(item.getBigDecimal("material_seq")));
                setCellValue(row, COL_MATERIAL_NAME, item.getString("material_name"));
                setCellValue(row, COL_MATERIAL_NO, item.getString("material_no"));
                setCellValue(row, COL_MATERIAL_DESC, item.getString("material_desc"));
                setCellValue(row, COL_UNIT_TEXT, item.getString("unit_text"));
                setCellValue(row, COL_SPEC_MODEL, item.getString("spec_model"));
                setCellValue(row, COL_NUM, bigDecimalToStr(item.getBigDecimal("num")));
                setCellValue(row, COL_UNIT_PRICE, bigDecimalToStr(item.getBigDecimal("unit_price")));
                setCellValue(row, COL_AMOUNT, bigDecimalToStr(item.getBigDecimal("amount")));
                setCellValue(row, COL_ORDER_SEQ, bigDecimalToStr(item.getBigDecimal("order_seq")));
                setCellValue(row, COL_ORDERNO, item.getString("orderno"));
                rowIndex++;
            }
        }

        String filename = String.format(ResManager.loadKDString("入库单导出数据", "InstockBillExcelImportService_25", "imc-rim-formplugin", new Object[0]));
        // The export name is used unchanged, because uploadResultExcel only adds the result suffix
        // when isImport is true.
        String resultUrl = uploadResultExcel(workbook, filename + ".xlsx", false);
        // The workbook is closed after the upload; a close failure is only logged, since the URL
        // has already been obtained.
        try {
            workbook.close();
        } catch (IOException e) {
            logger.error("关闭workbook异常", e);
        }
        return resultUrl;
    }

    /**
     * 写入表头字段到行（索引0~10）
     */
    private static void writeHeaderCells(Row row, String billno, String issueDate, String orgNo, String orgName,
                                         String supplierNo, String supplierName, String system, String remark,
                                         String supplierLocation, String currencyNumber, String currencyName) {
        // Writes columns 0 to 10 at the indexes the import reads. The org name and currency name
        // columns are written here but never read by parseBill.
        setCellValue(row, COL_BILLNO, billno);
        setCellValue(row, COL_ISSUE_DATE, issueDate);
        setCellValue(row, COL_ORG_NO, orgNo);
        setCellValue(row, COL_ORG_NAME, orgName);
        setCellValue(row, COL_SUPPLIER_NO, supplierNo);
        setCellValue(row, COL_SUPPLIER_NAME, supplierName);
        setCellValue(row, COL_SYSTEM, system);
        setCellValue(row, COL_REMARK, remark);
        setCellValue(row, COL_SUPPLIER_LOCATION, supplierLocation);
        setCellValue(row, COL_CURRENCY_NUMBER, currencyNumber);
        setCellValue(row, COL_CURRENCY_NAME, currencyName);
    }

    private static Row getOrCreateRow(Sheet sheet, int rowIndex) {
        // Reuses a row that already exists in the template, with its cells and styles, and only
        // creates one when the index is empty.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        return row;
    }

    private static void setCellValue(Row row, int colIndex, String value) {
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        // Null values become empty strings, so each written column holds a string cell.
        cell.setCellValue(value != null ? value : "");
    }

    private static String bigDecimalToStr(BigDecimal value) {
        if (value == null) {
            return "";
        }
        // stripTrailingZeros alone can give exponent form: 100 becomes 1E+2. toPlainString turns
        // it back into 100, and 2.5000 becomes 2.5.
        return value.stripTrailingZeros().toPlainString();
    }

    /**
     * 在字段编号行（R3，索引2）写入result列标记
     */
    private static void writeResultHeader(Sheet sheet, Workbook workbook) {
        // Row2 字段编号行：写入field编号
        Row fieldRow = sheet.getRow(2);
        // createCell replaces any cell already at column 24. A missing heading row is left alone
        // rather than created.
        if (fieldRow != null) {
            Cell cell = fieldRow.createCell(COL_RESULT);
            cell.setCellValue("result");
        }
        // Row3 字段描述行：写入中文标题
        Row displayRow = sheet.getRow(3);
        if (displayRow != null) {
            Cell cell = displayRow.createCell(COL_RESULT);
            cell.setCellValue(ResManager.loadKDString("导入结果", "InstockBillExcelImportService_21", "imc-rim-formplugin", new Object[0]));
            // 红色字体
            CellStyle style = workbook.createCellStyle();
            Font font = workbook.createFont();
            font.setColor(IndexedColors.RED.getIndex());
            font.setBold(true);
            style.setFont(font);
            cell.setCellStyle(style);
        }
    }

    /**
     * 在指定行写入结果文本
     */
    private static void writeCellValue(Sheet sheet, int rowIndex, int colIndex, String value) {
        // Creates the row and cell when absent, so results can be written even where the file had
        // no cell. An existing value is overwritten, which is how a later group failure replaces
        // an earlier skip reason.
        Row row = sheet.getRow(rowIndex);
        if (row == null) {
            row = sheet.createRow(rowIndex);
        }
        Cell cell = row.getCell(colIndex);
        if (cell == null) {
            cell = row.createCell(colIndex);
        }
        cell.setCellValue(value);
    }

    /**
     * 上传带结果的Excel文件到临时缓存，返回文件URL
     */
    private static String uploadResultExcel(Workbook workbook, String originalFileName, boolean isImport) {
        String resultFileName = originalFileName;
        String suffix = String.format(ResManager.loadKDString("_导入结果", "InstockBillExcelImportService_27", "imc-rim-formplugin", new Object[0]));
        // For import results the suffix goes before the last dot, so book.xlsx becomes book plus
        // suffix plus .xlsx. A name with no dot, or whose only dot is the first character, gets
        // the suffix and .xlsx appended. A blank name falls back to the localised default name.
        if (StringUtils.isNotBlank(resultFileName)) {
            int dotIndex = resultFileName.lastIndexOf('.');
            if (dotIndex > 0) {
                resultFileName = resultFileName.substring(0, dotIndex) + suffix + resultFileName.substring(dotIndex);
            } else {
                resultFileName = resultFileName + suffix + ".xlsx";
            }
        } else {
            resultFileName = String.format(ResManager.loadKDString("入库单导入结果", "InstockBillExcelImportService_26", "imc-rim-formplugin", new Object[0])) + ".xlsx";
        }
        // Exports keep the caller's name exactly; the import-style name computed above is then not
        // used.
        if (!isImport) {
            resultFileName = originalFileName;
        }
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            // The workbook is serialised into memory and handed to the temp-file cache, which
            // keeps it for the configured timeout and returns a download URL. An IOException is
            // logged and turned into a null URL.
            workbook.write(bos);
            try (InputStream inputStream = new ByteArrayInputStream(bos.toByteArray())) {
                int cacheTimes = CommonUtils.getTempFileMaxTimeout();
                return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(resultFileName, inputStream, cacheTimes);
            }
        } catch (IOException e) {
            logger.error("上传导入结果Excel异常", e);
            return null;
        }
    }

    /**
     * 判断行是否为空行
     */
    private static boolean isEmptyRow(Row row) {
        // Only columns 0 through 23 are checked. A cell counts as content only if its text from
        // getCellStringValue is non-blank, so a string cell holding only spaces counts as empty.
        for (int c = COL_BILLNO; c <= COL_ORDERNO; c++) {
            Cell cell = row.getCell(c);
            if (cell != null && cell.getCellType() != CellType.BLANK) {
                String value = getCellStringValue(cell);
                if (StringUtils.isNotBlank(value)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取单元格字符串值（处理各种类型）
     */
    private static String getCellStringValue(Cell cell) {
        // A missing cell reads as empty text, which lets callers use StringUtils.isBlank as the
        // single emptiness test.
        if (cell == null) {
            return "";
        }
        CellType cellType = cell.getCellType();
        switch (cellType) {
            case STRING:
                return cell.getStringCellValue().trim();
            case NUMERIC:
                // Date-formatted numeric cells are rendered as yyyy-MM-dd, matching the first
                // entry of DATE_PATTERNS.
                if (DateUtil.isCellDateFormatted(cell)) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
                    return sdf.format(cell.getDateCellValue());
                }
                // 数值型：去掉多余的.0
                return new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString().trim();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue()).trim();
            // For formula cells, POI's getStringCellValue throws IllegalStateException when the
            // cached result is numeric. The numeric result is then converted like a plain number.
            case FORMULA:
                try {
                    return cell.getStringCellValue().trim();
                } catch (IllegalStateException e) {
                    return new BigDecimal(String.valueOf(cell.getNumericCellValue())).stripTrailingZeros().toPlainString().trim();
                }
            case BLANK:
                return "";
            default:
                return "";
        }
    }

    /**
     * 解析日期字符串
     */
    private static Date parseDate(String dateStr) {
        if (StringUtils.isBlank(dateStr)) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
                // Non-lenient parsing rejects out-of-range parts, such as month 13, instead of
                // rolling them into the next year. A failure falls through to the next pattern,
                // and null is returned when none parses.
                sdf.setLenient(false);
                return sdf.parse(dateStr.trim());
            } catch (Exception e) {
                // try next pattern
            }
        }
        return null;
    }
}
