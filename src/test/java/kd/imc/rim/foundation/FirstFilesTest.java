/*
 * Runs one scenario per screen or job and checks the printed trace for the rows, messages,
 * returned data and store changes each should produce.
 */
package kd.imc.rim.foundation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.rim.Scenarios;

/**
 * The jobs of the first-commit files that need only the host stand-in, each run through the host runner.
 */
public class FirstFilesTest {

    @Test
    public void blacklistRecordShownForTaxNoAndClosed() {
        String out = Scenarios.run("blacklist-view");
        // Only the record for the requested tax number is shown, and a record of another type is
        // left out.
        assertTrue(out.contains("company_name=Shenzhen Example Trading Co"));
        assertFalse(out.contains("Old Type Co"));
        assertTrue(out.contains("[view] close"));
    }

    @Test
    public void resourceHistoryRowsFilled() {
        String out = Scenarios.run("resource-record");
        // Rows are numbered from seq 1 and show the source text; entries marked ignored never
        // reach the grid.
        assertTrue(out.contains("entryentity=[{seq=1, invoice_no=00012345, invoice_code=044031900111, create_time=2026-12-01 10:00:00, resource=扫描仪采集}, {seq=2"));
        assertFalse(out.contains("ignored"));
    }

    @Test
    public void collectorsRowsFilled() {
        String out = Scenarios.run("collect-user-detail");
        // Collector rows are numbered from seq 1.
        assertTrue(out.contains("collect_user_col=[{seq=1, collect_user=Li Lei"));
        assertTrue(out.contains("collect_user=Han Meimei"));
    }

    @Test
    public void callbackHeaderRowsCappedAtTen() {
        String out = Scenarios.run("callback-setting");
        // lastIndexOf finds the last header row with h=10, and the cap warning must come after it.
        assertTrue(out.indexOf("头部信息不能超过10条") > out.lastIndexOf("\"h\":\"10\""));
        // With limit -1, split keeps trailing empty pieces, so a length of 2 means the warning
        // appears exactly once, even when it ends the trace.
        assertTrue(out.split("头部信息不能超过10条", -1).length == 2);
    }

    @Test
    public void jumpShowsNoticeAndReturnsSupplier() {
        String out = Scenarios.run("bill-match-jump");
        // The matching notice is set as label text, and the supplier id is then returned.
        assertTrue(out.contains("[control message] setText(供应商正在匹配中，请稍后再试)"));
        assertTrue(out.contains("[view] returnDataToParent {\"supplierId\":\"2001\"}"));
    }

    @Test
    public void deductConfigWithUnknownFieldIsRefused() {
        String out = Scenarios.run("deduct-config-op");
        // The validator names the unknown field, and 'store changes: 0' shows that nothing was
        // saved.
        assertTrue(out.contains("[validator] error #12 电子普通发票：字段no_such_field不存在"));
        assertTrue(out.contains("store changes: 0"));
    }

    @Test
    public void mobileUserSearchAndReturnSelection() {
        String out = Scenarios.run("mobile-user-select");
        // Returning without a selection shows a prompt, and the next line checks that users who
        // are switched off are left out of the search.
        assertTrue(out.contains("请先选择数据。"));
        assertFalse(out.contains("Zhang Off"));
        // userIds is a JSON array serialized into a string, hence the escaped quotes.
        assertTrue(out.contains("returnDataToParent {\"userIds\":\"[\\\"4\\\",\\\"1\\\"]\"}"));
    }

    @Test
    public void mailBatchOpensItsTasksOrTips() {
        String out = Scenarios.run("mail-batch-list");
        // A batch's tasks open as a list filtered to their ids, while a batch without mails gets a
        // tip.
        assertTrue(out.contains("billFormId=rim_mail_task filter=[id in [21,22]]"));
        assertTrue(out.contains("该批次无关联邮件信息。"));
    }

    @Test
    public void endedMatchTaskPointsToLog() {
        assertTrue(Scenarios.run("hand-start-task-click").contains("showSuccessNotification 请到三单匹配-三单匹配日志列表查看匹配详情"));
    }

    @Test
    public void serviceFactoryResolvesName() {
        // The factory returns an instance of the class that the name resolves to.
        assertTrue(Scenarios.run("service-factory").contains("return UpdateInvoiceIsDownloadFileService{"));
    }

    @Test
    public void downloadFlagSetOnInvoicesWithAllTaxFiles() {
        String out = Scenarios.run("update-download-flag");
        assertTrue(out.contains("updated rim_invoice {id=101, serial_no=S1, is_download_taxfile=1}"));
        assertTrue(out.contains("updated rim_invoice {id=104"));
        // Only invoices 101 and 104 change, so 'store changes: 2' confirms that no other row was
        // written.
        assertTrue(out.contains("store changes: 2"));
    }
}
