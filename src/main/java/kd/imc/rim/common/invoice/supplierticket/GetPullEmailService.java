/*
 * Pulls new mail from the configured receiving mailboxes through MailApiService, then fetches each
 * mail's attachments. pull walks the mailboxes via pullMailbox, which saves one rim_mail_task per
 * unseen mail and advances that mailbox's syn_time. pull then records one rim_mail_batch that sums
 * up the run. queryDetail is called right after a manual pull or from the locked getFile job. It
 * asks the service for each task's files, uploads them through toFile and moves handle_status from
 * 0 to 1 or 2. SendEmailService considers a task for a reply only once its handle_status has left
 * 0.
 */
package kd.imc.rim.common.invoice.supplierticket;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 供应商邮箱取票：经发票云邮件服务拉取收票邮箱的新邮件，每次拉取记一个批次（rim_mail_batch），每封邮件记一个邮件任务
 * （rim_mail_task）；再按任务取邮件的附件文件，存入附件服务并记为邮件文件（rim_mail_file）。
 * 邮件任务的处理状态 handle_status：0 待获取文件，1 无文件信息，2 已获取文件；回复状态 reply_status 见 SendEmailService。
 */
public class GetPullEmailService {
    private static final Log LOGGER = LogFactory.getLog(GetPullEmailService.class);
    /**
     * Entity names shared with SendEmailService, which reads the same mailbox, task and file
     * records.
     */
    static final String MAIL_ENTITY = "rim_supplier_mail";
    static final String BATCH_ENTITY = "rim_mail_batch";
    static final String TASK_ENTITY = "rim_mail_task";
    static final String FILE_ENTITY = "rim_mail_file";
    /**
     * handle_status values as stored on rim_mail_task; SendEmailService selects tasks in status 1
     * or 2 for replies.
     */
    public static final String HANDLE_WAIT = "0";
    public static final String HANDLE_NO_FILE = "1";
    public static final String HANDLE_DONE = "2";
    /**
     * Format of the startTime value sent to the pull endpoint, built from the mailbox's syn_time.
     */
    private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    /** 一次获取文件的任务数上限 */
    private static final int FILE_TASK_LIMIT = 500;

    /**
     * The same client serves every pull and file query made by this instance.
     */
    private final MailApiService mailApi = new MailApiService();

    public GetPullEmailService() {
    }

    /**
     * 定时拉取：邮箱行为 {id, createorg, mail_address, syn_time}，batchParam 为 {task_type, mail_type}
     */
    public void getEmail(DynamicObjectCollection mailboxes, JSONObject batchParam) {
        // Mailbox failures are recorded in the batch row, so this only logs how many new tasks
        // were created across all mailboxes.
        List<DynamicObject> tasks = pull(mailboxes, batchParam);
        LOGGER.info("自动提取邮件完成，新邮件{}封", tasks.size());
    }

    /**
     * 手动拉取：同 getEmail，batchParam 的 getFile 为 "1" 时随即获取新邮件的文件
     */
    public void manualGetEmail(DynamicObjectCollection mailboxes, JSONObject batchParam) {
        List<DynamicObject> tasks = pull(mailboxes, batchParam);
        LOGGER.info("手动提取邮件完成，新邮件{}封", tasks.size());
        // Only the tasks created by this pull are passed, not older tasks still waiting; an empty
        // pull skips the file fetch, and with no plugin no list is refreshed.
        if ("1".equals(batchParam.getString("getFile")) && !tasks.isEmpty()) {
            queryDetail(tasks, null);
        }
    }

    /**
     * 定时获取文件：待获取文件的邮件任务（按id，至多500个）
     */
    public void getFile() {
        // The DLock keeps two runs from fetching the same waiting tasks at once; a run that cannot
        // get it returns at once, and try-with-resources releases the lock on every exit path.
        try (DLock lock = DLock.create("GetMailFileTask", "GetMailFileTask")) {
            if (!lock.tryLock()) {
                LOGGER.info("GetMailFileTask-Lock");
                return;
            }
            // At most 500 ids are taken per run; the rest stay in status 0 and are picked up by
            // later runs.
            List<Object> ids = QueryServiceHelper.queryPrimaryKeys(TASK_ENTITY,
                    new QFilter[]{new QFilter("handle_status", "=", HANDLE_WAIT)}, "id", FILE_TASK_LIMIT);
            if (ids.isEmpty()) {
                LOGGER.info("不存在待获取文件的邮件");
                return;
            }
            DynamicObject[] tasks = BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(TASK_ENTITY));
            queryDetail(Arrays.asList(tasks), null);
        }
    }

    /**
     * 取邮件任务的附件文件：文件存入附件服务并记为邮件文件，任务记为已获取文件（没有附件时为无文件信息）；已有文件的任务跳过，
     * 邮件服务失败时任务仍待获取并记下原因。plugin 为发起的列表时完成后刷新它。
     */
    public void queryDetail(List<DynamicObject> tasks, AbstractListPlugin plugin) {
        // Tasks that got a service answer collect in changed and file rows for all tasks collect
        // in files, so each kind is written in one save after the loop.
        List<DynamicObject> changed = new ArrayList<>(tasks.size());
        List<DynamicObject> files = new ArrayList<>();
        for (DynamicObject task : tasks) {
            String batchNo = task.getString("batch_no");
            String taskId = task.getString("task_id");
            // A task that already has file rows for its batch_no and task_id is skipped and not
            // saved, so its status and description stay as they were and no second set of files is
            // uploaded.
            if (QueryServiceHelper.exists(FILE_ENTITY, new QFilter[]{new QFilter("batch_no", "=", batchNo),
                    new QFilter("task_id", "=", taskId)})) {
                LOGGER.info("邮件任务{}已有文件", taskId);
                continue;
            }
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(task.get("org"));
            JSONObject param = new JSONObject(true);
            param.put("orgId", orgId);
            param.put("taskId", taskId);
            param.put("mailAddress", task.getString("mail_address"));
            JSONObject response = mailApi.queryFiles(param);
            // Added before the success check so a failed call still saves its description;
            // handle_status stays 0 on failure, so getFile picks the task up again.
            changed.add(task);
            if (!ResultContant.isSuccess(response)) {
                task.set("description", response.getString("description"));
                continue;
            }
            JSONObject data = response.getJSONObject("data");
            // A missing data or files entry counts as zero files, which marks the task as having
            // no file information.
            JSONArray list = data == null ? null : data.getJSONArray("files");
            int count = list == null ? 0 : list.size();
            for (int i = 0; i < count; i++) {
                files.add(toFile(task, list.getJSONObject(i), orgId));
            }
            // Overwrites the fileNum reported at pull time with the actual count; for example 3
            // files give total_num 3, status 2 and a description saying 3 files were fetched.
            task.set("total_num", count);
            task.set("handle_status", count == 0 ? HANDLE_NO_FILE : HANDLE_DONE);
            task.set("description", count == 0
                    ? ResManager.loadKDString("该邮件无文件信息", "GetPullEmailService_0", "imc-rim-common")
                    : String.format(ResManager.loadKDString("已获取%s个文件", "GetPullEmailService_1", "imc-rim-common"), count));
        }
        // Files are saved before the tasks, so if the task save fails, the existence check above
        // skips these tasks next time instead of uploading their files again.
        if (!files.isEmpty()) {
            SaveServiceHelper.save(files.toArray(new DynamicObject[0]));
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
        }
        if (plugin != null) {
            // The list control key is billlistap; a view without that control is left unrefreshed.
            BillList billList = plugin.getView().getControl("billlistap");
            if (billList != null) {
                billList.refresh();
            }
        }
    }

    /** 拉取各邮箱的新邮件，返回新建的邮件任务；一个邮箱失败不影响其他邮箱，也不推进它的同步时间 */
    private List<DynamicObject> pull(DynamicObjectCollection mailboxes, JSONObject batchParam) {
        // One batch number is shared by every task created in this run and later forms part of the
        // key for their file rows.
        String batchNo = UUID.getBatchNo("MAIL");
        Date start = new Date();
        List<DynamicObject> tasks = new ArrayList<>();
        List<String> failures = new ArrayList<>();
        for (DynamicObject mailbox : mailboxes) {
            // pullMailbox appends the mailbox's new tasks to tasks itself and returns a value only
            // on failure.
            String failure = pullMailbox(mailbox, batchNo, batchParam, tasks);
            if (failure != null) {
                failures.add(mailbox.getString("mail_address") + "：" + failure);
            }
        }
        // The batch row is saved after all mailboxes, even when every mailbox failed or no mail
        // was new; its org is the current request's org, not a mailbox's.
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject(BATCH_ENTITY);
        batch.set("batch_no", batchNo);
        batch.set("task_type", batchParam.getString("task_type"));
        batch.set("mail_type", batchParam.getString("mail_type"));
        batch.set("org", RequestContext.get().getOrgId());
        batch.set("mailbox_num", mailboxes.size());
        batch.set("mail_num", tasks.size());
        batch.set("fail_num", failures.size());
        // With failures, the description lists each one as address plus reason, joined by a
        // full-width semicolon, in place of the mail count text.
        batch.set("description", failures.isEmpty()
                ? String.format(ResManager.loadKDString("提取邮件%s封", "GetPullEmailService_2", "imc-rim-common"), tasks.size())
                : String.join("；", failures));
        batch.set("start_time", start);
        batch.set("end_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{batch});
        return tasks;
    }

    /** 一个邮箱：新邮件记为邮件任务并加入 tasks（已记过的邮件跳过），再推进邮箱的同步时间；返回失败原因，成功时为null */
    private String pullMailbox(DynamicObject mailbox, String batchNo, JSONObject batchParam, List<DynamicObject> tasks) {
        String address = mailbox.getString("mail_address");
        long orgId = DynamicObjectUtil.getDynamicObjectLongValue(mailbox.get("createorg"));
        JSONObject param = new JSONObject(true);
        param.put("orgId", orgId);
        param.put("mailAddress", address);
        // syn_time is the lower bound of the pull and only moves forward after a successful call,
        // so a failed mailbox is retried from the same point next time.
        param.put("startTime", DateUtils.format(mailbox.getDate("syn_time"), TIME_FORMAT));
        param.put("mailType", batchParam.getString("mail_type"));
        param.put("taskType", batchParam.getString("task_type"));
        JSONObject response = mailApi.pullMail(param);
        if (!ResultContant.isSuccess(response)) {
            LOGGER.info("邮箱{}提取邮件失败：{}", address, response.getString("description"));
            return response.getString("description");
        }
        JSONObject data = response.getJSONObject("data");
        JSONArray mails = data == null ? null : data.getJSONArray("mails");
        List<DynamicObject> newTasks = new ArrayList<>(mails == null ? 0 : mails.size());
        for (int i = 0; mails != null && i < mails.size(); i++) {
            JSONObject mail = mails.getJSONObject(i);
            // Deduplication is by taskId against tasks already saved, so mail returned again by an
            // overlapping window does not create a second task.
            if (QueryServiceHelper.exists(TASK_ENTITY, new QFilter[]{new QFilter("task_id", "=", mail.getString("taskId"))})) {
                continue;
            }
            DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_ENTITY);
            task.set("batch_no", batchNo);
            task.set("task_id", mail.getString("taskId"));
            task.set("mail_uuid", mail.getString("mailUuid"));
            task.set("mail_address", address);
            task.set("org", orgId);
            task.set("mail_title", mail.getString("subject"));
            task.set("send_address", mail.getString("from"));
            task.set("receive_time", DateUtils.stringToDate(mail.getString("receivedTime")));
            task.set("file_type", mail.getString("fileTypes"));
            // fileNum is the service's count at pull time; queryDetail later replaces it with the
            // number of files actually returned.
            task.set("total_num", mail.getIntValue("fileNum"));
            task.set("task_type", batchParam.getString("task_type"));
            task.set("mail_type", batchParam.getString("mail_type"));
            // New tasks start out waiting for files and waiting for a reply; SendEmailService
            // leaves them alone until handle_status leaves 0.
            task.set("handle_status", HANDLE_WAIT);
            task.set("reply_status", SendEmailService.REPLY_WAIT);
            newTasks.add(task);
        }
        if (!newTasks.isEmpty()) {
            // Tasks are saved per mailbox, before its sync time moves, so a failure in a later
            // mailbox does not lose them.
            SaveServiceHelper.save(newTasks.toArray(new DynamicObject[0]));
            tasks.addAll(newTasks);
        }
        // A blank synTime leaves syn_time unchanged; the mailbox row is reloaded with only id and
        // syn_time rather than saving the row that was passed in.
        String synTime = data == null ? null : data.getString("synTime");
        if (StringUtils.isNotBlank(synTime)) {
            DynamicObject box = BusinessDataServiceHelper.loadSingle(mailbox.get("id"), MAIL_ENTITY, "id,syn_time");
            if (box != null) {
                box.set("syn_time", DateUtils.stringToDate(synTime));
                SaveServiceHelper.save(new DynamicObject[]{box});
            }
        }
        return null;
    }

    /** 附件文件存入附件服务，记为邮件文件；发票类型记系统编码（未识别为发票时为0） */
    private static DynamicObject toFile(DynamicObject task, JSONObject file, long orgId) {
        String fileName = file.getString("fileName");
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(FILE_ENTITY);
        row.set("batch_no", task.getString("batch_no"));
        row.set("task_id", task.getString("task_id"));
        row.set("mail_uuid", task.getString("mail_uuid"));
        row.set("org", orgId);
        row.set("file_name", fileName);
        // The service's fileType wins; when it is blank, the type is derived from the file name.
        row.set("file_type", StringUtils.defaultIfBlank(file.getString("fileType"), FileUtils.getFileType(fileName)));
        String content = file.getString("content");
        // Content arrives Base64 encoded; blank content is passed on as null bytes.
        byte[] bytes = StringUtils.isBlank(content) ? null : Base64.getDecoder().decode(content.getBytes(StandardCharsets.UTF_8));
        // A random directory per file keeps equal names from different mails apart, so two
        // attachments both named invoice.pdf get separate paths.
        String url = FileUploadUtils.uploadBytes(FileUploadUtils.getInvoiceDir("mail") + UUID.randomUUID() + '/' + fileName,
                fileName, bytes);
        row.set("file_url", url);
        // SendEmailService reports rows with a blank file_url as save failures.
        if (StringUtils.isBlank(url)) {
            row.set("description", ResManager.loadKDString("文件保存失败", "GetPullEmailService_3", "imc-rim-common"));
        }
        row.set("invoice_type", InputInvoiceTypeEnum.getInvoiceTypeByAwsType(file.getString("invoiceType")));
        row.set("invoice_code", file.getString("invoiceCode"));
        row.set("invoice_no", file.getString("invoiceNo"));
        row.set("invoice_date", DateUtils.stringToDate(file.getString("invoiceDate")));
        row.set("total_amount", file.getBigDecimal("totalAmount"));
        row.set("saler_name", file.getString("salerName"));
        return row;
    }
}
