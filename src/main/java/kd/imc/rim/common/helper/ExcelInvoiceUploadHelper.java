/*
 * Starts a background Excel invoice import. getResolveResult parses the upload, checks that the
 * chosen sheet has the invoice-number header and caches an import record. It then appends the
 * record's id to a per-user index and hands the workbook, sheet and parameters to
 * InvoiceExcelImportTask on a thread pool. getStringValueFromCell and headerIndex are public
 * helpers for reading rows by the titles in COLUMNS.
 */
package kd.imc.rim.common.helper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.invoice.collector.InvoiceExcelImportTask;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 全票池 Excel 引入：登记引入记录（引入结果页按用户列出），校验模板后交给后台任务逐行引入。
 */
public class ExcelInvoiceUploadHelper {

    /** 引入记录索引的缓存键前缀（加用户id），引入结果页按同一键读取 */
    public static final String FILE_INDEX_KEY = "excel_file_id";

    /**
     * 模板的列：表头（必填列表头带 * 前缀）与发票字段；引入按表头找列，按模板引出按同样的表头填值
     */
    public static final String[][] COLUMNS = {{"发票类型", "invoiceType"}, {"发票代码", "invoiceCode"},
            {"发票号码", "invoiceNo"}, {"开票日期", "invoiceDate"}, {"不含税金额", "invoiceAmount"},
            {"税额", "totalTaxAmount"}, {"价税合计", "totalAmount"}, {"销方名称", "salerName"},
            {"销方税号", "salerTaxNo"}, {"购方名称", "buyerName"}, {"购方税号", "buyerTaxNo"}, {"校验码", "checkCode"},
            {"组织编码", "orgNumber"}, {"备注", "remark"}};

    private ExcelInvoiceUploadHelper() {
    }

    /**
     * 登记一次引入并提交后台引入任务。
     *
     * @param in          Excel 内容（调用方关闭）
     * @param fileParam   fileName 文件名，fileUrl 上传地址，isAdmin 管理员引入（不把引入人记为采集人），orgId 默认组织
     * @param sheet       读取的工作表（序号或名称），为空时第一个
     * @param paramResult source 引入来源（full_pool 全票池）
     * @throws KDBizException 文件不是 Excel 或不是系统模板
     */
    public static void getResolveResult(InputStream in, JSONObject fileParam, Object sheet, JSONObject paramResult) {
        byte[] bytes;
        try {
            // The whole stream is read into memory first and the workbook is parsed from that
            // copy; a read failure becomes a business exception.
            bytes = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new KDBizException(ResManager.loadKDString("读取Excel文件失败。", "ExcelInvoiceUploadHelper_0", "imc-rim-common"));
        }
        Workbook workbook;
        try {
            workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes));
        } catch (IOException | RuntimeException e) {
            throw new KDBizException(ResManager.loadKDString("文件不是有效的Excel文件。", "ExcelInvoiceUploadHelper_1", "imc-rim-common"));
        }
        Sheet st = sheetOf(workbook, sheet);
        // Only the first row of the sheet is checked, and only for the invoice-number header;
        // other columns are not checked here.
        if (st == null || headerIndex(st.getRow(st.getFirstRowNum()), "invoiceNo") < 0) {
            throw new KDBizException(ResManager.loadKDString("模板有误，请使用系统下载的模板。", "ExcelInvoiceUploadHelper_2", "imc-rim-common"));
        }
        String userId = RequestContext.get().getUserId();
        String fileId = UUID.randomUUID();
        JSONObject record = new JSONObject();
        record.put("file_num", fileId);
        record.put("excel_name", fileParam.getString("fileName"));
        record.put("upload_time", new Date());
        record.put("operate_user", userId);
        // The record starts with resolve_status "1" and is cached for the same time as temporary
        // files.
        record.put("resolve_status", "1");
        int timeout = CommonUtils.getTempFileMaxTimeout();
        CacheHelper.put(fileId, record.toJSONString(), timeout);
        String indexKey = FILE_INDEX_KEY + userId;
        // Read-modify-write of the user's index: an absent entry starts a new array, the new id is
        // appended at the end and the whole list gets a fresh timeout.
        JSONArray ids = JSONArray.parseArray(CacheHelper.get(indexKey));
        if (ids == null) {
            ids = new JSONArray();
        }
        ids.add(fileId);
        CacheHelper.put(indexKey, ids.toJSONString(), timeout);

        // The workbook is passed on still open and is not closed in this method.
        InvoiceExcelImportTask task = new InvoiceExcelImportTask(record, workbook, st, fileParam, paramResult);
        InvoiceExcelImportTask.markRunning();
        ThreadPools.executeOnceIncludeRequestContext("InvoiceExcelImportTask", task::run);
    }

    /**
     * 单元格的文本：空单元格为空串；数值不带多余的 .0，日期为 yyyy-MM-dd，公式取计算结果，前后空白去掉
     */
    public static String getStringValueFromCell(Cell cell) {
        if (cell == null) {
            return "";
        }
        CellType type = cell.getCellType();
        if (type == CellType.FORMULA) {
            // For a formula the cached result is read; the formula is not evaluated again.
            type = cell.getCachedFormulaResultType();
        }
        switch (type) {
            case NUMERIC:
                if (DateUtil.isCellDateFormatted(cell)) {
                    return new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue());
                }
                // Strips the trailing zeros of a double and avoids exponent form: 12.0 gives "12",
                // 0.10 gives "0.1", 1.0E10 gives "10000000000".
                return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
            case BOOLEAN:
                return String.valueOf(cell.getBooleanCellValue());
            case STRING:
                return cell.getStringCellValue().trim();
            default:
                // Blank, error and other cell types give an empty string.
                return "";
        }
    }

    /** 表头行中该字段所在列，没有时 -1 */
    public static int headerIndex(Row header, String field) {
        if (header == null) {
            return -1;
        }
        // An unknown field leaves title null, which never equals a cell's text, so the result is
        // -1.
        String title = null;
        for (String[] column : COLUMNS) {
            if (column[1].equals(field)) {
                title = column[0];
            }
        }
        // getFirstCellNum is -1 for a row without cells, hence the c >= 0 guard; getLastCellNum is
        // one past the last cell.
        for (int c = header.getFirstCellNum(); c >= 0 && c < header.getLastCellNum(); c++) {
            // Asterisks are removed so that a required-column header such as "*title" matches its
            // plain title.
            String text = getStringValueFromCell(header.getCell(c)).replace("*", "").trim();
            if (text.equals(title)) {
                return c;
            }
        }
        return -1;
    }

    private static Sheet sheetOf(Workbook workbook, Object sheet) {
        if (workbook.getNumberOfSheets() == 0) {
            return null;
        }
        // An index out of range, or a name getSheet cannot find, gives null, which the caller
        // reports as a template error.
        if (sheet instanceof Number) {
            int index = ((Number) sheet).intValue();
            return index >= 0 && index < workbook.getNumberOfSheets() ? workbook.getSheetAt(index) : null;
        }
        if (sheet != null && !sheet.toString().isEmpty()) {
            return workbook.getSheet(sheet.toString());
        }
        return workbook.getSheetAt(0);
    }
}
