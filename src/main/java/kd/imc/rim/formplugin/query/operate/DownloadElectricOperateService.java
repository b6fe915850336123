/*
 * Collects the XML source files of the selected e-invoices into one zip and opens it for download.
 * After the size limit and org permission checks, it looks up a file URL per serial in
 * rim_invoice_file. It downloads each file into the zip, named by invoice code and number, then
 * uploads the zip as a temporary file. It grants that file a permission, opens it, and reports
 * exported against skipped counts.
 */
package kd.imc.rim.formplugin.query.operate;

import java.io.ByteArrayInputStream;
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
import kd.imc.rim.common.helper.ZipService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 导出税局数电票源文件：所选数电票从税局下载的 XML 源文件（没有时用采集的 XML）打成一个压缩包下载，文件名为发票号码
 */
public class DownloadElectricOperateService extends InvoiceOperateService {

    private static final Log LOGGER = LogFactory.getLog(DownloadElectricOperateService.class);
    /**
     * Upper bound on selected rows, checked before any query runs.
     */
    private static final int MAX_SELECT = 2000;
    /**
     * Permission item id passed unchanged to addTempFilePermission for the uploaded zip.
     */
    private static final String PERM_ITEM = "4XIC9/G1M+EX";

    public DownloadElectricOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        ListSelectedRowCollection selected = ((IListView) plugin.getView()).getSelectedRows();
        if (selected == null || selected.isEmpty()) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadElectricOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        if (selected.size() > MAX_SELECT) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("选择记录超过%s。", "DownloadElectricOperateService_1",
                    "imc-rim-formplugin"), MAX_SELECT), 2000);
            return;
        }
        DynamicObject[] invoices = QueryServiceHelper.query("rim_invoice", "serial_no,invoice_code,invoice_no,invoice_type,org_id",
                new QFilter[]{new QFilter("id", "in", selected.getPrimaryKeyValues())}).toArray(new DynamicObject[0]);
        List<Long> orgIds = Arrays.stream(invoices).map(i -> i.getLong("org_id")).distinct().collect(Collectors.toList());
        // One denial from checkMustAllPermission for the de-duplicated org ids stops the export.
        Pair<String, Boolean> permission = checkMustAllPermission(type, orgIds);
        if (!permission.getRight()) {
            if (StringUtils.isNotEmpty(permission.getLeft())) {
                plugin.getView().showTipNotification(permission.getLeft(), 2000);
            }
            saveOperateLog(getItemName(type), permission.getLeft(), null);
            return;
        }
        // Only e-invoices get serials looked up. Other invoices never get a URL and are counted as
        // not exported.
        List<String> serials = Arrays.stream(invoices)
                .filter(i -> InputInvoiceTypeEnum.isEleInvoice(DynamicObjectUtil.getDynamicObjectLongValue(i.get("invoice_type"))))
                .map(i -> i.getString("serial_no")).collect(Collectors.toList());
        Map<String, String> xmlUrls = new HashMap<>(serials.size());
        if (!serials.isEmpty()) {
            for (DynamicObject file : QueryServiceHelper.query("rim_invoice_file", "serial_no,tax_xml_url,xml_url",
                    new QFilter[]{new QFilter("serial_no", "in", serials)})) {
                // tax_xml_url is preferred, and xml_url is used when it is empty. Rows with
                // neither are ignored, and when several rows share a serial, the last one read
                // wins.
                String url = StringUtils.defaultIfEmpty(file.getString("tax_xml_url"), file.getString("xml_url"));
                if (StringUtils.isNotEmpty(url)) {
                    xmlUrls.put(file.getString("serial_no"), url);
                }
            }
        }
        int count = 0;
        String url = null;
        // try-with-resources closes the zip on normal exit, on the early return and when an
        // exception is thrown.
        try (ZipService zip = new ZipService()) {
            Map<String, Integer> names = new HashMap<>(invoices.length);
            for (DynamicObject invoice : invoices) {
                String fileUrl = xmlUrls.get(invoice.getString("serial_no"));
                // Invoices with no URL, or whose download returns null, are skipped.
                byte[] bytes = fileUrl == null ? null : FileUtils.getAttachmentByte(fileUrl);
                if (bytes == null) {
                    continue;
                }
                String name = CommonUtils.getInvoiceCodeNoGroup(invoice.getString("invoice_code"), invoice.getString("invoice_no"));
                // Numbers repeated names: the first is "X.xml" and the second "X_2.xml", so
                // entries never overwrite each other.
                int index = names.merge(name, 1, Integer::sum);
                zip.writeFile((index > 1 ? name + "_" + index : name) + ".xml", new ByteArrayInputStream(bytes));
                count++;
            }
            // The zip is uploaded only when at least one file was written, so url stays null
            // otherwise.
            if (count > 0) {
                String zipName = getItemName(type) + DateUtils.format(new Date(), "yyyyMMddHHmmss") + ".zip";
                url = zip.uploadTempFile(zipName, CommonUtils.getTempFileMaxTimeout());
            }
        } catch (RuntimeException e) {
            LOGGER.error("导出数电票源文件失败", e);
            plugin.getView().showErrorNotification(ResManager.loadKDString("导出文件失败，请稍后重试。", "DownloadElectricOperateService_2",
                    "imc-rim-formplugin"));
            return;
        }
        if (url == null) {
            plugin.getView().showTipNotification(ResManager.loadKDString("没有可下载的文件", "DownloadElectricOperateService_3",
                    "imc-rim-formplugin"), 2000);
            return;
        }
        // The permission is granted before the URL is opened.
        PermissionUtils.addTempFilePermission(url, "rim_invoice", PERM_ITEM);
        plugin.getView().openUrl(url);
        saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("导出发票文件%s份", "DownloadElectricOperateService_4",
                "imc-rim-formplugin"), count), null);
        // The not-exported count is every loaded invoice minus those written, covering
        // non-e-invoices, missing URLs and failed downloads.
        plugin.getView().showSuccessNotification(String.format(ResManager.loadKDString("成功导出发票[%1$s]份，未导出发票[%2$s]份（非数电票或无源文件）。",
                "DownloadElectricOperateService_5", "imc-rim-formplugin"), count, invoices.length - count));
    }
}
