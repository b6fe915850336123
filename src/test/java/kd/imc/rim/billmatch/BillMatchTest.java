/*
 * Checks bill matching of invoices against in-stock bills end to end. Most tests run a scenario
 * afresh with Scenarios.run and look in its printed output for notifications, dispatched jobs,
 * HTTP calls and stored rows. The discount test instead calls BillMatchRuleUtil directly on
 * invoice lines built in memory. Counted strings pin how often a save, delete or request happens,
 * not just that it happened.
 */
package kd.imc.rim.billmatch;

import static kd.imc.rim.Scenarios.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.imc.rim.Scenarios;
import kd.imc.rim.common.billmatch.utils.BillMatchRuleUtil;

/**
 * Bill matching (invoices against in-stock bills): each job run through the host runner.
 */
public class BillMatchTest {

    @Test
    public void licensedScreensStopAtTheCheck() {
        // The match screen is cancelled by the licence check before it loads anything.
        assertTrue(Scenarios.run("billmatch-licence-match").contains("[view] open cancelled: 当前产品未获得发票云收票许可"));
        String out = Scenarios.run("billmatch-licence-result");
        assertTrue(out.contains("open cancelled"));
        // The result screen is cancelled too, so it never reaches its empty-data tip.
        assertFalse(out.contains("暂无数据"));
    }

    @Test
    public void startMatchDispatchesOneSupplierJob() {
        String out = Scenarios.run("billmatch-start");
        // The scenario goes through no selection, then invoices of two suppliers, then an already
        // matched invoice, before a valid selection dispatches one realtime job for supplier 501.
        assertTrue(out.contains("showTipNotification 请先选择发票。"));
        assertTrue(out.contains("showTipNotification 请选择同一供应商的发票。"));
        assertTrue(out.contains("所选发票00000004的匹配状态为已匹配，无法执行匹配。"));
        assertTrue(out.contains("[schedule] dispatch REALTIME job \"手工启动匹配\" task=kd.imc.rim.schedule.billmatch.HandStartApplyTask"));
        assertTrue(out.contains("\"supplierId\":\"501\",\"taskTitle\":\"手工启动匹配\""));
        assertTrue(out.contains("billFormId=rim_bill_match_log filter=[supplier = 501]"));
        // The supplier map is JSON nested inside a string, so its quotes appear escaped in the
        // output.
        assertTrue(out.contains("\\\"Acme Parts Co\\\":{\\\"supplierId\\\":\\\"501\\\",\\\"supplierNumber\\\":\\\"SUP01\\\"}"));
    }

    @Test
    public void matchDetailAndRelationOpenTheirForms() {
        String out = Scenarios.run("billmatch-detail");
        // An invoice whose matching is in progress cannot start a new match; the start form then
        // opens for the remaining bill id 1.
        assertTrue(out.contains("发票00000002的匹配状态为匹配中，不能操作开始匹配。"));
        assertTrue(out.contains("formId=rim_bill_match_start params={\"billlist\":[1]"));
        assertTrue(out.contains("请选择一张发票。"));
        assertTrue(out.contains("发票未匹配，无法查看匹配关系。"));
        assertTrue(out.contains("formId=rim_bill_match_handle caption=匹配结果查看"));
        assertTrue(out.contains("\"matchedInvoices\":[{\"invoiceItem\":[\"1\"],\"invoiceNo\":\"00000004\"}]"));
        // In-stock and invoice totals are shown separately and differ (80.00 against 50.00).
        assertTrue(out.contains("\"instockTotalAmount\":80.00,") && out.contains("\"invoiceTotalAmount\":50.00,"));
    }

    @Test
    public void savedMatchCannotBeSavedTwice() {
        String out = Scenarios.run("billmatch-save-match");
        // Four relation rows are saved in all; the second attempt on an already matched line rolls
        // back the transaction and reports the existing relation.
        assertEquals(4, count(out, "saved rim_bill_match_relation"));
        assertTrue(out.contains("updated rim_invoice {id=1, serial_no=S1, invoice_no=00000001, invoice_type=104, saler_name=Acme Parts Co, org=100, match_status=3}"));
        assertTrue(out.contains("[tx] markRollback"));
        assertTrue(out.contains("发票明细00000001 1已经存在匹配关系，请撤销匹配后再进行操作。"));
    }

    @Test
    public void handStartedTaskPollsAndSavesResults() {
        String out = Scenarios.run("billmatch-hand-start");
        // In this scenario the hand-started task polls the result endpoint four times before it
        // saves.
        assertEquals(4, count(out, "POST /billmatch/result"));
        assertTrue(out.contains("materialid=U1, match_degree=99.80, match_type=2"));
        assertTrue(out.contains("match_status=3, modifytime="));
        // A line with no in-stock line to match gets handle_status=2 and a reason naming the line.
        assertTrue(out.contains("handle_status=2") && out.contains("第1行*电子元件*电感没有可匹配的入库单明细"));
        // S2 ends with match_status 5, while the matched invoice gets 3.
        assertTrue(out.contains("serial_no=S2, invoice_no=00000002, invoice_type=104, saler_name=Acme Parts Co, org=100, match_status=5"));
        assertTrue(out.contains("[task] feedbackCustomdata {\"handstartNo\":\"handstart"));
        // S9 is outside the task's scope and must never be printed.
        assertFalse(out.contains("S9"));
    }

    @Test
    public void scheduledTaskMatchesEachSupplier() {
        String out = Scenarios.run("billmatch-apply-task");
        // One apply request per supplier: two suppliers give two POSTs.
        assertEquals(2, count(out, "POST /billmatch/apply"));
        assertTrue(out.contains("serial_no=S1, invoice_no=00000001, supplier=501") && out.contains("new_schedule=1"));
        assertTrue(out.contains("saler_name=Acme Parts Co, org=100, match_status=3"));
        assertTrue(out.contains("saler_name=Bolt Works, org=100, match_status=5"));
        // S3 is not picked up by the scheduled task.
        assertFalse(out.contains("serial_no=S3"));
    }

    @Test
    public void openApiCreatesQueriesAndCancels() {
        String out = Scenarios.run("billmatch-open-api");
        // Empty parameters are refused with errcode 1200 before any task is created.
        assertTrue(out.contains("[return] {\"errcode\":\"1200\",\"description\":\"参数不能为空\"}"));
        assertTrue(out.contains("{\"errcode\":\"1201\",\"data\":{\"taskNo\":\"MT"));
        assertTrue(out.contains("\"data\":[{\"invoiceNo\":\"00000001\",\"invoiceCode\":\"044031900111\",\"serialNo\":\"S1\",\"status\":\"3\"}],\"size\":2"));
        // A discount line carries a negative detail amount (-5) and discountType "1".
        assertTrue(out.contains("\"billList\":[{\"materialSeq\":2,\"system\":\"XK_SCMC\",\"materialId\":\"U2\",\"billNo\":\"RK-001\"}],\"detailAmount\":-5,\"discountType\":\"1\""));
        assertTrue(out.contains("\"currencyCode\":\"CNY\""));
        // Only the unconfirmed match is cancelled: two relation rows are deleted, and the
        // confirmed S2 is refused.
        assertEquals(2, count(out, "deleted rim_bill_match_relation"));
        assertTrue(out.contains("发票流水号：S1：撤销成功！") && out.contains("发票流水号：S2：匹配结果已确认，无法撤销匹配。"));
    }

    @Test
    public void resultListShowsMatchedLinesOfTheOrg() {
        String out = Scenarios.run("billmatch-result-list");
        assertTrue(out.contains("showTipNotification 暂无数据。"));
        // The empty-data tip must appear exactly once, not twice.
        assertEquals(1, count(out, "暂无数据"));
        // Pins the display format: the degree shown with %, the match type as text and the item
        // number as 1E+2.
        assertTrue(out.contains("match_degree=99.80%, match_type=自动匹配, goods_name=*电子元件*电阻, invoice_item_num=1E+2, invoice_item_amount=50.01}"));
        assertTrue(out.contains("match_type=外部调用"));
        // Only the org's two matched lines are listed.
        assertEquals(2, count(out, "invoice_no=0000000"));
    }

    @Test
    public void instockListImportsAndExports() {
        String out = Scenarios.run("billmatch-instock-list");
        // The template download, then a non-Excel file refused, then an import with 2 rows saved
        // and 3 failed whose result file is offered.
        assertTrue(out.contains("openUrl tempfile/1/入库单导入模板.xlsx"));
        assertTrue(out.contains("showErrorNotification 只能导入Excel文件。"));
        assertTrue(out.contains("saved rim_instock_bill {billno=RK-001") && out.contains("org=100, supplier=501, creator=7, match_status=1"));
        assertTrue(out.contains("showTipNotification 导入完成，成功2条，失败3条。"));
        assertTrue(out.contains("openUrl tempfile/4/billmatch-instock-import_导入结果.xlsx"));
        // Exporting without a selection only shows a tip; with one, the export file opens.
        assertTrue(out.contains("showTipNotification 请选择要导出的入库单"));
        assertTrue(out.contains("openUrl tempfile/5/入库单导出数据.xlsx"));
    }

    @Test
    public void instockBillsPulledFromTheErp() {
        String out = Scenarios.run("billmatch-save-instock");
        assertTrue(out.contains("line_match_status=3, id=100002}, {seq=2, uniqueid=U2, material_seq=2, material_name=电容, num=12, unit_price=3, amount=36"));
        assertTrue(out.contains("orderno=PO-7, order_seq=3, material_no=M01") && out.contains("material_auxpty=color:红;size:L"));
        assertTrue(out.contains("orderno=PO-8, order_seq=2, material_no=M01, material_name=电阻"));
        // RK-050 is not stored, so only two store changes happen.
        assertFalse(out.contains("RK-050"));
        assertTrue(out.contains("store changes: 2"));
    }

    @Test
    public void discountLineFollowsTheLineItReduces() {
        DynamicObject invoice = new DynamicObject(new MainEntityType("rim_inv_special"));
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        // Lines are added out of seq order, with the -5 discount line at seq 3, to show that the
        // result follows seq and not insertion order.
        Object[][] lines = {{3, "-5"}, {1, "50"}, {2, "35"}, {4, "20"}};
        for (Object[] line : lines) {
            DynamicObject item = items.addNew();
            item.set("seq", line[0]);
            item.set("detail_amount", new BigDecimal((String) line[1]));
        }
        Map<Integer, Pair<Integer, String>> seq = BillMatchRuleUtil.getShowSeqAndDiscount(items);
        // Seq 1 shows as 1 with flag "0"; seq 2 and its discount line seq 3 both show as 2,
        // flagged "2" for the reduced line and "1" for the discount line. Seq 4 then shows as 3.
        assertEquals(Pair.of(1, "0"), seq.get(1));
        assertEquals(Pair.of(2, "2"), seq.get(2));
        assertEquals(Pair.of(2, "1"), seq.get(3));
        assertEquals(Pair.of(3, "0"), seq.get(4));
    }

    @Test
    public void inStockSaveRefusesMatchedOrIncompleteBillsAndCompletesTheRest() {
        String out = Scenarios.run("billmatch-save-validator");
        // The matched bill is refused outright; the second fails on a missing bill number and a
        // duplicate line id L1.
        assertTrue(out.contains("[validator] error #1 入库单已匹配，不允许修改"));
        assertTrue(out.contains("[validator] error #2 入库单号必填") && out.contains("入库单明细第2行：物料行ID：L1重复"));
        // The valid bill is completed with its line amount and line_match_status before the single
        // store change.
        assertTrue(out.contains("amount=10.0, line_match_status=1}], org=100, supplier=501}"));
        assertTrue(out.contains("store changes: 1"));
    }
}
