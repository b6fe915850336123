/*
 * Checks the open API and the message services by running each scenario through the host and
 * searching its log for calls, returns, outside server requests and store writes. Most tests read
 * output through Scenarios.once, and several tests read the same scenario (message-m4-bill,
 * message-m4-query), each checking the lines of its own job. withRows instead loads a scenario
 * file, swaps the rows of one entity and runs it with a new HostRunner, for cases that need
 * different stored data. Scenarios.count pins how many times a request or error appears, where a
 * plain contains check would accept extra or missing repeats.
 */
package kd.imc.rim.message;

import static kd.imc.rim.Scenarios.count;
import static kd.imc.rim.Scenarios.once;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.host.Host;
import kd.host.HostRunner;

/**
 * The open API (/base, /m4) and the message services (jobs J1-J17 of the message catalogue), each scenario run once
 * through the host runner.
 */
public class MessageJobsTest {

    /** the scenario with other rows of one entity */
    private static String withRows(String name, String entity, String rows) throws IOException {
        // The path is relative to the working directory, so the tests must run from the project
        // root. Decoding as UTF-8 keeps the Chinese text in the scenario intact.
        JSONObject sc = JSON.parseObject(new String(Files.readAllBytes(new File("src/test/resources/scenarios/" + name + ".json")
                .toPath()), StandardCharsets.UTF_8));
        // Replaces that entity's whole row list under "data" with the parsed array; the other
        // entities stay as in the file.
        sc.getJSONObject("data").put(entity, JSON.parseArray(rows));
        // Host.quiet is a static flag and is never reset here, so it stays set for later runs in
        // the same JVM.
        Host.quiet = true;
        // A fresh run of the edited scenario, separate from any output once returned for the same
        // name.
        return new HostRunner().run(sc);
    }

    // J1, J2 /base/oauth

    @Test
    public void tokenOnlyForSignedActiveClient() {
        // The token scenario covers signature types, an inactive or unknown client and a missing
        // encType.
        String out = once("message-api-token");
        // MD5 by the POST route, HMAC-SHA256 and SHA256 by direct calls: a token each, logged in at the platform
        // (and cl003, whose login the platform refuses)
        assertEquals(4, count(out, "[server] POST /api/login -> 200"));
        // ErrorCode 3001 is the signature failure, the same code the bill cache test expects.
        assertTrue(out.contains("ErrorCode=3001"));
        assertTrue(out.contains("Message=非法授权ID, ErrorCode=1101"));
        assertTrue(out.contains("Message=encType不能为空, ErrorCode=1200"));
        // the token answer carries the platform's code and text; a refused login's data its errcode
        assertTrue(out.contains("[end] return CustomApiResult{Status=true, Message=成功, ErrorCode=0000"));
        assertTrue(out.contains("Data={\"errcode\":\"1200\",\"description\":\"应用登录失败"));
        // /oauth/code issues nothing
        assertTrue(out.contains("[call] BaseAuthOpenApiPlugin.oauthCode(") && out.contains("[return] null"));
    }

    // J4, J5, J6, J8, J10 bills

    @Test
    public void saveBillLinksItsInvoices() {
        // The bill scenario holds the save, cache, delete-entry, update and delete-expense jobs;
        // each test here checks only its own lines.
        String out = once("message-m4-bill");
        assertTrue(out.contains("[api] POST /m4/fpzs/expense/entry/save"));
        // Saving the bill writes one relation per entry, e1 with S001 and e2 with S002.
        assertTrue(out.contains("saved rim_expense_relation {expense_id=BX-1, expense_num=BX202403001, serial_no=S001, entry_id=e1"));
        assertTrue(out.contains("serial_no=S002, entry_id=e2, resource=2, expense_amount=2260"));
        // A save without a bill number is refused with the parameter error code 1200.
        assertTrue(out.contains("Message=单据编号不能为空, ErrorCode=1200"));
    }

    @Test
    public void cacheBillNeedsValidSign() {
        String out = once("message-m4-bill");
        // The cache call is logged with its request first, then the signature failure is expected.
        assertTrue(out.contains("[call] M4FpzsOpenApiPlugin.entryCache(CacheBillRequest{bxdKey=BX-1"));
        assertTrue(out.contains("Message=签名认证不通过, ErrorCode=3001"));
    }

    @Test
    public void delEntryUnlinksOneEntry() {
        String out = once("message-m4-bill");
        // Only one relation row is deleted, which is what unlinks a single entry.
        assertTrue(out.contains("[store] deleted rim_expense_relation #100003"));
        assertTrue(out.contains("Message=branchid不能为空, ErrorCode=1200"));
    }

    @Test
    public void updateBillSetsStatusOrNeedsRelations() {
        String out = once("message-m4-bill");
        // The update writes the bill's status 60 onto invoice S001.
        assertTrue(out.contains("serial_no=S001, invoice_no=12345678, invoice_type=101, total_amount=1116.5, expense_status=60"));
        assertTrue(out.contains("未查到报销单关联关系"));
        // The S001/e1 relation text must appear exactly twice across the whole bill scenario,
        // pinning how many writes carry it.
        assertTrue(out.contains("bill_type=er_dailyreimbursebill, status=60") && count(out, "serial_no=S001, entry_id=e1") == 2);
    }

    @Test
    public void delExpenseReleasesInvoices() {
        String out = once("message-m4-bill");
        assertTrue(out.contains("[store] deleted rim_expense #100001"));
        // After the bill is deleted, S001 is written back with expense_status=1 and a null expense
        // number, which releases it.
        assertTrue(out.contains("serial_no=S001, invoice_no=12345678, invoice_type=101, total_amount=1116.5, expense_status=1, expense_num=null"));
    }

    // J3, J7, J9, J11, J13 queries

    @Test
    public void userKeyIsHandedOut() {
        // The query scenario must return the userKey inside the data object.
        assertTrue(once("message-m4-query").contains("\"data\":{\"userKey\":\"d2b8d55103171654f2079b0cdf2a2a33\"}"));
    }

    @Test
    public void invoiceTypesListedBehindTheGate() {
        // The invoice types list is returned only when the sign is present; without it the request
        // fails with code 1200.
        String out = once("message-m4-query");
        assertTrue(out.contains("{\"invoiceTypeName\":\"电子发票（普通发票）\",\"englishName\":\"Digital Invoice (Ordinary)\",\"zzsFlag\":\"1\",\"invoiceType\":\"26\",\"isElectronicInvoice\":true}"));
        assertTrue(out.contains("Message=sign不能为空, ErrorCode=1200"));
        // /fpzs/web/importedInvoices answers nothing
        assertTrue(out.contains("[call] M4FpzsOpenApiPlugin.importedInvoices({\"bxd_key\":\"BX-1\"})\n[return] null"));
    }

    @Test
    public void statusQueryRefusesInvoicesOfOtherBills() {
        String out = once("message-m4-query");
        // The stored schemes of this scenario make two requests fail with 0424; the edited scheme
        // below leaves one.
        assertEquals(2, count(out, "ErrorCode=0424"));
        // The v1 refusal echoes the request data, including each invoice's status.
        assertTrue(out.contains("data={\"bxd_key\":\"BX-OTHER\",\"invoice\":[{\"fid\":\"S001\",\"status\":\"1\"},{\"fid\":\"S003\",\"status\":\"30\"}]}"));
        // v2: the scheme lets S001 and S002 go on
        assertTrue(out.contains("data=[{\"fid\":[\"S001\",\"S002\"]}], sign=96f6d34516de7b3b87804ed6383c20a2, timestamp=1700000000000})\n[return] CustomApiResult{Status=true"));
        // An empty invoice serial list is a parameter error, not a refusal.
        assertTrue(out.contains("Message=发票流水号不能为空, ErrorCode=1200"));
    }

    @Test
    public void statusQueryV2FollowsTheSchemeOfTheOrgAndBillType() throws IOException {
        // blocking: a disabled scheme of the org and the scheme of all orgs for this bill type; the org's own scheme
        // (which wins) only records a repeat
        String block = "\"base_config\":\"{\\\"repeat_expense\\\":\\\"1\\\"}\"}";
        // Row 30 has status 0 and org 100, row 31 applies to all orgs for er_dailyreimbursebill,
        // and row 32 has status 1 and org 100 with repeat_expense 3 instead of 1.
        String out = withRows("message-m4-query", "rim_verify", "[{\"id\":30,\"status\":\"0\",\"scope\":\"2\",\"org_entry\":[{\"org\":100}],"
                + block + ",{\"id\":31,\"status\":\"1\",\"scope\":\"1\",\"bill_type\":\"er_dailyreimbursebill,\"," + block
                + ",{\"id\":32,\"status\":\"1\",\"scope\":\"2\",\"org_entry\":[{\"org\":100}],"
                + "\"base_config\":\"{\\\"repeat_expense\\\":\\\"3\\\"}\"}]");
        // v1 still refuses S003, v2 (S001, S003) lets it go on
        assertEquals(1, count(out, "ErrorCode=0424"));
        // The v2 return is matched right after its call line, so the success must be the answer to
        // that exact request.
        assertTrue(out.contains("data=[{\"fid\":[\"S001\",\"S003\"]}], sign=96f6d34516de7b3b87804ed6383c20a2, timestamp=1700000000000})\n[return] CustomApiResult{Status=true"));
    }

    @Test
    public void verificateQueryGivesVerifyResults() {
        String out = once("message-m4-query");
        // S001 has error level 0 and an empty verifyResult list, meaning it passed every check.
        assertTrue(out.contains("\"serialNo\":\"S001\"") && out.contains("\"errorLevel\":\"0\",\"verifyResult\":[]"));
        // A level-3 buyer_name result from config 1 must appear for the mismatching bill.
        assertTrue(out.contains("{\"config\":\"1\",\"configType\":\"buyer_name\",\"description\":\"购方名称北京示例科技公司与单据不一致\",\"level\":\"3\""));
        assertTrue(out.contains("Message=serialNo不能为空, ErrorCode=1200"));
    }

    // J12

    @Test
    public void checkAgainChecksEachInvoice() {
        // The check-again scenario sends two invoices to the outside check, one of them
        // mismatching.
        String out = once("message-m4-check");
        // Exactly two check requests, one per invoice in the scenario.
        assertEquals(2, count(out, "[server] POST /m3/check/invoice -> 200"));
        // The passing invoice is updated with check_status=1.
        assertTrue(out.contains("[store] updated rim_invoice {id=11, serial_no=S001, invoice_code=4400211130, invoice_no=00112233, invoice_type=104, org=100, check_status=1"));
        // The failing invoice carries the outside error code and text back with its serialNo.
        assertTrue(out.contains("{\"errcode\":\"0006\",\"description\":\"发票信息不一致：开票日期\",\"serialNo\":\"S002\"}"));
        // The empty-data error must appear exactly twice.
        assertEquals(2, count(out, "Message=发票数据空, ErrorCode=1200"));
    }

    // J14

    @Test
    public void invoiceCheckSavesCheckedInvoice() {
        // The invoice-check scenario mixes saved invoices with rejected ones.
        String out = once("message-invoice-check");
        // Two invoices are saved; the failed check and the two bad parameters appear as
        // MsgException lines instead.
        assertEquals(2, count(out, "[store] saved rim_invoice {"));
        // A saved invoice can still have a level-3 seller tax number result.
        assertTrue(out.contains("\"errorLevel\":\"3\",\"verifyResult\":[{\"config\":\"1\",\"configType\":\"saler_taxno\""));
        assertTrue(out.contains("MsgException: 查验失败:发票信息不一致"));
        assertTrue(out.contains("MsgException: invoiceNo参数不能为空"));
        assertTrue(out.contains("MsgException: invoiceAmount参数错误"));
    }

    // J15

    @Test
    public void invoiceEditRechecksAndVerifies() {
        String out = once("message-invoice-edit");
        // An edited invoice is rechecked and written with check_status=1 and its new verify
        // levels.
        assertTrue(out.contains("[store] updated rim_invoice {id=11, serial_no=S010, invoice_code=011002100111, invoice_no=12345678, invoice_type=101, org=100, check_status=1"));
        assertTrue(out.contains("error_level=1, verify_status=1}"));
        // Each verify result is also saved as a statistics row.
        assertTrue(out.contains("[store] saved rim_verify_statistics {serial_no=S010, config_type=buyer_taxno, level=1"));
        // Two edits are refused with code 9999, and the parameter errors use 1200.
        assertEquals(2, count(out, "Message=当前发票无法修改, ErrorCode=9999"));
        assertTrue(out.contains("Message=发票号码不能为空。, ErrorCode=1200"));
        assertTrue(out.contains("Message=参数不能为空, ErrorCode=1200"));
        assertTrue(out.contains("\"description\":\"发票信息不一致：校验码\",\"errorCode\":\"0006\""));
    }

    // J16

    @Test
    public void importSavesValidInvoicesWithBillAndVoucher() {
        String out = once("message-invoice-import");
        // Two invoices fail the import checks, for example index 3 on the amount sum and index 4
        // on the expense status format.
        assertTrue(out.contains("\"failCount\":2"));
        assertTrue(out.contains("{\"msg\":\"价税合计 = 税额 + 不含税金额\",\"level\":\"1\",\"invoiceIndex\":3}"));
        assertTrue(out.contains("{\"msg\":\"报销状态未按指定格式填入\",\"level\":\"1\",\"invoiceIndex\":4}"));
        // A valid row gets a serial number, and its bill and voucher relations are saved.
        assertTrue(out.contains("{\"invoiceIndex\":1,\"serialNo\":\"IMP001\"}"));
        assertTrue(out.contains("resource=报账系统"));
        assertTrue(out.contains("saved rim_expense_relation {expense_id=BX-1, expense_num=BX202403001, expense_type=er_dailyreimbursebill, serial_no=IMP001"));
        assertTrue(out.contains("saved rim_vouch_relation {vouchid=V-0001, vouch_no=V-0001, billid=IMP001"));
        // A second voucher, V-0002, is saved as its own relation.
        assertTrue(out.contains("saved rim_vouch_relation {vouchid=V-0002, vouch_no=V-0002"));
        // An empty invoices array returns the parameter error without saving anything.
        assertTrue(out.contains("[call] InvoiceImportService.invoiceImport({\"invoices\":[]})\n[return] ApiResult{Success=false, Message=参数不能为空, ErrorCode=1200}"));
    }

    // J17

    @Test
    public void recognitionChecksEachFile() {
        String out = once("message-recognition");
        // Each file gets its own result, so invoice.pdf succeeds while voucher.pdf and a txt file
        // fail with 1003 and 1004.
        assertTrue(out.contains("\"fileName\":\"invoice.pdf\"") && out.contains("\"errorCode\":\"0000\",\"description\":\"成功\""));
        assertTrue(out.contains("{\"fileName\":\"voucher.pdf\",\"errorCode\":\"1003\",\"description\":\"文件voucher.pdf中未识别到发票\""));
        // A missing fileUrl fails the whole request with an empty Data list.
        assertTrue(out.contains("Message=fileUrl参数不能为空, ErrorCode=1200, Data=[]"));
        assertTrue(out.contains("\"errorCode\":\"1004\",\"description\":\"不支持的文件类型：txt\""));
    }

    @Test
    public void recognitionFailureBecomesOneCodeWhenConverted() {
        // With conversion, a failed check is reported as one result with ErrorCode 0001 that names
        // the code, number and mismatch.
        String out = once("message-recognition-convert");
        assertTrue(out.contains("Message=发票代码:011002100111 发票号码:12345678 发票信息不一致：开票日期;, ErrorCode=0001"));
        // No exception may be logged, so the failure must end as that result and not as a thrown
        // error.
        assertFalse(out.contains("[exception]"));
    }
}
