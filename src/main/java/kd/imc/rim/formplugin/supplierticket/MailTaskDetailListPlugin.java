/*
 * Lists mail attachment records and lets users open a file from the "file_url" column. The list's
 * data provider replaces each non-blank file URL with a localized "download" label. Because of
 * that, billListHyperLinkClick reloads the real URL from "rim_mail_file" using the selected row's
 * key and hands it to previewWithNewTab. previewWithNewTab fetches the file bytes, stores them in
 * the temporary file cache and opens the resulting URL.
 */
package kd.imc.rim.formplugin.supplierticket;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.file.utils.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class MailTaskDetailListPlugin extends AbstractListPlugin {
    private static Log LOGGER = LogFactory.getLog(SupplierMailTaskListPlugin.class);

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // Only the file column is handled here. Its default hyperlink action is cancelled because
        // the cell shows a label, not the URL.
        if (StringUtils.equals("file_url", args.getFieldName())) {
            args.setCancel(true);
            BillList billList = (BillList) this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();

            QFilter idFilter = new QFilter("id", "=", primaryKeyValue);
            // The real URL and file name are read from the stored record, since the list cell was
            // overwritten for display.
            DynamicObject taskDynamicObject = QueryServiceHelper.queryOne("rim_mail_file", "id, file_url, file_name", idFilter.toArray());

            if (taskDynamicObject != null) {
                previewWithNewTab(taskDynamicObject.getString("file_url"), taskDynamicObject.getString("file_name"));
            }
        }
    }

    public void previewWithNewTab(String url, String fileName) {
        // A blank URL stops with a tip before any fetch is attempted.
        if (kd.bos.util.StringUtils.isBlank(url)) {
            this.getView().showTipNotification(ResManager.loadKDString("文件地址不存在", "SupplierMailTaskListPlugin_2", "imc-rim-formplugin"));
            return;
        }

        // The pair gives the file's extension on the left and its bytes on the right. Without
        // bytes, the user gets a failure tip instead.
        Pair<String, byte[]> fileContent = FileUtils.getFileContent(url);
        if (fileContent != null && fileContent.getRight() != null) {
            byte[] right = fileContent.getRight();
            try (InputStream bytein = new ByteArrayInputStream(right);) {
                // A name that is blank or has no dot gets a random UUID plus the extension from
                // the fetch, so the cached file always has an extension. For example, "invoice"
                // with extension "pdf" becomes "<uuid>.pdf".
                if (kd.bos.util.StringUtils.isBlank(fileName) || !fileName.contains(".")) {
                    fileName = UUID.randomUUID() + "." + fileContent.getLeft();
                }
                // The bytes are saved in the shared temporary file cache, which returns the URL
                // the view opens.
                String urlTemp = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, bytein, 7200);

                this.getView().openUrl(urlTemp);
            } catch (IOException e) {
                // A stream failure is only logged, and no tip is shown to the user.
                LOGGER.info("下载文件失败", e);
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("获取文件地址失败", "SupplierMailDetailListPlugin_1", "imc-rim-formplugin"));
        }

    }

    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        super.beforeCreateListDataProvider(args);
        // Wraps the standard provider so that each fetched page of rows is post-processed before
        // display.
        args.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(final int arg0, final int arg1) {
                DynamicObjectCollection rows = super.getData(arg0, arg1);
                if (rows.size() == 0) {
                    return rows;
                }
                for (DynamicObject row : rows) {
                    DataEntityPropertyCollection properties = row.getDataEntityType().getProperties();
                    // Only rows whose type has a "file_url" property with a non-blank value are
                    // relabelled, so rows without a file keep an empty cell.
                    if (properties.containsKey("file_url") && !kd.bos.util.StringUtils.isBlank(row.getString("file_url"))) {
                        row.set("file_url", ResManager.loadKDString("下载", "SupplierMailDetailListPlugin_2", "imc-rim-formplugin"));
                    }
                }
                return rows;
            }
        });
    }
}
