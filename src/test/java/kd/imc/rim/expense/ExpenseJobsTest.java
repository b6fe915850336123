/*
 * Runs named scenarios through Scenarios.run, which returns the host's printed trace as one
 * string, and checks that trace for store changes, notifications, opened forms and data returned
 * to parents. Matching is by substring, so each expected line must reproduce the printed map
 * order, the ', ' separators and the brace placement exactly. Some tests also read Host.STORE
 * after run returns, so they rely on the scenario's records staying in that store. Where two
 * messages must come in order, the tests compare their indexOf positions instead of checking
 * presence alone.
 */
package kd.imc.rim.expense;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.host.Host;
import kd.imc.rim.Scenarios;

/**
 * The jobs of the expense bill (list and operations), the tax pool, the compliance rules, the input report and the
 * version screen, each run through the host runner.
 */
public class ExpenseJobsTest {

    @Test
    public void submitLinksCachedInvoicesAndReleasesDroppedOnes() {
        String out = Scenarios.run("expense-submit");
        // A relation the bill no longer holds is deleted, and the invoice it pointed to is freed
        // on the next line with expense_status=1 and a null expense_num.
        assertTrue(out.contains("deleted rim_expense_relation #61"));
        assertTrue(out.contains("updated rim_invoice {id=13, serial_no=S-003, invoice_no=00003333, total_amount=20.00, expense_status=1, expense_num=null}"));
        assertTrue(out.contains("expense_type=TRAVEL, serial_no=S-002, expense_amount=50.50, resource=rim_expense_manage"));
        assertTrue(out.contains("saved rim_attach_relation {relation_type=1, attach_id=901, expense_id=501"));
        assertTrue(out.contains("creator_name=Wang Fang"));
        // The stored total is compared as toPlainString text, so scale counts: 163.50 passes, but
        // 163.5 would fail.
        assertEquals("163.50", Host.STORE.get("rim_expense_manage", 501L).getBigDecimal("invoice_total_amount").toPlainString());
        String billNo = Host.STORE.get("rim_expense_manage", 501L).getString("billno");
        // The bill number is generated, so only its shape is checked: the prefix, eight digits, a
        // dash, then eight more digits.
        assertTrue(billNo.matches("FPQSD-\\d{8}-\\d{8}"));
        // The register link must carry the same generated number, so the expected text is built
        // from the stored billno rather than from a literal.
        assertTrue(out.contains("/m4-web/thirdApp/wap/register?companyKey=697e954976a295e7637cf396a950b688&type=expense&expenseNo=" + billNo));
        assertEquals("30", Host.STORE.get("rim_invoice", 11L).getString("expense_status"));
    }

    @Test
    public void submitWithoutInvoiceOrAttachmentIsRefusedAndOthersKeepTheirLinks() {
        String out = Scenarios.run("expense-submit-empty");
        // Bill 502 has neither an invoice nor an attachment, so the validator refuses it, and the
        // next line checks that its bill number never reaches the trace.
        assertTrue(out.contains("[validator] error #502 请导入“发票”或“附件”。"));
        assertFalse(out.contains("BX-2026-02"));
        // Other bills in the same run still change: an attachment relation is dropped, while the
        // next line shows that no invoice relation is deleted at all.
        assertTrue(out.contains("deleted rim_attach_relation #81"));
        assertFalse(out.contains("deleted rim_expense_relation"));
        // The QR code value is checked only up to the start of its query, so the query's values
        // are not part of the match.
        assertTrue(out.contains("qrcode=https://m.example.invalid/m4-web/thirdApp/wap/register?"));
    }

    @Test
    public void saveOfAnInvoiceUsedByAnotherBillIsRefused() {
        String out = Scenarios.run("expense-save-conflict");
        // The conflict is raised as a KDBizException naming the serial and the other bill, and
        // 'store changes: 0' shows that nothing was written.
        assertTrue(out.contains("KDBizException: 发票S-009已被报销单BX-2026-77使用"));
        assertTrue(out.contains("store changes: 0"));
    }

    @Test
    public void auditReceiveMarksInvoicesReimbursedAndSignsThem() {
        String out = Scenarios.run("expense-audit-receive");
        assertTrue(out.contains("expense_num=BX-2026-02, bill_type=null, status=60"));
        // Only invoices of the received bill are marked 60, and bill 503 must not appear anywhere
        // in the trace.
        assertFalse(out.contains("expense_id=503"));
        assertEquals("60", Host.STORE.get("rim_invoice", 13L).getString("expense_status"));
        // Invoice 15 keeps status 30 but gets sign_status 1, so signing and the status change are
        // checked separately.
        assertEquals("30", Host.STORE.get("rim_invoice", 15L).getString("expense_status"));
        assertEquals("1", Host.STORE.get("rim_invoice", 15L).getString("sign_status"));
    }

    @Test
    public void deleteDropsRelationsAndFreesInvoices() {
        String out = Scenarios.run("expense-delete");
        assertTrue(out.contains("deleted rim_expense #71"));
        assertTrue(out.contains("deleted rim_attach_relation #81"));
        // Freeing an invoice writes expense_status 1 and a null expense_num, and the next line
        // checks that S-005 is never touched.
        assertTrue(out.contains("updated rim_invoice {id=14, serial_no=S-004, expense_status=1, expense_num=null}"));
        assertFalse(out.contains("serial_no=S-005"));
        // Both bills are deleted in one run, so both delete lines must be present.
        assertTrue(out.contains("deleted rim_expense_manage #501") && out.contains("deleted rim_expense_manage #502"));
    }

    @Test
    public void scanOpensTheScannedBillOrTips() {
        String out = Scenarios.run("expense-manage-scan");
        // The scan button opens the scanner form with resource expense_manage and waits for the
        // rim_san_gun callback.
        assertTrue(out.contains("formId=rim_san_gun params={\"resource\":\"expense_manage\"} callback=rim_san_gun"));
        assertTrue(out.contains("showForm BillShowParameter formId=rim_expense_manage pkId=502"));
        assertTrue(out.contains("showTipNotification 单据“BX-2099-99”不存在。"));
        // split gives one more piece than there are matches, so length minus one counts them:
        // exactly one tip, the one for the unknown bill number.
        assertEquals(1, out.split("showTipNotification").length - 1);
    }

    @Test
    public void taxPoolSyncSavesDocumentsOfConfiguredTaxNumbers() {
        String out = Scenarios.run("expense-taxpool-sync");
        // The old pool record is not deleted; it is updated to Cancelled.
        assertTrue(out.contains("updated rim_inv_oversea {id=51, serial_no=TP-OLD") && out.contains("tax_pool_status=Cancelled"));
        assertTrue(out.contains("aws_serial_no=DOC-2, aws_ou_no=OU-1, tax_pool_status=Valid, resource=tax_authority, delete=1"));
        assertTrue(out.contains("pdf_url=https://files.example.invalid/DOC-2.pdf"));
        // DOC-3 must not appear anywhere in the trace, whether saved or updated.
        assertFalse(out.contains("DOC-3"));
        // Each configured tax number row is saved with its own seq; only the first shows a
        // last_sync_time, and the second row's map ends right after seq=2.
        assertTrue(out.contains("taxpayer_tax_no=C1234567890, id=100003, seq=1, last_sync_time="));
        assertTrue(out.contains("taxpayer_tax_no=C9999999999, id=100004, seq=2}"));
    }

    @Test
    public void rejectAtTaxPoolNeedsReasonThenReturnsStatus() {
        String out = Scenarios.run("expense-taxpool-reject");
        // The indexOf comparison checks order: the empty-reason error is shown before Rejected is
        // returned to the parent.
        assertTrue(out.indexOf("showErrorNotification 原因不能为空") < out.indexOf("returnDataToParent {\"returnMsg\":\"Rejected\"}"));
        assertTrue(out.contains("tax_pool_status=Rejected"));
        assertTrue(out.contains("[view] close"));
    }

    @Test
    public void taxPoolListOpensStatusPopupForOneRowAndPreviews() {
        String out = Scenarios.run("expense-taxpool-list");
        // Two actions are tried without exactly one selected row, so the one-row prompt appears
        // twice.
        assertEquals(2, out.split("请选择一行记录再进行操作").length - 1);
        // The popup params carry the row's ouNo and document id, together with the operation and
        // the org.
        assertTrue(out.contains("\"ouNo\":\"OU-1\",\"invoiceId\":\"DOC-2\"") && out.contains("\"operation\":\"reject\",\"orgId\":\"100\""));
        assertTrue(out.contains("showTipNotification Rejected"));
        assertTrue(out.contains("params={\"fileUrl\":\"https://files.example.invalid/DOC-2.pdf\"}"));
        // Preview fails in two ways: a row without a serial number, and a serial whose file cannot
        // be found.
        assertTrue(out.contains("发票流水号为空，无法预览文件"));
        assertTrue(out.contains("showErrorNotification 文件不存在"));
    }

    @Test
    public void overseaRecordsCollectIntoPoolAndPoolPreviews() {
        String out = Scenarios.run("expense-oversea-collect");
        // Both collect refusals appear: one when nothing is selected, and one when the selection
        // holds no record that can be collected.
        assertTrue(out.contains("请选择记录后再进行操作") && out.contains("未找到可操作的记录"));
        // Collecting writes resource=9 and delete=1 on record 62, and the next line checks that
        // record 63 is left alone.
        assertTrue(out.contains("updated rim_inv_oversea {id=62, serial_no=OS-2, invoice_no=INV-2, resource=9, delete=1}"));
        assertFalse(out.contains("id=63"));
        // out is reused for the pool scenario, whose list filters on delete = 1 and so shows only
        // collected records.
        out = Scenarios.run("expense-oversea-pool");
        assertTrue(out.contains("filters [] [delete = 1]"));
        assertTrue(out.contains("params={\"fileUrl\":\"https://files.example.invalid/OS-1.pdf\"}"));
        assertTrue(out.contains("文件不存在") && out.contains("未找到对应的海外发票记录"));
    }

    @Test
    public void versionTextShown() {
        // The version screen puts the artifact name and version into textfield.
        assertTrue(Scenarios.run("expense-version").contains("[end] model {textfield=imc-rim-plugins 1.0-SNAPSHOT"));
    }

    @Test
    public void verifyListOpensSchemesAfterItsLockCheck() {
        String out = Scenarios.run("expense-verify-list");
        // During the lock check, scheme 6 is written with status 0 and scheme 7 with status 1.
        assertTrue(out.contains("updated rim_verify {id=6, name=Office, status=0"));
        assertTrue(out.contains("updated rim_verify {id=7, name=Meals, status=1"));
        // configId 8 is passed as a number here, while 6 and 7 below are passed as strings, so the
        // expected params differ by quotes.
        assertTrue(out.contains("params={\"operateType\":\"edit\",\"configId\":8}"));
        assertTrue(out.contains("当前页签已打开该单据，请勿重复打开。"));
        // A scheme open on PC under the same name is still opened for edit, while one being edited
        // by another user opens in view mode.
        assertTrue(out.contains("Wang Fang 正在PC端编辑该记录") && out.contains("params={\"operateType\":\"edit\",\"configId\":\"6\"}"));
        assertTrue(out.contains("Li Na 正在编辑该记录") && out.contains("params={\"operateType\":\"view\",\"configId\":\"7\"}"));
    }

    @Test
    public void verifySchemeLoadsEditsAndSaves() {
        String out = Scenarios.run("expense-verify-edit");
        assertTrue(out.contains("showErrorNotification 方案名称不能重复"));
        // The duplicate name is refused before the save; base_config is saved as JSON of string
        // values, and bill_type as a comma-joined list with a trailing comma.
        assertTrue(out.contains("base_config={\"sequence_type\":\"1\",\"sequence_size\":\"8\",\"ignore_special_char\":\"1\",\"max_amount\":\"5000\",\"person_invoice_type\":\"-1\",\"sequence_no\":\"1\"}, bill_type=a,TRAVEL,,"));
        assertTrue(out.contains("custom_config_tag=[{\"custom_name\":\"Hotel cap\",\"custom_invoice_type\":\"-1\",\"custom_level\":\"2\",\"custom_desc\":\"<=800\""));
        assertTrue(out.contains("params={\"currentEntryInfo\":{\"file_custom_name\":\"PDF only\""));
        // With scope 1, the org entry list is saved empty.
        assertTrue(out.contains("scope=1, org_entry=[]"));
        assertTrue(out.contains("sensitive_word_value=礼品") && out.contains("black_list_value=Shell Co"));
        assertTrue(out.contains("{\"file_custom_name\":\"No images\",\"file_invoice_type\":\"-1\",\"file_type\":\"jpg\""));
        // No mutex config id is written when none is set.
        assertFalse(out.contains("verify_mutex_config_id"));
        // The org picker adds no filters of its own, and its list is limited to org ids 100 and
        // 200.
        assertTrue(out.contains("[f7] org filters=[] list filters=[id in [100,200]]"));
    }

    @Test
    public void verifyCopySavesNewSchemeBesideLockedSource() {
        String out = Scenarios.run("expense-verify-copy");
        // The copy is saved under a new name with the new id 100001, and that id is kept in the
        // page cache as configId.
        assertTrue(out.contains("name=Travel rules copy, bill_type=TRAVEL,,") && out.contains("page cache {\"configId\":\"100001\"}"));
        // The locked source is never updated, and no session-timeout message appears.
        assertFalse(out.contains("updated rim_verify") || out.contains("会话超时"));
    }

    @Test
    public void verifyNewSchemeNeedsNameAndOrgs() {
        String out = Scenarios.run("expense-verify-new");
        // The name check runs before the org check.
        assertTrue(out.indexOf("请输入方案名称。") < out.indexOf("请先选择适用组织。"));
        // Only the base settings that were entered appear as keys in base_config.
        assertTrue(out.contains("base_config={\"ignore_special_char\":\"4\",\"sequence_no\":\"4\"}, name=Branch rules, bill_type=b,TRAVEL,MEAL,"));
        assertTrue(out.contains("scope=2, org_entry=[{seq=1, org=100"));
        // Save succeeds exactly once, after both refusals.
        assertEquals(1, out.split("保存成功").length - 1);
    }

    @Test
    public void customRuleReturnsItsConditionOrRefusesBadBrackets() {
        String out = Scenarios.run("expense-verify-custom");
        // is_revise is offered the checkbox comparisons, and the next line checks that
        // items_tax_rate and invoice_type_id are not offered at all.
        assertTrue(out.contains("{\"fieldName\":\"is_revise\",\"compareTypes\":[{\"id\":\"checkboxequal\"},{\"id\":\"checkboxnotequal\"}]}"));
        assertFalse(out.contains("items_tax_rate") || out.contains("invoice_type_id"));
        // The condition is returned with its row index and description.
        assertTrue(out.contains("returnDataToParent {\"index\":\"1\",\"custom_desc\":\"no first class seats\""));
        // A second scenario with mismatched brackets is refused with a tip.
        assertTrue(Scenarios.run("expense-verify-custom-bad").contains("showTipNotification 过滤条件配置错误，请修改。"));
    }

    @Test
    public void inputReportNeedsDimensionsAndDrillsIntoDetail() {
        String out = Scenarios.run("expense-rpt-input");
        // Querying with no dimension selected shows the prompt before the report refuses.
        assertTrue(out.indexOf("请选择统计维度") < out.indexOf("[report] query refused"));
        // The counter starts at 0 of 3 dimensions.
        assertTrue(out.contains("setText(已选择0/3 个维度)"));
        assertTrue(out.contains("setVisible true [goods_name]"));
        // The user's saved grid configuration for the report list is cleared.
        assertTrue(out.contains("[user config] clearSetting 7 rim_rpt_input_reportlistap_gridConfig"));
        // The grid holds only the chosen dimension columns, each one filterable and sortable.
        assertTrue(out.contains("columns [saler_name filter sort, invoice_num filter sort]"));
        // Drilling in opens the detail form and passes the checked dimensions as checkSeqList.
        assertTrue(out.contains("formId=rim_rpt_detail_main caption=发票统计明细") && out.contains("\"checkSeqList\":[\"saler_check\"]"));
        assertTrue(out.contains("\"remark_query\":\"mark\",\"isAdmin\":true"));
    }

    @Test
    public void reportDetailTreeHoldsTypesWithMatchingInvoices() {
        String out = Scenarios.run("expense-rpt-detail");
        // Only invoice types with matching invoices become tree nodes.
        assertTrue(out.contains("addNodes([{\"id\":\"101\",\"text\":\"增值税发票\"},{\"id\":\"120\",\"text\":\"航空运输电子客票行程单\"}])"));
        // Each node opens detail with its nodeId and the rim_rpt_detail callback.
        assertTrue(out.contains("\"nodeId\":101} callback=rim_rpt_detail"));
        assertTrue(out.contains("\"nodeId\":120} callback=rim_rpt_detail"));
        // With no matching invoices, the detail shows an error instead of a tree.
        assertTrue(Scenarios.run("expense-rpt-detail-empty").contains("showErrorNotification 发票详情不存在。"));
    }
}
