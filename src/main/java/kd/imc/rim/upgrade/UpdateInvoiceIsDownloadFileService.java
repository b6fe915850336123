/*
 * Sets the download flag on invoices that have attachment records. It queries rim_invoice_file for
 * rows whose OFD, PDF and XML URL fields each differ from a single-space string and whose create
 * time is at or after a fixed start date. It collects their serial numbers, loads the matching
 * rim_invoice records, sets is_download_taxfile to "1" and saves them in one call. The method
 * returns true only after that save. An empty result at any step, or an exception, gives false.
 */
package kd.imc.rim.upgrade;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 根据电票附件记录回写发票的附件下载标记
 */
public class UpdateInvoiceIsDownloadFileService {
    /**
     * Per-instance logger for progress and failure messages.
     */
    private final Log logger = LogFactory.getLog(UpdateInvoiceIsDownloadFileService.class);

    public boolean execute() {
        try {
            // 通过附件表的url字段
            QFilter ofdFilter = new QFilter("tax_ofd_url", "!=", " ");
            QFilter pdfFilter = new QFilter("tax_pdf_url", "!=", " ");
            QFilter xmlFilter = new QFilter("tax_xml_url", "!=", " ");

            LocalDate monthLocalDate = LocalDate.of(2024, 5, 1);
            // The cutoff is midnight in the JVM's default time zone, so the exact instant depends
            // on the server's zone setting.
            Date exportTimeStart = Date.from(monthLocalDate.atStartOfDay(ZoneId.systemDefault()).toInstant());
            QFilter dateFilter = new QFilter("create_time", ">=", exportTimeStart);

            // Only serial_no is selected, because the file rows are used solely to find their
            // invoices.
            DynamicObjectCollection fileCollection = QueryServiceHelper.query("rim_invoice_file", "serial_no", new QFilter[]{ofdFilter, pdfFilter, xmlFilter, dateFilter});
            if (fileCollection == null || fileCollection.isEmpty()) {
                logger.info("UpdateInvoiceIsDownloadFileService: no matching invoice_file records found.");
                return false;
            }

            // 收集 serial_no
            List<Object> serialNos = new ArrayList<>(fileCollection.size());
            // Null serial numbers are skipped. Duplicates are kept, and the "in" filter below
            // tolerates them.
            for (DynamicObject fileObj : fileCollection) {
                Object serialNo = fileObj.get("serial_no");
                if (serialNo != null) {
                    serialNos.add(serialNo);
                }
            }
            if (serialNos.isEmpty()) {
                logger.info("UpdateInvoiceIsDownloadFileService: no serial_no found.");
                return false;
            }

            // 根据 serial_no 加载发票
            QFilter serialFilter = new QFilter("serial_no", "in", serialNos);
            // The records are loaded as full business objects with the listed fields so
            // SaveServiceHelper can write the change back.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice", "id,serial_no,is_download_taxfile", new QFilter[]{serialFilter});
            if (invoices == null || invoices.length == 0) {
                logger.info("UpdateInvoiceIsDownloadFileService: no matching invoice records found.");
                return false;
            }

            // 设置 is_download_taxfile = 1
            for (DynamicObject invoice : invoices) {
                // The flag is set as the string "1".
                invoice.set("is_download_taxfile", "1");
            }

            // All loaded invoices are saved in a single call.
            SaveServiceHelper.save(invoices);
            logger.info("UpdateInvoiceIsDownloadFileService success, updated {} records.", invoices.length);

            return true;
        } catch (Exception e) {
            // The exception is logged and swallowed, and control falls through to the false
            // return.
            logger.error("UpdateInvoiceIsDownloadFileService fail", e);
        }

        return false;
    }
}
