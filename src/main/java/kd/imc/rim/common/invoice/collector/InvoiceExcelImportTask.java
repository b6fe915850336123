/*
 * Imports invoices from an Excel sheet row by row: run maps header texts to columns, calls
 * importRow for each non-blank row and writes a result and a reason cell to the right of the
 * existing columns. The annotated workbook goes to the temp-file cache, the record JSON receives
 * the resolve status and the download url, and both the record (keyed by file_num) and the
 * per-user status are stored in CacheHelper. markRunning sets the running status that run later
 * replaces with the final one. Duplicates inside the file are caught through a key set shared
 * across rows, and duplicates already in the pool by a query.
 */
package kd.imc.rim.common.invoice.collector;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * 全票池 Excel 引入任务：逐行校验并保存发票到全票池，每行写回引入结果和原因，结果文件存为临时文件，
 * 引入记录和当前用户的引入状态随之更新。
 */
public class InvoiceExcelImportTask {

    private static final Log LOGGER = LogFactory.getLog(InvoiceExcelImportTask.class);

    /** 当前用户最近一次引入的状态的缓存键前缀 */
    private static final String STATUS_KEY = "rim_excel_import_status";

    /** 引入状态：1 引入中，2 全部成功，3 没有待引入的数据，4 有失败的行 */
    public static final String STATUS_RUNNING = "1";
    public static final String STATUS_SUCCESS = "2";
    public static final String STATUS_EMPTY = "3";
    public static final String STATUS_FAIL = "4";

    /**
     * Mutated by run and finally cached under its file_num; its excel_name is used for logging and
     * for naming the result file.
     */
    private final JSONObject record;
    private final Workbook workbook;
    private final Sheet sheet;
    /**
     * fileParam supplies orgId and isAdmin for each saved invoice; paramResult supplies the source
     * used as the invoice resource.
     */
    private final JSONObject fileParam;
    private final JSONObject paramResult;

    public InvoiceExcelImportTask(JSONObject record, Workbook workbook, Sheet sheet, JSONObject fileParam, JSONObject paramResult) {
        this.record = record;
        this.workbook = workbook;
        this.sheet = sheet;
        // Null parameter objects are replaced by empty ones so later lookups need no null checks.
        this.fileParam = fileParam == null ? new JSONObject() : fileParam;
        this.paramResult = paramResult == null ? new JSONObject() : paramResult;
    }

    /**
     * 当前用户最近一次 Excel 引入的状态（见 STATUS_*），没有引入时为 null
     */
    public static String getExcelImportStatus() {
        // The key is the prefix plus the user id, so each user sees only the status of their own
        // latest import.
        return CacheHelper.get(STATUS_KEY + RequestContext.get().getUserId());
    }

    public static void markRunning() {
        CacheHelper.put(STATUS_KEY + RequestContext.get().getUserId(), STATUS_RUNNING, CommonUtils.getTempFileMaxTimeout());
    }

    public void run() {
        int timeout = CommonUtils.getTempFileMaxTimeout();
        String status;
        try {
            // The header is the sheet's first physical row, and data rows start on the row after
            // it.
            Row header = sheet.getRow(sheet.getFirstRowNum());
            Map<String, Integer> columns = new HashMap<>(16);
            for (String[] column : ExcelInvoiceUploadHelper.COLUMNS) {
                // column[1] is used as the map key that text() later looks up by field name, and
                // headerIndex gives its position in the header; text() treats a null or negative
                // index as an absent column.
                columns.put(column[1], ExcelInvoiceUploadHelper.headerIndex(header, column[1]));
            }
            // Result and reason go into the first two columns after the header's last cell;
            // getLastCellNum returns -1 for a row without cells, hence the clamp to 0.
            int resultCol = Math.max(header.getLastCellNum(), 0);
            header.createCell(resultCol).setCellValue(ResManager.loadKDString("引入结果", "InvoiceExcelImportTask_0", "imc-rim-common"));
            header.createCell(resultCol + 1).setCellValue(ResManager.loadKDString("原因", "InvoiceExcelImportTask_1", "imc-rim-common"));
            int success = 0;
            int fail = 0;
            Set<String> keys = new HashSet<>(16);
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                // Blank rows get no result cells and are counted neither as success nor as
                // failure.
                if (isBlank(row)) {
                    continue;
                }
                String reason = importRow(row, columns, keys);
                row.createCell(resultCol).setCellValue(reason == null
                        ? ResManager.loadKDString("成功", "InvoiceExcelImportTask_2", "imc-rim-common")
                        : ResManager.loadKDString("失败", "InvoiceExcelImportTask_3", "imc-rim-common"));
                row.createCell(resultCol + 1).setCellValue(reason == null ? "" : reason);
                if (reason == null) {
                    success++;
                } else {
                    fail++;
                }
            }
            // No counted rows gives "3", any failed row gives "4", otherwise "2"; for example 5
            // successes and 1 failure give "4".
            status = success + fail == 0 ? STATUS_EMPTY : fail > 0 ? STATUS_FAIL : STATUS_SUCCESS;
            String url = saveResult();
            record.put("resolve_status", "2");
            // resolve_result mirrors the status except that an import where every row failed
            // records "5"; 0 successes with 3 failures give "5", 2 successes with 1 failure give
            // "4".
            record.put("resolve_result", fail > 0 && success == 0 ? "5" : status);
            record.put("url", url);
            record.put("export_file_name", url);
            LOGGER.info("Excel引入完成：{} 成功{}行，失败{}行", record.getString("excel_name"), success, fail);
        } catch (RuntimeException | IOException e) {
            LOGGER.error("Excel引入失败：" + record.getString("excel_name"), e);
            status = STATUS_FAIL;
            record.put("resolve_status", "3");
            record.put("resolve_result", "5");
        }
        // Both cache entries are written whether or not the import failed, so a poller always sees
        // a final status.
        CacheHelper.put(record.getString("file_num"), record.toJSONString(), timeout);
        CacheHelper.put(STATUS_KEY + RequestContext.get().getUserId(), status, timeout);
    }

    /** 引入一行，成功时返回 null，否则返回失败原因 */
    private String importRow(Row row, Map<String, Integer> columns, Set<String> keys) {
        String typeText = text(row, columns, "invoiceType");
        String invoiceCode = text(row, columns, "invoiceCode");
        String invoiceNo = text(row, columns, "invoiceNo");
        String dateText = text(row, columns, "invoiceDate");
        String totalText = text(row, columns, "totalAmount");
        // invoiceCode may be empty; only type, number, date and total amount are required.
        if (StringUtils.isAnyEmpty(typeText, invoiceNo, dateText, totalText)) {
            return ResManager.loadKDString("发票类型、发票号码、开票日期、价税合计不能为空。", "InvoiceExcelImportTask_4", "imc-rim-common");
        }
        InputInvoiceTypeEnum type = typeOf(typeText);
        // Both unrecognised type texts and types flagged by notImportInvoice are rejected with the
        // same message.
        if (type == null || InputInvoiceTypeEnum.notImportInvoice(type.getCode())) {
            return String.format(ResManager.loadKDString("发票类型%s不支持引入。", "InvoiceExcelImportTask_5", "imc-rim-common"), typeText);
        }
        Date invoiceDate;
        try {
            invoiceDate = DateUtils.stringToDate(dateText);
        } catch (RuntimeException e) {
            return String.format(ResManager.loadKDString("开票日期%s格式有误。", "InvoiceExcelImportTask_6", "imc-rim-common"), dateText);
        }
        JSONObject invoice = new JSONObject();
        // Thousands separators are stripped before parsing, so "1,234.50" becomes 1234.50; an
        // unparsable amount fails the row.
        for (String field : new String[]{"invoiceAmount", "totalTaxAmount", "totalAmount"}) {
            String value = text(row, columns, field);
            if (StringUtils.isNotEmpty(value)) {
                try {
                    invoice.put(field, new BigDecimal(value.replace(",", "")));
                } catch (NumberFormatException e) {
                    return String.format(ResManager.loadKDString("金额%s格式有误。", "InvoiceExcelImportTask_7", "imc-rim-common"), value);
                }
            }
        }
        // The code-number key is registered only after the checks above pass, so an earlier
        // invalid row does not reserve it; it is registered before the pool lookup and save, so a
        // row failing there still marks later identical rows as duplicates.
        if (!keys.add(invoiceCode + "-" + invoiceNo)) {
            return ResManager.loadKDString("存在重复行，请检查并删除重复行。", "InvoiceExcelImportTask_8", "imc-rim-common");
        }
        // Pool rows with delete "1" count as present, and imported invoices are themselves saved
        // with delete "1", so a second import of the same file rejects them.
        QFilter same = new QFilter("invoice_no", "=", invoiceNo).and("invoice_code", "=", invoiceCode).and("delete", "=", "1");
        if (QueryServiceHelper.exists("rim_invoice", new QFilter[]{same})) {
            return ResManager.loadKDString("发票已在全票池中。", "InvoiceExcelImportTask_9", "imc-rim-common");
        }
        // The organisation comes from the row's orgNumber column when given, else from fileParam
        // orgId, else from the request context.
        Object orgId = fileParam.get("orgId") == null ? RequestContext.get().getOrgId() : fileParam.get("orgId");
        String orgNumber = text(row, columns, "orgNumber");
        if (StringUtils.isNotEmpty(orgNumber)) {
            DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id", new QFilter[]{new QFilter("number", "=", orgNumber)});
            if (org == null) {
                return String.format(ResManager.loadKDString("组织编码%s不存在。", "InvoiceExcelImportTask_10", "imc-rim-common"), orgNumber);
            }
            orgId = org.get("id");
        }
        InvoiceSaveService saveService = InvoiceSaveService.newInstance(String.valueOf(type.getCode()));
        if (saveService == null) {
            return String.format(ResManager.loadKDString("发票类型%s不支持引入。", "InvoiceExcelImportTask_5", "imc-rim-common"), typeText);
        }
        for (String field : new String[]{"salerName", "salerTaxNo", "buyerName", "buyerTaxNo", "checkCode", "remark"}) {
            String value = text(row, columns, field);
            if (StringUtils.isNotEmpty(value)) {
                invoice.put(field, value);
            }
        }
        invoice.put("invoiceCode", invoiceCode);
        invoice.put("invoiceNo", invoiceNo);
        invoice.put("invoiceDate", invoiceDate);
        invoice.put("orgId", orgId);
        invoice.put("delete", "1");
        invoice.put("collectType", CollectTypeEnum.FILE_UPLOAD.getCode());
        invoice.put("resource", resource());
        // Admin imports save with needUserRelation "0", all others with "1".
        invoice.put("needUserRelation", fileParam.getBooleanValue("isAdmin") ? "0" : "1");
        try {
            saveService.save(invoice);
        } catch (RuntimeException e) {
            LOGGER.error("Excel引入保存发票失败：" + invoiceNo, e);
            return String.format(ResManager.loadKDString("保存失败：%s", "InvoiceExcelImportTask_11", "imc-rim-common"), e.getMessage());
        }
        return null;
    }

    private String resource() {
        // The source "full_pool" becomes a localized label, any other source is stored as is, and
        // a missing source becomes an empty string.
        if ("full_pool".equals(paramResult.getString("source"))) {
            return ResManager.loadKDString("全票池引入", "InvoiceExcelImportTask_12", "imc-rim-common");
        }
        return StringUtils.defaultString(paramResult.getString("source"));
    }

    private static InputInvoiceTypeEnum typeOf(String text) {
        // The type is matched by display name first, and getInvoiceType(text) is the fallback for
        // other spellings.
        for (InputInvoiceTypeEnum type : InputInvoiceTypeEnum.values()) {
            if (type.getName().equals(text)) {
                return type;
            }
        }
        return InputInvoiceTypeEnum.getInvoiceType(text);
    }

    private static String text(Row row, Map<String, Integer> columns, String field) {
        Integer col = columns.get(field);
        // A column missing from the header yields "", which the callers treat as an empty cell.
        if (col == null || col < 0) {
            return "";
        }
        return ExcelInvoiceUploadHelper.getStringValueFromCell(row.getCell(col));
    }

    private static boolean isBlank(Row row) {
        if (row == null) {
            return true;
        }
        // Scans from the first cell, clamped to 0 because getFirstCellNum is -1 for a row without
        // cells, to the last; a row whose cells all give empty text counts as blank.
        for (int c = Math.max(row.getFirstCellNum(), 0); c < row.getLastCellNum(); c++) {
            if (StringUtils.isNotEmpty(ExcelInvoiceUploadHelper.getStringValueFromCell(row.getCell(c)))) {
                return false;
            }
        }
        return true;
    }

    /** 带结果列的工作簿存为临时文件，返回地址 */
    private String saveResult() throws IOException {
        String name = StringUtils.defaultIfEmpty(record.getString("excel_name"), "invoice.xlsx");
        int dot = name.lastIndexOf('.');
        // The localized suffix goes before the extension, so "data.xls" keeps ".xls"; a name
        // without a dot, or whose only dot is its first character, gets ".xlsx" appended instead.
        String resultName = (dot > 0 ? name.substring(0, dot) : name)
                + ResManager.loadKDString("_引入结果", "InvoiceExcelImportTask_13", "imc-rim-common")
                + (dot > 0 ? name.substring(dot) : ".xlsx");
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            workbook.write(out);
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(resultName,
                    new ByteArrayInputStream(out.toByteArray()), CommonUtils.getTempFileMaxTimeout());
        } finally {
            // The workbook is closed once the result is written, whether or not the write
            // succeeded.
            workbook.close();
        }
    }
}
