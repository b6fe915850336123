/*
 * Runs the download-center scenarios and checks both the captured output and the result files read
 * back from the host file service. Export tasks are checked by parsing the stored workbook with
 * POI, and file tasks by listing the entries of the stored zips. The file helper finds one stored
 * file by its url, and the row helper turns one sheet row into list text for comparison. Task
 * state is read from handlestate in the store lines: 2 for done, 3 for failed and 4 for cleared.
 */
package kd.imc.rim.downloadcenter;

import static kd.imc.rim.Scenarios.zipEntries;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import kd.host.HostFiles;
import kd.imc.rim.Scenarios;

/**
 * The download center: Excel export and zipped file downloads as background tasks, their list and dialog, and the
 * clean-up of old result files. Result files are read back from the host file service.
 */
public class DownloadCenterTest {

    @Test
    public void exportTaskWritesInvoiceAndDetailSheets() throws IOException {
        String out = Scenarios.run("download-export-task");
        assertTrue(out.contains("handlestate=2, file_type=1"));
        // exp_param with one part and a task with no pending rows both end failed
        assertTrue(out.contains("{id=2, filename=坏参数.xlsx, handlestate=3"));
        assertTrue(out.contains("{id=3, filename=已处理.xlsx, handlestate=3"));
        // ids of invoices no longer there give no rows: nothing is uploaded and the task fails
        assertTrue(out.contains("{id=4, filename=已删除发票.xlsx, handlestate=3"));
        // The exported workbook is found by its .xlsx suffix among the stored files and parsed in
        // memory.
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(file(".xlsx")))) {
            assertEquals("[发票类型, 发票代码, 发票号码, 开票日期, 销方名称, 销方税号, 购方名称, 购方税号, 金额, 税额, 价税合计, 备注]",
                    row(wb.getSheet("发票信息_1"), 0));
            // The digital invoice has no code, so its code cell holds the empty string.
            assertEquals("[增值税电子专用发票, , 24440000000000000502, 2026-02-11, 广州乙公司, 91440100C3, 本公司, 91440300B2, 200.50, 26.07, 226.57, 办公用品]",
                    row(wb.getSheet("发票信息_1"), 2));
            Sheet items = wb.getSheet("发票明细_1");
            // The detail sheet has four physical rows, and row 3 is an item line with an empty
            // code and the 20-digit number.
            assertEquals(4, items.getPhysicalNumberOfRows());
            assertEquals("[, 24440000000000000502, *文具*笔记本, B5, 本, 10, 10, 100, 0.13, 13]", row(items, 3));
        }
    }

    @Test
    public void exportFollowsTheUsersOwnColumnConfig() throws IOException {
        String out = Scenarios.run("download-export-config");
        // no default and no configuration for person_ticket: the task fails
        assertTrue(out.contains("{id=2, filename=个人票夹_20260301090000.xlsx, handlestate=3"));
        try (Workbook wb = new XSSFWorkbook(new ByteArrayInputStream(file(".xlsx")))) {
            assertEquals(1, wb.getNumberOfSheets());
            // renamed, reordered, saler_name hidden, a field the default lacks added
            assertEquals("[含税金额, 发票号码, 报销状态]", row(wb.getSheetAt(0), 0));
            // The values follow the configured order: amount 226.57, then the number, then the
            // status 30.
            assertEquals("[226.57, 24440000000000000502, 30]", row(wb.getSheetAt(0), 2));
        }
    }

    @Test
    public void fileTasksZipInvoicesAndAttachments() throws IOException {
        String out = Scenarios.run("download-file-tasks");
        // Task 1 finishes, and the attachment zip name ends in .zip only once.
        assertTrue(out.contains("{id=1, filename=增值税普通发票_20260301090000.zip, handlestate=2"));
        assertTrue(out.contains("detail_file_name=增值税普通发票_202603010902001.zip"));
        assertFalse(out.contains(".zip.zip"));
        // the invoice of task 4 has no pdf: the task fails and its row stays pending
        assertTrue(out.contains("{id=4, filename=增值税普通发票_20260301090300.zip, handlestate=3"));
        // Invoice files are named code_number, so the invoice without a code gives a pdf whose
        // name starts with an underscore, while attachment zips are named number_code.
        assertEquals("[044031900111_00012345.ofd, _24440000000000000702.pdf]", zipEntries(file("202603010900001.zip")).toString());
        List<String> attach = zipEntries(file("202603010902001.zip"));
        assertEquals("[00012345_044031900111.zip, 24440000000000000702.zip]", attach.toString());
    }

    @Test
    public void moreThanTenInvoicesGoToTheDownloadCenter() throws IOException {
        String out = Scenarios.run("download-file-dispatch");
        // Eleven invoices are more than ten, so a download-center task is created with one detail
        // row per invoice, from seq 1 to seq 11, and the user is told to follow it there.
        assertTrue(out.contains("file_type=3, down_original_types=, qfilter_tag=pdf_url,, invoice_detail=[{seq=1, serial_no=1001"));
        assertTrue(out.contains("{seq=11, serial_no=1011, deal_result=10"));
        assertTrue(out.contains("[view] showConfirm 发票文件下载处理中，由于数据量较大，您可以前往下载中心查看进度 /  [YesNo] callback=download_invoice"));
        // The text ends with a slash, so file matches any url containing rim/download/, and that
        // zip must hold 11 entries.
        assertEquals(11, zipEntries(file("rim/download/")).size());
        // two invoices: one zip opened at once; an invoice without files: a tip
        assertTrue(out.contains("[view] openUrl tempfile/"));
        assertTrue(out.contains("[view] showTipNotification 没有可下载的文件"));
    }

    @Test
    public void oneInvoicesFilesZippedUnderItsName() throws IOException {
        String out = Scenarios.run("download-invoice-file");
        assertTrue(out.contains("[return] tempfile/") && out.contains("/00012345_044031900111.zip"));
        // The single invoice zip holds two entries.
        assertEquals(2, zipEntries(file("/00012345_044031900111.zip")).size());
        // an unknown or empty serial number gives nothing
        assertEquals(2, out.split("\\[return\\] null", -1).length - 1);
    }

    @Test
    public void attachmentDownloadedUnderItsContentType() {
        String out = Scenarios.run("download-attach-file");
        // The attachment url carries its entity and a permission item, and the file is downloaded
        // from a temp file.
        assertTrue(out.contains("/采购合同.pdf?entityNum=rim_attach&permItem=") && out.contains("[view] download tempfile/"));
        // An empty parameter, an empty address and empty content each end in their own tip rather
        // than a download.
        assertTrue(out.contains("[view] showTipNotification 附件参数为空"));
        assertTrue(out.contains("[view] showTipNotification 附件地址为空"));
        assertTrue(out.contains("[view] showTipNotification 下载内容为空"));
    }

    @Test
    public void batchListOpensFilesByStateAndDeletesThem() {
        String out = Scenarios.run("download-batch-list");
        // The list is filtered to the current applicant, id 10.
        assertTrue(out.contains("[list] filters [applicant.id = 10]"));
        assertTrue(out.contains("formId=rim_download_batch params={\"fileDetail\":{\"发票_2.xlsx\""));
        assertTrue(out.contains("\"type\":\"excel\""));
        // The stored path is url-encoded into the download parameter, with each slash written as
        // %2F.
        assertTrue(out.contains("[view] openUrl http://127.0.0.1:8080/ierp/attachment/download.do?path=%2FT1%2Frim%2Fdownloadcenter%2Fb%2F"));
        // Empty, cleared, failed and still-running records each open with their own message
        // instead of a file.
        assertTrue(out.contains("暂无可用下载记录。") && out.contains("文件已清理，请重新下载。")
                && out.contains("文件处理失败，请重新下载。") && out.contains("正在处理中，请耐心等待。"));
        // deleting records 1 and 4: only the files of record 1 (record 4's were cleared already)
        assertTrue(out.contains("[file service] deleted /T1/rim/downloadcenter/a/发票_1.xlsx"));
        assertFalse(out.contains("deleted /T1/rim/downloadcenter/c/"));
        // any other operation processes the pending task
        assertTrue(out.contains("{id=11, filename=增值税普通发票_20260301090000.zip, handlestate=2"));
    }

    @Test
    public void batchDialogOpensSelectedFiles() {
        String out = Scenarios.run("download-batch-form");
        assertTrue(out.contains("[view] showErrorNotification 请至少选择一条任务进行下载。"));
        // Two selected tasks open their files in order, one directly after the other, before the
        // dialog closes.
        assertTrue(out.contains("[view] openUrl tempfile/1/发票_1.xlsx\n[view] openUrl tempfile/2/发票_2.xlsx"));
        assertTrue(out.contains("[view] close"));
    }

    @Test
    public void clearRemovesOnlyExpiredResultFiles() {
        String out = Scenarios.run("download-clear");
        // Both expired files under old are deleted, and record 1 moves to handlestate 4.
        assertTrue(out.contains("[file service] deleted /T1/rim/downloadcenter/old/发票_1.xlsx"));
        assertTrue(out.contains("[file service] deleted /T1/rim/downloadcenter/old/发票_2.zip"));
        assertTrue(out.contains("{id=1, filename=发票_1.xlsx, handlestate=4"));
        // One store change is recorded, and the file under new must still exist in the host file
        // service.
        assertTrue(out.contains("store changes: 1"));
        assertTrue(HostFiles.exists("/T1/rim/downloadcenter/new/发票_3.zip"));
    }

    /** the content of the one stored file whose url ends with (or contains) the text */
    private static byte[] file(String text) {
        // Returns the first stored url that matches: text ending in a slash may occur anywhere in
        // the url, other text only at its end. When nothing matches, the AssertionError lists all
        // stored urls to show what was written.
        for (String url : HostFiles.all().keySet()) {
            if (url.endsWith(text) || (text.endsWith("/") && url.contains(text))) {
                return HostFiles.bytes(url);
            }
        }
        throw new AssertionError("no stored file " + text + " in " + HostFiles.all().keySet());
    }

    private static String row(Sheet sheet, int index) {
        // Cells are read in row order into a list, and its toString gives the bracketed,
        // comma-separated text the assertions compare.
        List<String> cells = new ArrayList<>();
        // getRow returns null for a row that was never written, and the loop below then throws a
        // NullPointerException.
        Row row = sheet.getRow(index);
        // Iterating a POI row skips cells that were never created, so an empty value shows in the
        // text only when the export wrote an empty string cell.
        for (Cell c : row) {
            // POI's getStringCellValue throws on a numeric cell, so every compared cell, amounts
            // such as 200.50 included, must be a text cell.
            cells.add(c.getStringCellValue());
        }
        return cells.toString();
    }
}
