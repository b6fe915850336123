/*
 * Checks the invoice collector screens by running JSON scenarios through the host runner and
 * searching the printed output. Most tests read a shared output from Scenarios.once, so one run of
 * a scenario serves every test that names it. Tests that need altered input use variant, which
 * edits the parsed scenario and runs it uncached, so the shared outputs are not disturbed. Exact
 * substrings, including newline-joined event and view lines, pin both the values and the order of
 * screen actions.
 */
package kd.imc.rim.collector;

import static kd.imc.rim.Scenarios.once;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.Consumer;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.host.Host;
import kd.host.HostRunner;

/**
 * The invoice collector screens (jobs of section 1 of the collector catalogue), each scenario run once through the host
 * runner with the invoice cloud's check and recognition replacement.
 */
public class CollectorJobsTest {

    /** the scenario changed before it runs (scenarios whose "files" it keeps are not run this way) */
    private static String variant(String name, Consumer<JSONObject> change) throws IOException {
        // Read as UTF-8 so the Chinese text in the scenarios survives parsing.
        JSONObject sc = JSON.parseObject(new String(Files.readAllBytes(new File("src/test/resources/scenarios/" + name + ".json")
                .toPath()), StandardCharsets.UTF_8));
        // Only the parsed copy is changed; the file on disk is left as it is.
        change.accept(sc);
        // Quiet is forced on whatever host.print says, unlike Scenarios.run.
        Host.quiet = true;
        // A fresh HostRunner runs the edited JSON object, bypassing the shared cache.
        return new HostRunner().run(sc);
    }

    /** the scenario opened with every lifecycle event, the licence check included */
    private static String openWithLicenceCheck(String name) throws IOException {
        return variant(name, sc -> {
            sc.remove("open");
            sc.remove("events");
        });
    }

    // 1.1 input data board

    @Test
    public void dataBoardLoadsTotalsAndCharts() {
        String out = once("collector-data-board");
        // Invoice counts per type, here 2 and 1.
        assertTrue(out.contains("[control barchartap.数量] setData(2, 1)"));
        assertTrue(out.contains("[control rate_piechartap.税率] setData(ItemValue{name=13.0%, value=2})"));
        assertTrue(out.contains("[control barchartap2.已抵扣] setData(10000.00)"));
        // a type with undeducted tax only gets its own bar, not the first type's
        assertTrue(out.contains("[control barchartap2.未抵扣] setData(800.00, 0)"));
    }

    @Test
    public void dataBoardRefiltersAndRefusesEmptyOrg() {
        String out = once("collector-data-board");
        // by create time only the org's 5 invoices count, not the other org's
        assertTrue(out.contains("total_inv_count=5, total_attach_count=0"));
        assertTrue(out.contains("showTipNotification 组织不能为空"));
        // the org picker lists only the orgs the user holds permission for
        assertTrue(out.contains("[f7] org filters=[] list filters=[id in [100]]"));
    }

    @Test
    public void licensedScreensStopAtLicenceCheck() throws IOException {
        // Both screens must stop at the licence message, and nothing may be written to the store.
        for (String name : new String[] { "collector-data-board", "collector-oversea-upload" }) {
            String out = openWithLicenceCheck(name);
            assertTrue(out.contains("[view] open cancelled: 当前产品未获得发票云收票许可"));
            assertTrue(out.contains("store changes: 0"));
        }
    }

    // 1.2 invoice edit dialog

    @Test
    public void editOpensStoredInvoiceBySerial() {
        String out = once("collector-edit");
        // Opening by serial shows the amount field and the snapshot preview for the stored
        // invoice.
        assertTrue(out.contains("setVisible true [invoiceamount_4]"));
        assertTrue(out.contains("preview.do?path=snap%2FS-EDIT.jpg"));
        assertTrue(out.contains("setVisible true [show_saleslist]"));
    }

    @Test
    public void editShowsAttachmentsTab() {
        // The attachments tab passes the invoice's attachments to rim_view_attach as JSON.
        assertTrue(once("collector-edit").contains("showForm FormShowParameter formId=rim_view_attach params={\"attachArray\":[{\"attachType\":\"1\",\"fileExtension\":\"pdf\",\"attachUrl\":\"attach/contract.pdf\",\"attachName\":\"合同.pdf\",\"attachId\":7001}]}"));
    }

    @Test
    public void editTypeChangeSwapsFields() {
        String out = once("collector-edit-toll");
        // Switching to the toll type 130 hides one field set and shows another.
        assertTrue(out.contains("setVisible false [exit_17]"));
        assertTrue(out.contains("setVisible true [invoiceno_11]"));
        assertTrue(out.contains("invoice_type_combo=130"));
    }

    @Test
    public void editSubmitChecksSavesAndReturns() {
        String out = once("collector-edit");
        // The check call comes before the update, and check_status is then set to 1.
        assertTrue(out.contains("POST /m3/check/invoice -> 200"));
        assertTrue(out.contains("updated rim_invoice {id=5001, serial_no=S-EDIT, invoice_type=104, invoice_code=4400211130, invoice_no=00112233, invoice_date=2024-03-20 00:00:00, invoice_amount=2000.00"));
        assertTrue(out.contains("check_status=1"));
        // The changed amount is written to the modify history with its old and new values.
        assertTrue(out.contains("saved rim_invoice_modify_his {serial_no=S-EDIT, field_key=invoiceAmount, old_value=2100.00, new_value=2000.00"));
        assertTrue(out.contains("ext_info={\"sys_mulclass\":\"9002\"}"));
        // The parent receives the old serial number so it can replace the row it shows.
        assertTrue(out.contains("returnDataToParent {\"oldSerialNo\":\"S-EDIT\""));
    }

    @Test
    public void editSubmitRefusesTollWithoutCodeOrExit() {
        String out = once("collector-edit-toll");
        // The refusal for a toll invoice with neither code nor exit must come before the later
        // save that has an exit.
        assertTrue(out.indexOf("过路过桥费发票代码、出口不能同时为空") < out.indexOf("saved rim_inv_road_bridge"));
        assertTrue(out.contains("saved rim_inv_road_bridge {serial_no="));
        assertTrue(out.contains("exit=北京东收费站"));
    }

    @Test
    public void editTogglesSalesListAndImage() {
        String out = once("collector-edit");
        // One click must hide the invoice panel and then show the sales list and image, in that
        // order.
        assertTrue(out.contains("[event] {\"click\":\"show_saleslist\"}\n[view] setVisible false [invoice_flex_show]\n[view] setVisible true [saleslist_flex, show_image]"));
    }

    @Test
    public void editShowsOriginalAndSnapshotFiles() {
        String out = once("collector-edit");
        assertTrue(out.contains("\"displayFlag\":\"showOther\""));
        assertTrue(out.contains("preview.do?path=invoice%2FS-EDIT.pdf"));
    }

    @Test
    public void editGeneratesLedgerImage() {
        String out = once("collector-edit-image");
        // The generated image is saved as a file row under the tenant's path, and its preview URL
        // carries that path URL-encoded.
        assertTrue(out.contains("saved rim_invoice_file {serial_no=S-ELE, tenant_no=t1, invoice_type=110"));
        assertTrue(out.contains("pdf_url=/t1/account/rim/invoice/"));
        assertTrue(out.contains("preview.do?path=%2Ft1%2Faccount%2Frim%2Fsnap%2F"));
    }

    @Test
    public void editOpensLineDetail() {
        String out = once("collector-edit");
        assertTrue(out.contains("formId=rim_invoice_query_detail params={\"serialNoMapStr\":"));
        // The serial map is passed as a JSON string, so its inner quotes appear escaped.
        assertTrue(out.contains("104\\\":[\\\"S-EDIT\\\"]}"));
    }

    @Test
    public void editDownloadsInvoiceFile() {
        assertTrue(once("collector-edit").contains("[view] openUrl tempfile/"));
    }

    @Test
    public void editReplacesTagsKeepingSystemTags() {
        String out = once("collector-edit");
        // Tags are chosen through the class_invoice callback; the system tag 9001 stays at seq 1
        // beside the new tags.
        assertTrue(out.contains("callback=class_invoice"));
        assertTrue(out.contains("mul_class=[{seq=1, fbasedataid_id=9001, id="));
        assertTrue(out.contains("showSuccessNotification 操作成功"));
        assertTrue(out.contains("invoice_class=差旅,大额专票,研发"));
    }

    // 1.3 manual entry

    @Test
    public void enterLaysOutFieldsByCodeAndNumber() {
        String out = once("collector-enter-check");
        // Entering both code and number lays out the amount field next.
        assertTrue(out.contains("[event] {\"set\":{\"invoicecode\":\"4400211130\",\"invoiceno\":\"00112233\"}}\n[view] setVisible true [invoiceamount]"));
    }

    @Test
    public void enterChecksSavesAndReturns() {
        String out = once("collector-enter-check");
        // A mismatched check is reported with the differing field and nothing is saved for it.
        assertTrue(out.contains("showTipNotification 查验失败：发票信息不一致：金额。"));
        assertTrue(out.contains("saved rim_inv_ordinary {serial_no="));
        assertTrue(out.contains("saved rim_inv_special {serial_no="));
        assertTrue(out.contains("\"invoiceIds\":[100004],\"repeat\":false"));
        // the same invoice again updates the stored one and is marked repeated
        assertTrue(out.contains("updated rim_inv_special"));
        // Entering the same invoice again updates the stored row and marks the return as repeated.
        assertTrue(out.contains("\"repeat\":true"));
    }

    @Test
    public void enterLeqiChannelChecksOnlyOwnInvoices() {
        String out = once("collector-enter-leqi");
        assertTrue(out.contains("setVisible true [invoice_type]"));
        assertTrue(out.contains("setVisible true [digital_sign]"));
        // The leqi check is refused for an invoice the company did not receive, right after the
        // request returns.
        assertTrue(out.contains("POST /m3/check/leqi -> 200\n[view] showTipNotification 查验失败：不是本企业取得的发票，乐企渠道不能查验。"));
        assertTrue(out.contains("saved rim_inv_special {serial_no="));
        assertTrue(out.contains("buyer_tax_no=91440300MA5LEQI03X"));
    }

    @Test
    public void enterCancelCloses() {
        // Cancel only closes the view.
        assertTrue(once("collector-enter-check").contains("[event] {\"click\":\"cancelbutton\"}\n[view] close"));
    }

    // 1.4 overseas collection list

    @Test
    public void overseaListOpensMailConfigAndTasks() {
        String out = once("collector-oversea-list");
        // The mail config list is opened with is_oversea=1 and two numbers excluded.
        assertTrue(out.contains("params={\"is_oversea\":\"1\"} billFormId=rim_supplier_mail filter=[number not in [\"SPYXSZ0000_S\",\"SPYXSZ000125\"]]"));
        assertTrue(out.contains("billFormId=rim_mail_batch"));
    }

    @Test
    public void overseaListStartsMailPullOrTipsWithoutMailbox() throws IOException {
        String out = once("collector-oversea-list");
        assertTrue(out.contains("showSuccessNotification 邮箱取票任务执行中"));
        assertTrue(out.contains("task_type=2, mail_type=1, org=100, mailbox_num=2, mail_num=1, fail_num=1"));
        assertTrue(out.contains("invoice_no=INV-2024-0042"));
        // Without the scenario's data there is no mailbox, so start fails with a tip.
        String none = variant("collector-oversea-list", sc -> sc.remove("data"));
        assertTrue(none.contains("showTipNotification 启动失败，未配置取票邮箱，请检查"));
    }

    // 1.5 overseas upload

    @Test
    public void overseaUploadRecognisesAndSaves() {
        String out = once("collector-oversea-upload");
        // An upload saves a collect record and the recognised invoice; an unsupported type and a
        // second invoice in one file are refused.
        assertTrue(out.contains("saved rim_oversea_collect {file_name=collector-oversea.xml"));
        assertTrue(out.contains("saved rim_inv_oversea {serial_no="));
        assertTrue(out.contains("invoice_no=INV-2024-0042"));
        assertTrue(out.contains("resource=8"));
        assertTrue(out.contains("status=3, create_time="));
        assertTrue(out.contains("showErrorNotification 处理失败：不支持的文件类型：txt"));
        assertTrue(out.contains("KDBizException: 一次最多只能上传一份发票，请分批上传"));
    }

    // 1.7 import results

    @Test
    public void importResultsListedForCurrentUser() {
        String out = once("collector-import-result");
        // Only the current user's import results are listed.
        assertTrue(out.contains("import_result_list=[{seq=1, excel_name=发票导入2.xlsx"));
        assertFalse(out.contains("别人的导入"));
    }

    @Test
    public void importResultDownloadByStatus() {
        String out = once("collector-import-result");
        // Download depends on the row's status: a file, no data, or not yet parsed.
        assertTrue(out.contains("[view] openUrl tempfile/r1.xlsx"));
        assertTrue(out.contains("当前无可下载数据。"));
        assertTrue(out.contains("解析完成的文件才可下载。"));
    }

    @Test
    public void importResultRowsDeleted() {
        String out = once("collector-import-result");
        // Deleting needs a selection, and the deleted row disappears from the list.
        assertTrue(out.contains("请选择需要删除的数据!"));
        assertFalse(out.contains("excel_name=发票导入1.xlsx"));
        assertTrue(out.contains("功能开发中"));
    }

    // 1.8 recognition retry

    @Test
    public void retryListsFailuresWithSignatureDetails() {
        // Signature failures list the tax number and ClientID from the request.
        assertTrue(once("collector-retry").contains("fail_description=签名认证不通过。请求的税号为“91110108MA01ABCD2X”，ClientID为“org100”"));
    }

    @Test
    public void retryPreviewRefusesExcel() {
        String out = once("collector-retry");
        // Excel files are refused for preview, while a PDF opens in the preview form.
        assertTrue(out.contains("excel文件不支持预览"));
        assertTrue(out.contains("formId=rim_inv_file_preview caption=文件预览 params={\"fileUrl\":\"upload/1/invoice.pdf\"}"));
    }

    @Test
    public void retryRecognisesPdfExcelAndVoucher() {
        String out = once("collector-retry");
        // Retry needs one selected row; PDF and Excel files are recognised and saved, and a photo
        // without an invoice stays in the retry list.
        assertTrue(out.contains("请选择一条数据!"));
        assertTrue(out.contains("saved rim_inv_ordinary"));
        assertTrue(out.contains("invoice_no=24442000000012345678"));
        assertTrue(out.contains("invoice_no=24112000000098765432, total_tax_amount=65.00, invoice_type=110, org=100,"));
        assertTrue(out.contains("showErrorNotification 文件中未识别到发票"));
        assertTrue(out.contains("retry_list=[{seq=3, file_url=upload/3/collector-photo.jpg"));
    }

    @Test
    public void retryGoesToRemoteTenantWhenSplit() {
        String out = once("collector-retry-remote");
        // With the tenant split, recognition runs remotely: success is shown, the failed row
        // stays, and nothing is stored locally.
        assertTrue(out.contains("POST /kapi/app/rim/RecognitionCheckService/recognitionCheckInvoice -> 200\n[view] showSuccessNotification 识别成功。"));
        assertTrue(out.contains("retry_list=[{seq=2, file_url=upload/2/photo.jpg, file_name=photo.jpg, fail_description=文件中未识别到发票}]"));
        assertTrue(out.contains("store changes: 0"));
    }

    @Test
    public void retryReturnsSuccessesOnClose() {
        String out = once("collector-retry");
        // Only the text from the return onward is searched; if the return is missing, indexOf
        // gives -1 and substring throws, failing the test.
        String back = out.substring(out.indexOf("returnDataToParent {\"successData\""));
        assertTrue(back.contains("12345678") && back.contains("00112233") && back.contains("24112000000098765432"));
    }

    // 1.11 overseas manual entry

    @Test
    public void overseaEnterSwitchesInvoiceAndReceipt() {
        String out = once("collector-oversea-enter");
        // Choosing type 132 hides the invoice number and shows the seller tax number.
        assertTrue(out.contains("[event] {\"set\":{\"invoicetype_1\":\"132\"}}\n[view] setVisible false [invoiceno]"));
        assertTrue(out.contains("setVisible true [saler_taxno1]"));
    }

    @Test
    public void overseaEnterSavesInvoiceOrReturnsUsedOne() {
        String out = once("collector-oversea-enter");
        assertTrue(out.contains("invoice_no=INV-7001"));
        // An invoice already in use is returned with overseaDBFlag 1 and logged as recollected
        // instead of being saved again.
        assertTrue(out.contains("returnDataToParent {\"overseaDBFlag\":\"1\",\"invoice\":{\"salerName\":\"Old Supplier Ltd\",\"serialNo\":\"S-USED\""));
        assertTrue(out.contains("saved rim_invoice_log {serial_no=S-USED, log_type=recollect"));
    }

    @Test
    public void overseaEnterSavesReceipt() {
        String out = once("collector-oversea-enter");
        // A receipt is saved and returned with invoice type 132.
        assertTrue(out.contains("invoice_no=RC-01"));
        assertTrue(out.contains("invoice_type=132"));
        assertTrue(out.contains("\"invoiceType\":132"));
    }

    // 1.12 person tickets

    @Test
    public void personTicketsShowCheckResults() {
        String out = once("collector-person-ticket");
        // Ticket types are shown as text, and a failed check names the missing fields.
        assertTrue(out.contains("invoicetype=火车票"));
        assertTrue(out.contains("check_status=失败, checkdesc=发票必要字段缺失，请编辑补全"));
    }

    @Test
    public void personTicketEditedRowRewritten() {
        String out = once("collector-person-ticket");
        // The edit form gets the row's check result and row number 2, and its callback rewrites
        // that row with the corrected values.
        assertTrue(out.contains("params={\"invoice\":\"{\\\"errcode\\\":\\\"0009\\\""));
        assertTrue(out.contains("\"row\":2} callback=editCallback"));
        assertTrue(out.contains("invoiceno=24117000000011112222, invoicedate=2024-05-02 00:00:00, invoiceamount=1280.00, checkcode=null, check_status=成功"));
    }
}
