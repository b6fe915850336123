/*
 * Reads invoice rows from an Excel workbook and checks each one through InvoiceCollectService.
 * uploadExcelInvoice picks a sheet with sheetOf and maps header titles to invoice keys with
 * columns. line then turns each later row into a key-value object, and checkInvoice is called once
 * per row. Passing rows fill data, and failing rows fill fail with their Excel row number. The
 * class is a stateless singleton reached through getInstance.
 */
package kd.imc.rim.common.service;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.collector.InvoiceCollectService;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * Excel 格式的增值税发票：首行为表头（发票代码、发票号码、开票日期、金额、价税合计、校验码），每行一张发票，逐行查验保存。
 */
public final class ExcelInvoiceUploadService {

    private static final Log LOGGER = LogFactory.getLog(ExcelInvoiceUploadService.class);

    private static final ExcelInvoiceUploadService INSTANCE = new ExcelInvoiceUploadService();

    /**
     * Each header title takes the first entry it contains whose key is still free; e.g. a title
     * 价税合计金额 maps to totalAmount because that entry comes before 金额, and a second column for a key
     * already taken is ignored.
     */
    private static final String[][] HEADERS = { { "发票代码", "invoiceCode" }, { "发票号码", "invoiceNo" }, { "开票日期", "invoiceDate" },
            { "价税合计", "totalAmount" }, { "不含税金额", "invoiceAmount" }, { "金额", "invoiceAmount" }, { "校验码", "checkCode" } };

    private ExcelInvoiceUploadService() {
    }

    public static ExcelInvoiceUploadService getInstance() {
        return INSTANCE;
    }

    /**
     * @param sheet 读取的工作表（序号或名称），为空时第一个
     * @return 有发票查验通过时 errcode 为 0000，data 为保存后的发票；fail 为未通过的行（行号、发票号码、错误码、描述）
     */
    public JSONObject uploadExcelInvoice(String fileUrl, String fileName, Object sheet, JSONObject businessParam) {
        // A missing file returns 1001 before the workbook is opened.
        byte[] bytes = RecognitionCheckHelper.readFile(fileUrl);
        if (bytes == null) {
            return ResultContant.createJSONObject("1001", String.format(ResManager.loadKDString("文件不存在或已过期：%s",
                    "ExcelInvoiceUploadService_0", "imc-rim-common"), fileName));
        }
        JSONArray data = new JSONArray();
        JSONArray fail = new JSONArray();
        try (Workbook workbook = WorkbookFactory.create(new ByteArrayInputStream(bytes))) {
            Sheet st = sheetOf(workbook, sheet);
            // A sheetless workbook or an empty first row leaves no columns, which leads to the
            // 1004 result.
            Row header = st == null ? null : st.getRow(st.getFirstRowNum());
            Map<Integer, String> columns = header == null ? new HashMap<>(0) : columns(header);
            // Without an invoice number column nothing can be checked, so the whole file is
            // refused with 1004.
            if (!columns.containsValue("invoiceNo")) {
                return ResultContant.createJSONObject("1004", ResManager.loadKDString("Excel 中没有发票号码列",
                        "ExcelInvoiceUploadService_1", "imc-rim-common"));
            }
            InvoiceCollectService collectService = new InvoiceCollectService();
            // Rows after the header are read up to the last row; missing rows and rows without an
            // invoice number are skipped by the check below.
            for (int r = st.getFirstRowNum() + 1; r <= st.getLastRowNum(); r++) {
                JSONObject line = line(st.getRow(r), columns);
                String invoiceNo = line.getString("invoiceNo");
                if (invoiceNo == null || invoiceNo.isEmpty()) {
                    continue;
                }
                // A 20-character invoice number is checked with totalAmount and any other with
                // invoiceAmount; e.g. an eight-character number with 金额 "1,000.00" sends 1000.00.
                BigDecimal amount = invoiceNo.length() == 20 ? amount(line.getString("totalAmount"))
                        : amount(line.getString("invoiceAmount"));
                // Each row makes its own call, with no invoice type and the same businessParam.
                JSONObject check = collectService.checkInvoice(line.getString("invoiceCode"), invoiceNo, null,
                        line.getString("invoiceDate"), amount, line.getString("checkCode"), businessParam);
                if (ResultContant.isSuccess(check)) {
                    data.add(check.getJSONObject("data"));
                } else {
                    JSONObject f = new JSONObject();
                    // r is a zero-based index, so adding one gives the row number Excel shows.
                    f.put("row", r + 1);
                    f.put("invoiceNo", invoiceNo);
                    f.put("errcode", check.getString("errcode"));
                    f.put("description", check.getString("description"));
                    fail.add(f);
                }
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Excel 发票读取失败：" + fileName, e);
            return ResultContant.createJSONObject("1005", String.format(ResManager.loadKDString("Excel 文件无法读取：%s",
                    "ExcelInvoiceUploadService_2", "imc-rim-common"), fileName));
        }
        JSONObject result;
        // One passing row is enough for success, and fail still lists the other rows. With no
        // passes, the first failure's errcode and description become the result's, and with no
        // invoice rows at all the result is 1003.
        if (!data.isEmpty()) {
            result = ResultContant.createSuccessJSONObject(data);
        } else if (!fail.isEmpty()) {
            JSONObject first = fail.getJSONObject(0);
            result = ResultContant.createJSONObject(first.getString("errcode"), first.getString("description"));
        } else {
            result = ResultContant.createJSONObject("1003", ResManager.loadKDString("Excel 中没有发票", "ExcelInvoiceUploadService_3",
                    "imc-rim-common"));
        }
        // fail is attached to every result that reaches this point, and is empty when all rows
        // passed.
        result.put("fail", fail);
        return result;
    }

    private static Sheet sheetOf(Workbook workbook, Object sheet) {
        // A number is a zero-based sheet index; a name that matches no sheet falls back to the
        // first sheet rather than failing.
        if (sheet instanceof Number) {
            return workbook.getSheetAt(((Number) sheet).intValue());
        }
        if (sheet != null && workbook.getSheet(sheet.toString()) != null) {
            return workbook.getSheet(sheet.toString());
        }
        return workbook.getNumberOfSheets() == 0 ? null : workbook.getSheetAt(0);
    }

    private static Map<Integer, String> columns(Row header) {
        Map<Integer, String> columns = new HashMap<>(8);
        DataFormatter formatter = new DataFormatter();
        for (Cell cell : header) {
            // DataFormatter gives the cell as it is displayed, so numeric or formula titles still
            // compare as text.
            String title = formatter.formatCellValue(cell).trim();
            for (String[] h : HEADERS) {
                if (title.contains(h[0]) && !columns.containsValue(h[1])) {
                    columns.put(cell.getColumnIndex(), h[1]);
                    break;
                }
            }
        }
        return columns;
    }

    /**
     * Builds a key-to-text object for one row from the column map; a null row or empty cells leave
     * their keys out.
     */
    private static JSONObject line(Row row, Map<Integer, String> columns) {
        JSONObject line = new JSONObject();
        if (row == null) {
            return line;
        }
        DataFormatter formatter = new DataFormatter();
        for (Map.Entry<Integer, String> c : columns.entrySet()) {
            Cell cell = row.getCell(c.getKey());
            if (cell == null) {
                continue;
            }
            String value;
            // Date-formatted numeric cells become yyyyMMdd directly, so a date cell and a text
            // date end up in the same form.
            if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
                value = new SimpleDateFormat("yyyyMMdd").format(cell.getDateCellValue());
            } else {
                value = formatter.formatCellValue(cell).trim();
            }
            if ("invoiceDate".equals(c.getValue())) {
                // Text dates lose their - and / separators, e.g. yyyy-MM-dd becomes yyyyMMdd.
                value = value.replace("-", "").replace("/", "");
            }
            line.put(c.getValue(), value);
        }
        return line;
    }

    /**
     * Removes thousands separators, e.g. "1,000.00" gives 1000.00; blank or unparsable text gives
     * null, which is passed on as the amount.
     */
    private static BigDecimal amount(String value) {
        try {
            return value == null || value.isEmpty() ? null : new BigDecimal(value.replace(",", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
