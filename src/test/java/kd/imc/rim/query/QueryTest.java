/*
 * Runs the query-list and query-screen scenarios through Scenarios.run and checks their printed
 * logs with Scenarios.has for notifications, opened forms, store writes and summary messages.
 * Files a run writes are read back: tempFile finds the saved-file line and loads its bytes through
 * HostFiles, rows flattens the first sheet of a workbook into pipe-joined strings, and zipEntries
 * lists a zip's entries. This lets exports and import results be checked cell by cell. assertFalse
 * checks pin writes or items that must not happen at all in a run.
 */
package kd.imc.rim.query;

import static kd.imc.rim.Scenarios.zipEntries;
import static kd.imc.rim.Scenarios.has;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;

import kd.host.HostFiles;
import kd.imc.rim.Scenarios;
import kd.imc.rim.common.invoice.collector.InvoiceExcelImportTask;

/**
 * The invoice-list operations and the query screens, each job run through the host runner.
 */
public class QueryTest {

    /** the content of the temp file the run saved under a name containing the fragment */
    private static byte[] tempFile(String out, String fragment) {
        // Returns the first saved temp file whose line holds the fragment; later saves with the
        // same fragment are ignored.
        for (String line : out.split("\n")) {
            if (line.startsWith("[temp file] saved ") && line.contains(fragment)) {
                // The path is whatever follows the prefix, trimmed of surrounding whitespace such
                // as a trailing carriage return.
                return HostFiles.bytes(line.substring("[temp file] saved ".length()).trim());
            }
        }
        // With no matching save the test fails and prints the whole output.
        throw new AssertionError("no temp file " + fragment + "\n" + out);
    }

    private static List<String> rows(byte[] xlsx) throws IOException {
        List<String> rows = new ArrayList<>();
        // DataFormatter gives each cell's text as it is displayed, so the expected strings compare
        // against text, for example 100 and not 100.0.
        DataFormatter f = new DataFormatter();
        // WorkbookFactory accepts both xls and xlsx bytes, and try-with-resources closes the
        // workbook.
        try (Workbook wb = WorkbookFactory.create(new ByteArrayInputStream(xlsx))) {
            // Only the first sheet is read.
            Sheet sheet = wb.getSheetAt(0);
            for (Row row : sheet) {
                StringBuilder sb = new StringBuilder();
                // getLastCellNum is one past the last cell and is -1 for a row without cells, so
                // such a row becomes an empty string.
                for (int c = 0; c < row.getLastCellNum(); c++) {
                    // Missing cells add an empty field so columns stay aligned, and every cell
                    // ends with '|'. A success row with an empty reason therefore ends in "成功||".
                    sb.append(row.getCell(c) == null ? "" : f.formatCellValue(row.getCell(c))).append('|');
                }
                rows.add(sb.toString());
            }
        }
        return rows;
    }

    @Test
    public void toolbarFollowsConfigAndDeleteKeepsUsedInvoices() {
        String out = Scenarios.run("query-delete-invoice");
        // The delete scenario checks the configured toolbar, the no-selection tip, the confirm,
        // and a summary of two deleted and two kept, each kept one with its reason.
        has(out, "addControls([{\"key\":\"export\"", "opname=全票池列表查询", "showTipNotification 请先选择发票",
                "callback=delete_invoice", "updated rim_invoice {id=1, serial_no=S1", "delete=3, org_id=100}",
                "updated rim_inv_special {id=11, serial_no=S1, delete=3}", "删除发票：成功2条，失败2条。",
                "发票4400231130-00010002已被报销单使用，不能删除。", "发票24442000000000000003已勾选或已抵扣，不能删除。");
        // The tag item must not appear anywhere in the run, so the configured toolbar has to leave
        // it out.
        assertFalse(out.contains("invoice_tag"));
    }

    @Test
    public void classTagsReplaceManualAndKeepSystemTags() {
        String out = Scenarios.run("query-class-invoice");
        // S1's manual tags 5 and 6 are replaced while system tag 9 stays at seq 3, and S2 gets tag
        // 8.
        has(out, "所选发票已有发票标签，请确认是否修改？", "params={\"serialNo\":\"S1\",\"serialNos\":[\"S1\",\"S2\"]}",
                "mul_class=[{seq=1, fbasedataid_id=5", "fbasedataid_id=6", "{seq=3, fbasedataid_id=9",
                "params={\"serialNo\":\"S2\",\"serialNos\":[\"S2\"]}", "mul_class=[{seq=1, fbasedataid_id=8");
        // Tag 7 is never written, so the replaced manual tag is dropped.
        assertFalse(out.contains("fbasedataid_id=7"));
    }

    @Test
    public void expenseLinkSavedFromDialogAndOpenedFromColumn() {
        String out = Scenarios.run("query-add-expense");
        // Covers the in-use warning, a missing bill number, saving bill E1 with its relation for
        // S2, and a column that has no bill.
        has(out, "部分发票在用或者已用", "params={\"serials\":\"S1,S2,\"}", "操作失败:报销单编号不能为空。",
                "saved rim_expense {expense_id=rim_invoiceE1", "expense_num=BX-001, creator_name=张三",
                "saved rim_expense_relation {expense_id=rim_invoiceE1, expense_num=BX-001, serial_no=S2, expense_amount=50.00",
                "expense_status=60, org_id=100, expense_num=BX-001", "params={\"serials\":\"S2,\",\"expenseId\":\"rim_invoiceE1\"}",
                "该发票没有报销单信息");
    }

    @Test
    public void expenseDialogSaveAndContinueMovesInvoiceToNewBill() {
        String out = Scenarios.run("query-add-expense-form");
        // Save and continue deletes the old relation 8 and bill 7, then saves BX-002 and asks the
        // list to refresh.
        has(out, "showErrorNotification 报销单编号不能为空。", "deleted rim_expense_relation #8", "deleted rim_expense #7",
                "expense_num=BX-002, creator_name=张三", "operate=录入报销信息", "returnDataToParent {\"updateBillList\":\"1\"}");
    }

    @Test
    public void voucherSavedOverwrittenAndOpenedFromColumn() {
        String out = Scenarios.run("query-add-vouch");
        // S2 and S3 share voucher V1 with bill E1; S2 is then overwritten with V2.
        has(out, "params={\"serials\":\"S2,S3,\",\"isVouchSerials\":\"\"}",
                "saved rim_vouch_relation {vouchid=rim_invoiceV1, billid=E1, bill_type=1", "已维护入账信息",
                "deleted rim_vouch_relation #20", "saved rim_vouch_relation {vouchid=rim_invoiceV2, billid=S2, bill_type=2",
                "\"vouchid\":\"rim_invoiceV2\",\"vouch_no\":\"记-10\"", "该发票没有入账信息");
        // S2 leaves voucher V1 when it gets V2; V1 keeps S3 and its bill E1
        has(out, "deleted rim_vouch_relation #100001");
        // Relation 100002 must stay, since V1 keeps S3 and its bill.
        assertFalse(out.contains("deleted rim_vouch_relation #100002"));
    }

    @Test
    public void voucherDialogChecksFieldsAndSaves() {
        String out = Scenarios.run("query-add-vouch-form");
        // Both required fields are checked before saving, and a save with both values follows.
        has(out, "“会计属期”不能为空。", "“凭证号”不能为空。", "vouch_no=null, account_date=null",
                "vouch_no=记-12, account_date=2026-11-30", "billid=S2, bill_type=2", "returnDataToParent {\"updateBillList\":\"1\"}");
    }

    @Test
    public void hyperlinkColumnsOpenWhatTheyName() {
        String out = Scenarios.run("query-hyperlinks");
        // Each column opens its form or shows a message, for example a missing id 9 and an invoice
        // without source history.
        has(out, "formId=rim_inv_collect_edit", "找不到id为9的发票信息", "formId=invoice_resource_record",
                "该发票没有来源历史记录", "formId=rim_collect_user_detail params={\"collectUserList\":[{",
                "\"collect_user\":11", "该发票没有采集人信息", "formId=rim_view_invoice", "\"serialList\":[\"S2\"]",
                "发票4400231130-00010001的处理记录：\r\n2026-11-12 10:00:00 B02 成功\r\n2026-11-10 10:00:00 B01 失败 发票状态异常",
                "发票24442000000000000002没有异步处理记录");
    }

    @Test
    public void excelAndZipImportSaveRowsAndWriteResults() throws IOException {
        String out = Scenarios.run("query-import");
        // Covers the template download, the result form, a wrong file type, a multi-file upload,
        // and saving rows for two types and org 200.
        has(out, "全票池引入模板.xlsx\n[view] openUrl tempfile/", "formId=rim_collect_import_result", "只能导入Excel或zip文件。",
                "请选择一个Excel文件上传。", "invoice_no=00020001, invoice_type=104", "invoice_no=24442000000000000077, invoice_type=110",
                "org=200, org_id=200", "正在引入发票", "updated rim_invoice_file {id=19, serial_no=S9, pdf_url=");
        // The static import status must read "4" once the import run has ended.
        assertEquals("4", InvoiceExcelImportTask.getExcelImportStatus());
        // Row 0 is the header ending with the result and reason columns. Row 1 succeeded with an
        // empty reason, and rows 3 to 5 failed with a date, duplicate and unsupported-type reason.
        // Row 2 is not checked.
        List<String> result = rows(tempFile(out, "query-import_引入结果"));
        assertTrue(result.get(0).endsWith("引入结果|原因|"));
        assertTrue(result.get(1), result.get(1).endsWith("成功||"));
        assertTrue(result.get(3), result.get(3).contains("开票日期2026-13-45格式有误"));
        assertTrue(result.get(4), result.get(4).contains("发票已在全票池中"));
        assertTrue(result.get(5), result.get(5).contains("发票类型海外发票不支持引入"));
    }

    @Test
    public void templateExportAndExportConfig() throws IOException {
        String out = Scenarios.run("query-export-template");
        // The config item opens rim_query_config for pk 70 with the export_config callback.
        has(out, "请先选择发票", "导出发票2条", "formId=rim_query_config caption=设置导出模板 callback=export_config pkId=70");
        List<String> rows = rows(tempFile(out, "按模板引出发票"));
        // One header row and two invoice rows.
        assertEquals(3, rows.size());
        assertTrue(rows.get(1), rows.get(1).startsWith("增值税专用发票|4400231130|00010001|2026-11-02|100|13|113|销方甲|"));
        // The same row must also contain 100 as a whole cell.
        assertTrue(rows.get(1), rows.get(1).contains("|100|"));
        // The second cell is empty because this invoice type has no invoice code.
        assertTrue(rows.get(2), rows.get(2).startsWith("电子发票（普通发票）||24442000000000000002|2026-11-05|50|0|50|"));
        // A list without an export config only gets the not-supported message.
        has(Scenarios.run("query-export-config-none"), "当前列表不支持设置导出模板。");
    }

    @Test
    public void personalTicketCheckCollectAndRemove() {
        String out = Scenarios.run("query-person-ticket");
        // One check succeeds and two fail, collecting gives two successes and one failure, and
        // removing a collector gives one.
        has(out, "POST /m3/check/invoice", "check_status=1", "发票查验：成功1条，失败2条。", "发票4400211130-00112299查验失败：查无此票",
                "发票T3查验失败：该发票类型不支持查验", "billFormId=bos_org", "collect_org_entry=[{seq=1, collect_org=100",
                "归集发票：成功2条，失败1条。", "发票T3已在该组织的全票池中。", "saved rim_idb_task {query_type=fcreatetime, data_date=2024-03-21",
                "collect_user_entry=[{collect_user=11", "删除成功1张");
    }

    @Test
    public void taxSourceFilesDownloadApplyAndProgress() throws IOException {
        String out = Scenarios.run("query-tax-files");
        // One file is exported and two are not, one download is applied for, and the progress
        // window then opens.
        has(out, "成功导出发票[1]份，未导出发票[2]份", "所选发票中没有需要下载税局源文件的数电票。", "POST /tax/down/apply",
                "saved rim_down_log {tax_no=91440300MA5ETAX01X", "inout=7", "申请下载税局源文件：成功1条，失败0条。",
                "formId=rim_progress_window", "\"processingCount\":1", "[control billlistap] refresh()");
        // B63 must not appear anywhere in the tax files run.
        assertFalse(out.contains("B63"));
        // The tax source zip holds exactly one entry, the XML of the single digital invoice.
        assertEquals(1, zipEntries(tempFile(out, "导出税局数电票源文件")).size());
        assertTrue(zipEntries(tempFile(out, "导出税局数电票源文件")).contains("24442000000000000001.xml"));
    }

    @Test
    public void tagSignAndDeductibleFlag() {
        String out = Scenarios.run("query-tag-sign");
        // Tagging, signing with a count of 2 and a total of 150.51, unsign, and one success and
        // one failure for the deductible flag.
        has(out, "所选发票已有标注信息，确认修改？", "tag=差旅", "无发票可签收!", "invoiceCount\\\":2", "invoiceTotalAmount\\\":150.51",
                "签收成功。", "caption=发票反签收", "所选发票有多种发票类型", "修改是否可抵扣：成功1条，失败1条。");
        // closing the tag dialog without a tag leaves the tags
        assertFalse(out.contains("tag=null"));
    }

    @Test
    public void relayToUsersAndDetailByType() {
        String out = Scenarios.run("query-relay-detail");
        // Relay adds collectors 21 and 22 for org 100 and refuses a used invoice. Detail groups
        // serials by type, 104 for S1 and 110 for S2.
        has(out, "billFormId=bos_user", "collect_user=21, collect_user_org=100", "{seq=2, collect_user=22, collect_user_org=100",
                "发票指派详情：成功2条，失败1条。", "非未用发票不能指派：发票24442000000000000002", "当前发票类型无明细数据展示",
                "formId=rim_invoice_query_detail params={\"serialNoMapStr\":\"{\\\"104\\\":[\\\"S1\\\"],\\\"110\\\":[\\\"S2\\\"]}\"}",
                // the first picked user is added when the current user holds no collector row
                "{seq=2, collect_user=21, collect_user_org=0");
    }

    @Test
    public void detailTreeListsGivenTypesAndOpensTheirList() {
        String out = Scenarios.run("query-detail-tree");
        // Tree nodes come from the given types, and opening type 116 filters its list to S2.
        has(out, "addNodes([{\"id\":\"104\",\"text\":\"增值税专用发票\"},{\"id\":\"116\"", "billFormId=rim_inv_toll_ele_new",
                "filter=[invoice_type = 116, delete = 1, serial_no in [\"S2\"]]", "\"serialDetail\":\"true\"", "[view] close");
    }

    @Test
    public void mobileRelayNeedsAssigneesThenHandsOver() {
        String out = Scenarios.run("query-relay-mobile");
        // Without assignees it stops with a prompt; after choosing, two are handed over and the
        // picker returns success.
        has(out, "请先选择指派人员。", "formId=rim_mobile_user_select", "collect_user=21, collect_user_org=100",
                "collect_user=22, rim_user=5, collect_user_org=100", "指派成功[2]条", "returnDataToParent success",
                // the replaced collector row of invoice 2 is stored inside its invoice
                "updated rim_invoice {id=2, serial_no=S2, invoice_no=00010002, collect_user_entry=[{collect_user=21");
    }

    @Test
    public void readySelectSkipsLaterInvoicesAndNeedsReason() {
        String out = Scenarios.run("query-ready-select");
        // Missing period and missing reason are refused, then a partial submit names 00010003 as
        // failed.
        has(out, "税控所属期不能为空。", "不抵扣勾选请填写不抵扣原因。", "authenticate_flag=4, deduction_purpose=2, not_deductible_type=2",
                "提交预勾选成功,部分发票数据提交失败：[4400231130-00010003]");
        // The skipped later invoice S3 must never be written with an authenticate flag.
        assertFalse(out.contains("serial_no=S3, invoice_type=104, invoice_code=4400231130, invoice_no=00010003, invoice_date=2026-12-01, effective_tax_amount=5, buyer_tax_no=91440300MA5ETAX01X, org=100, authenticate_flag"));
    }

    @Test
    public void queryConfigDefaultsAndUniqueCode() {
        String out = Scenarios.run("query-config");
        // A duplicate code cancels the save, and the default item list and its generated bill
        // number are written.
        has(out, "编码重复3ticket_pool0", "[op] save cancelled", "{seq=1, itemkey=invoice_no, show=true, itemname=发票号码}",
                "itemkey=saler_name", "billno=2ticket_pool104");
        // No NullPointerException may appear, so the defaults must fill every field that is read.
        assertFalse(out.contains("NullPointerException"));
    }

    @Test
    public void changeOrgKeepsAndRestoresDeduction() {
        String out = Scenarios.run("query-change-org");
        // Moving to org 300 zeroes deduction and keeps the old flag and tax in ext_info; moving
        // back restores them and empties ext_info.
        has(out, "params={\"orgFuncId\":\"01\"}", "deduction_flag=0, effective_tax_amount=0, org=300",
                "ext_info={\"original_deduction_flag\":\"1\",\"original_deduction_tax_amount\":\"13\"}", "log_type=changeorg",
                "deduction_flag=1, effective_tax_amount=13, org=100", "ext_info={}", "params={\"orgFuncId\":\"10\"}", "tax_org=300",
                "saved rim_idb_task {query_type=finvoice_date, data_date=2026-11-04");
    }

    @Test
    public void transportDeductionAndUndo() {
        String out = Scenarios.run("query-deduct-tax");
        // A non-deductible transport invoice is refused, then deduct sets mode 6 and undo sets
        // transport_deduction=0 and mode -6.
        has(out, "发票“T0003”不可抵扣", "formId=rim_select_tax_period", "transport_deduction=1", "deductible_mode=6",
                "确定撤销抵扣吗?", "transport_deduction=0", "deductible_mode=-6", "撤销旅客运输税额抵扣");
    }

    @Test
    public void updateVoucherFromLedger() {
        String out = Scenarios.run("query-update-vouch");
        // An invoice without a bill or voucher is named and refused, two vouchers are updated, and
        // one update fails.
        has(out, "所选发票中有未关联单据或凭证数据，请检查后重试： [00010003]。", "vouch_no=记-77, org_id=100, account_date=2026-11-30",
                "vouch_no=记-78", "更新凭证信息", "showErrorNotification 更新凭证失败");
    }

    @Test
    public void downloadInvoiceFilesAndAttachments() throws IOException {
        String out = Scenarios.run("query-download");
        // Two files are exported and one is not; the attachment export goes through the download
        // center.
        has(out, "formId=rim_get_filetype", "成功导出发票[2]份，未导出发票[1]份", "billFormId=bdm_download_center_v1", "导出发票及附件");
        String[] lines = out.split("\n");
        List<String> zips = new ArrayList<>();
        for (String line : lines) {
            // Every saved temp file path is collected in log order and, unlike tempFile, is not
            // trimmed.
            if (line.startsWith("[temp file] saved ")) {
                zips.add(line.substring("[temp file] saved ".length()));
            }
        }
        // Three zips are expected: the first holds PDFs only with two entries, and the third holds
        // the per-invoice attachment zip.
        assertEquals(3, zips.size());
        List<String> pdfOnly = zipEntries(HostFiles.bytes(zips.get(0)));
        assertTrue(pdfOnly.toString(), pdfOnly.contains("00010001_4400231130.pdf") && pdfOnly.size() == 2);
        List<String> withAttach = zipEntries(HostFiles.bytes(zips.get(2)));
        assertNotNull(withAttach);
        assertTrue(withAttach.toString(), withAttach.contains("00010001_4400231130.zip"));
    }

    @Test
    public void exportSelectedToExcel() throws IOException {
        String out = Scenarios.run("query-export");
        // Exporting with nothing selectable shows a message; the second export writes two
        // invoices.
        has(out, "暂无可导出的数据。", "全票池_", "导出发票2条");
        List<String> rows = rows(tempFile(out, "全票池_"));
        // At least a header and two rows, one of them holding 00010001.
        assertTrue(rows.toString(), rows.size() >= 3 && rows.toString().contains("00010001"));
    }

    @Test
    public void logListLoginItemsGroupSelectedLogsByTaxNo() {
        String out = Scenarios.run("query-deduct-log-login");
        // Reapply, download, reselect and get-result group the selected logs by tax number, and a
        // D90 log whose receiving channel differs is refused.
        has(out, "请选择日志。", "callback=down_reapply_login", "updated rim_down_log {id=81", "重新申请：成功1张，失败2张。",
                "批次号：D90，税号：91440300MA5LEQI02X，收票通道非新电子平台", "callback=deduct_login_down_invoice", "下载发票：成功2张，失败0张。",
                "callback=select_reapply_login", "重新勾选：成功2张，失败0张。", "获取结果：成功2张，失败1张。", "任务不存在：T9", "handle_status=1",
                // invoices sharing a createtime across a page boundary are all reapplied
                "重新申请：成功1张，失败0张。");
    }
}
