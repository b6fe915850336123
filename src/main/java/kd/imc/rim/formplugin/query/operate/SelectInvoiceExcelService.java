/*
 * Runs the Excel-driven invoice selection flow for a form plugin. operate either downloads a blank
 * template, chosen by the page's invoicetype and querytype parameters, or opens a modal listing
 * earlier import results kept in cache. afterUpload checks organisation permission, then passes
 * the uploaded workbook to selectByExcel. selectByExcel validates each row, looks up the invoice,
 * writes a result and reason into the row, and opens the rim_deduct_edit form for the accepted
 * invoices. The annotated workbook goes to the temp file cache, and afterUpload adds its URL to a
 * per-type result list. When the edit form closes, closedCallBack hands the returned invoices to
 * DeductOperateService.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class SelectInvoiceExcelService extends InvoiceOperateService {
    private static Log logger = LogFactory.getLog(SelectInvoiceExcelService.class);

    private static final String TEMPLATE_DIR = "templates";
    /**
     * Template file names under TEMPLATE_DIR. operate picks one of these (or the withholding
     * template) from the invoice type and query type.
     */
    private static final String TEMPLATE_NAME_VAT = "发票勾选引入模板-增值税.xlsx";
    private static final String TEMPLATE_NAME_CUSTOM = "发票勾选引入模板-海关缴款书.xlsx";
    private static final String TEMPLATE_NAME_VAT_DRAWBACK = "退税勾选引入模板-增值税.xlsx";
    private static final String TEMPLATE_NAME_CUSTOM_DRAWBACK = "退税勾选引入模板-海关缴款书.xlsx";

    /**
     * Prefixes for the cache key of the result list; getCacheKey prepends one to "resultListCache"
     * so each invoice/query combination keeps its own upload history.
     */
    private static final String VAT_DEDUCT = "vat_deduct_";
    private static final String VAT_UNDEDUCT = "vat_undeduct_";
    private static final String CUSTOM_DEDUCT = "custom_deduct_";
    private static final String CUSTOM_UNDEDUCT = "custom_undeduct_";


    /**
     * Localized text written into the appended result column for rows that were accepted.
     */
    private static final String SUCCESS() {
        return ResManager.loadKDString("成功", "SelectInvoiceExcelService_51", "imc-rim-formplugin");
    }

    /**
     * Localized text written into the result column for rows that were rejected; the reason goes
     * in the next column.
     */
    private static final String FAIL() {
        return ResManager.loadKDString("失败", "SelectInvoiceExcelService_52", "imc-rim-formplugin");
    }

    /**
     * type is assigned to an inherited field. It picks the branch operate runs and doubles as the
     * action id of the close callback that selectByExcel registers.
     */
    public SelectInvoiceExcelService(String type, AbstractFormPlugin plugin) {
        this.type = type;
        this.plugin = plugin;
    }

    @Override
    public void operate() {
        // current_org_id holds a bracketed, quoted list; e.g. ["101", "102"] becomes [101, 102]
        // after stripping the first and last characters and the quotes, splitting on commas,
        // trimming and dropping empties.
        String currentOrgStr = plugin.getPageCache().get("current_org_id");
        String orgEmpty = plugin.getPageCache().get("org_empty");

        List<Long> orgs = new ArrayList<>(1);
        // With no cached org list, or with org_empty set to "1", permission is checked against the
        // user's current org only.
        if (StringUtils.isEmpty(currentOrgStr) || "1".equals(orgEmpty)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                orgs = Arrays.stream(currentOrgStr.substring(1, currentOrgStr.length() - 1).replaceAll("\"", "").split(","))
                        .map(String::trim)
                        .filter(s -> !StringUtils.isEmpty(s))
                        .map(Long::parseLong)
                        .collect(Collectors.toList());
            } catch (Exception e) {
                // If parsing throws, orgs still holds the initial empty list because the
                // assignment never completed, so the current org becomes its only entry.
                orgs.add(RequestContext.get().getOrgId());
            }
        }

        // Left is the denial message and right is whether every listed org passed the check for
        // this operation type.
        Pair<String, Boolean> permissionPair = checkMustAllPermission(type, orgs);
        if (permissionPair.getRight()) {
            Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
            Object invoiceType = customParams.get("invoicetype");
            String queryType = (String) customParams.get("querytype");

            // Template choice: invoicetype "0" with deduction or undeduction gives the VAT
            // template, and "0" with drawback gives the VAT drawback one. The withholding type
            // code gives the withholding template, any other drawback gives the customs drawback
            // one, and everything else gives the customs template. invoicetype must be present and
            // numeric here.
            if ("excel_select_upload".equals(type)) {

                if (("0".equals(invoiceType.toString())) && ("deduction".equals(queryType) || "undeduction".equals(queryType))) {
                    ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_VAT);
                } else if (("0".equals(invoiceType.toString())) && ("drawback".equals(queryType))) {
                    ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_VAT_DRAWBACK);
                } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(Long.parseLong(invoiceType.toString()))) {
                    ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, "发票勾选引入模板-代扣代缴完税凭证.xlsx");
                } else if ("drawback".equals(queryType)) {
                    ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_CUSTOM_DRAWBACK);
                } else {
                    ExcelHelper.downloadTemplate(plugin, TEMPLATE_DIR, TEMPLATE_NAME_CUSTOM);
                }
            } else if ("excel_select_result".equals(type)) {
                // The list is read under the same key that afterUpload writes, and it is passed to
                // the result form as the raw JSON string, or null if nothing is cached.
                String cacheKey = getCacheKey(invoiceType, queryType);
                String resultListCache = CacheHelper.get(cacheKey + "resultListCache");

                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setShowTitle(true);
                showParameter.setCustomParam("result", resultListCache);
                showParameter.setFormId("rim_select_excel_result");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.plugin.getView().showForm(showParameter);
            }
        } else {
            // On denial the tip is shown only when a message exists, but the attempt is always
            // written to the operate log.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permissionPair.getLeft(), null);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {

        String currentOrgStr = plugin.getPageCache().get("current_org_id");
        String orgEmpty = plugin.getPageCache().get("org_empty");

        List<Long> orgs = new ArrayList<>(1);
        if (StringUtils.isEmpty(currentOrgStr) || "1".equals(orgEmpty)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                orgs = Arrays.stream(currentOrgStr.substring(1, currentOrgStr.length() - 1).replaceAll("\"", "").split(","))
                        .map(String::trim)
                        .filter(s -> !StringUtils.isEmpty(s))
                        .map(Long::parseLong)
                        .collect(Collectors.toList());
            } catch (Exception e) {
                orgs.add(RequestContext.get().getOrgId());
            }
        }

        // The permission check uses the fixed operation "excel_select", whatever type this
        // instance was built with.
        Pair<String, Boolean> permissionPair = checkMustAllPermission("excel_select", orgs);
        if (!permissionPair.getRight()) {
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(permissionPair.getLeft())) {
                plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            saveOperateLog(getItemName("excel_select"), permissionPair.getLeft(), null);
            return;
        }

        super.afterUpload(evt);
        Object[] urls = evt.getUrls();
        JSONObject param;
        // Only one file per upload is accepted; an event with no URLs falls through and does
        // nothing.
        if (urls.length >= 2) {
            plugin.getView().showErrorNotification(ResManager.loadKDString("最多只能同时上传一个excel文件", "SelectInvoiceExcelService_54", "imc-rim-formplugin"));
            return;
        }
        if (urls.length > 0) {
            String excelUrl = urls[0].toString();
            if (org.apache.commons.lang3.StringUtils.isEmpty(excelUrl)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("找不到文件路径", "SelectInvoiceExcelService_55", "imc-rim-formplugin"));
                return;
            }
            // The file name is the text after the last '/'. It drives the Excel extension check
            // and is also recorded in the result list entry.
            int lastSeparator = excelUrl.lastIndexOf('/');
            String fileName = excelUrl.substring(lastSeparator + 1);
            if (!FileUtils.isExcel(fileName)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("只允许导入excel文件", "SelectInvoiceExcelService_56", "imc-rim-formplugin"));
                return;
            }
            String url = urls[0].toString();
            if (org.apache.commons.lang3.StringUtils.isEmpty(url)) {
                plugin.getView().showErrorNotification(ResManager.loadKDString("找不到文件路径", "SelectInvoiceExcelService_55", "imc-rim-formplugin"));
                return;
            }
            FileService service = FileServiceFactory.getAttachmentFileService();
            InputStream fileInputStream = service.getInputStream(url);
            // The stream is decoded before POI reads it, and the finally block below closes it
            // whether the import succeeds or fails.
            fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(fileInputStream);

            param = new JSONObject();
            param.put("fileName", fileName);
            param.put("fileUrl", url);

            Map<String, Object> customParams = plugin.getView().getFormShowParameter().getCustomParams();
            Object invoiceType = customParams.get("invoicetype");
            String queryType = (String) customParams.get("querytype");
            param.put("invoiceType", invoiceType);
            param.put("queryType", queryType);
            // selectType "0" means the VAT layout, with the header on the second row. "1" covers
            // the other layouts; e.g. invoicetype "1" with querytype "deduction" gives "1".
            if (("0".equals(invoiceType.toString())) && ("deduction".equals(queryType) || "undeduction".equals(queryType) || "drawback".equals(queryType))) {
                param.put("selectType", "0");
            } else {
                param.put("selectType", "1");
            }

            String cacheKey = getCacheKey(invoiceType, queryType);

            try {
                // If selectByExcel throws, the catch shows its message and no entry is added to
                // the result list.
                JSONObject resultUrl = selectByExcel(fileInputStream, param);
                String resultListCache = CacheHelper.get(cacheKey + "resultListCache");
                JSONArray result;
                if (org.apache.commons.lang3.StringUtils.isEmpty(resultListCache)) {
                    result = new JSONArray();
                } else {
                    // Only entries with daysBetween(now, uploadTime) of 30 or less are kept, so
                    // the history is pruned on every upload.
                    result = JSONArray.parseArray(resultListCache);
                    // 删除一个月前结果
                    JSONArray array = new JSONArray();
                    for (int i = 0; i < result.size(); i++) {
                        JSONObject obj = result.getJSONObject(i);
                        Date uploadTime = obj.getDate("uploadTime");
                        long daysBetween = DateUtils.daysBetween(new java.util.Date(), uploadTime);
                        if (daysBetween <= 30) {
                            array.add(obj);
                        }
                    }
                    result = array;
                }
                // resultUrl is empty when the workbook could not be written, in which case status
                // and path are stored as null.
                JSONObject obj = new JSONObject();
                obj.put("fileName", fileName);
                obj.put("uploadTime", new java.util.Date());
                obj.put("status", resultUrl.getString("status"));
                obj.put("user", RequestContext.get().getUserName());
                obj.put("path", resultUrl.get("resultUrl"));
                result.add(obj);
                // The list uses the same maximum temp-file timeout as the result workbook its
                // entries point to.
                CacheHelper.put(cacheKey + "resultListCache", result.toJSONString(), CommonUtils.getTempFileMaxTimeout());
                String status = resultUrl.getString("status");
                // status is "1" only when at least one row was accepted, so a file whose rows were
                // all rejected reports failure.
                if ("1".equals(status)) {
                    plugin.getView().showSuccessNotification(ResManager.loadKDString("引入成功，请前往“引入清单勾选”的下拉列表中查看进度下载结果。","SelectInvoiceExcelService_57", "imc-rim-formplugin"));
                } else {
                    plugin.getView().showErrorNotification(ResManager.loadKDString("引入失败，您可在“引入清单勾选”的下拉列表中查看进度并下载结果。","SelectInvoiceExcelService_58", "imc-rim-formplugin"));
                }
            } catch (Exception e) {
                plugin.getView().showErrorNotification(e.getMessage());
            } finally {
                if (fileInputStream != null) {
                    try {
                        fileInputStream.close();
                    } catch (IOException e) {
                        plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("关闭excel流文件事变%1$s", "SelectInvoiceExcelService_50", "imc-rim-formplugin"), e.getMessage()));
                    }
                }
            }

        }

    }

    /**
     * Maps invoicetype "0" or "1" with querytype deduction or undeduction to a prefix. Any other
     * pair, such as drawback or the withholding type, returns "", so those uploads share the bare
     * key "resultListCache". For example, "1" with "undeduction" gives
     * "custom_undeduct_resultListCache".
     */
    private String getCacheKey(Object invoiceType, String queryType) {
        String cacheKey = "";
        if (("0".equals(invoiceType.toString())) && ("deduction".equals(queryType))) {
            cacheKey = VAT_DEDUCT;
        } else if (("0".equals(invoiceType.toString())) && ("undeduction".equals(queryType))) {
            cacheKey = VAT_UNDEDUCT;
        } else if (("1".equals(invoiceType.toString())) && ("deduction".equals(queryType))) {
            cacheKey = CUSTOM_DEDUCT;
        } else if (("1".equals(invoiceType.toString())) && ("undeduction".equals(queryType))) {
            cacheKey = CUSTOM_UNDEDUCT;
        }
        return cacheKey;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Map<String, Object> customParams = this.plugin.getView().getFormShowParameter().getCustomParams();
        String queryType = (String) customParams.get("querytype");
        // Only the close of the rim_deduct_edit form opened by selectByExcel, whose callback
        // action id is type, is handled here.
        if (org.apache.commons.lang3.StringUtils.equals(type, actionId)) {
            JSONObject returnData = (JSONObject) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                // returnData comes back from the edit form. It is tagged with selection operation
                // type "4" and given queryType and deductName before being handed to
                // DeductOperateService.
                returnData.put("selectOperationType", "4");
                DeductOperateService deductOperateService = new DeductOperateService(type, null, plugin);
                JSONArray jsonArray = returnData.getJSONArray("invoices");
                if (jsonArray != null) {
                    // The log records the invoice count only when the form returned an invoices
                    // array; the selection still runs without one.
                    saveOperateLog(ResManager.loadKDString("EXCEL引入勾选", "SelectInvoiceExcelService_59", "imc-rim-formplugin"),
                            String.format(ResManager.loadKDString("操作发票%1$s张", "InvoiceOperateService_53", "imc-rim-formplugin"), jsonArray.size()),
                            null);
                }
                returnData.put("invoices", jsonArray);
                returnData.put("queryType", queryType);
                returnData.put("deductName", ResManager.loadKDString("EXCEL引入勾选", "SelectInvoiceExcelService_59", "imc-rim-formplugin"));
                // showResult is passed as the completion callback and runs after the selection.
                deductOperateService.selectInvoice(returnData, Boolean.FALSE, this::showResult);
            }
        }
    }


    /**
     * The title argument is ignored; deduct_title is reset to the Excel import name, replacing the
     * one selectByExcel stored, before the shared result view is shown.
     */
    private void showResult(String title) {
        this.plugin.getPageCache().put("deduct_title", ResManager.loadKDString("EXCEL引入勾选", "SelectInvoiceExcelService_59", "imc-rim-formplugin"));
        DeductionUtils.showResultSelect(this.plugin);
    }


    /**
     * Returns resultUrl and status, or an empty object if the workbook is null or cannot be
     * written. Every exception, including the template-mismatch one, is logged and replaced by a
     * single invalid-template MsgException.
     */
    public JSONObject selectByExcel(InputStream fileInputStream, JSONObject fileParam) {

        // Stays "0" until at least one row passes every check.
        String isSuccess = "0";
        String selectType = fileParam.getString("selectType");
        String queryType = fileParam.getString("queryType"); //抵扣;不抵扣:drawback:退税勾选
        Long invoiceTypePage = fileParam.getLong("invoiceType"); // 0 增值税发票 1海关缴款书
        JSONArray invoices = new JSONArray();
        try {
            Workbook workbook = WorkbookFactory.create(fileInputStream);
            if (workbook != null) {
                Sheet sheet = workbook.getSheetAt(0);
                // Other layouts have the header on row 0 and data from row 1. The VAT layout has
                // an extra title row, so its header is row 1 and its data starts at row 2.
                int fieldRowNo = 0;
                int valueRowNo = 1;
                if ("0".equals(selectType)) {
                    //兼容有列头"是否勾选"的模版,从第二行开始处理
                    fieldRowNo = 1;
                    valueRowNo = 2;
                }
                Row row = sheet.getRow(fieldRowNo);
                // Counts only rows that exist in the sheet and is used directly as the exclusive
                // upper index of the row loop.
                int rowNum = sheet.getPhysicalNumberOfRows();
                // The header cell count is both the template check and the index of the first
                // appended column. A 4-column VAT header puts the result in column 4 and the
                // reason in column 5.
                int cellNum = row.getPhysicalNumberOfCells();
                // Expected header widths: withholding 4. Drawback 3 for VAT or 2 for the other
                // layout, with no reason column. Any other query 4 for VAT or 3 for the other
                // layout.
                if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceTypePage)) {
                    if (cellNum != 4) {
                        throw new MsgException("0001", ResManager.loadKDString("模板有误", "SelectInvoiceExcelService_60", "imc-rim-formplugin"));
                    }
                } else if ("drawback".equals(queryType)) {
                    if (("0".equals(selectType) && cellNum != 3) || ("1".equals(selectType) && cellNum != 2)) {
                        throw new MsgException("0001", ResManager.loadKDString("模板有误", "SelectInvoiceExcelService_60", "imc-rim-formplugin"));
                    }
                } else if (("0".equals(selectType) && cellNum != 4) || ("1".equals(selectType) && cellNum != 3)) {
                    throw new MsgException("0001", ResManager.loadKDString("模板有误", "SelectInvoiceExcelService_60", "imc-rim-formplugin"));
                }

                // 给标题补充引入结果字段
                setCellValue(sheet.getRow(fieldRowNo), cellNum, ResManager.loadKDString("引入结果", "SelectInvoiceExcelService_61", "imc-rim-formplugin"));
                // Both appended header cells sit right after the template's last column, so every
                // row's result and reason line up under them.
                setCellValue(sheet.getRow(fieldRowNo), cellNum + 1, ResManager.loadKDString("原因", "SelectInvoiceExcelService_62", "imc-rim-formplugin"));

                // Tracks invoice serial numbers already accepted in this file, so a second row
                // pointing to the same invoice is rejected.
                Set<String> serialNos = new HashSet<>(rowNum);
                String queryFields = MetadataUtil.getFields("rim_invoice");

                for (int i = valueRowNo; i < rowNum; i++) {
                    StringBuilder message = new StringBuilder();
                    String undeductReason = "";
                    Row dataRow = sheet.getRow(i);

                    // Missing rows are skipped and get no result cell.
                    if (dataRow != null) {
                        // Column 0 is the selection flag, and getOperateType maps it to select or
                        // unselect.
                        String isSelect = ExcelInvoiceUploadHelper.getStringValueFromCell(dataRow.getCell(0)); // 是否勾选
                        String operateType = getOperateType(isSelect);
                        // Column 1 is the code in the VAT layout, but for withholding and the
                        // other layout it is matched against invoice_no.
                        String invoiceCode = ExcelInvoiceUploadHelper.getStringValueFromCell(dataRow.getCell(1));// 发票代码
                        // Every lookup is limited to records whose delete field equals "1".
                        QFilter delete = new QFilter("delete", "=", "1");
                        DynamicObject invoiceObject;
                        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceTypePage)) {// 完税凭证
                            String salerTaxNo = ExcelInvoiceUploadHelper.getStringValueFromCell(dataRow.getCell(2));
                            undeductReason = ExcelInvoiceUploadHelper.getStringValueFromCell(dataRow.getCell(3));
                            // Withholding rows need the flag, column 1 and column 2; undeduction
                            // also needs the reason in column 3.
                            String checkParamMsg = checkParam(queryType, undeductReason, isSelect, invoiceCode, salerTaxNo);
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(checkParamMsg)) {
                                setCellValue(dataRow, cellNum, FAIL());
                                setCellValue(dataRow, cellNum + 1, checkParamMsg);
                                continue;
                            } else {
                                // For withholding, column 2 is matched against invoice_code and
                                // column 1 against invoice_no.
                                QFilter code = new QFilter("invoice_code", "=", salerTaxNo);
                                QFilter no = new QFilter("invoice_no", "=", invoiceCode);
                                invoiceObject = QueryServiceHelper.queryOne("rim_invoice", queryFields,
                                        new QFilter[]{code, no, delete});
                            }
                        } else if ("0".equals(selectType)) { // 增值税发票
                            // VAT rows are looked up by code in column 1 plus number in column 2;
                            // column 3 holds the undeduction reason.
                            String invoiceNo = ExcelInvoiceUploadHelper.getStringValueFromCell(dataRow.getCell(2));
                            undeductReason = ExcelInvoiceUploadHelper.getStringValueFromCell(dataRow.getCell(3));
                            String checkParamMsg = checkParam(queryType, undeductReason, isSelect, invoiceNo);
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(checkParamMsg)) {
                                setCellValue(dataRow, cellNum, FAIL());
                                setCellValue(dataRow, cellNum + 1, checkParamMsg);
                                continue;
                            } else {
                                QFilter code = new QFilter("invoice_code", "=", invoiceCode);
                                QFilter no = new QFilter("invoice_no", "=", invoiceNo);
                                invoiceObject = QueryServiceHelper.queryOne("rim_invoice", queryFields,
                                        new QFilter[]{code, no, delete});
                            }
                        } else {
                            // In the other layout, column 2 is the reason, and the lookup uses the
                            // number in column 1 alone.
                            undeductReason = ExcelInvoiceUploadHelper.getStringValueFromCell(dataRow.getCell(2));
                            String checkParamMsg = checkParam(queryType, undeductReason, isSelect, invoiceCode);
                            if (org.apache.commons.lang3.StringUtils.isNotEmpty(checkParamMsg)) {
                                setCellValue(dataRow, cellNum, FAIL());
                                setCellValue(dataRow, cellNum + 1, checkParamMsg);
                                continue;
                            } else {
                                QFilter no = new QFilter("invoice_no", "=", invoiceCode);
                                invoiceObject = QueryServiceHelper.queryOne("rim_invoice", queryFields,
                                        new QFilter[]{no, delete});
                            }
                        }
                        if (invoiceObject == null) {
                            setCellValue(dataRow, cellNum, FAIL());
                            setCellValue(dataRow, cellNum + 1, ResManager.loadKDString("发票不存在，请核对或重新采集。", "SelectInvoiceExcelService_66", "imc-rim-formplugin"));
                        } else {
                            // The VAT layout accepts only deduction types other than customs. The
                            // other layout accepts only customs or withholding, so a customs
                            // record entered through the VAT template fails here.
                            Long invoiceType = invoiceObject.getLong("invoice_type");
                            List<Long> deductionTypes = Arrays.asList(InputInvoiceTypeEnum.getDeductionTypes());
                            //"0".equals(selectType) :增值税发票 "1".equals(selectType) 海关缴款书、完税凭证
                            if ("0".equals(selectType) && (!deductionTypes.contains(invoiceType) || InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType))
                                    || "1".equals(selectType) && (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)
                                    && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType))) {
                                setCellValue(dataRow, cellNum, FAIL());
                                setCellValue(dataRow, cellNum + 1, ResManager.loadKDString("该发票类型不支持勾选。", "SelectInvoiceExcelService_67", "imc-rim-formplugin"));
                            } else {
                                // Rows whose invoice belongs to an org the user cannot access are
                                // rejected; getOrgFlag queries permitted orgs again for each row.
                                boolean orgFlag = getOrgFlag(invoiceObject.getLong("org_id"));
                                if (!orgFlag) {
                                    setCellValue(dataRow, cellNum, FAIL());
                                    setCellValue(dataRow, cellNum + 1, ResManager.loadKDString("无发票所属核算组织的权限，无法勾选。", "SelectInvoiceExcelService_68", "imc-rim-formplugin"));
                                } else {
                                    // A serial number is recorded only after the type and org
                                    // checks pass, so a rejected row does not block a later row
                                    // for the same invoice.
                                    if (!serialNos.add(invoiceObject.getString("serial_no"))) {
                                        // 存在重复行，该行不处理
                                        setCellValue(dataRow, cellNum, FAIL());
                                        setCellValue(dataRow, cellNum + 1, ResManager.loadKDString("存在重复行，请检查并删除重复行", "SelectInvoiceExcelService_75", "imc-rim-formplugin"));
                                        continue;
                                    }
                                    // verifySelectParam always gets the purpose "deduction" and
                                    // appends any problems to message; a non-blank message rejects
                                    // the row.
                                    verifySelectParam(operateType, "deduction", message, invoiceObject);
                                    String verifyMsg = message.toString();
                                    if (org.apache.commons.lang3.StringUtils.isNotBlank(verifyMsg)) {
                                        setCellValue(dataRow, cellNum, FAIL());
                                        setCellValue(dataRow, cellNum + 1, verifyMsg);
                                    } else {
                                        // Accepted rows carry their operate type and the numeric
                                        // reason code from getUndeductReasonCode into the list
                                        // sent to the edit form.
                                        Map<String, Object> invoiceMap = DynamicObjectUtil.dynamicObjectToMap(invoiceObject);
                                        invoiceMap.put("operateType", operateType);
                                        invoiceMap.put("undeductReason", getUndeductReasonCode(undeductReason));
                                        invoices.add(invoiceMap);
                                        isSuccess = "1";
                                        setCellValue(dataRow, cellNum, SUCCESS());
                                    }
                                }
                            }
                        }
                    }
                }

                // The name defaults to deduction. undeduction, readyselect_undeduction or purpose
                // "2" switch it to undeduction, and purpose "3" switches it to drawback.
                String deductionPurpose = DeductionConstant.getDeductionPurposeByQueryType(queryType);
                String deductName = ResManager.loadKDString("抵扣勾选", "SelectInvoiceExcelService_70", "imc-rim-formplugin");
                boolean checkUndeduction = "undeduction".equals(queryType) || "readyselect_undeduction".equals(queryType);
                //不抵扣勾选
                if (checkUndeduction) {
                    deductName = ResManager.loadKDString("不抵扣勾选", "SelectInvoiceExcelService_71", "imc-rim-formplugin");
                }
                if ("2".equals(deductionPurpose)) {
                    deductName = ResManager.loadKDString("不抵扣勾选", "SelectInvoiceExcelService_71", "imc-rim-formplugin");
                } else if ("3".equals(deductionPurpose)) {
                    deductName = ResManager.loadKDString("退税勾选", "SelectInvoiceExcelService_72", "imc-rim-formplugin");
                }
                // The edit form opens only when at least one row was accepted; the annotated
                // workbook is still produced either way.
                if (invoices.size() > 0) {
                    JSONObject param = new JSONObject();
                    FormShowParameter showParameter = new FormShowParameter();
                    param.put("deductionPurpose", deductionPurpose);
                    param.put("deductName", deductName);
                    param.put("invoices", invoices);
                    param.put("operatetype", type);
                    param.put("querytype", queryType);
                    // The VAT layout always sends invoicetype 0; the other layout forwards the
                    // page's numeric type.
                    if ("0".equals(selectType)) {
                        param.put("invoicetype", 0);
                    } else {
                        param.put("invoicetype", invoiceTypePage);
                    }
                    showParameter.setCustomParams(param);
                    showParameter.setFormId("rim_deduct_edit");
                    showParameter.getOpenStyle().setShowType(ShowType.Modal);
                    // The action id is type, which closedCallBack compares against to pick up the
                    // edited invoices.
                    CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
                    showParameter.setCloseCallBack(closeCallBack);
                    this.plugin.getPageCache().put("deduct_title", deductName);
                    showParameter.setCaption(String.format(ResManager.loadKDString("%s数据编辑", "SelectInvoiceExcelService_73", "imc-rim-formplugin"), deductName));
                    this.plugin.getView().showForm(showParameter);
                }
                // If writing fails the error is swallowed, bytes stay null and the method falls
                // through to return an empty object.
                byte[] bytes = null;
                try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                    workbook.write(os);
                    bytes = os.toByteArray();
                } catch (IOException ignored) {
                }
                if (bytes != null) {
                    // 结果文件存入临时文件缓存
                    String exportFileName = UUID.getBatchNo() + ".xlsx";
                    try (InputStream in = new ByteArrayInputStream(bytes)) {
                        JSONObject result = new JSONObject();
                        result.put("resultUrl", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(exportFileName, in, CommonUtils.getTempFileMaxTimeout()));
                        result.put("status", isSuccess);
                        return result;
                    }

                }
            }

        } catch (Exception e) {
            // The logged exception keeps the original cause, while the user sees only the generic
            // invalid-template message.
            logger.info("excel_error", e);
            throw new MsgException("0001", ResManager.loadKDString("模板无效，请使用系统下载的模板。", "SelectInvoiceExcelService_74", "imc-rim-formplugin"));
        }
        return new JSONObject();
    }

    /**
     * Returns the message for the first empty required field. Otherwise an undeduction query with
     * an empty reason is rejected. An empty string means the row is valid.
     */
    private String checkParam(String queryType, String undeductReason, String... mustInputFields) {
        for (String inputField : mustInputFields) {
            if (org.apache.commons.lang3.StringUtils.isEmpty(inputField)) {
                return ResManager.loadKDString("未填写必填字段", "SelectInvoiceExcelService_63", "imc-rim-formplugin");
            }
        }
        // Only the exact "undeduction" query needs a reason; "readyselect_undeduction" does not.
        boolean flag = ("undeduction".equals(queryType) && org.apache.commons.lang3.StringUtils.isEmpty(undeductReason));
        if (flag) {
            return ResManager.loadKDString("不抵扣勾请填写不抵扣原因。", "SelectInvoiceExcelService_64", "imc-rim-formplugin");
        }
        return "";
    }


    /**
     * True when the user has permission on every org or the given org is in the permitted list for
     * rim_invoice under that permission item.
     */
    private boolean getOrgFlag(Long org) {

        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(plugin.getView(), "rim_invoice", "47150e89000000ac");
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
        if (!isAdmin && !hasPermOrgs.contains(org)) {
            return false;
        }
        return true;
    }


    /**
     * Maps the five reason texts allowed in the template to codes "1" through "5". Any other text
     * gives "", which is still stored on the accepted invoice.
     */
    private String getUndeductReasonCode(String undeductReason) {
        switch (undeductReason) {
            case "用于非应税项目":
                return "1";
            case "用于免税项目":
                return "2";
            case "用于集体福利或者个人消费":
                return "3";
            case "遭受非正常损失":
                return "4";
            case "其他":
                return "5";
            default:
                return "";
        }
    }

    /**
     * Does nothing for a null row or an empty value. Otherwise createCell replaces any existing
     * cell at that index.
     */
    private static void setCellValue(Row row, int cellIndex, String val) {
        if (row == null || StringUtils.isEmpty(val)) {
            return;
        }
        row.createCell(cellIndex).setCellValue(val);
    }


    /**
     * An empty flag gives "". That case never reaches an accepted row, because checkParam treats
     * the flag as required.
     */
    private String getOperateType(String isSelect) {
        if (org.apache.commons.lang3.StringUtils.isEmpty(isSelect)) {
            return "";
        }
        String operateType = "";
        // "否" and "撤销勾选" mean unselect; any other non-empty text, such as "是", means select.
        switch (isSelect) {
            case "否":
            case "撤销勾选":
                operateType = "deduction_unselect";
                break;
            default:
                operateType = "deduction_select";
        }
        return operateType;
    }

}
