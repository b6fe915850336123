/*
 * Exports the invoices selected in the list into a copy of the full-pool import template, so the
 * file can be edited and imported again. The selected rim_invoice rows are loaded, ordered by
 * invoice date and then number. The user must have permission for every org the rows belong to.
 * Org ids are then mapped to org numbers, and the template's first sheet is filled below its
 * header row. The workbook is written to memory and uploaded as a temporary file, and its URL is
 * opened for download. The column-to-field mapping comes from ExcelInvoiceUploadHelper.COLUMNS,
 * matched against the header text, so the export keeps the layout the import expects. A permission
 * failure, a missing template or an I/O error each ends with a notification and no download. Only
 * a successful export is logged with its invoice count.
 */
package kd.imc.rim.formplugin.query.operate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 按模板引出发票：所选发票按全票池引入模板的列写成 Excel 下载，改后可再引入
 */
public class TemplateExportOperateService extends InvoiceOperateService {

    private static final Log LOGGER = LogFactory.getLog(TemplateExportOperateService.class);
    /**
     * Directory and file name looked up through ExcelHelper.getTemplate; a template that cannot be
     * found stops the export with an error naming TEMPLATE_NAME.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "全票池引入模板.xlsx";
    /**
     * Passed with the entity name "rim_invoice" when the temporary download file is created.
     */
    private static final String PERM_ITEM = "251PPI92VIL5";

    public TemplateExportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // The cast requires the plugin's view to be a list view; the selection supplies the
        // primary keys queried below.
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (selected == null || selected.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "TemplateExportOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        DynamicObject[] invoices = QueryServiceHelper.query("rim_invoice", "invoice_type,invoice_code,invoice_no,invoice_date,"
                        + "invoice_amount,total_tax_amount,total_amount,saler_name,saler_tax_no,buyer_name,buyer_tax_no,check_code,remark,org_id",
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())}, "invoice_date,invoice_no").toArray(new DynamicObject[0]);
        // The distinct org ids serve both the permission check and the org-number lookup, so each
        // org is checked once.
        List<Long> orgIds = Arrays.stream(invoices).map(i -> i.getLong("org_id")).distinct().collect(Collectors.toList());
        Pair<String, Boolean> permission = checkMustAllPermission(type, orgIds);
        // When permission fails, any message is shown and an operate log is always saved, even
        // when the message is empty; nothing is exported.
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permission.getLeft(), null);
            return;
        }
        // Orgs that bos_org does not return get no entry, and their orgNumber cells are left empty
        // in fill.
        Map<Long, String> orgNumbers = new HashMap<>(orgIds.size());
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,number", new QFilter[]{new QFilter("id", "in", orgIds)})) {
            orgNumbers.put(org.getLong("id"), org.getString("number"));
        }
        String url;
        // try-with-resources accepts a null resource, so a missing template returns here without a
        // close error.
        try (InputStream template = ExcelHelper.getTemplate(TEMPLATE_DIR, TEMPLATE_NAME)) {
            if (template == null) {
                plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("模板文件%s不存在。",
                        "TemplateExportOperateService_1", "imc-rim-formplugin"), TEMPLATE_NAME));
                return;
            }
            // Workbook and buffer are closed after the upload; the buffer's bytes are copied into
            // a new input stream for the upload call.
            try (Workbook workbook = WorkbookFactory.create(template); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                fill(workbook.getSheetAt(0), invoices, orgNumbers);
                workbook.write(out);
                // The file name is the operation's item name followed by a 14-digit yyyyMMddHHmmss
                // timestamp and ".xlsx".
                String fileName = getItemName(type) + DateUtils.format(new Date(), "yyyyMMddHHmmss") + ".xlsx";
                url = FileUploadUtils.getTempFileUrl(fileName, new ByteArrayInputStream(out.toByteArray()),
                        CommonUtils.getTempFileMaxTimeout(), "rim_invoice", PERM_ITEM);
            }
        } catch (IOException e) {
            LOGGER.error("按模板引出发票失败", e);
            plugin.getView().showErrorNotification(ResManager.loadKDString("生成引出文件失败，请稍后重试。", "TemplateExportOperateService_2",
                    "imc-rim-formplugin"));
            return;
        }
        // Only reached when the upload succeeded, so url is always assigned here.
        plugin.getView().openUrl(url);
        // The count is the number of queried invoices, which can be lower than the selection if
        // some ids were not found.
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("导出发票%s条", "TemplateExportOperateService_3",
                "imc-rim-formplugin"), invoices.length), null);
    }

    /** 表头下逐行写发票，列按表头对应的字段 */
    private static void fill(Sheet sheet, DynamicObject[] invoices, Map<Long, String> orgNumbers) {
        // The first physical row is taken as the header, and data starts directly below it: with
        // the header on row 0, the first invoice goes to row 1 and the second to row 2.
        Row header = sheet.getRow(sheet.getFirstRowNum());
        int rowIndex = sheet.getFirstRowNum() + 1;
        for (DynamicObject invoice : invoices) {
            // A template row that already exists is reused rather than recreated; cells are still
            // created fresh.
            Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
            rowIndex++;
            for (String[] column : ExcelInvoiceUploadHelper.COLUMNS) {
                // column[1] serves both as the header text to look for and as the field key handed
                // to value; a negative index means the template lacks that column, so it is
                // skipped.
                int col = ExcelInvoiceUploadHelper.headerIndex(header, column[1]);
                if (col < 0) {
                    continue;
                }
                Object value = value(invoice, column[1], orgNumbers);
                // BigDecimal amounts are written as numbers through doubleValue; other values are
                // written as text, and a null leaves the cell absent.
                if (value instanceof BigDecimal) {
                    row.createCell(col).setCellValue(((BigDecimal) value).doubleValue());
                } else if (value != null) {
                    row.createCell(col).setCellValue(value.toString());
                }
            }
        }
    }

    private static Object value(DynamicObject invoice, String field, Map<Long, String> orgNumbers) {
        switch (field) {
            case "invoiceType":
                // The stored invoice_type value is turned into the enum's display name; an unknown
                // type yields null and an empty cell.
                InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(
                        DynamicObjectUtil.getDynamicObjectLongValue(invoice.get("invoice_type")));
                return type == null ? null : type.getName();
            case "invoiceDate":
                // A missing invoice date gives an empty cell; otherwise DateUtils.format's default
                // pattern is used.
                return invoice.getDate("invoice_date") == null ? null : DateUtils.format(invoice.getDate("invoice_date"));
            case "orgNumber":
                return orgNumbers.get(invoice.getLong("org_id"));
            default:
                // Every other field is read from the column that InvoiceConvertService.toDbKey
                // maps it to, so that column must be in the select list of the query in operate.
                return invoice.get(InvoiceConvertService.toDbKey(field));
        }
    }
}
