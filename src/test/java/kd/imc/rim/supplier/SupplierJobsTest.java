/*
 * Runs the supplier mailbox screens and the mail jobs as named scenarios through Scenarios.once
 * and checks the printed output. The jobs cover pulling new mails, fetching their files and
 * replying to senders. Several tests read the same scenario name, and each one checks a different
 * part of that output. Lines joined with "\n" in an expected string also fix the order of the
 * steps, such as a tip coming before a cancelled operation. The supplier-ticket-noperm scenario is
 * used only to check the missing-permission path.
 */
package kd.imc.rim.supplier;

import static kd.imc.rim.Scenarios.once;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;


/**
 * Supplier mailboxes, mail tasks and files, and the tasks that pull mail, fetch its files and reply, each through the
 * host runner against the mail service stand-in.
 */
public class SupplierJobsTest {

    @Test
    public void newMailboxConfigGetsNumberDefaultsAndOverseaRegion() {
        String out = once("supplier-mail-save");
        // A new mailbox config gets the next number, the default reply body and title, and a
        // visible region field.
        assertTrue(out.contains("number=SPYXSZ000001"));
        assertTrue(out.contains("[control mailbodyedit] setText(<p>您好，发票已收到。</p>)"));
        assertTrue(out.contains("mail_title=发票处理结果通知"));
        assertTrue(out.contains("[view] setVisible true [region_type]"));
    }

    @Test
    public void mailboxSaveChecksThenSyncsConfigWithFilter() {
        String out = once("supplier-mail-save");
        // Saving is refused for a duplicate address, for an auto reply without an SMTP server, and
        // for a failed login. Only a valid config is synced to the mail service, with its title
        // filter.
        assertTrue(out.contains("showTipNotification 已存在对相同的收票邮箱地址，不允许新增配置"));
        assertTrue(out.contains("showTipNotification 自动回复，SMTP服务器不能为空"));
        assertTrue(out.contains("showTipNotification 邮箱登录失败，请检查收票邮箱、IMAP服务器和授权码：ap@buyer.cn"));
        assertTrue(out.contains("[mail] config ap@buyer.cn org 100 filterTag mail_title like %发票%"));
    }

    @Test
    public void mailboxListRefusesEnabledDeleteAndSyncsEnableFlags() {
        String out = once("supplier-mail-list");
        // An enabled config cannot be deleted; it has to be disabled first.
        assertTrue(out.contains("showTipNotification 只有禁用状态的邮箱配置才允许删除，请先禁用配置"));
        // Disabling sends the address list to the mail service.
        assertTrue(out.contains("[mail] disable [\"ap@buyer.cn\"]"));
        // Enabling with nothing to process, or for an address the mail service does not know,
        // shows a tip and cancels the operation.
        assertTrue(out.contains("showTipNotification 不存在需要处理的数据\n[op] enable cancelled"));
        assertTrue(out.contains("showTipNotification 邮箱配置不存在：old@buyer.cn\n[op] enable cancelled"));
        // The delete reaches the mail service and then the enable endpoint, in that order, before
        // the operation completes.
        assertTrue(out.contains("[mail] delete [\"ar@buyer.cn\"]\n[server] POST /m17/mail/enable -> 200\n[op] delete"));
    }

    @Test
    public void mailboxListPassesOverseaFlagToBill() {
        // The list passes the oversea flag to the bill it opens as a custom parameter.
        assertTrue(once("supplier-mail-list").contains("[list] show bill rim_supplier_mail custom params {\"is_oversea\":\"1\"}"));
    }

    @Test
    public void pullTaskRecordsNewMailsOfEachMailboxInOneBatch() {
        String out = once("supplier-pull-task");
        // Only the unseen mails m-2 and m-3 become tasks; m-0 and m-1 are skipped.
        assertTrue(out.contains("task_id=ap@buyer.cn/m-2"));
        assertTrue(out.contains("task_id=ap@buyer.cn/m-3, mail_uuid=m-3, mail_address=ap@buyer.cn, org=100, mail_title=6月发票"));
        assertFalse(out.contains("task_id=ap@buyer.cn/m-0"));
        // The trailing comma matches only m-1 and not ids such as m-10.
        assertFalse(out.contains("task_id=ap@buyer.cn/m-1,"));
        assertTrue(out.contains("syn_time=2024-05-08 08:00:00"));
        // One batch records two mailboxes and two mails; the mailbox whose login failed adds one
        // failure with its reason.
        assertTrue(out.contains("mailbox_num=2, mail_num=2, fail_num=1, description=ar@buyer.cn：邮箱登录失败：ar@buyer.cn"));
    }

    @Test
    public void fileTaskStoresAttachmentsWithSystemInvoiceType() {
        String out = once("supplier-file-task");
        // Each attachment is stored with its type, a URL and the invoice type the system
        // recognised.
        assertTrue(out.contains("file_name=inv-1.pdf, file_type=pdf, file_url=/t1/a1/rim/mail/"));
        assertTrue(out.contains("invoice_type=110, invoice_code=null, invoice_no=24442000000000000001"));
        // Task m-1 ends with status 2 and two files, m-2 with status 1, and a task that no longer
        // exists gets status 0 with a reason; m-3 is left alone.
        assertTrue(out.contains("id=11, batch_no=B1, task_id=ap@buyer.cn/m-1, mail_address=ap@buyer.cn, org=100, handle_status=2, total_num=2"));
        assertTrue(out.contains("id=12, batch_no=B1, task_id=ap@buyer.cn/m-2, mail_address=ap@buyer.cn, org=100, handle_status=1"));
        assertTrue(out.contains("handle_status=0, description=邮件任务不存在：ap@buyer.cn/gone"));
        assertFalse(out.contains("task_id=ap@buyer.cn/m-3"));
    }

    @Test
    public void sendTaskRepliesWithFileResults() {
        String out = once("supplier-send-task");
        // The reply lists every file with its result, numbered in order, after the configured
        // greeting.
        assertTrue(out.contains("[mail] sent ap@buyer.cn -> billing@supplier-a.cn \"发票处理结果通知\" <p>您好，发票已收到。</p>"
                + "<p>邮件《5月发票》的处理结果：</p><p>1. inv-1.pdf：电子发票（普通发票） 24442000000000000001，金额 106.00</p>"
                + "<p>2. 清单.xlsx：未识别为发票</p>"));
        // Reply status 1 means sent, 2 means failed with a reason (no recipient), and 3 is set for
        // the other mailbox's task; three rows change in all.
        assertTrue(out.contains("id=11, batch_no=B1") && out.contains("reply_status=1, reply_time="));
        assertTrue(out.contains("reply_status=2, reply_description=收件人不能为空"));
        assertTrue(out.contains("id=13, batch_no=B1, task_id=ar@buyer.cn/m-7, mail_address=ar@buyer.cn, handle_status=2, reply_status=3}"));
        assertTrue(out.contains("store changes: 3"));
    }

    @Test
    public void taskLinkOpensFilesOrFetchesThem() {
        String out = once("supplier-task-list");
        // A task with files opens the file list filtered to their ids; a task without files shows
        // a tip.
        assertTrue(out.contains("billFormId=rim_mail_file filter=[id in [21,22]]"));
        assertTrue(out.contains("showTipNotification 该邮件无文件信息"));
        // A task not fetched yet has its files fetched first, then the new file's id opens the
        // list.
        assertTrue(out.contains("invoice_type=111, invoice_code=null, invoice_no=24442000000000000004"));
        assertTrue(out.contains("showTipNotification 正在对邮件的文件信息进行查询处理，请稍后点击超链接"));
        assertTrue(out.contains("billFormId=rim_mail_file filter=[id in [100003]]"));
    }

    @Test
    public void fileListShowsDownloadLabel() {
        String out = once("supplier-file-list");
        // The download label appears only for a file that has a URL.
        assertTrue(out.contains("[list] row {id=21, task_id=ap@buyer.cn/m-1, file_name=inv-1.pdf, file_url=下载}"));
        assertTrue(out.contains("[list] row {id=22, task_id=ap@buyer.cn/m-1, file_name=list, file_url=}"));
    }

    @Test
    public void fileLinkDownloadsOrTellsWhy() {
        String out = once("supplier-file-list");
        // A download opens a temporary file URL. A missing address and a failed lookup each show
        // their own tip.
        assertTrue(out.contains("[view] openUrl tempfile/"));
        assertTrue(out.contains("showTipNotification 文件地址不存在"));
        assertTrue(out.contains("showTipNotification 获取文件地址失败"));
    }

    @Test
    public void invoiceListOpensWithSupplierTreeOfItsOrg() {
        String out = once("supplier-ticket-list");
        // The tree hangs each supplier of the organisation under the root node -1.
        assertTrue(out.contains("\"id\":\"502\",\"parentid\":\"-1\",\"text\":\"供应商乙\"}],\"id\":\"-1\",\"text\":\"全部\"}])"));
        // Only the output before the first search event is checked. indexOf gives -1 if that event
        // is missing, and substring then throws.
        assertFalse(out.substring(0, out.indexOf("[event] {\"search\"")).contains("停用供应商"));
        // Without the permission, the list shows a tip and its data is cleared.
        assertTrue(once("supplier-ticket-noperm").contains("showTipNotification 请先授予【供应商发票条件】权限。\n[control billlistap] clearData()"));
    }

    @Test
    public void invoiceListSearchesTreeAndFiltersBySupplier() {
        String out = once("supplier-ticket-list");
        // A search selects the matching node under the root; an empty search asks for a code or
        // name.
        assertTrue(out.contains("[control typetree] treeNodeClick(-1, 502)"));
        assertTrue(out.contains("showTipNotification 请输入编码或名称后按回车键。"));
        // The supplier filter matches both the half-width and the full-width bracket forms of the
        // name.
        assertTrue(out.contains("{\"cP\":\"in\",\"property\":\"saler_name\",\"value\":[\"供应商(甲)\",\"供应商（甲）\"]}"));
    }

    @Test
    public void invoiceListFilterPanelMergesConditionsAndSwitchesOrg() {
        String out = once("supplier-ticket-list");
        // The filter panel merges the organisation and invoice-type conditions into one list.
        assertTrue(out.contains("qFilters=[{\"cP\":\"=\",\"property\":\"org.id\",\"value\":100},{\"cP\":\"in\",\"property\":\"invoice_type\",\"value\":[110,111]},"));
        // Switching organisation adds that organisation's supplier nodes.
        assertTrue(out.contains("addNodes([{\"children\":[{\"data\":{\"supplierName\":\"丙公司\""));
        assertTrue(out.contains("qFilters=[{\"cP\":\"=\",\"property\":\"invoice_no\",\"value\":\"24442000000000000701\"}"));
    }

    @Test
    public void invoiceListOpensMailScreensAndStartsPull() {
        String out = once("supplier-ticket-list");
        // Confirming a refresh clears the selection before reloading the list.
        assertTrue(out.contains("[event] {\"confirm\":\"refresh\",\"result\":\"Yes\"}\n[control billlistap] clearSelection()\n[control billlistap] refresh()"));
        // The mailbox screen leaves out the listed config numbers.
        assertTrue(out.contains("billFormId=rim_supplier_mail filter=[number not in [\"SPYXSZ0000_S\",\"SPYXSZ000125\"]]"));
        assertTrue(out.contains("billFormId=rim_mail_batch"));
        // Starting a pull creates a batch with its counts and a type-2 task, then reports that the
        // task is running.
        assertTrue(out.contains("mailbox_num=1, mail_num=2, fail_num=0"));
        assertTrue(out.contains("task_type=2, mail_type=1, handle_status=2"));
        assertTrue(out.contains("showSuccessNotification 邮箱取票任务执行中，请稍后前往“任务管理”查看进度。"));
    }

    @Test
    public void invoiceListLinkOpensInvoiceDetail() {
        // The invoice link opens the detail form keyed by serial number.
        assertTrue(once("supplier-ticket-list").contains("formId=rim_inv_collect_edit caption=发票详情 params={\"serialNo\":\"S701\"}"));
    }
}
