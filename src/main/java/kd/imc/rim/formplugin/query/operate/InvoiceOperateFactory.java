/*
 * Turns a list button or hyperlink key into the service object that carries out that action, using
 * a chain of string comparisons. The first overload covers every supported key, while the second
 * covers only two login keys and also hands a string consumer to the service. Both return null for
 * an unknown key, so callers must check for null before calling operate. One key, "close", acts
 * directly instead of building a service.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.hyperlink.AsyncStatusHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.AuditResultHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ClassInvoiceHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.CollectUserHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ExpenseDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ResourceHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.VoucherDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DownInvoiceLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.GetAsyncResultLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReadySelectConfirmLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplyDownLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReapplySelectLoginOperateService;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

/**
 * @description: 发票列表按钮操作业务工厂
 */
public class InvoiceOperateFactory {

    /**
     * Keys are matched exactly and case-sensitively, and the first match wins. Only the deduction
     * and login-related services receive currentOrgId; the rest get just the key and the plugin.
     */
    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin plugin){
        //采集--添加费用
        if ("add_expense".equals(type)){
            // The key string is also passed to each service, which uses it to choose its own
            // behaviour; for example, ModifyDeductionFlagService acts only when the key is
            // "modify_deduction_flag".
            return new ExpenseOperateService(type, plugin);
        } else if ("mul_class_name".equals(type)) {
            //多税分类号超链接
            return new ClassInvoiceHyperLinkService(type, plugin);
        } else
        //采集--下载发票
        if ("download_invoice".equals(type)){
            return new DownloadOperateService(type, plugin);
        }
        //采集--下载xml
        else if ("download_xml".equals(type)) {
            return new DownloadElectricOperateService(type, plugin);
        }
        //采集--下载发票附件
        else if ("download_inv_attach".equals(type)) {
            return new DownloadInvoiceAttachOperateService(type, plugin);
        }
        //采集--添加凭证
        else if ("add_vouch".equals(type)){
            return new VouchOperateService(type, plugin);
        }
        //导出
        else if ("export".equals(type) || "export_head".equals(type)){
            // One service handles both export keys, and it tells them apart by the key it is
            // given.
            return new ExportOperateService(type, plugin);
        }
        //采集、认证、重分类--导出模板
        else if ("export_template".equals(type)){
            return new TemplateExportOperateService(type, plugin);
        }
        //采集--勾选、认证--勾选、重分类--选择
        else if ("deduction_select".equals(type) || "deduction_unselect".equals(type)){
            // Select and unselect share one service and, unlike most entries, it also receives the
            // current org id.
            return new DeductOperateService(type, currentOrgId, plugin);
        }
        //采集--标记是否抵扣、认证--标记是否抵扣
        else if ("deduction_tax".equals(type) ||
                "undeduction_tax".equals(type)){
            return new  DeductTaxOperateService(type, plugin);
        }
        //认证--获取签名/清除签名
        else if ("invoice_sign".equals(type)){
            // Getting and clearing a signature share SignOperateService; the key passed in tells
            // it which to do.
            return new SignOperateService(type, plugin);
        }
        else if ("invoice_unsign".equals(type)){
            return new SignOperateService(type, plugin);
        }
        //采集--重分类/重新归集
        else if ("change_org".equals(type) || "change_taxorg".equals(type)){
            return new ChangeOrgOperateService(type, plugin);
        }
        //采集--删除
        else if ("delete_invoice".equals(type)){
            return new DeleteOperateService(type, plugin);
        }
        //采集、重分类--导入
        else if ("download_template".equals(type)||
                "import_invoice".equals(type) ||
                "import_result".equals(type) || "item_import".equals(type)){
            // Four import-related keys, including downloading the template and viewing the result,
            // all go to the same import service.
            return new ImportOperateService(type, plugin);
        } else if ("invoice_detail".equals(type)) {
            //明细
            return new InvoiceDetailOperateService(type, plugin);
        } else
            //超链接
        if ("invoice_no".equals(type) || "total_amount".equals(type)){
            // Six hyperlink keys in three branches ("invoice_no", "total_amount", "sequence_no"
            // and "eticket_no") all open InvoiceDetailHyperLinkService.
            return new InvoiceDetailHyperLinkService(type, plugin);
        }
        else if ("sequence_no".equals(type)){
            return new InvoiceDetailHyperLinkService(type, plugin);
        }else if ("eticket_no".equals(type)){
            return new InvoiceDetailHyperLinkService(type, plugin);
        }
        else if ("audit_result".equals(type)){
            return new AuditResultHyperLinkService(type, plugin);
        }
        else if ("vouch_no".equals(type)){
            return new VoucherDetailHyperLinkService(type, plugin);
        }
        else if ("resource".equals(type)){
            return new ResourceHyperLinkService(type, plugin);
        }
        //采集员超链接
        else if ("collect_user".equals(type) || "creator_name".equals(type)) {
            return new CollectUserHyperLinkService(type, plugin);
        }
        else if ("expense_num".equals(type)){
            return new ExpenseDetailHyperLinkService(type, plugin);
        }
        //税务异步状态超链接
        else if ("tax_recorded_status".equals(type) || "authenticate_flag".equals(type)
                || "agric_handle_status".equals(type)) {
            return new AsyncStatusHyperLinkService(type, plugin);
        }
        //发票标识 采集发票及重分类列表 设置发票货物标识(按钮)
        else if ("invoice_tag".equals(type)){
            return new EditTagOperateService(type, plugin);
        }

        //  检查勾选发票状态(按钮)
        else if ("invoice_check".equals(type)) {
            return new CheckOperateService(type, plugin);
        }

        //  删除个人信息(按钮)
        else if ("delete_person_invoice".equals(type)) {
            return new DelPersonInvoiceService(type, plugin);
        }
        //  填写凭证信息(按钮)
        else if ("update_vouch".equals(type)) {
            return new UpdateVouchService(type, plugin);
        }
        //  餐饮发票分类 (按钮)
        else if ("class_invoice".equals(type)) {
            return new ClassInvoiceService(type, plugin);
        }
        //采集关闭
        else if ("close".equals(type)) {
            // "close" closes the parent view here and then falls through to return null, so the
            // caller gets no service to run.
            plugin.getView().getParentView().close();
        }
        //采集 导出配置
        else if ("export_config".equals(type)) {
            return new ExportConfigOperateService(type, plugin);
        }
        //采集--登录勾选
        else if ("deduct_login".equals(type)) {
            // Every "deduct_login*" key, plus the two reapply keys below, gets currentOrgId along
            // with the key and plugin.
            return new DeductionLoginOperateService(type, currentOrgId, plugin);
        }
        //采集--登录预选择
        else if ("deduct_login_select".equals(type)) {
            return new DeductSelectLoginOperateService(type, currentOrgId, plugin);
        }
        //采集--登录批量发起下载发票按钮处理逻辑
        else if ("deduct_login_down_invoice".equals(type)) {
            return new DownInvoiceLoginOperateService(type, currentOrgId, plugin);
        }
        //采集--登录重新申请下载发票结果按钮处理逻辑
        else if ("down_reapply_login".equals(type)) {
            return new ReapplyDownLoginOperateService(type, currentOrgId, plugin);
        }
        //采集--登录重新预选申请结果按钮处理逻辑
        else if ("select_reapply_login".equals(type)) {
            return new ReapplySelectLoginOperateService(type, currentOrgId, plugin);
        }
        //采集--登录获取异步结果处理逻辑
        else if ("deduct_login_get_async_result".equals(type)) {
            return new GetAsyncResultLoginOperateService(type, currentOrgId, plugin);
        }
        //采集--登录准备预选、勾选的
        else if ("deduct_login_ready_select".equals(type)) {
            return new ReadySelectConfirmLoginOperateService(type, currentOrgId, plugin);
        }
        //采集--录入Excel预选勾选
        else if ("excel_select".equals(type) ||
                "excel_select_upload".equals(type) ||
                "excel_select_result".equals(type)) {
            return new SelectInvoiceExcelService(type, plugin);
        }
        //采集--归集至
        else if ("collect_invoice".equals(type)) {
            return new CollectInvoiceService(type, plugin);
        }
        //采集--转交至
        else if ("relay_invoice".equals(type)) {
            return new RelayInvoiceService(type, plugin);
        }
        //采集--下载待下载税务文件或归档
        else if ("down_tax_file".equals(type)) {
            return new DownTaxFileOperateService(type, plugin);
        }
        //勾选--农产品收购发票附表单录入确认
        else if ("agric_handle".equals(type)) {
            return new AgricHandleConfirmOperateService(type, plugin);
        }
        // 采集/勾选--修改是否可抵扣标识
        else if ("modify_deduction_flag".equals(type)) {
            return new ModifyDeductionFlagService(type, plugin);
        }
        //勾选--录入填报
        else if ("recorded_commit".equals(type)
                || "recorded_update".equals(type)
                || "recorded_revoke".equals(type)
                || "maintain_recorded_purpose".equals(type)
                || "recorded_etax_callback".equals(type)
                || "maintain_recorded_time".equals(type)) {
            // Six tax-recording keys (commit, update, revoke, callback and the two maintenance
            // actions) share TaxRecordedOperateService.
            return new TaxRecordedOperateService(type, plugin);
        }
        //查看进度窗口
        else if ("rim_progress_window".equals(type)) {
            return new RimProgressOperateService(type, plugin);
        }
        // 采集--勾选/勾选(预选)/重分类--预选
        else if ("deduction_ready_select".equals(type)) {
            return new DeductionReadySelectService(type, plugin);
        }
        //采集--勾选/勾选(预选)/重分类--取消预选
        else if ("deduction_ready_select_cancel".equals(type)) {
            return new DeductionReadySelectCancelService(type, plugin);
        }
        // Unknown keys end here, as does "close" after closing its parent view.
        return null;
    }

    /**
     * Overload for callers that need progress or result text pushed back through the consumer;
     * only the two keys below are supported.
     */
    public static InvoiceOperateService newInstance(String type, Long currentOrgId,
                                                    AbstractFormPlugin plugin,
                                                    Consumer<String> consumer) {
        //采集--登录准备预选、勾选的
        if ("deduct_login_ready_select".equals(type)) {
            return new ReadySelectConfirmLoginOperateService(type, currentOrgId, plugin, consumer);
        }
        //采集--登录预选择
        else if ("deduct_login_select".equals(type)) {
            return new DeductSelectLoginOperateService(type, currentOrgId, plugin, consumer);
        }
        // Any other key returns null here, even keys the three-argument overload supports.
        return null;
    }

}
