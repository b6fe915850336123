/*
 * Each test runs one named scenario through Scenarios.run and checks the returned text log. The
 * log records UI calls, opened forms with their parameters, saves, deletes and HTTP calls.
 * Assertions mostly look for fragments with contains, and a few check the order of two events by
 * comparing indexOf positions.
 */
package kd.imc.rim.fpzs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.rim.Scenarios;

/**
 * The jobs of the invoice-assistant (fpzs), H5, mobile and AI screens, each run through the host runner.
 */
public class FpzsIntakeTest {

    @Test
    public void mainPageCollectsReturnedInvoicesAndHandsThemBack() {
        String out = Scenarios.run("fpzs-main");
        // The tip must come before the collect form opens, so an empty selection is refused before
        // anything is collected.
        assertTrue(out.indexOf("showTipNotification 请先采集发票或附件。") < out.indexOf("formId=rim_inv_collect_enter"));
        assertTrue(out.contains("formId=rim_fpzs_company_invoice caption=供应商票夹"));
        // The supplier folder receives its filters as JSON, including the seller name list and
        // orgId 100.
        assertTrue(out.contains("\"salerName\":[\"Shenzhen Example Trading Co\"],\"listType\":\"operate_supplier_invoice\",\"orgId\":100"));
        assertTrue(out.contains("setText(已选发票2张，附件0个)"));
        // The start and end of the returned payload are checked separately; the middle varies with
        // the other invoice fields.
        assertTrue(out.contains("returnDataToParent {\"invoiceData\":[{\"availableAmount\":113.0,\"invoiceType\":104,\"invoiceNo\":\"00012345\""));
        assertTrue(out.contains("\"serialNo\":\"S102\"}],\"attachData\":[]}"));
    }

    @Test
    public void mainPageOperationsOpenTheirFormsAndStoreUploadedAttachments() {
        String out = Scenarios.run("fpzs-main-operations");
        // Each form id is also the assertion message, so a failure names the form that did not
        // open.
        for (String form : new String[]{"rim_fpzs_upload", "rim_fpzs_qrcode", "rim_inv_oversea_enter", "rim_fpzs_scanner", "rim_san_gun",
            "rim_fpzs_attach_list", "rim_attach_upload"}) {
            assertTrue(form, out.contains("formId=" + form));
        }
        assertTrue(out.contains("\"oversea\":\"1\"} callback=pc_oversea_file_upload"));
        assertTrue(out.contains("\"scanType\":\"attach\"} callback=operate_attach_scanner"));
        // The saved row is checked in two parts because its serial_no is random.
        assertTrue(out.contains("saved rim_attach {serial_no=") && out.contains("attach_name=photo.png"));
        assertTrue(out.contains("showTipNotification lost.pdf文件上传失败，请重试。"));
        // Three ids in total, matching the counter below: 900 was already on the page and the
        // other two are newly saved attachments.
        assertTrue(out.contains("\"attachIds\":\"[900,100001,100002]\""));
        assertTrue(out.contains("setText(已选发票2张，附件3个)"));
        // a page opened with only an event code stores attachments for the user and org of the bill data behind it
        assertTrue(Scenarios.run("fpzs-main-event-code").contains("org=200, creater=7, rim_user=66"));
    }

    @Test
    public void invoiceFolderFiltersReturnsFormatsAndRemovesOwnRelation() {
        String out = Scenarios.run("fpzs-invoice-list");
        // The quotes are escaped twice because the filter JSON is itself held inside a string
        // value; it filters expense_status equal to 1.
        assertTrue(out.contains("\\\"p\\\":\\\"expense_status\\\",\\\"cp\\\":\\\"=\\\",\\\"v\\\":\\\"1\\\""));
        assertTrue(out.contains("showTipNotification 请选择至少一条数据再执行导入操作"));
        assertTrue(out.contains("returnDataToParent {\"invoiceIds\":[101,102],\"isPerson\":\"1\"}"));
        assertTrue(out.contains("[list] formatValue 98,765"));
        assertTrue(out.contains("formId=rim_inv_collect_edit caption=发票详情 params={\"serialNo\":\"S102\"}"));
        assertTrue(out.contains("找不到id为999的发票信息"));
        // Emptying collect_user_entry on invoice 102 is how the folder removes the user's own
        // relation.
        assertTrue(out.contains("updated rim_invoice {id=102") && out.contains("collect_user_entry=[]}"));
        assertTrue(out.contains("KDBizException: 结束日期不能早于开始时间，请重新选择"));
    }

    @Test
    public void localTenantFolderListsUnusedSupplierInvoices() {
        String out = Scenarios.run("fpzs-tenant-list-local");
        assertTrue(out.contains("entryentity=[{seq=1, id=101, invoice_info=, saler_name=Alpha Co"));
        // Only the unused invoice is listed, so the other seller must not appear anywhere in the
        // log.
        assertFalse(out.contains("Beta Co"));
        assertTrue(out.contains("returnDataToParent {\"invoiceIds\":[101]}"));
        assertTrue(out.contains("showTipNotification 企业票夹列表不支持删除发票"));
    }

    @Test
    public void remoteTenantFolderQueriesDeletesAndOpensThere() {
        String out = Scenarios.run("fpzs-tenant-list-remote");
        // With nothing selected the tip must come before the remote delete call is logged.
        assertTrue(out.indexOf("showTipNotification 请先选择发票") < out.indexOf("/deleteRelation -> 200"));
        assertTrue(out.contains("\"serialNo\":\"R501\"} callback=rim_inv_collect_edit"));
        assertTrue(out.contains("entryentity=[], search_text=Gamma"));
    }

    @Test
    public void attachmentsListedDeletedAddedAndBillNotified() {
        String out = Scenarios.run("fpzs-attach-delete");
        // The count is 3, and an attachment already removed on the bill is not listed.
        assertTrue(out.contains("setText(共3张)") && !out.contains("removed-on-bill.pdf"));
        assertTrue(out.contains("showTipNotification 请先选择要删除的附件。"));
        assertTrue(out.contains("saved rim_attach_relation {relation_type=1, attach_id=100003, expense_id=B-1001"));
        assertTrue(out.contains("deleted rim_attach_relation #301"));
        assertTrue(out.contains("[parent view] updateView attach_count"));
        assertTrue(out.contains("POST /image/notify -> 200"));
        assertTrue(out.contains("returnDataToParent {\"optType\":\"submit\"}"));
    }

    @Test
    public void coverSnapshotMadeOnceAndOriginalPreviewed() {
        String out = Scenarios.run("fpzs-h5-cover");
        assertTrue(out.contains("updated rim_cover {id=1") && out.contains("snapshot_url=/t1/a1/rim/snap/"));
        assertTrue(out.contains("\"fileType\":\"jpg\""));
        // The preview link carries the URL-encoded cover path plus session and CSRF parameters.
        assertTrue(out.contains("preview.do?path=%2Ft1%2Fa1%2Frim%2Fcover%2FFM-0001.pdf&kdsession=") && out.contains("csrfTokenValue="));
        String missing = Scenarios.run("fpzs-h5-cover-missing");
        assertTrue(missing.contains("showErrorNotification 封面信息不存在。") && missing.contains("showTipNotification 文件不存在"));
    }

    @Test
    public void mobileHandworkAddsToTheIndexPageSelection() {
        String out = Scenarios.run("fpzs-mobile-handwork");
        assertTrue(out.contains("formId=rim_mobile_manually_add params={\"indexPageId\":\"index-1\""));
        // Invoices added by hand are merged into the index page totals: 3 invoices, 50.0 in amount
        // and 3 attachments.
        assertTrue(out.contains("\"invoiceCount\":3,\"invoiceAmount\":50.0,\"attachCount\":3"));
    }

    @Test
    public void mobileScanFetchesTaxFilesAndRefusesOtherCodes() {
        String out = Scenarios.run("fpzs-mobile-scan");
        assertTrue(out.contains("executeClientCommand callYZJApi {\"method\":\"scanQRCode\""));
        assertTrue(out.contains("showErrorNotification 扫码结果为空"));
        assertTrue(out.contains("\"fileArray\":[{\"name\":\"new.pdf\"") && out.contains("\"name\":\"second.ofd\""));
        assertTrue(out.contains("showTipNotification 未提取到税局文件"));
        // a blockchain invoice link goes to the blockchain check, not to the tax-file download
        assertTrue(out.contains("showErrorNotification AwsConfig为空") && out.split("未提取到税局文件", -1).length == 2);
        assertTrue(out.contains("showErrorNotification 非增值税发票不支持扫码。"));
        assertTrue(out.contains("resource=移动端扫码采集") && out.contains("formId=rim_mobile_check_info"));
        assertTrue(out.contains("showErrorNotification 查无此票"));
        assertTrue(out.contains("\"invoiceCount\":3,\"invoiceAmount\":189.5,\"attachCount\":1"));
    }

    @Test
    public void aiWidgetFedFromTheCloudUnlessSwitchedOff() {
        String out = Scenarios.run("fpzs-ai-service");
        assertTrue(out.contains("POST /m18/ai/customer/sendInfo -> 200"));
        assertTrue(out.contains("\"companyName\":\"Shenzhen HQ Co\"") && out.contains("\"customerName\":\"Li Lei\""));
        // With the switch off the widget is never given data.
        assertFalse(Scenarios.run("fpzs-ai-service-off").contains("setData"));
    }

    @Test
    public void scanGunChecksSavesAndReturnsEachInvoiceOnce() {
        String out = Scenarios.run("fpzs-scan-gun");
        assertTrue(out.contains("showTipNotification 二维码数据格式有误。"));
        assertTrue(out.contains("saved rim_inv_ordinary") && out.contains("saved rim_inv_special"));
        assertTrue(out.contains("setText(扫码成功份数2。)"));
        // Scanning the same code a second time is refused with a tip instead of saving the invoice
        // again.
        assertTrue(out.contains("showTipNotification 重复扫描"));
        assertTrue(out.contains("showTipNotification 查验失败：查无此票。"));
        // Only the two invoices that passed the check are returned, each once.
        assertTrue(out.contains("returnDataToParent {\"invoiceIds\":[100003,100007]"));
    }

    @Test
    public void scanGunReturnsExpenseNumber() {
        String out = Scenarios.run("fpzs-scan-gun-expense");
        // Both the missing-number case and the empty-number case must be reported before a valid
        // number is returned.
        assertTrue(out.contains("报销单编号不存在，请检查输入法。"));
        assertTrue(out.contains("二维码中的报销单号不能为空。"));
        assertTrue(out.contains("returnDataToParent {\"expenseNo\":\"BX-2026-07\"}"));
    }
}
