/*
 * Handles the save and submit operations on expense bills. On submit, a validator requires cached
 * invoices or at least one attachment row. Before the transaction, each bill gets a bill number
 * (when the add-new option is true and none exists), a QR code link built from the bill number,
 * and the invoice count and total from the cached-invoice option. At the end of the transaction,
 * each bill's relation is saved through ExpenseService with status "30". The cached-invoice option
 * key is also read by ExpenseAuditOpPlugin.
 */
package kd.imc.rim.opplugin.expense;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.service.ExpenseSaveHelper;
import kd.imc.rim.common.expense.service.ExpenseService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MD5;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * 报销单保存提交插件
 */
public class ExpenseSaveSubmitOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ExpenseSaveSubmitOpPlugin.class);

    /**
     * Operation option holding the cached invoice JSON. It is read by the validator, by both
     * transaction hooks here and by the audit plugin.
     */
    public static final String OPTION_CACHED_INVOICE = "rim_cached_invoice";
    /**
     * Only a case-insensitive "true" value for this option turns on bill number generation; a
     * missing option defaults to "false".
     */
    public static final String OPTION_IS_ADDNEW = "rim_is_addnew";

    private static final String OP_KEY_SAVE = "save";
    private static final String OP_KEY_SUBMIT = "submit";

    private static final String FIELD_QRCODE = "qrcode";
    /**
     * Path appended to the redirect base to form the QR code link.
     */
    private static final String AWS_REDIRECT_URL = "m4-web/thirdApp/wap/register";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("billno");
        fieldKeys.add("billstatus");
        fieldKeys.add(FIELD_QRCODE);
        fieldKeys.add("org");
        fieldKeys.add("expense_type");
        fieldKeys.add("reimburser");
        fieldKeys.add("creator");
        fieldKeys.add("company_name");
        fieldKeys.add("company_tax_no");
        fieldKeys.add("invoice_num");
        fieldKeys.add("invoice_total_amount");
        fieldKeys.add("modifytime");
        fieldKeys.add("attach_entity");
        fieldKeys.add("attach_id");
    }

    /**
     * Registers the submit-only check that the bill has invoices or attachments.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ExpenseContentRequiredValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String opKey = e.getOperationKey();
        if (!OP_KEY_SAVE.equals(opKey) && !OP_KEY_SUBMIT.equals(opKey)) {
            return;
        }
        boolean isAddNew = parseBoolean(getOption()
                .getVariableValue(OPTION_IS_ADDNEW, "false"));
        JSONObject invoiceObject = ExpenseSaveHelper.parseCachedInvoice(getOption()
                .getVariableValue(OPTION_CACHED_INVOICE, ""));
        BigDecimal totalAmount = ExpenseSaveHelper.sumInvoiceAmount(invoiceObject);
        int invoiceNum = invoiceObject == null ? 0 : invoiceObject.size();

        for (DynamicObject bill : e.getDataEntities()) {
            if (isAddNew) {
                // The bill number is filled before the QR code is built, so a new bill's link
                // carries its generated number instead of an empty one.
                fillBillNo(bill);
            }
            bill.set(FIELD_QRCODE, buildQrcode(bill.getString("billno")));
            bill.set("invoice_num", invoiceNum);
            bill.set("invoice_total_amount", totalAmount);
            bill.set("modifytime", new Date());
            bill.set("use_type", 1);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String opKey = e.getOperationKey();
        if (!OP_KEY_SAVE.equals(opKey) && !OP_KEY_SUBMIT.equals(opKey)) {
            return;
        }
        JSONObject invoiceObject = ExpenseSaveHelper.parseCachedInvoice(getOption()
                .getVariableValue(OPTION_CACHED_INVOICE, ""));
        for (DynamicObject bill : e.getDataEntities()) {
            saveExpenseRelation(bill, invoiceObject);
        }
    }

    /**
     * An existing bill number is kept. Otherwise the number is "FPQSD-", then the current date as
     * yyyyMMdd, then "-", then the eight-character value from UUID.getRandomNum(8).
     */
    private void fillBillNo(DynamicObject bill) {
        if (StringUtils.isNotEmpty(bill.getString("billno"))) {
            return;
        }
        String dateStr = DateUtils.format(new Date(), "yyyyMMdd");
        String randomId = UUID.getRandomNum(8);
        String billNo = "FPQSD-".concat(dateStr).concat("-").concat(randomId);
        bill.set("billno", billNo);
    }

    /**
     * Unlike the audit plugin, this does not skip bills that have no invoices and no attachments;
     * buildExpenseDTO is always called, with status "30". A null DTO is logged and skipped, and
     * save errors are rethrown as KDBizException.
     */
    private void saveExpenseRelation(DynamicObject bill, JSONObject invoiceObject) {
        String expenseId = String.valueOf(bill.getPkValue());
        Set<Long> attachIds = ExpenseSaveHelper.collectExistedAttachIds(bill);
        ExpenseDTO dto = ExpenseSaveHelper.buildExpenseDTO(bill, invoiceObject, attachIds,
                "30");
        if (dto == null) {
            logger.error("报销单保存失败,关键字段为空,expenseId:{}", expenseId);
            return;
        }
        logger.info("保存PC报销单请求参数:{}", SerializationUtils.toJsonString(dto));
        try {
            new ExpenseService().save(dto);
        } catch (MsgException ex) {
            logger.error("报销单保存失败,expenseId:{},错误:{}", expenseId, ex.getErrorMsg(), ex);
            throw new KDBizException(ex.getErrorMsg());
        } catch (Exception ex) {
            logger.error("报销单保存失败,expenseId:{},错误:{}", expenseId, ex.getMessage(), ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * A null value gives false; otherwise the Boolean.parseBoolean rules apply.
     */
    private static boolean parseBoolean(String value) {
        return value != null && Boolean.parseBoolean(value);
    }

    /**
     * A non-empty "redirectUrl" from RimConfigUtils is used exactly as configured. Otherwise the
     * global config's baseUrl is used: a trailing slash is added, then "test/" is appended when
     * the base contains "api-sit", so a base of "X/api-sit" becomes "X/api-sit/test/". An empty
     * baseUrl yields an empty QR code. companyKey is the MD5 hex of tenantId concatenated with
     * accountId.
     */
    private String buildQrcode(String billNo) {
        AwsFpyService service = AwsFpyService.newInstance();
        JSONObject config = service.getGlobalConfig();
        String redirectUrl = RimConfigUtils.getConfig("redirectUrl");
        if (StringUtils.isEmpty(redirectUrl)) {
            redirectUrl = config.getString("baseUrl");
            if (StringUtils.isEmpty(redirectUrl)) {
                return "";
            }
            if (!redirectUrl.endsWith("/")) {
                redirectUrl = redirectUrl.concat("/");
            }
            if (redirectUrl.contains("api-sit")) {
                redirectUrl = redirectUrl.concat("test/");
            }
        }
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        String companyKey = MD5.md5Hex(tenantId + accountId);
        return redirectUrl.concat(AWS_REDIRECT_URL)
                .concat("?companyKey=" + companyKey)
                .concat("&type=expense&expenseNo=" + billNo);
    }

    /**
     * 报销单内容必填校验：提交时需导入发票或附件中的至少一项
     */
    private static class ExpenseContentRequiredValidator extends AbstractValidator {
        /**
         * Checks submit only. hasInvoice is decided once from the raw option string: any non-empty
         * string other than "{}" counts as having invoices for every bill in the batch. Each bill
         * without cached invoices must have at least one attach_entity row, or it gets an error
         * message.
         */
        @Override
        public void validate() {
            if (!OP_KEY_SUBMIT.equals(getOperateKey())) {
                return;
            }
            String cachedInvoiceStr = getOption().getVariableValue(OPTION_CACHED_INVOICE, "");
            boolean hasInvoice = StringUtils.isNotEmpty(cachedInvoiceStr)
                    && !"{}".equals(cachedInvoiceStr);

            for (ExtendedDataEntity ext : getDataEntities()) {
                DynamicObject bill = ext.getDataEntity();
                boolean hasAttach = false;
                DynamicObjectCollection entries = bill.getDynamicObjectCollection("attach_entity");
                if (entries != null && !entries.isEmpty()) {
                    hasAttach = true;
                }
                if (!hasInvoice && !hasAttach) {
                    addErrorMessage(ext,
                            ResManager.loadKDString("请导入“发票”或“附件”。",
                                    "ExpenseSaveSubmitOpPlugin_0", "imc-rim-formplugin"));
                }
            }
        }
    }
}
