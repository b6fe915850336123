/*
 * Runs each scheduled job, and the permission upgrade, as a named scenario through Scenarios.run,
 * which returns everything the run printed as one string. Each test checks that string for the
 * rows the job saved, updated or deleted, the SQL it ran, the HTTP calls it made and what it
 * returned. The tests share nothing except temporary files: the clear-job test creates and
 * backdates a folder, and the mini-program test writes its own scenario copy and log. That test
 * also starts HostRunner in a separate JVM, to show the process still exits after the job has used
 * its thread pool.
 */
package kd.imc.rim.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import kd.imc.rim.Scenarios;

/**
 * The scheduled jobs and the permission upgrade, each run through the host runner.
 */
public class ScheduleJobsTest {

    @Test
    public void clearJobPurgesAgedData() throws IOException {
        // Both folders use the rim_zip_ prefix, so the clear job sees them as its own; only the
        // backdated one should be purged.
        File old = Files.createTempDirectory("rim_zip_").toFile();
        File fresh = Files.createTempDirectory("rim_zip_").toFile();
        // Moves the folder two days into the past (2 × 86,400,000 ms = 172,800,000 ms); the assert
        // fails if the file system refuses the new time.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        String out = Scenarios.run("schedule-clear-job");
        assertTrue(out.contains("updated rim_expense {id=11, expense_id=1, resource=rim_expense_manage, status=60}"));
        // Only result #21 is old enough, and "#22" must not appear anywhere, so the purge cannot
        // reach newer rows.
        assertTrue(out.contains("deleted rim_recognition_result #21") && !out.contains("#22"));
        assertFalse(out.contains("t_rim_invoice_log"));
        // With no limit, split drops trailing empty pieces; here three pieces means the
        // select-account table shows up twice in the printed SQL.
        assertTrue(out.contains("fhandle_status != ? and fcreate_time <= ? (3, ") && out.split("from t_rim_select_account").length == 3);
        // expense_df_log_save_date keeps 180 days of the expense status log
        assertTrue(out.matches("(?s).*t_rim_expense_df_log where fcreate_time<= \\? \\([^)]*\\) -> 1 rows.*"));
        assertTrue(out.contains("delete from t_rim_rpa_account_record"));
        // The backdated folder has to be gone after the run.
        assertFalse(old.exists());
        // The fresh folder has to survive; deleting it here also cleans up.
        assertTrue(fresh.delete());
    }

    @Test
    public void recognitionResultsPushedToCallbacks() {
        String out = Scenarios.run("schedule-ai-callback");
        // T1 is posted with success code 0000 and its recognised data; T2 and T3 get their error
        // codes; T4 must never be posted.
        assertTrue(out.contains("received T1 errorCode=0000 data=[{\"totalAmount\":\"120.00\""));
        assertTrue(out.contains("received T2 errorCode=2004"));
        assertTrue(out.contains("received T3 errorCode=2006"));
        assertFalse(out.contains("T4"));
        // The -1 limit keeps empty trailing pieces, so 10 pieces means exactly nine successful
        // posts to the stale endpoint.
        assertEquals(10, out.split("POST /erp/stale -> 200", -1).length);
        // After its callback succeeds, T1's task row is COMPLETED with a post count of 1.
        assertTrue(out.contains("{id=1, taskid=T1, status=COMPLETED, postnum=1"));
    }

    @Test
    public void miniProgramInvoicesSavedAndReceipted() throws Exception {
        String out = Scenarios.run("schedule-mini-polling");
        // The polled invoice is saved with its header and lines, the organisation and the
        // collecting user; invoice X1 must not be saved.
        assertTrue(out.contains("invoice_amount=1000.00, invoice_no=00112233, invoice_date=2026-11-02 00:00:00"));
        assertTrue(out.contains("items=[{seq=1, tax_rate=0.13, detail_amount=1000.00, goods_name=Paper"));
        assertTrue(out.contains("org=100, org_id=100, collect_user_entry=[{seq=1, collect_user=10, rim_user=0"));
        assertTrue(out.contains("saved rim_invoice_uncheck") && out.contains("check_result=, invoice_type=110, resource=aws"));
        assertTrue(out.contains("invoice_amount=100.00, invoice_type=110"));
        assertTrue(out.contains("saved rim_inv_train"));
        assertFalse(out.contains("invoice_no=X1"));
        // Pieces minus one gives the number of calls: three polling requests and two receipts.
        assertEquals(3, out.split("GET /m18/msg/polling", -1).length - 1);
        assertEquals(2, out.split("GET /m18/msg/receipt", -1).length - 1);
        // two tenants go through the job's thread pool: run as the main program, the runner still ends the process
        File two = File.createTempFile("polling", ".json");
        // The child JVM's output goes to this file, so the end banner can be read back.
        File log = File.createTempFile("runner", ".out");
        // Copies the scenario file with the tenant value " K1, " replaced by "K1,K2", so the job
        // runs for two tenants.
        Files.write(two.toPath(), new String(Files.readAllBytes(new File("src/test/resources/scenarios/schedule-mini-polling.json").toPath()),
                "UTF-8").replace("\" K1, \"", "\"K1,K2\"").getBytes("UTF-8"));
        // Uses the same Java and classpath as the test; stderr is merged into the log.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "kd.host.HostRunner", two.getPath()).redirectErrorStream(true).redirectOutput(log).start();
        // waitFor gives false if the runner is still alive after 60 seconds. destroyForcibly runs
        // either way, so a hung runner is killed before the assert fails.
        boolean ended = p.waitFor(60, TimeUnit.SECONDS);
        p.destroyForcibly();
        assertTrue(ended);
        // The end banner is printed only when the runner finishes on its own.
        assertTrue(new String(Files.readAllBytes(log.toPath()), "UTF-8").contains("[end] store changes: "));
        assertTrue(log.delete() && two.delete());
    }

    @Test
    public void inputBoardStatisticsPerOrg() {
        String out = Scenarios.run("schedule-input-board");
        // The old detail row #9 is removed before the statistics for each organisation are written
        // again.
        assertTrue(out.contains("deleted rim_idb_detail #9"));
        assertTrue(out.contains("{org=100, deal_time=2026-11-02 00:00:00, query_type=fcreatetime, parent_category=invoice_base_data, sub_category=invoice_sum, category_sum=2"));
        assertTrue(out.contains("sub_category=attach_sum, category_sum=3"));
        assertTrue(out.contains("parent_category=input_tax_rate, sub_category=0.130, category_sum=2"));
        assertTrue(out.contains("org=200, deal_time=2026-11-02 00:00:00, query_type=fcreatetime, parent_category=input_tax_rate"));
        // No row may carry the far-future placeholder date.
        assertFalse(out.contains("2999-01-01"));
        // Both statistic tasks are deleted once they are processed.
        assertTrue(out.contains("deleted rim_idb_task #2") && out.contains("deleted rim_idb_task #1"));
    }

    @Test
    public void voucherRefreshedForBookedInvoices() {
        String out = Scenarios.run("schedule-update-vouch");
        // Each booked invoice gets the voucher number of its expense; the two updates are the only
        // store changes.
        assertTrue(out.contains("serial_no=S1, invoice_no=00010001, expense_num=BX-1, vouch_no=记-77"));
        assertTrue(out.contains("serial_no=S2, invoice_no=00010002, expense_num=BX-2, vouch_no=记-78"));
        assertTrue(out.contains("store changes: 2"));
    }

    @Test
    public void permissionItemsTransferredToRoles() {
        String out = Scenarios.run("schedule-perm-upgrade");
        // Permission items are copied onto roles per entity type; the agricultural entry must not
        // be copied, and 15 store changes are made in all.
        assertTrue(out.contains("role=503, entitytype=rim_inv_motor_ele, permitem=47150e89000000ac"));
        assertTrue(out.contains("role=502, entitytype=rim_invoice, permitem=4XIC=U3/INF="));
        assertFalse(out.contains("entitytype=rim_agric_down, permitem=4XI/A6VQ8=6J"));
        assertTrue(out.contains("store changes: 15"));
        assertTrue(out.contains("return UpgradeResult{Success=true"));
    }

    @Test
    public void recognitionServiceChecksConvertsAndParses() {
        String out = Scenarios.run("schedule-recognition-service");
        // Recognition succeeds with code 0000 and the amount, a failed check gives 0006 with
        // checkStatus 2, and a bad request gives 9997. Conversion saves the file with its hash and
        // snapshot paths.
        assertTrue(out.contains("[return] {\"errcode\":\"0000\",\"checkStatus\":\"1\",\"data\":{\"totalAmount\":1116.50"));
        assertTrue(out.contains("[return] {\"errcode\":\"0006\",\"checkStatus\":\"2\""));
        assertTrue(out.contains("[return] {\"errcode\":\"0000\",\"description\":\"成功\"}"));
        assertTrue(out.contains("saved rim_invoice_file") && out.contains("original_state=0, file_hash=abc1"));
        assertTrue(out.contains("\"image\":\"/T1/snap/invoice.jpg\",\"pdf\":\"/T1/snap/invoice.pdf\""));
        assertTrue(out.contains("[return] {\"errcode\":\"9997\""));
        assertTrue(out.contains("snapshot_url=/tenant/account/rim/snap/"));
    }
}
