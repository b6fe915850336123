/*
 * Runs the intake console scenarios and checks their captured output: has is given the output and
 * the texts it must show, and extra assertions count occurrences or require texts to be absent.
 * The bill tests each run console-bill again and check only their own part of its output, and two
 * tests share console-misc the same way. Store lines such as saved, updated and deleted with the
 * field map show the writes each command made.
 */
package kd.imc.rim.console;

import static kd.imc.rim.Scenarios.has;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.rim.Scenarios;

/**
 * The intake test console (FpzsTestPlugin): each operate command run once from the console form.
 */
public class ConsoleTest {

    @Test
    public void messageServicesQueryAndDispatch() {
        String out = Scenarios.run("console-services");
        // Relating BX1 saves an expense relation, while BX2, whose invoice S9 is not found, is
        // returned in the fail list with its description. The reimbursement status 99 is refused
        // for C1.
        has(out, "saved rim_expense_relation {expense_id=BX1, expense_num=BXD-001, expense_type=null, serial_no=S1, expense_amount=100, resource=2",
                "\"fail\":[{\"bxdKey\":\"BX2\",\"description\":\"发票不存在：S9\"}],\"success\":[\"BX1\"]",
                "updated rim_inv_special {id=11, serial_no=C1}", "updated rim_invoice_file {id=21, serial_no=C1",
                "serial_no=C1, expense_amount=100", "\"fail\":[{\"description\":\"发票不存在\",\"invoiceNo\":\"99999999\"}],\"success\":[\"C1\"]",
                "remark=checked, deduction_flag=1}", "\"description\":\"报销状态99不正确\",\"serialNo\":\"C1\"",
                "updated rim_invoice {id=3, serial_no=S3", "expense_status=1, expense_num=null}",
                "showMessage [{\"serial_no\":\"C1\",\"expense_status\":\"60\",\"expense_num\":\"BXD-001\"},{\"serial_no\":\"S2\"",
                "invokeBizService imc.rim.FpzsService.query([\"C1\",\"S2\"])", "\"billId\":\"BX1\",\"entryId\":\"\",\"useAmount\":226",
                "{\"errorCode\":\"1200\",\"message\":\"参数不能为空\",\"success\":false}", "{\"errorCode\":\"1201\",\"message\":\"参数错误\"",
                "invokeBizService imc.rim.FpzsAwsService.getConfig");
        // Splitting with limit -1 gives one more piece than there are matches, so a length of 3
        // means the empty-parameter error appears exactly twice.
        assertTrue(out.split("参数不能为空", -1).length == 3);
    }

    @Test
    public void cacheCommands() {
        String out = Scenarios.run("console-cache");
        // The tax-number cache is shown before and after the add, first with one number and then
        // with both numbers.
        has(out, "showMessage {\"91440300OLD0000001\":\"1\"}", "showMessage {\"91440300MA5AAAA01X\":\"1\"}",
                "saved invsm_param_configuration {config_type=rim_gd_taxno, config_key=91440300MA5BBBB02X",
                "showMessage {\"91440300MA5AAAA01X\":\"1\",\"91440300MA5BBBB02X\":\"1\"}", "showErrorNotification 参数错误",
                "invokeBizService imc.rim.InputService.queryInvoice");
        // A length of 3 means the hello console message is shown exactly twice.
        assertTrue(out.split("showMessage hello console", -1).length == 3);
        // The whole cache run reports a single store change.
        assertTrue(out.contains("store changes: 1"));
    }

    @Test
    public void downloadRecordCommands() {
        String out = Scenarios.run("console-download");
        // The empty batch number error must be followed directly by the next event line, so that
        // command writes nothing after refusing. Download log 82 gets total_num 12 and apply_step
        // 2, while the other commands are refused for a missing batch or time and a missing sync
        // status.
        has(out, "showErrorNotification 批次号不能为空\n[event]", "updated rim_down_log {id=82", "total_num=12, apply_date=2026-12-01 00:00:00, apply_step=2}",
                "“批次号”和“时间”不能同时为空。", "同步状态不能为空。", "POST /tax/down/apply", "taskno=B91440300MA5ETAX01X-1",
                "updated rim_down_input {id=92, serial_no=S2, sync_status=2, handle_num=0", "updated rim_down_init {id=72, number=N2, begin=2026-01-01 00:00:00, end=null",
                "saved rim_invoice_file_aws {serial_no=S2, status=0, attachment_name=pdf, down_type=gen",
                "updated rim_invoice {id=1, serial_no=S1, is_download_taxfile=1, expense_status=30}",
                "updated rim_invoice {id=1, serial_no=S1, is_download_taxfile=1, expense_status=1, expense_num=null}",
                "updated rim_invoice {id=2, serial_no=S2, is_download_taxfile=0, expense_status=60, expense_num=BXD-001}");
        // Records 83 and 93 must stay untouched while 82 and 92 are updated.
        assertTrue(!out.contains("updated rim_down_log {id=83") && !out.contains("updated rim_down_input {id=93"));
        // S2 is updated but never with the tax-file flag set to 1.
        assertTrue(!out.contains("id=2, serial_no=S2, is_download_taxfile=1"));
    }

    @Test
    public void taskUpgradeSealAndViewCommands() {
        String out = Scenarios.run("console-tasks");
        // A check result is deleted, S1 gets the company seal, and the view form receives the
        // relevance ids, attachments and serial list before the card data is passed as escaped
        // JSON text.
        has(out, "deleted rim_check_result #31", "updated rim_invoice {id=1, serial_no=S1, company_seal=1}",
                "\"relevanceExpenseId\":[\"E1\",\"E2\"]", "\"attachList\":[\"A1\"],\"serialList\":[\"S1\",\"S2\"]} callback=rim_view_invoice",
                "formId=rim_view_invoice params={\"editAllow\":false,\"serialNo\":\"S1\"}",
                "\"backdata\":\"{\\\"cardAry\\\":[{\\\"encrypt_code\\\":\\\"e1\\\",\\\"card_id\\\":\\\"c1\\\"},{",
                "\"cardData\":\"[{\\\"encrypt_code\\\":\\\"e3\\\"", "MsgException: 错误");
        // A length of 2 means the update-success notification appears exactly once.
        assertTrue(out.split("showSuccessNotification 更新成功。", -1).length == 2);
        // S2 never gets the company seal, and the run ends with two store changes.
        assertTrue(!out.contains("id=2, serial_no=S2, company_seal=1") && out.contains("store changes: 2"));
    }

    // J73-J78: the bill buttons, on console-bill

    @Test
    public void importOpensAssistantAsRimUser() {
        String out = Scenarios.run("console-bill");
        // Importing saves a third-party rim_user for U100, then opens rim_fpzs_main with the bill
        // type, buyer, seller, delete flag 2 and org 100.
        has(out, "saved rim_user {openid=", "extend_user_id=U100, resource=发票助手4, user_type=third",
                "formId=rim_fpzs_main params={\"resource\":\"发票助手4\",\"companyInfo\":[{\"name\":\"Buyer Co\",\"taxNo\":\"91440300MA5AAAA01X\"}]",
                "\"billType\":\"er_dailyreimbursebill\"", "\"salerInfo\":[{\"name\":\"Seller Co\"", "\"delete\":\"2\",\"orgId\":100");
    }

    @Test
    public void assistantResultFillsInvoiceRows() {
        String out = Scenarios.run("console-bill");
        // The assistant's result fills two entry rows, S1 at 100 and S2 at 226, numbered from seq
        // 1.
        has(out, "showMessage {\"invoiceData\":[{\"serialNo\":\"S1\"", "[end] model {entryentity=[{seq=1, serial_no=S1, invoice_code=044031900111, "
                + "invoice_no=00000001, use_amount=100}, {seq=2, serial_no=S2, invoice_code=044031900111, invoice_no=00000002, use_amount=226}]");
    }

    @Test
    public void editOpensFirstCompanyTaxNoAsSerial() {
        // The edit form receives the tax number of the first company as its serialNo parameter,
        // with editing allowed.
        has(Scenarios.run("console-bill"), "formId=rim_inv_collect_edit caption=发票编辑 params={\"editAllow\":true,\"resource\":\"发票助手4\","
                + "\"serialNo\":\"91440300MA5AAAA01X\"} callback=rim_inv_collect_edit");
    }

    @Test
    public void viewAndSerialLinkOpenInvoiceView() {
        String out = Scenarios.run("console-bill");
        // The view button passes both serial numbers with the attachment, while the serial link
        // passes only S2 together with the seller info.
        has(out, "\"attachList\":[\"A1\"],\"serialList\":[\"S1\",\"S2\"]} callback=rim_view_invoice",
                "\"salerInfo\":[{\"name\":\"Seller Co\",\"taxNo\":\"91440300MA5SSSS01X\"}],\"serialList\":[\"S2\"]} callback=rim_view_invoice");
    }

    @Test
    public void saveAndSubmitLinkBillInvoicesAndCover() {
        String out = Scenarios.run("console-bill");
        // Saving without a bill id and submitting without a bill id are both refused. A valid save
        // writes the relation for S1 and a cover CV1 for BX100, and the bill status becomes 30.
        has(out, "showErrorNotification “报销单Id”不能为空。", "\"invoiceData\":[{\"deductionFlag\":\"1\",\"status\":\"1\"},{\"deductionFlag\":\"1\",\"status\":\"1\"}]",
                "showErrorNotification 单据ID不能为空", "saved rim_expense_relation {expense_id=BX100, expense_num=BXD-100, serial_no=S1, entry_id=null, "
                + "resource=发票助手4, expense_amount=100, deduction_flag=1", "saved rim_cover {expense_id=BX100, cover_no=CV1, cover_type=1",
                "bill_type=er_dailyreimbursebill, status=30, resource=发票助手4, orgid=100");
        // A length of 4 means the save-success notification appears three times.
        assertTrue(out.split("showSuccessNotification 保存成功", -1).length == 4);
    }

    @Test
    public void queryDeleteAndVoucherReachFpzsService() {
        String out = Scenarios.run("console-bill");
        // The query returns S2 linked to BX100 with status 30, the voucher relation is saved with
        // bill_type 2, the expense is deleted and its invoices reset to status 1, and the count
        // query answers 2.
        has(out, "\"serialNo\":\"S2\",\"invoiceCode\":\"044031900111\",\"invoiceNo\":\"00000002\",\"totalAmount\":226,\"expenseStatus\":\"30\","
                + "\"expenseNum\":\"BXD-100\",\"billId\":\"BX100\"", "vouch_no=billNo2122, account_date=2021-02-03 00:00:00",
                "saved rim_vouch_relation {vouchid=billId21221, vouch_no=billNo2122, billid=783cd4339dce417eaed769f0ede610af0, bill_type=2",
                "deleted rim_expense #", "expense_status=1, expense_num=null}", "showMessage {\"errcode\":\"0000\",\"data\":{\"invoiceCount\":2}");
        // The console-misc run reports both ids as invoices that were not found, joined by a
        // comma.
        has(Scenarios.run("console-misc"), "showSuccessNotification 发票不存在：0cfc56dcca9642e5b6bfa9166c3b734b0,783cd4339dce417eaed769f0ede610af0");
    }

    // J79-J80: console-misc

    @Test
    public void socketAttachDeleteInvoiceCloudAndBds() {
        String out = Scenarios.run("console-misc");
        // The socket send, the attach-delete form, the invoice-cloud token call and the
        // BillService call on the bds side must all appear in one run.
        has(out, "[message] send(91440300MA5AAAA01X, hello socket)", "formId=rim_fpzs_attach_delete params={\"entityId\":\"fpzsTest\",\"queryDb\":true",
                "POST /base/oauth/token -> 200", "statusCode[200]statusCode[{\"errcode\":\"0000\"", "\"access_token\":",
                "invokeBizService imc.bds.BillService.receiveBill({\"billNo\":\"BXD-200\",\"entityId\":\"fpzsTest\",\"billId\":\"BX200\"})");
        // another app's service is the platform's business: the console goes on
        assertFalse(out.contains("[exception]"));
    }

    @Test
    public void uploadedFilesAreAnalysed() {
        String out = Scenarios.run("console-misc");
        // The signed pdf is reported as original with an invoice list, while the ofd is reported
        // as not original with a single invoice object.
        has(out, "\"isOriginal\":true,\"file\":\"upload/1/invoice-signed.pdf\"", "\"invoice\":[{\"invoiceCode\":\"011002100111\"",
                "\"isOriginal\":false,\"file\":\"upload/3/invoice.ofd\"", "\"invoice\":{\"invoiceCode\":\"011002100111\"");
    }
}
