/*
 * Sends result notices for mail tasks whose files have been handled. sendEmail loads up to 500
 * tasks waiting for a reply and looks up each task's mailbox by address. It skips mailboxes
 * without auto reply and sends a reply built by content through MailApiService. content starts
 * from the mailbox's body or the default configuration's body and adds one numbered line per
 * rim_mail_file row saved by GetPullEmailService. Every task's new reply_status is written in one
 * save at the end.
 */
package kd.imc.rim.common.invoice.supplierticket;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票处理结果通知：已获取文件（或确认无文件）的邮件，其收票邮箱开启自动回复时，以邮箱的SMTP服务回复发件人，内容为邮箱配置的
 * 邮件内容（未配置时取默认配置 SPYXSZ0000_S 的）加上邮件中各文件的处理结果。
 * 邮件任务的回复状态 reply_status：0 待回复，1 已回复，2 回复失败，3 无需回复（邮箱未开启自动回复）。
 */
public class SendEmailService {
    private static final Log LOGGER = LogFactory.getLog(SendEmailService.class);
    public static final String REPLY_WAIT = "0";
    public static final String REPLY_SENT = "1";
    public static final String REPLY_FAILED = "2";
    public static final String REPLY_NONE = "3";
    /**
     * Number of the configuration record whose body is used when a mailbox has none.
     */
    private static final String DEFAULT_CONFIG_NUMBER = "SPYXSZ0000_S";
    /** 一次回复的邮件数上限 */
    private static final int SEND_LIMIT = 500;

    private final MailApiService mailApi = new MailApiService();

    public SendEmailService() {
    }

    public void sendEmail() {
        // Tasks still in handle_status 0 are left out, so no reply goes out before files were
        // fetched or found absent; only reply_status 0 is selected, so tasks marked failed (2) are
        // not retried here.
        QFilter filter = new QFilter("reply_status", "=", REPLY_WAIT).and(new QFilter("handle_status", "in",
                Arrays.asList(GetPullEmailService.HANDLE_NO_FILE, GetPullEmailService.HANDLE_DONE)));
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys(GetPullEmailService.TASK_ENTITY, new QFilter[]{filter}, "id", SEND_LIMIT);
        if (ids.isEmpty()) {
            LOGGER.info("不存在待回复的邮件");
            return;
        }
        DynamicObject[] tasks = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType(GetPullEmailService.TASK_ENTITY));
        // Cache keyed by mailbox address; computeIfAbsent stores nothing for a null result, so a
        // missing mailbox is queried again for each of its tasks.
        Map<String, DynamicObject> mailboxes = new HashMap<>(8);
        int sent = 0;
        for (DynamicObject task : tasks) {
            String address = task.getString("mail_address");
            DynamicObject mailbox = mailboxes.computeIfAbsent(address, SendEmailService::loadMailbox);
            // Marking these 3 takes them out of the waiting set for good, even if auto reply is
            // switched on later.
            if (mailbox == null || !mailbox.getBoolean("auto_reply")) {
                task.set("reply_status", REPLY_NONE);
                continue;
            }
            JSONObject param = new JSONObject(true);
            // The mailbox's creating org supplies the token, as in the pull.
            param.put("orgId", DynamicObjectUtil.getDynamicObjectLongValue(mailbox.get("createorg")));
            param.put("mailAddress", address);
            param.put("authCode", mailbox.getString("auth_code"));
            param.put("smtpAddress", mailbox.getString("smtp_address"));
            param.put("sendPort", mailbox.getInt("send_port"));
            param.put("to", task.getString("send_address"));
            // The mailbox's title is used when set, otherwise a fixed result-notice subject.
            param.put("subject", StringUtils.defaultIfBlank(mailbox.getString("mail_title"),
                    ResManager.loadKDString("发票处理结果通知", "SendEmailService_0", "imc-rim-common")));
            param.put("content", content(mailbox, task));
            // mail_uuid saved at pull time is passed so the reply refers to the original mail.
            param.put("inReplyTo", task.getString("mail_uuid"));
            JSONObject response = mailApi.sendMail(param);
            if (ResultContant.isSuccess(response)) {
                task.set("reply_status", REPLY_SENT);
                task.set("reply_time", new Date());
                sent++;
            } else {
                task.set("reply_status", REPLY_FAILED);
                task.set("reply_description", response.getString("description"));
            }
        }
        // All loaded tasks are saved together, including those set to 3; this loop changes only
        // the reply fields.
        SaveServiceHelper.save(tasks);
        LOGGER.info("发票处理结果通知发送{}封，共{}封", sent, tasks.length);
    }

    private static DynamicObject loadMailbox(String address) {
        return BusinessDataServiceHelper.loadSingle(GetPullEmailService.MAIL_ENTITY,
                "id,createorg,mail_address,auth_code,auto_reply,smtp_address,send_port,mail_title,mail_body_tag",
                new QFilter[]{new QFilter("mail_address", "=", address)});
    }

    /** 邮件内容：邮箱配置的（或默认的）内容，加上邮件中每个文件的处理结果 */
    private static String content(DynamicObject mailbox, DynamicObject task) {
        String body = mailbox.getString("mail_body_tag");
        if (StringUtils.isBlank(body)) {
            DynamicObject defaults = QueryServiceHelper.queryOne(GetPullEmailService.MAIL_ENTITY, "mail_body_tag",
                    new QFilter[]{new QFilter("number", "=", DEFAULT_CONFIG_NUMBER)});
            // A missing default record or an empty default body gives an empty start, so the
            // notice then begins with the heading.
            body = defaults == null ? "" : StringUtils.defaultString(defaults.getString("mail_body_tag"));
        }
        StringBuilder sb = new StringBuilder(body);
        sb.append(String.format(ResManager.loadKDString("<p>邮件《%s》的处理结果：</p>", "SendEmailService_1", "imc-rim-common"),
                StringUtils.defaultString(task.getString("mail_title"))));
        // File rows are matched on batch_no and task_id, the same key queryDetail checks, and are
        // ordered by id so numbering follows save order.
        DynamicObjectCollection files = QueryServiceHelper.query(GetPullEmailService.FILE_ENTITY,
                "file_name,invoice_type,invoice_no,total_amount,file_url",
                new QFilter[]{new QFilter("batch_no", "=", task.getString("batch_no")),
                        new QFilter("task_id", "=", task.getString("task_id"))}, "id");
        // No rows, as for a task in handle_status 1, adds one fixed sentence and no numbered
        // lines.
        if (files.isEmpty()) {
            sb.append(ResManager.loadKDString("<p>邮件中没有可处理的文件。</p>", "SendEmailService_2", "imc-rim-common"));
        }
        List<String> lines = new ArrayList<>(files.size());
        for (DynamicObject file : files) {
            InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(file.getLong("invoice_type"));
            String result;
            // A failed upload is reported as such even if the file was recognised as an invoice,
            // because this branch is tested first.
            if (StringUtils.isBlank(file.getString("file_url"))) {
                result = ResManager.loadKDString("文件保存失败", "SendEmailService_3", "imc-rim-common");
            } else if (type == null || type == InputInvoiceTypeEnum.ALL_INVOICE) {
                result = ResManager.loadKDString("未识别为发票", "SendEmailService_4", "imc-rim-common");
            } else {
                BigDecimal amount = file.getBigDecimal("total_amount");
                // Amounts are rounded half up to two places, so 1234.5 prints as 1234.50 and
                // 10.005 as 10.01; a null amount prints empty.
                result = String.format(ResManager.loadKDString("%1$s %2$s，金额 %3$s", "SendEmailService_5", "imc-rim-common"),
                        type.getName(), StringUtils.defaultString(file.getString("invoice_no")),
                        amount == null ? "" : amount.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
            }
            // The number is lines.size() taken before the add, so the first file is 1, e.g. 1.
            // a.pdf：followed by its result.
            lines.add(String.format("<p>%d. %s：%s</p>", lines.size() + 1, file.getString("file_name"), result));
        }
        return sb.append(String.join("", lines)).toString();
    }
}
