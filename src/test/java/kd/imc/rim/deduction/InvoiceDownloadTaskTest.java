/*
 * Runs the scheduled download jobs through the host runner and checks the host cache and the
 * captured output. The apply job queues configuration ids in the imc-rim cache region by download
 * kind, and the download jobs write download logs, invoices and batch states to the store.
 */
package kd.imc.rim.deduction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Test;

import kd.host.HostCache;
import kd.imc.rim.Scenarios;

/**
 * The scheduled downloads from the tax platform (schedule/invoicedownload), each run through the host runner.
 */
public class InvoiceDownloadTaskTest {

    @Test
    public void applyQueuesActiveConfigurationsByDownloadKind() {
        // The apply job puts each active configuration's id into the cache key of its kind as JSON
        // array text: 1 for head, 2 for incremental and 4 for init downloads.
        Scenarios.run("deduct-head-apply");
        Map<String, Object> cache = HostCache.region("imc-rim");
        assertEquals("[1]", cache.get("invoice_head_down_cache"));
        assertEquals("[2]", cache.get("invoice_increment_down_cache"));
        assertEquals("[4]", cache.get("invoice_down_init_cache"));
    }

    @Test
    public void headTaxPeriodAndRiskDownloadedForNewEtaxTaxNoOnly() {
        String out = Scenarios.run("deduct-head-download");
        // Only tax number TAXA of org 101 gets a download log with inout 3 and a task number built
        // from B, the tax number and a counter.
        assertTrue(out.contains("[store] saved rim_down_log {tax_no=91440300TAXA00001, org=101, inout=3, taskno=B91440300TAXA00001-1"));
        assertTrue(out.contains("authenticate_flag=1, delete=1, deduction_purpose=1, tax_period=2024-05-01 00:00:00, select_time=2024-05-20 10:00:00"));
        assertTrue(out.contains("invoice_risk_level=2}"));
        // TAXB of org 102 gets no log, and the run ends with three store changes.
        assertFalse(out.contains("91440300TAXB00002, org=102"));
        assertTrue(out.contains("[end] store changes: 3"));
    }

    @Test
    public void pendingLogsDownloadedAndUnknownBatchFails() {
        String out = Scenarios.run("deduct-input-download");
        // Pending batches DOWN-1 and DOWN-3 reach gov_status 3, and the first one downloads two
        // invoices with agricultural handle status 0.
        assertTrue(out.contains("batch_no=DOWN-1, gov_status=3"));
        assertTrue(out.contains("description=下载2张发票"));
        assertTrue(out.contains("agric_handle_status=0"));
        assertTrue(out.contains("batch_no=DOWN-3, gov_status=3"));
        // The unknown batch OLD-BATCH is marked gov_status 5 with a message naming the batch,
        // while DOWN-4 stays untouched.
        assertTrue(out.contains("gov_status=5, download_errcode=0, invoice_startdate=2024-05-01, invoice_enddate=2024-05-31, createtime=2024-06-01 08:00:00, description=批次不存在：OLD-BATCH"));
        assertFalse(out.contains("batch_no=DOWN-4"));
    }
}
