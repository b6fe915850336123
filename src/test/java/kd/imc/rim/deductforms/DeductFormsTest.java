/*
 * Runs each deduction, recorded-entry and tax-platform scenario through the host runner and checks
 * its captured output with has, sometimes adding absent-text checks. The agricultural test also
 * captures the log by redirecting System.err with verbose logging on, and restores both
 * afterwards. The texts are the user messages, store writes, server calls and form openings each
 * job must produce.
 */
package kd.imc.rim.deductforms;

import static kd.imc.rim.Scenarios.has;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

import kd.bos.logging.Log;
import kd.imc.rim.Scenarios;

/**
 * The deduction, recorded and tax-platform jobs, each run through the host runner.
 */
public class DeductFormsTest {

    @Test
    public void leqiCriteriaKeepOnlyLeqiTaxNumbers() {
        String out = Scenarios.run("deductf-add-leqi");
        // A criterion with neither an invoice date range nor a number is refused, and a tax number
        // whose receiving channel is not leqi is reported. The result returned to the parent keeps
        // only the leqi number, as JSON array text.
        has(out, "showErrorNotification “开票日期范围”和“发票号码”不能同时为空。",
                "税号[91440300MA5ETAX02X]收票通道非乐企平台",
                "returnDataToParent {\"invoiceNo\":\"00012345\",\"taxno\":\"[\\\"91440300MA5LEQI01X\\\"]\"");
    }

    @Test
    public void autoDeductTaskComputesInputTaxAndGuardsSave() {
        String out = Scenarios.run("deductf-auto-deduct-task");
        // Missing sales figures and a small-scale taxpayer both cancel the save, and a valid bill
        // saves with input_taxamount 970, invoicetype 1 and risk levels 0,1.
        has(out, "请填写“当期销项税额”,“当期应税销售收入”,“税负率(%)”。", "91440300MA5SMAL03X：小规模纳税人不支持勾选抵扣。",
                "[op] save cancelled", "[op] save\n", "input_taxamount=970", "invoicetype=1,", "risk_level=0,1",
                "taxpayer_name=Example Co, taxpayer_tax_no=91440300MA5ETAX01X}]", "number=FPY");
    }

    @Test
    public void autoRecordedSchemesMustDifferAndBeUnique() {
        String out = Scenarios.run("deductf-auto-recorded-task");
        // Each accounting org may hold one submit scheme and one cancel scheme, and their invoice
        // filters must not overlap. A bill meeting both rules saves with invoicetype 3.
        has(out, "91440300MA5ETAX02X: 每个核算组织最多只能存在1个“提交入账”方案和1个“撤销入账”方案。",
                "核算组织91440300MA5ETAX01X “提交入账” 和 “撤销入账”的方案发票过滤条件未互斥", "[op] save\n", "invoicetype=3,");
    }

    @Test
    public void batchDeductSelectsCreatesAndConfirmsPerTaxNo() {
        String out = Scenarios.run("deductf-batch-deduct");
        // With nothing chosen, the user is asked to pick rows, and a login form opens. Tax period
        // 202611 gets one confirmed statistic per tax number, with 2 and 1 invoices.
        has(out, "请选择要执行的数据。", "formId=rim_check_login", "description=所属期202611勾选2张发票，统计已确认。",
                "description=所属期202611勾选1张发票，统计已确认。", "billFormId=rim_select_log_layout", "Count=3");
        // No record may carry a task_no that starts with this tax-number prefix.
        assertFalse(out.contains("task_no=91440300MA5"));
    }

    @Test
    public void fpdkLoginAndTaxPeriod() {
        String out = Scenarios.run("deductf-fpdk-period");
        // Login is requested, a channel without login is refused, and a badly formatted date such
        // as 2026-12 is rejected before period 202612 is returned.
        has(out, "\"needLogin\":\"1\"", "税号的收票通道不支持登录。", "Data={\"taxPeriod\":\"202611\"",
                "日期[2026-12]格式错误", "Data={\"taxPeriod\":\"202612\"}");
        // The tax-period query is reached for the supported channel and never refused.
        assertFalse(out.contains("不支持所属期查询"));
    }

    @Test
    public void fpdkSelectChecksEachInvoiceAndPollsTheTask() {
        String out = Scenarios.run("deductf-fpdk-select");
        // Each invoice is checked on its own: a date after the period, an invoice unknown to the
        // tax office, a wrong select state or a missing bill fails only that one. The async task
        // SEL-2 is then polled, while the unknown task SEL-9 is reported.
        has(out, "MsgException: 发票数据不能为空", "\"success\":[\"S1\",\"S2\"]", "开票日期晚于所属期", "税局查无此发票",
                "勾选状态不是未勾选或预勾选", "\"票据不存在。\",\"serialNo\":\"S99\"", "Data={\"taskNo\":\"SEL-2\",\"asyncFlag\":\"1\"}",
                "任务不存在：SEL-9", "authenticate_flag=0, invoice_status=0", "deductible_mode=-1",
                "select_type=0, operate_type=null");
    }

    @Test
    public void fpdkStatisticsCreateConfirmAndHistory() {
        String out = Scenarios.run("deductf-fpdk-statistic");
        // Creating the statistic returns task TJ-1 asynchronously, a wrong confirm password is
        // refused, and a year-only date such as 2026 is rejected.
        has(out, "\"createTjbbStatus\":\"0\"", "MsgException: 小规模纳税人不支持勾选抵扣。", "\"taskNo\":\"TJ-1\",\"asyncFlag\":\"1\"",
                "确认密码错误", "\"tjbbStatus\":\"2\"", "\"statistic\":[{", "\"taxPeriod\":\"202610\"", "日期[2026]格式错误");
    }

    @Test
    public void fpdkReadySelectThenConfirm() {
        String out = Scenarios.run("deductf-fpdk-ready-select");
        // Pre-selection sets authenticate_flag 4, and a non-deductible invoice cannot be
        // pre-selected.
        has(out, "MsgException: 发票数据不能为空", "authenticate_flag=4", "不可抵扣的发票不允许预勾选。",
                "POST /tax/select", "\"asyncFlag\":\"1\"", "任务不存在：NO-SUCH");
    }

    @Test
    public void fpdkDownloadStates() {
        String out = Scenarios.run("deductf-fpdk-down");
        // A month-only date is refused, the download runs as task DN-1, and invoice 1 ends with
        // authenticate_flag 1.
        has(out, "日期[2026-11]格式错误", "Data={\"taskNo\":\"DN-1\",\"asyncFlag\":\"1\"}",
                "updated rim_invoice {id=1", "authenticate_flag=1");
    }

    @Test
    public void fpdkRecordedCommitAndQuery() {
        String out = Scenarios.run("deductf-fpdk-recorded");
        // operateType accepts only 1, 2 and 3. The commit succeeds for S1 and S2 and fails for the
        // missing S99, and only tax numbers on the electronic-invoice platform or leqi channel are
        // accepted.
        has(out, "operateType的可选值为：1,2,3。", "\"success\":[\"S1\",\"S2\"]", "\"票据不存在。\",\"serialNo\":\"S99\"",
                "tax_recorded_status=1", "{\"taxRecordedStatus\":\"1\",\"serialNo\":\"S2\"}", "仅支持收票通道为电子发票服务平台和乐企的税号");
    }

    @Test
    public void fpdkExportRebateStatistics() {
        String out = Scenarios.run("deductf-fpdk-export-rebate");
        // Two runs of the rebate statistic give 2 invoices of type 01 with tax totals 190 and 260,
        // a bad parameter is refused, and the leqi channel is not supported.
        has(out, "{\"num\":2,\"totalTaxAmount\":190,\"statInvoiceType\":\"01\"}", "Message=参数错误",
                "{\"num\":2,\"totalTaxAmount\":260,\"statInvoiceType\":\"01\"}", "暂不支持乐企通道退税统计。");
    }

    @Test
    public void listSelectEditsLogsInAndSendsPerTaxNo() {
        String out = Scenarios.run("deductf-deduct-select");
        // An invoice in the wrong select state is refused by code and number, then editing, login
        // and sending run per tax number, with success and failure counts for select and unselect.
        has(out, "请先选择发票", "044031900111-00000003勾选状态不是未勾选或预勾选", "formId=rim_deduct_edit caption=抵扣勾选数据编辑",
                "formId=rim_etax_login", "抵扣勾选：成功2张，失败0张。", "callback=deduction_unselect", "撤销勾选：成功1张，失败0张。",
                "authenticate_flag=0, invoice_status=0");
    }

    @Test
    public void readySelectOpensPeriodDialogAndCancelResetsFlags() {
        String out = Scenarios.run("deductf-ready-select");
        // Only unselected invoices can be pre-selected and only pre-selected ones can be
        // cancelled, so invoice 3 and invoice 1 are refused, and the cancel resets two invoices.
        has(out, "00000003为非“未勾选”状态，不允许预勾选。", "formId=rim_deduction_ready_select params={\"param\":{\"querytype\":\"deduction\",\"invoiceIds\":[1,2]}}",
                "showMessage 提交预勾选成功。", "00000001为非“预勾选”状态，不允许撤销预勾选。", "已撤销2张发票的预勾选。");
    }

    @Test
    public void recordedKeysStoreAndSendAfterLogin() {
        String out = Scenarios.run("deductf-tax-recorded");
        // The recorded purpose 01 and date are stored, then sending waits for the tax login
        // callback. Three submits succeed, one cancel succeeds and one fails, and a missing login
        // is reported.
        has(out, "请先选择发票", "formId=rim_recorded_purpose", "recorded_purpose=01", "recorded_date=2026-12-01",
                "callback=recorded_etax_callback", "提交入账：成功3条，失败0条。", "撤销入账：成功1条，失败1条。", "未完成税局登录。");
    }

    @Test
    public void agricHandleConfirmsOnlyPendingAgricInvoices() {
        // the user works in org 400; the invoices belong to org 100, whose cloud settings the request must use
        PrintStream err = System.err;
        // System.err and Log.verbose are saved first and restored in finally, so a failing run
        // does not leave later tests with a redirected error stream or verbose logging.
        boolean verbose = Log.verbose;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The autoflush stream collects everything written to System.err during the run, so the
        // log check below can read it afterwards.
        System.setErr(new PrintStream(log, true));
        // Verbose logging is turned on for this run, and the log check below reads what it wrote.
        Log.verbose = true;
        String out;
        try {
            out = Scenarios.run("deductf-agric-handle");
        } finally {
            Log.verbose = verbose;
            System.setErr(err);
        }
        // Two pending agricultural invoices are confirmed and three fail: one is not pending or
        // failed, and two are not agricultural invoices.
        has(out, "请先选择发票", "上传确认：成功2条，失败3条。", "00000003不是未处理或处理失败状态", "00000004不是农产品发票", "S5，非农产品发票",
                "agric_handle_status=2");
        // The log must name org 100 and its tax number, the org that owns the invoices, not the
        // user's org 400.
        has(log.toString(), "组织100（税号91440300MA5ETAX01X）");
    }

    @Test
    public void loginServicesWorkThroughCachedTaxNumbers() {
        // An empty cache is reported as a data error. Each login service then counts successes and
        // failures per invoice, and an unknown task NOPE fails alone.
        String out = Scenarios.run("deductf-login-ops");
        has(out, "数据错误,缓存为空。", "扫码登录：成功2张，失败0张。", "下载发票：成功1张，失败1张。", "税号的收票通道不支持发票下载。",
                "获取结果：成功1张，失败1张。", "任务不存在：NOPE", "确认预勾选：成功0张，失败1张。", "确认预勾选：成功1张，失败0张。",
                "重新勾选：成功1张，失败0张。");
    }

    @Test
    public void reapplyDownloadsAfterLogin() {
        String out = Scenarios.run("deductf-reapply-down");
        // Reapplying after login updates log 81 with inout 9: two succeed and three fail, because
        // D91 has no receiving channel, and D83 and D90 are on an unsupported channel.
        has(out, "callback=down_reapply_login", "updated rim_down_log {id=81", "taskno=B91440300MA5ETAX01X-1", "inout=9",
                "重新申请：成功2张，失败3张。", "D91，税号：91440300MA5NONE04X，“收票通道”不能为空。", "D83", "当前只支持", "D90", "收票通道非新电子平台");
    }

    @Test
    public void excelListTemplateImportResultAndSubmit() {
        String out = Scenarios.run("deductf-excel-select");
        // The template is opened, a non-Excel file is refused, and an imported file with two
        // invoices passes through edit and the result form before being submitted.
        has(out, "openUrl tempfile/1/发票勾选引入模板-增值税.xlsx", "只允许导入excel文件", "formId=rim_deduct_edit caption=抵扣勾选数据编辑",
                "引入成功", "formId=rim_select_excel_result", "\\\"status\\\":\\\"1\\\"", "EXCEL引入勾选: 操作发票2张", "EXCEL引入勾选：成功2张，失败0张。");
    }

    @Test
    public void agricDownloadChecksChannelAndTaxpayer() {
        String out = Scenarios.run("deductf-agric-down");
        // A valid tax number saves a download log with inout 9, while a leqi channel, a
        // small-scale taxpayer and a missing channel are each refused.
        has(out, "setMaxDate", "saved rim_down_log {tax_no=91440300MA5ETAX01X, org=100, inout=9", "操作成功，下载记录请到", "当前收票通道为“乐企”",
                "小规模纳税人不支持下载待处理农产品发票。", "未配置收票通道");
    }

    @Test
    public void leqiPurposeAddResetAndHandle() {
        String out = Scenarios.run("deductf-leqi-purpose");
        // Two invoices are added, an empty selection is refused, and handling marks invoice 70
        // with status 1 while invoice 71 of org 200 keeps status 0.
        has(out, "formId=rim_leqi_add_invoice", "添加2张发票，操作成功。", "请先选择发票数据。", "{id=71, serial_no=S71, invoice_code=044031900111, invoice_no=00000071, tax_no=91440300MA5LEQI02X, org=200, handle_status=0",
                "{id=70, serial_no=S70", "handle_status=1", "税局平台查无此发票", "操作完成，请查看列表处理状态。");
    }

    @Test
    public void taxPoolConfigBillFillsRowsAndRefusesOrgWithoutCompany() {
        String out = Scenarios.run("deductf-taxpool-cfg-bill");
        // The F7 for taxpayer_org gets no filters, while the list is limited to ids 100 and 200.
        // An org without company data is refused with a KDBizException.
        has(out, "billno=FPYTAXPOOL", "taxpayer_name=Example Co, taxpayer_tax_no=91440300MA5ETAX01X", "KDBizException: 当前组织企业信息为空，请重新选择",
                "[f7] taxpayer_org filters=[] list filters=[id in [100,200]]");
    }

    @Test
    public void taxPoolConfigSaveValidatesAndInitialisesRemotely() {
        String out = Scenarios.run("deductf-taxpool-cfg-save");
        // Bill 21 repeats a tax number inside the batch, and bills 22 and 24 use numbers that
        // already exist. Each message names its bill id.
        has(out, "#21 【纳税人识别号/组织编号】值91440300MA5ETAX01X重复", "#22 【纳税人识别号/组织编号】91440300MA5LEQI02X已存在",
                "#24 【纳税人识别号/组织编号】91440300MA5ETAX01X已存在", "POST /base/taxpool/config");
        // The remote configuration call is made without any initialisation failure.
        assertFalse(out.contains("请求远程服务初始化失败"));
        // only the bill without a message is saved
        assertFalse(out.contains("{id=21, billno=C21") || out.contains("{id=22, billno=C22") || out.contains("{id=24, billno=C24"));
        // Bill 25, the one without a message, is the bill written to the store.
        has(out, "updated rim_tax_pool_sync_cfg {id=25");
    }
}
