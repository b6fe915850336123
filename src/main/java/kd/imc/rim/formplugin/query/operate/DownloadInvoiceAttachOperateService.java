/*
 * Exports the invoices selected in a list view, together with their attachments, as a zip
 * download. operate() checks that rows are selected and that their count is within a configured
 * cap, then checks permission for every organisation the selected invoices belong to. With more
 * than 10 invoices it hands the work to InvoiceFileDownloadService; otherwise
 * getInvoiceAndAttachList builds the zip here and operate() opens its URL. getInvoiceAndAttachList
 * joins invoice, invoice-file and attachment rows by serial number and names each invoice's inner
 * zip by a configurable rule. The inherited plugin and type fields drive every step, and each
 * outcome is written to the operation log.
 */
package kd.imc.rim.formplugin.query.operate;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ZipService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DownloadInvoiceAttachOperateService extends InvoiceOperateService {

    /**
     * Entries from this class are logged under the DownloadOperateService category.
     */
    private static Log LOGGER = LogFactory.getLog(DownloadOperateService.class);

    /**
     * Leaves plugin and type unset, yet operate and getInvoiceAndAttachList both read them.
     */
    public DownloadInvoiceAttachOperateService() {

    }

    /**
     * operate casts plugin to AbstractListPlugin, so a list plugin is required; type feeds the
     * permission check and the log item name.
     */
    public DownloadInvoiceAttachOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        int MAX;
        AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
        ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
        if (CollectionUtils.isEmpty(selectCollection)) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadOperateService_0", "imc-rim-formplugin"), 2000);
            return;
        }
        //最大下载数量 1~5000
        MAX = BigDecimalUtil.transDecimal(RimConfigUtils.getConfig("downFileSize")).intValue();
        // The downFileSize config is the cap; values outside 1..5000 fall back to 100, so 0 or
        // 6000 both become 100.
        if (MAX <1 || MAX >5000){
            MAX =100;
        }
        int size = selectCollection.size();
        // With the fallback cap of 100, selecting 101 rows shows a tip and nothing is exported.
        if (size > MAX) {
            plugin.getView().showTipNotification(String.format(ResManager.loadKDString("选择记录超过%1$s。", "DownloadInvoiceAttachOperateService_2", "imc-rim-formplugin"), MAX), 3000);
            return;
        }
        //校验权限
        QFilter qFilter = new QFilter("id", "in", (Object[]) selectCollection.getPrimaryKeyValues());
        // Only org_id is read from these rows; the other selected fields are unused here.
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice", "invoice_code,billno,invoice_no,invoice_type,org_id", new QFilter[]{qFilter});
        //防止单张发票下载有权限，多张发票有无权限的导出文件出现
        long[] orgIds = collection.stream().mapToLong(m -> m.getLong("org_id")).distinct().toArray();
        // Distinct organisations of all selected invoices go into one check, so a single denied
        // org blocks the whole export.
        List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
        Pair<String, Boolean> permissionPair = checkMustAllPermission(this.type, collect);
        // The right value of the pair decides whether to proceed; the left value is the message
        // shown and logged on denial.
        if (permissionPair.getRight()) {//有权限
            try {
                // 超过10张时转为异步下载
                if (size > 10) {
                    // For example, 11 selected invoices go to the asynchronous path and 10 are
                    // zipped synchronously below; the async branch only logs and returns.
                    InvoiceFileDownloadService.downloadFile(this.plugin, this.type, (Object[]) selectCollection.getPrimaryKeyValues(), "", "");
                    saveOperateLog(getItemName(this.type), String.format(ResManager.loadKDString("导出发票及附件%1$s份（异步）", "DownloadInvoiceAttachOperateService_5", "imc-rim-formplugin"), size), null);
                    return;
                }
                String url = "";
                // Passing a null name makes getInvoiceAndAttachList use its temp-file branch, with
                // the invoice type name plus a timestamp.
                url = getInvoiceAndAttachList((Object[]) selectCollection.getPrimaryKeyValues(), null);
                // An empty URL means no invoice produced a stream, or zipping failed with a
                // non-MsgException that was swallowed.
                if (!StringUtils.isEmpty(url)) {
                    this.plugin.getView().openUrl(url);
                    saveOperateLog(getItemName(this.type), String.format(ResManager.loadKDString("导出发票及附件%1$s份", "DownloadInvoiceAttachOperateService_4", "imc-rim-formplugin"), size), null);
                } else {
                    plugin.getView().showTipNotification(ResManager.loadKDString("没有可下载的文件", "InvoiceFileDownloadService_0", "imc-rim-formplugin"), 3000);
                }
            } catch (Exception e) {
                // MsgException text is shown to the user; other exceptions are only logged at info
                // level. Both write their message to the operation log, even if it is null.
                if (e instanceof MsgException) {
                    this.plugin.getView().showTipNotification(e.getMessage(), 3000);
                    saveOperateLog(getItemName(this.type), e.getMessage(), null);
                } else {
                    LOGGER.info("DownloadInvoiceAttachOperateService", e);
                    saveOperateLog(getItemName(this.type), e.getMessage(), null);
                }
            }
        } else {
            //无权限
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                // The tip is skipped for an empty message, but the log entry is still written.
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }
            saveOperateLog(getItemName(this.type), permissionPair.getLeft(), null);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Only a Yes answer opens the bdm_download_center_v1 list in a new main tab.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("bdm_download_center_v1");
            showParameter.setFormId("bos_list");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.plugin.getView().showForm(showParameter);
        }
    }

    /**
     * 批量下载发票文件信息
     */
    public String getInvoiceAndAttachList(Object[] pkList, String name) {
        InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
        // The naming rule is a comma-separated list of rim_invoice field names, read from system
        // parameters of the current org.
        String nowinvoicenamerule = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "nowinvoicenamerule");
        String invoicenameseparator = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(), "invoicenameseparator");
        if (StringUtils.isEmpty(invoicenameseparator)) {
            invoicenameseparator = "_";
        }
        //如果nowinvoicenamerule 为空时直接进入下载，会使用默认的融合文件名
        if (nowinvoicenamerule == null) {
            // Only null falls back to invoice_no,invoice_code; an empty string stays empty.
            nowinvoicenamerule = "invoice_no,invoice_code";
        }
        String selectfields = "id,serial_no," + nowinvoicenamerule;
        // An empty rule selects just id and serial_no; splitting it then yields a single empty
        // item, which the check further down treats as all empty.
        if (StringUtils.isEmpty(nowinvoicenamerule)) {
            selectfields = "id,serial_no";
        }
        QFilter filter = new QFilter("id", "in", pkList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice",
                selectfields,
                new QFilter[]{filter});
        Map<String, DynamicObjectCollection> attachCollect = new HashMap<>(collect.size());
        Map<String, DynamicObject> fileNameMap = new HashMap<>(collect.size());
        List<String> serialNoList = new ArrayList<>(collect.size());
        // serial_no is the join key for invoice files, attachment relations and the attach lists
        // built below.
        for (DynamicObject invoice : collect) {
            serialNoList.add(invoice.getString("serial_no"));
        }
        QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
        QFilter attachRelationFilter = new QFilter("relation_id", "in", serialNoList);
        // relation_id in rim_attach_relation holds the invoice serial number.
        DynamicObjectCollection attachRelationCollect = QueryServiceHelper.query("rim_attach_relation", "attach_id,relation_id", new QFilter[]{attachRelationFilter});
        // If several file rows share a serial number, the last one read replaces the earlier ones
        // in fileNameMap.
        DynamicObjectCollection obtainFileName = QueryServiceHelper.query("rim_invoice_file", "serial_no,original_filename,pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url", new QFilter[]{serialFilter});
        for (DynamicObject fileNameAndUrl : obtainFileName) {
            String serialNo = fileNameAndUrl.getString("serial_no");
            if (fileNameAndUrl != null) {
                fileNameMap.put(serialNo, fileNameAndUrl);
            }
        }
        Map<String, List<Long>> attachidMap = new HashMap<>(8);
        for (DynamicObject attach : attachRelationCollect) {
            // attach_id is read as a string and parsed to long, then grouped per invoice serial
            // number.
            attachidMap.computeIfAbsent(attach.getString("relation_id"), k -> new ArrayList<>()).add(Long.parseLong(attach.getString("attach_id")));
        }
        for (Map.Entry<String, List<Long>> entry : attachidMap.entrySet()) {
            String relationid = entry.getKey();
            List<Long> attachids = entry.getValue();
            if (attachids.size() > 0) {
                // One query per invoice that has attachments; invoices without relations get no
                // entry, so attachs is null for them later.
                QFilter attachidFilter = new QFilter("id", "in", attachids);
                DynamicObjectCollection attachObj = QueryServiceHelper.query("rim_attach",
                        "attach_url,original_name,file_extension,attach_type",
                        new QFilter[]{attachidFilter});
                if (attachObj != null) {
                    attachCollect.put(relationid, attachObj);
                }
            }
        }
        String fileName;
        // Counts how often each base file name has been produced, so repeated names get a suffix.
        Map<String, Integer> fileNameIndexMap = new HashMap<>(collect.size());
        String[] items = nowinvoicenamerule.split(",");
        List<String> itemList = new ArrayList<>(Arrays.asList(items));
        boolean isAllEmpty = true;
        String url = null;
        int addedFileCount = 0;
        try (ZipService zipService = new ZipService()) {
            for (DynamicObject invoice : collect) {
                String serialNo = invoice.getString("serial_no");
                // Reset per invoice, because the flag decides whether this invoice uses the rule
                // or the original file name.
                isAllEmpty = true;
                //判断是否所有字段为空，为空则使用融合的文件名
                for (String field : itemList) {
                    // A single empty rule item means no rule, so the original file name is used
                    // instead.
                    if (itemList.size() == 1 && StringUtils.isEmpty(field)) {
                        isAllEmpty = true;
                        break;
                    }
                    // One non-empty rule field is enough to build the name from the rule.
                    if (!StringUtils.isEmpty(invoice.getString(field))) {
                        isAllEmpty = false;
                        break;
                    }
                }
                StringBuilder fileNameSb = new StringBuilder();
                if (!isAllEmpty) {
                    for (int i = 0; i < itemList.size(); i++) {
                        Object val = invoice.get(itemList.get(i));
                        // A non-negative invoice_type code is replaced by its enum name and
                        // appended with no separator in front; later values still add a separator
                        // because the builder is non-empty.
                        if ("invoice_type".equals(itemList.get(i)) && val instanceof Long && (Long) val >= 0L) {
                            fileNameSb.append(InputInvoiceTypeEnum.getInvoiceType((Long) val).getName());
                        } else {
                            String fieldvalue = "";
                            if (val instanceof Date) {
                                fieldvalue = DateUtils.format((Date) val);
                            } else if (val instanceof BigDecimal) {
                                // The pattern gives two decimals: 123.4 becomes 123.40 and 0.5
                                // becomes .50.
                                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                                fieldvalue = decimalFormat.format(val);
                            } else if (val != null) {
                                fieldvalue = val.toString();
                            }
                            // Empty values are skipped so no doubled separators appear; an
                            // invoice_no of 123 with an empty invoice_code gives just 123.
                            if (StringUtils.isNotEmpty(fieldvalue)) {
                                if (fileNameSb.length() > 0) {
                                    fileNameSb.append(invoicenameseparator);
                                }
                                fileNameSb.append(fieldvalue);
                            }
                        }
                    }
                } else {
                    // Fallback: the original file name of the invoice file, without its extension.
                    DynamicObject fileNameAndUrl = fileNameMap.get(serialNo);
                    if (fileNameAndUrl != null) {
                        String orginalname = fileNameAndUrl.getString("original_filename");
                        if (StringUtils.isNotEmpty(orginalname)) {
                            fileNameSb.append(FilenameUtils.removeExtension(orginalname));
                        }
                    }
                }
                // The last fallback is the serial number, so a name is never empty.
                if (fileNameSb.length() < 1) {
                    fileNameSb.append(serialNo);
                }
                fileName = fileNameSb.toString();
                // 同名文件追加序号
                Integer index = fileNameIndexMap.get(fileName);
                if (index == null) {
                    index = 1;
                } else {
                    index++;
                    fileNameSb.append(invoicenameseparator).append(index);
                }
                fileNameIndexMap.put(fileName, index);
                fileName = fileNameSb.toString();

                DynamicObjectCollection attachs = attachCollect.get(serialNo);
                // Each invoice becomes its own inner zip entry; a null stream is skipped and not
                // counted, and try-with-resources closes the stream.
                try (InputStream downloadStream = downloadService.downloadInvoiceFileInputStream(serialNo, fileName, attachs, fileNameMap.get(serialNo))) {
                    if (downloadStream != null) {
                        zipService.writeFile(fileName + ".zip", downloadStream);
                        addedFileCount++;
                    }
                }
            }
            // No entries were written, so the method returns before zipping or uploading.
            if (addedFileCount == 0) {
                return "";
            }
            if (StringUtils.isBlank(name)) {
                // The zip name comes from the form's invoicetype custom param; if that param is
                // missing, parsing "null" throws, which is caught below and yields an empty
                // result.
                Object invoiceType = plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
                name = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType))).getName();
                String format = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                String zipName = name + format + ".zip";
                zipService.zipDirectory(zipName);
                url = zipService.uploadTempFile(zipName, 5000);
            } else {
                // A caller-given name gives a fixed zip name that is uploaded as an attachment
                // instead of a temp file.
                String zipName = name + ".zip";
                zipService.zipDirectory(zipName);
                url = zipService.uploadAttachment(zipName);
            }
        } catch (Exception e) {
            // Only MsgException is rethrown, carrying its message; any other failure leaves url
            // null, so the method returns "".
            LOGGER.error("downloadAllFile IOException:", e);
            if (e instanceof MsgException) {
                throw new MsgException(e.getMessage());
            }
        }
        if (StringUtils.isNotEmpty(url)) {
            return url;
        }
        return "";
    }
}
