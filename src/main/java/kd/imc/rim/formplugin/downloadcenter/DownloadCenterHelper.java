/*
 * Turns a list of selected invoices into one pending bdm_download_center task, with one pending
 * invoice_detail row per distinct id. It saves the task and starts file-download processing in the
 * background, so the calling page returns at once. skipDownloadCenterNotify then tells the user
 * where to fetch the zip.
 */
package kd.imc.rim.formplugin.downloadcenter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;

/**
 * 把发票文件的批量下载交给下载中心：建下载中心任务（每张发票一行待处理明细）并在后台处理，提示用户去下载中心取文件。
 */
public class DownloadCenterHelper {

    private static final Log LOGGER = LogFactory.getLog(DownloadCenterHelper.class);

    private DownloadCenterHelper() {
    }

    /**
     * 发票文件下载任务（file_type 2）：按 taxOriginalTypes（逗号分隔的版式类型，空为默认优先级）取每张发票的文件
     */
    public static void dispatch(List<Map<String, String>> fileList, String invoiceType, String taxOriginalTypes) {
        // The short form always makes a plain file task (type 2) with an empty selectType.
        dispatch(fileList, invoiceType, taxOriginalTypes, "2", "");
    }

    /**
     * 下载中心任务：fileList 中每张发票（按 id 去重）一行待处理明细。fileType 2 按 taxOriginalTypes 取文件；
     * 3 按 selectType（逗号分隔的文件字段，如 pdf_url,ofd_url）取文件；4 取发票文件及附件。保存后在后台处理。
     * fileList 为空时不建任务。
     */
    public static void dispatch(List<Map<String, String>> fileList, String invoiceType, String taxOriginalTypes,
            String fileType, String selectType) {
        // LinkedHashSet drops duplicate ids and keeps first-seen order:
        // [{id:1},{id:1},{id:""},{id:2}] gives ids 1 and 2, so two detail rows.
        Set<String> ids = new LinkedHashSet<>();
        if (fileList != null) {
            for (Map<String, String> file : fileList) {
                if (StringUtils.isNotEmpty(file.get("id"))) {
                    ids.add(file.get("id"));
                }
            }
        }
        // With no usable id, no task is saved and no background run starts.
        if (ids.isEmpty()) {
            LOGGER.info("下载中心：没有需要下载的发票");
            return;
        }
        // invoiceType is turned into a number and looked up in InputInvoiceTypeEnum; an unknown
        // type falls back to the generic invoice name in the file name.
        InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(BigDecimalUtil.transDecimal(invoiceType).longValue());
        String typeName = type == null ? ResManager.loadKDString("发票", "DownloadCenterHelper_0", "imc-rim-common")
                : type.getName();
        Date now = new Date();
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(DownLoadService.ENTITY);
        // The zip is named typeName_yyyyMMddHHmmss.zip, using the same moment that is stored as
        // applytime.
        task.set("filename", typeName + '_' + new SimpleDateFormat("yyyyMMddHHmmss").format(now) + ".zip");
        task.set("applytime", now);
        task.set("appid", "rim");
        task.set("applicant", RequestContext.get().getUserId());
        // Only type 4 gets the invoice-and-attachment source label; types 2 and 3 share the
        // file-download label.
        task.set("source", "4".equals(fileType)
                ? ResManager.loadKDString("进项发票及附件下载", "DownloadCenterHelper_1", "imc-rim-common")
                : ResManager.loadKDString("进项发票文件下载", "DownloadCenterHelper_2", "imc-rim-common"));
        // A new task starts pending (1). down_original_types is always stored, while qfilter_tag
        // is set only for type 3, where it carries selectType.
        task.set("handlestate", "1");
        task.set("delstate", "1");
        task.set("file_type", fileType);
        task.set("down_original_types", taxOriginalTypes);
        if ("3".equals(fileType)) {
            task.set("qfilter_tag", selectType);
        }
        DynamicObjectCollection details = task.getDynamicObjectCollection("invoice_detail");
        for (String id : ids) {
            DynamicObject detail = details.addNew();
            detail.set("serial_no", id);
            detail.set("deal_result", "0");
        }
        // Saving comes before dealSync, so the new task is already stored when the background
        // thread starts.
        SaveServiceHelper.save(new DynamicObject[]{task});
        LOGGER.info("下载中心任务{}：{}张发票，类型{}", task.getPkValue(), ids.size(), fileType);
        // dealSync hands the run to a pool thread and returns at once, so this method does not
        // wait for the zip.
        new InvoiceFileDownloadService().dealSync();
    }

    /**
     * 提示文件在下载中心处理，用户选“立刻前往”时以 callBackId 回调插件（由它打开下载中心）
     */
    public static void skipDownloadCenterNotify(AbstractFormPlugin plugin, String callBackId) {
        // Button captions are keyed by MessageBoxResult value, so with YesNo options No shows the
        // cancel text and Yes shows the go-now text. The user's choice reaches the plugin through
        // the ConfirmCallBackListener named by callBackId.
        Map<Integer, String> buttons = new HashMap<>(2);
        buttons.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "DownloadCenterHelper_3", "imc-rim-common"));
        buttons.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("立刻前往", "DownloadCenterHelper_6", "imc-rim-common"));
        plugin.getView().showConfirm(ResManager.loadKDString("发票文件下载处理中，由于数据量较大，您可以前往下载中心查看进度",
                "DownloadCenterHelper_7", "imc-rim-common"), "", MessageBoxOptions.YesNo, ConfirmTypes.Default,
                new ConfirmCallBackListener(callBackId), buttons);
    }
}
