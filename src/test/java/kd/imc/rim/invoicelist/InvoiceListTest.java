/*
 * Runs invoice-list scenarios through Scenarios.run and checks the printed host log. Each event
 * line is the JSON of a toolbar item, closed callback, confirm, upload or hyperlink that fired,
 * and it must be followed, after any [server] lines, by a line showing the expected effect. The
 * reaches helper matches these event and effect pairs, so one scenario log backs many checks, and
 * the hyperlink table feeds it two pairs per column. Plain contains checks cover lines that are
 * not tied to a single event.
 */
package kd.imc.rim.invoicelist;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.rim.Scenarios;

/**
 * The invoice list reaches every list operation through InvoiceOperateFactory by key, callback id or action id; the
 * warning list runs them from its rows. The services' own results are tested in their own packages.
 */
public class InvoiceListTest {

    /** some firing of the event (JSON as printed) is followed, past outside-server lines, by a line holding the effect */
    private static void reaches(String out, String... eventEffect) {
        // The output is split on newlines only, because every log entry ([event], [server] or an
        // effect) is printed on its own line.
        String[] lines = out.split("\n");
        // The varargs are read as pairs: the event at even index k and its expected effect at k+1.
        // An odd count makes eventEffect[k + 1] throw ArrayIndexOutOfBoundsException.
        for (int k = 0; k < eventEffect.length; k += 2) {
            boolean found = false;
            // i stops one before the last line, so an event on the last line never matches, since
            // it has no line after it. The scan ends at the first firing whose effect line
            // matches; a firing whose effect differs does not fail the pair, and later firings are
            // still tried.
            for (int i = 0; i < lines.length - 1 && !found; i++) {
                // The whole line must equal the prefix plus the JSON, so the JSON must be written
                // exactly as printed, for example {"item":"add_expense"}.
                if (lines[i].equals("[event] " + eventEffect[k])) {
                    int j = i + 1;
                    // Outside calls logged between the event and its effect are skipped. j never
                    // passes the last index, so a trailing run of [server] lines leaves j on the
                    // final line, and that line is then tested.
                    while (j < lines.length - 1 && lines[j].startsWith("[server]")) {
                        j++;
                    }
                    // This is a substring test on that single line, so an effect spread over two
                    // lines would not match.
                    found = lines[j].contains(eventEffect[k + 1]);
                }
            }
            // The failure message names the pair and appends the whole output, so a broken route
            // can be found in the log.
            assertTrue(eventEffect[k] + " -> " + eventEffect[k + 1] + "\n---\n" + out, found);
        }
    }

    /**
     * Gives the JSON a toolbar click is printed as; for example, item("refresh") gives
     * {"item":"refresh"}.
     */
    private static String item(String key) {
        return "{\"item\":\"" + key + "\"}";
    }

    @Test
    public void listRoutesEveryKeyToItsService() {
        // In the licence scenario only the cancelled open at preOpenForm is checked.
        reaches(Scenarios.run("invoicelist-licence"), "preOpenForm", "open cancelled: 当前产品未获得发票云收票许可");

        // The query log is checked on its own because it follows no particular event.
        String out = Scenarios.run("invoicelist-ticket-pool");
        assertTrue(out.contains("[oplog] rim_invoice 全票池列表查询"));
        // Each pair is searched across the whole output on its own, so the order of pairs here
        // need not follow the log. add_expense is listed twice with different effects and passes
        // if any firing matches each. The refresh pair expects "[event]", meaning the next
        // non-server line after a refresh is simply the next event.
        reaches(out, "afterBindData", "addControls([{\"key\":\"delete_invoice\"", item("add_expense"), "请先选择发票", item("add_expense"), "formId=rim_add_expense params={\"serials\":\"S1,S2,\"}",
                item("add_vouch"), "formId=rim_add_vouch", item("update_vouch"), "未关联单据或凭证数据",
                item("invoice_tag"), "formId=rim_edit_tag", "{\"closed\":\"invoice_tag\",\"data\":\"差旅\"}", "tag=差旅}",
                item("invoice_sign"), "formId=rim_inv_collect_sign", item("invoice_unsign"), "无发票可签收!",
                item("modify_deduction_flag"), "\"ids\":[1,2]", item("invoice_detail"), "opname=查看发票明细",
                item("change_org"), "callback=change_org", item("change_taxorg"), "callback=change_taxorg",
                item("relay_invoice"), "billFormId=bos_user", item("download_invoice"), "formId=rim_get_filetype",
                item("download_inv_attach"), "[temp file] saved", item("download_xml"), "没有可下载的文件",
                item("down_tax_file"), "没有需要下载税局源文件", item("export"), "全票池_", item("export_head"), "不含明细.xlsx",
                item("export_template"), "按模板引出发票", item("export_config"), "formId=rim_query_config",
                item("download_template"), "全票池引入模板.xlsx", item("import_result"), "formId=rim_collect_import_result",
                "{\"upload\":\"item_import\",\"files\":[\"query-import.txt\"]}", "只能导入Excel或zip文件。",
                item("deduction_tax"), "formId=rim_select_tax_period", item("undeduction_tax"), "确定撤销抵扣吗?",
                item("refresh"), "[event]", item("delete_invoice"), "确认删除所选的2张发票",
                "{\"confirm\":\"delete_invoice\",\"result\":\"Yes\"}", "delete=3", item("close"), "[parent view] close");

        // The personal-ticket scenario covers check, class, collect and delete, and their dialog
        // and confirm callbacks.
        out = Scenarios.run("invoicelist-person-ticket");
        reaches(out, "afterBindData", "{\"key\":\"collect_invoice\"", item("invoice_check"), "opname=发票查验",
                item("class_invoice"), "\"serialNos\":[\"S1\",\"S2\"]", "{\"closed\":\"class_invoice\",\"data\":{\"choseIds\":[5]}}", "fbasedataid_id=5",
                item("collect_invoice"), "billFormId=bos_org", "{\"closed\":\"collect_invoice\",\"rows\":[100]}", "delete=1",
                item("delete_person_invoice"), "是否确认删除", "{\"confirm\":\"delete_person_invoice\",\"result\":\"Yes\"}", "collect_user_entry=[]");

        // Every deduct_login and reapply item in this scenario expects the same message, and the
        // three recorded items open the same callback, recorded_etax_callback.
        out = Scenarios.run("invoicelist-deduction");
        reaches(out, item("deduction_select"), "formId=rim_deduct_edit", item("deduction_unselect"), "不是已勾选，不能撤销勾选",
                item("deduction_ready_select"), "\"invoiceIds\":[1,2]", item("deduction_ready_select_cancel"), "不允许撤销预勾选",
                item("excel_select_upload"), "发票勾选引入模板-增值税.xlsx", item("excel_select_result"), "formId=rim_select_excel_result",
                "{\"upload\":\"excel_select\",\"files\":[\"deductf-excel-select.txt\"]}", "只允许导入excel文件",
                item("agric_handle"), "上传确认：成功0条，失败2条。", item("recorded_commit"), "callback=recorded_etax_callback",
                item("recorded_update"), "callback=recorded_etax_callback", item("recorded_revoke"), "callback=recorded_etax_callback",
                item("maintain_recorded_purpose"), "formId=rim_recorded_purpose", item("maintain_recorded_time"), "formId=rim_recorded_time",
                "{\"closed\":\"recorded_etax_callback\"}", "撤销入账：成功0条，失败2条。", item("deduct_login"), "缓存为空",
                item("deduct_login_select"), "缓存为空", item("deduct_login_down_invoice"), "缓存为空",
                item("deduct_login_get_async_result"), "缓存为空", item("deduct_login_ready_select"), "缓存为空",
                item("deduct_login_batch_deduct"), "[event]", item("select_reapply_login"), "缓存为空",
                item("down_reapply_login"), "缓存为空", item("rim_progress_window"), "暂无提交的任务。");

        out = Scenarios.run("invoicelist-hyperlinks");
        // Each row holds a hyperlink field, the expected effect for the row with pk 1 and the
        // expected effect for the row with pk 2, which is usually a message shown when nothing is
        // linked.
        String[][] links = {{"invoice_no", "rim_inv_collect_edit", "\"serialNo\":\"S2\""}, {"total_amount", "rim_inv_collect_edit", "S2"},
                {"sequence_no", "rim_inv_collect_edit", "S2"}, {"eticket_no", "rim_inv_collect_edit", "S2"},
                {"mul_class_name", "rim_chose_invoice_class", "S2"}, {"audit_result", "rim_view_invoice", "S2"},
                {"vouch_no", "rim_add_vouch", "没有入账信息"}, {"resource", "invoice_resource_record", "没有来源历史记录"},
                {"collect_user", "rim_collect_user_detail", "没有采集人信息"}, {"creator_name", "rim_collect_user_detail", "没有采集人信息"},
                {"expense_num", "\"expenseId\":\"E1\"", "没有报销单信息"}, {"tax_recorded_status", "处理记录", "没有异步处理记录"},
                {"authenticate_flag", "处理记录", "没有异步处理记录"}, {"agric_handle_status", "处理记录", "没有异步处理记录"}};
        for (String[] link : links) {
            // Builds two pairs per column. For example, vouch_no must open rim_add_vouch for pk 1
            // and show its message for pk 2.
            reaches(out, "{\"hyperlink\":\"" + link[0] + "\",\"pk\":1}", link[1], "{\"hyperlink\":\"" + link[0] + "\",\"pk\":2}", link[2]);
        }
    }

    @Test
    public void warningListShowsRiskInvoicesAndRunsRowLinks() {
        // The warning scenario's row data must list both risk descriptions on one invoice.
        String out = Scenarios.run("invoicelist-warning");
        assertTrue(out.contains("risk_describe=黑名单发票,失控发票"));
        // Creating the list hides the start date field. Closing add_vouch with updateBillList
        // clears the selection. Row 0's voucher link and row 1's invoice link carry that row's
        // values.
        reaches(out, "afterCreateNewData", "setVisible false [startdatefield]", "{\"closed\":\"add_vouch\",\"data\":{\"updateBillList\":\"1\"}}", "clearSelection()",
                "{\"hyperlink\":\"vouch_no\",\"row\":0}", "\"vouch_no\":\"记-5\"", "{\"hyperlink\":\"invoice_no\",\"row\":1}", "\"serialNo\":\"S2\"");
        // The summary line gives the row count and the formatted total amount.
        assertTrue(out.contains("共2条数据，合计金额 ¥1,501"));
        // A second scenario with no matching invoice only shows the error notification.
        assertTrue(Scenarios.run("invoicelist-warning-none").contains("showErrorNotification 发票不存在。"));
    }
}
