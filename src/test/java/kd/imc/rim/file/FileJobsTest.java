/*
 * Runs the file-list and snapshot-list scenarios and checks the trace for updated file rows, the
 * success and failure summary, and each snapshot job's status and attempt count.
 */
package kd.imc.rim.file;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.imc.rim.Scenarios;

/**
 * The collector jobs that make PDFs and snapshots of invoice files, run through the host runner.
 */
public class FileJobsTest {

    @Test
    public void fileListMakesPdfSnapshotsAndLedgerImages() {
        String out = Scenarios.run("files-file-list");
        // createimage: the OFD row gets a PDF and a snapshot, the PDF row a snapshot
        assertTrue(out.contains("updated rim_invoice_file {id=1, serial_no=S1, tenant_no=tenant, ofd_url=/rim/in/S1.ofd, pdf_url=/rim/convert/"));
        // Snapshots go under the tenant and account folder, unlike the converted PDF path above.
        assertTrue(out.contains("snapshot_url=/tenant/account/rim/snap/"));
        assertTrue(out.contains("updated rim_invoice_file {id=2, serial_no=S2, tenant_no=tenant, pdf_url=/rim/in/S2.pdf, snapshot_url="));
        // update_img: a ledger PDF and image from the invoice data; an invoice without a number fails
        assertTrue(out.contains("original_type=1, pdf_url=/tenant/account/rim/invoice/202"));
        // The summary counts the one ledger made and the one that failed.
        assertTrue(out.contains("成功1条，失败1条。"));
        assertTrue(out.contains("发票“S4”生成底账失败"));
    }

    @Test
    public void snapshotJobsMadeFailedAndReset() {
        String out = Scenarios.run("files-snapshot-list");
        // A made snapshot sets status 1 and counts the attempt; the OFD row reaches deal_times 2
        // on its second try.
        assertTrue(out.contains("file_type=pdf, status=1, deal_times=1"));
        assertTrue(out.contains("file_type=ofd, status=1, deal_times=2, update_time="));
        // A missing file gives status 2 and the description set on the next check.
        assertTrue(out.contains("status=2, deal_times=1"));
        assertTrue(out.contains("description=文件不存在"));
        // Preview opens the snapshot through the attachment preview page, with the path
        // URL-encoded.
        assertTrue(out.contains("openUrl http://127.0.0.1:8080/ierp/attachment/preview.do?path=%2Ftenant%2Faccount%2Frim%2Fsnap%2F"));
        // Reset puts both status and deal_times back to 0.
        assertTrue(out.contains("status=0, deal_times=0"));
    }
}
