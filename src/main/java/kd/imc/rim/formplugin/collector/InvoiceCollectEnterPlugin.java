/*
 * Runs a manual invoice-entry dialog. The user types invoice fields, the form shows only the
 * inputs that the detected invoice kind needs, and submit sends them to a verification service and
 * hands the result back to the opening form. Every property change and every submit first calls
 * isLeqiChannel, which loads the current org's record and reads epinfo.check_type. The value "2"
 * selects the Leqi path, keyed by the user-chosen invoice_type; any other value makes the code
 * infer the kind from invoice code and number through InvoiceConvertUtils. The init*View helpers
 * toggle visibility over the same set of amount, check-code and signature fields and blank the
 * affected values, so no amount from a previous layout stays in the model. On submit, checkInvoice
 * or checkInvoiceByLeqi picks which amount and check code to send; an errcode of "0000" returns
 * the invoice, ids and repeat flag to the parent and closes the dialog, and any other errcode
 * shows a tip and keeps the dialog open.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.checknew.impl.LqCheckService;
import kd.imc.rim.common.multitenant.service.impl.InvoiceCollectServiceAdapter;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;

/**
 * @Description：手动录入
 */
public class InvoiceCollectEnterPlugin extends AbstractFormPlugin {

    /**
     * Shared logger, used here only to record the businessParam passed by the opening form before
     * each check.
     */
    private static Log logger = LogFactory.getLog(InvoiceCollectEnterPlugin.class);

    /**
     * Control keys of the two buttons; registerListener attaches this plugin to both, and click
     * dispatches on these same keys.
     */
    private static final String submitButton="submitbutton";
    private static final String cancelButton="cancelbutton";
    /**
     * Model field keys read by propertyChanged and the check methods; the init*View helpers write
     * the same keys as literals, so a renamed field must be changed in both places.
     */
    private final String COLUMN_INVOICE_TYPE = "invoice_type";/**票据类型*/
    private final String COLUMN_DIGITAL_SIGN = "digital_sign";/**电子签章*/
    private final String COLUMN_INVOICE_CODE = "invoicecode";
    private final String COLUMN_INVOICE_NO = "invoiceno";
    private final String COLUMN_INVOICE_DATE = "invoicedate";
    private final String COLUMN_INVOICE_AMOUNT = "invoiceamount";
    private final String COLUMN_TOTAL_AMOUNT1 = "totalamount1";
    private final String COLUMN_CHECK_CODE_5 = "checkcode5";
    private final String COLUMN_CHECK_CODE_6 = "checkcode6";
    /**
     * Dotted path into the org record loaded by getOrgInfoOfUser; its value alone decides the
     * channel in isLeqiChannel.
     */
    private final String COLUMN_EPINFO_CHECK_TYPE = "epinfo.check_type";
    /**
     * String values of the digital_sign field: initNormalView writes "0", and checkInvoiceByLeqi
     * treats only "1" as signed.
     */
    private final String TRUE_FALG="1";
    private final String FALSE_FLAG="0";

    //乐企渠道
    private final String leqiChannelType= "2";    //填2-乐企
    //非乐企渠道
    private final String awsChannelType= "1";

    /**
     * Performs the actual verification; both check paths call its checkInvoice overloads, and the
     * Leqi path uses the overload that also takes the signature flag.
     */
    private InvoiceCollectServiceAdapter invoiceCollectService=new InvoiceCollectServiceAdapter();
    private LqCheckService LqCheckService=new LqCheckService();

    /**
     * Both buttons must be registered here, or click never receives their events.
     */
    @Override
    public void registerListener(EventObject e) {
        Button submitbutton = this.getControl(submitButton);
        submitbutton.addClickListener(this);

        Button cancelbutton = this.getControl(cancelButton);
        cancelbutton.addClickListener(this);
    }
    /**
     * Each newly created entry form is cleared and given the starting layout before the user types
     * anything.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.initView();
    }

    /**
     * Loads the current request's org from bdm_org in two steps: a filtered load by id that
     * fetches only the key, then a full load by that key so fields such as epinfo.check_type are
     * available. Returns null when no row matches the org id.
     */
    private DynamicObject getOrgInfoOfUser () {

        String orgTableName = "bdm_org";
        String id = "id";
        long orgId = RequestContext.get().getOrgId();
        DynamicObject obj = BusinessDataServiceHelper
                .loadSingle(orgTableName, id, new QFilter(id, "=", orgId).toArray());
        if (obj == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(obj.getPkValue(), orgTableName);
    }

    /**
     * Cancel closes the dialog without returning data. Submit runs the check, and only errcode
     * "0000" counts as success.
     */
    @Override
    public void click(EventObject evt){
        Control control=(Control) evt.getSource();
        //关闭时销毁当前界面
        if (cancelButton.equals(control.getKey())) {
            this.getView().close();
        } else if (submitButton.equals(control.getKey())) {
            JSONObject checkResult = this.checkInvoice();
            if(!"0000".equals(checkResult.getString("errcode"))){
                String desc=checkResult.getString("description");
                // A failure description that mentions the edit button is replaced by a localized
                // prompt to check the required fields; the message is then shown in the failure
                // template and the dialog stays open.
                if(StringUtils.isNotEmpty(desc)&&desc.contains("编辑按钮")){
                    desc= ResManager.loadKDString("请检查必录字段是否正确。","InvoiceCollectEnterPlugin_0", "imc-rim-formplugin");
                }
                getView().showTipNotification(String.format(ResManager.loadKDString("查验失败：%1$s。","InvoiceCollectEnterPlugin_1", "imc-rim-formplugin"), desc));
                return;
            }
            //发票验真成功返回查验结果
            Map<String, Object> customParams = new HashMap(1);

            // On success the data object is returned. When mainId is present it is copied into
            // that object and becomes the single entry of invoiceIds; otherwise the list stays
            // empty.
            JSONObject invoice = checkResult.getJSONObject("data");
            List<Long> invoiceIds=new ArrayList<>(8);
            if(StringUtils.isNotEmpty(checkResult.getString("mainId"))){
                invoiceIds.add(checkResult.getLong("mainId"));
                invoice.put("mainId",checkResult.getString("mainId"));
            }

            customParams.put("invoice", invoice);
            customParams.put("invoiceIds", invoiceIds);
            // repeat is passed through as the check result gives it; fastjson's getBoolean yields
            // null when the key is absent.
            customParams.put("repeat", checkResult.getBoolean("repeat"));
            // The parent must receive the map before close, so returnDataToParent comes first.
            this.getView().returnDataToParent(customParams);
            // 关闭界面
            this.getView().close();
        }
    }

    /**
     * 值改变事件，只改变视图
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // On the Leqi channel the layout follows the chosen invoice_type. Otherwise only
        // invoicecode or invoiceno changes matter, and nothing happens until both hold a value.
        String propertyName = e.getProperty().getName();
        if (isLeqiChannel()) {
            this.initLeqiViewFromValue(propertyName);
        } else if (COLUMN_INVOICE_CODE.equals(propertyName) || COLUMN_INVOICE_NO.equals(propertyName)) {
            if (getModel().getValue(COLUMN_INVOICE_CODE) == null || getModel().getValue(COLUMN_INVOICE_NO) == null) {
                return;
            }
            String invoiceCode = getModel().getValue(COLUMN_INVOICE_CODE).toString();
            String invoiceNo = getModel().getValue(COLUMN_INVOICE_NO).toString();
            // A 20-character number selects the electronic layout without consulting the code, so
            // typing such a number hides and blanks invoicecode. Any other length has the
            // code/number pair classified by InvoiceConvertUtils.checkInvoiceType.
            if(invoiceNo.length()==20){
                this.initElectricView();// 初始化电子发票
            }else {
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                // Types 1, 3, 5 and 15 share the ordinary layout unless the pair is recognised as
                // blockchain, which needs the amount and checkcode5 instead. A type matching none
                // of these branches leaves the layout unchanged.
                if ("1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType) || "15".equals(invoiceType)) {
                    if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo) || InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo)) {
                        this.initBlockChainView();// 初始化区块链发票
                    } else {
                        this.initOrdinaryView();// 初始化普通发票
                    }
                } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
                    this.initSpecialView();// 初始化专用发票
                } else if ("12".equals(invoiceType)) {
                    this.initMotorView(); // 初始化机动车发票视图
                } else if ("13".equals(invoiceType)) {
                    this.initUsedcarView(); // 初始化二手车
                } else if ("25".equals(invoiceType)) {
                    this.initFinancialView(); // 初始化金融发票视图
                }
            }
        }
    }

    // 初始化金融发票视图
    private void initFinancialView() {
        //金融发票校验码
        getView().setVisible(Boolean.TRUE, new String[] { "checkcode6" });
        // Shows checkcode6, invoicecode and totalamount1, hides the other amounts, checkcode5 and
        // digital_sign, and blanks all five value fields so that nothing carries over from the
        // previous layout.
        getModel().setValue("checkcode6", "");
        // 发票代码
        getView().setVisible(Boolean.TRUE, new String[] { "invoicecode" });
        // 电子签章
        getView().setVisible(Boolean.FALSE, new String[] { "digital_sign" });

        // 机动车合计金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "motorinvoiceamount" });
        // 二手车合计金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount" });
        // 金融发票合计金额可见
        getView().setVisible(Boolean.TRUE, new String[] { "totalamount1" });
        // 发票金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "invoiceamount" });
        // 区块链校验码不可见
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode5" });
        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount1", "");
        getModel().setValue("invoiceamount", "");
        getModel().setValue("checkcode5", "");
    }

    /**
     * Runs only on the Leqi channel. An invoice_type change first resets digital_sign through
     * initNormalView and then picks the electronic, ordinary, blockchain or special layout; only
     * the paper ordinary and paper special kinds show digital_sign again. An invoicecode change is
     * handled separately below.
     */
    private void initLeqiViewFromValue(String propertyName) {
        if (COLUMN_INVOICE_TYPE.equals(propertyName) && getModel().getValue(COLUMN_INVOICE_TYPE) != null) {
            String inputInvoiceTypeCode = getModel().getValue(COLUMN_INVOICE_TYPE).toString();
            InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(inputInvoiceTypeCode);

            //电子签章先设为不可见
            this.initNormalView();

            // The electronic check is tested first, so an electronic kind never reaches the
            // ordinary or special branches.
            if (InputInvoiceTypeEnum.isEleInvoice(inputInvoiceTypeEnum.getCode())) {
                // 初始化电子发票视图
                this.initElectricView();
            } else if (InputInvoiceTypeEnum.isOrdinaryInvoiceByType(inputInvoiceTypeEnum)) {
                // 普通发票，纸票增加显示是否电子签章
                String inputInvoiceCode = getModel().getValue(COLUMN_INVOICE_CODE).toString();
                // Blockchain applies only to ORDINARY_ELECTRON with a code that isBlockchain
                // accepts. Reading invoicecode calls toString, so it relies on the field holding a
                // value, as initView sets it to an empty string.
                if(InputInvoiceTypeEnum.ORDINARY_ELECTRON == inputInvoiceTypeEnum && InvoiceConvertUtils.isBlockchain(inputInvoiceCode)){
                    this.initBlockChainView();// 初始化区块链发票
                }else {
                    this.initOrdinaryView();// 初始化普通发票视图
                    // The paper ordinary kind is the only ordinary kind that shows digital_sign
                    // again after the reset above.
                    if(InputInvoiceTypeEnum.ORDINARY_PAPER == inputInvoiceTypeEnum){
                        this.initDigitalInvoiceView();
                    }
                }
            } else { // 专用发票
                this.initSpecialView();// 初始化专用发票视图
                // Every non-electronic, non-ordinary kind gets the special layout; only
                // SPECIAL_PAPER also shows digital_sign.
                if(InputInvoiceTypeEnum.SPECIAL_PAPER ==inputInvoiceTypeEnum){
                    this.initDigitalInvoiceView();
                }
            }
        } else if(COLUMN_INVOICE_CODE.equals(propertyName)){
            // An invoicecode change matters only for ORDINARY_ELECTRON, where it switches between
            // the blockchain and ordinary layouts; other types or an empty invoice_type leave the
            // layout alone.
            String inputInvoiceCode = getModel().getValue(COLUMN_INVOICE_CODE).toString();
            Object inputInvoiceTypeCode=getModel().getValue(COLUMN_INVOICE_TYPE);
            if(inputInvoiceTypeCode!=null){
                InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(inputInvoiceTypeCode.toString());
                if(InputInvoiceTypeEnum.ORDINARY_ELECTRON == inputInvoiceTypeEnum ) {
                    if(InvoiceConvertUtils.isBlockchain(inputInvoiceCode)){
                        this.initBlockChainView();// 初始化区块链发票
                    } else {
                        this.initOrdinaryView();
                    }
                }
            }
        }

    }

    // 初始化电子发票 不可见 发票代码，电子签章，机动车合计金额，二手车合计金额
    private void initElectricView() {
        // 金融视图中的合计金额可见,并且赋空值
        getView().setVisible(Boolean.TRUE, new String[] { "totalamount1" });
        // totalamount1 becomes the only visible amount. invoicecode is hidden and blanked, and so
        // is every check code, matching the empty code and check code that the electronic check
        // sends.
        getModel().setValue("totalamount1", "");
        // 将发票代码赋为空
        getModel().setValue("invoicecode", "");
        // 发票代码
        getView().setVisible(Boolean.FALSE, new String[] { "invoicecode" });
        getModel().setValue("invoicecode", "");
        // 电子签章
        getView().setVisible(Boolean.FALSE, new String[] { "digital_sign" });
        // 机动车合计金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "motorinvoiceamount" });
        // 二手车合计金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount" });
        // 发票金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "invoiceamount" });
        // 区块链校验码不可见
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode5" });
        //金融发票校验码不可见
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode6" });
        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("invoiceamount", "");
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
    }

    /**
     * Hides digital_sign and stores "0", so a signature flag set under a paper type is cleared
     * whenever invoice_type changes.
     */
    private void initNormalView() {
        // 电子签章
        getView().setVisible(Boolean.FALSE, new String[] { "digital_sign" });
        getModel().setValue("digital_sign", FALSE_FLAG);
    }

    /**
     * Only shows the field; its value stays "0", as initNormalView left it, until the user changes
     * it.
     */
    private void initDigitalInvoiceView() {
        // 电子签章置为可见
        getView().setVisible(Boolean.TRUE, new String[] { "digital_sign" });
    }

    // 初始化视图
    private void initView() {
        // 发票代码
        getModel().setValue("invoicecode", "");
        // 发票号码
        getModel().setValue("invoiceno", "");
        // 发票金额
        getView().setVisible(Boolean.TRUE, new String[] { "invoiceamount" });
        // 机动车
        getView().setVisible(Boolean.FALSE, new String[] { "motorinvoiceamount" });
        //二手车
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount" });
        //金融发票
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount1" });
        //区块链发票金额校验码
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode5" });
        //金融发票校验码
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode6" });
        // 乐企渠道显示票据类型
        if(isLeqiChannel()) {
            // invoice_type is shown only on the Leqi channel, because only checkInvoiceByLeqi and
            // initLeqiViewFromValue read it.
            getView().setVisible(Boolean.TRUE, new String[] { "invoice_type" });
        } else {
            getView().setVisible(Boolean.FALSE, new String[] { "invoice_type" });//使票据类型仅对leqi可见
        }
        // In both channels the starting layout hides digital_sign and leaves invoiceamount as the
        // only visible amount; all amounts and check codes are then blanked.
        getView().setVisible(Boolean.FALSE, new String[] { "digital_sign" });
        getModel().setValue("invoiceamount", "");
        getModel().setValue("motorinvoiceamount", "");
        // 二手车
        getModel().setValue("totalamount", "");
        //金融发票
        getModel().setValue("totalamount1", "");
        //区块链校验码
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
    }

    //初始化普通发票视图，不可见：合计金额，发票金额，区块链校验码，电子签章
    private void initOrdinaryView() {
        // 校验码可见
        getView().setVisible(Boolean.TRUE, new String[] { "checkcode6" });
        // Ordinary invoices are checked with checkcode6 and no amount, so invoiceamount, every
        // other amount and checkcode5 are hidden and blanked.
        getModel().setValue("checkcode6", "");
        // 发票代码
        getView().setVisible(Boolean.TRUE, new String[] { "invoicecode" });
        // 电子签章
        getView().setVisible(Boolean.FALSE, new String[] { "digital_sign" });
        // 机动车合计金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "motorinvoiceamount" });
        // 二手车合计金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount" });
        // 金融发票合计金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount1" });
        // 发票金额不可见
        getView().setVisible(Boolean.FALSE, new String[] { "invoiceamount" });
        // 区块链校验码不可见
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode5" });
        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount1", "");
        getModel().setValue("invoiceamount", "");
        getModel().setValue("checkcode5", "");
    }

    // 初始化区块链发票视图
    private void initBlockChainView() {
        // 区块链
        getView().setVisible(Boolean.TRUE, new String[] { "checkcode5" });
        // 金额
        getView().setVisible(Boolean.TRUE, new String[] { "invoiceamount" });
        //发票代码
        getView().setVisible(Boolean.TRUE, new String[] { "invoicecode" });
        //电子签章
        getView().setVisible(Boolean.FALSE, new String[] { "digital_sign" });

        // Blockchain checks send invoiceamount with checkcode5, so those two are shown and
        // blanked, while totalamount1, the motor and used-car amounts and checkcode6 are hidden
        // and blanked.
        getModel().setValue("checkcode5", "");
        getModel().setValue("invoiceamount", "");

        // 合计金额
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount1" });
        // 机动车
        getView().setVisible(Boolean.FALSE, new String[] { "motorinvoiceamount" });
        // 二手车
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount" });
        //金融发票
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode6" });

        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount1", "");
        getModel().setValue("checkcode6", "");
    }

    // 初始化专用发票视图
    private void initSpecialView() {
        // 金额
        getView().setVisible(Boolean.TRUE, new String[] { "invoiceamount" });
        // Special invoices are checked by invoiceamount alone, so every check code and every other
        // amount is hidden and blanked.
        getModel().setValue("invoiceamount", "");

        // 电子签章
        getView().setVisible(Boolean.FALSE, new String[] { "digital_sign" });

        getView().setVisible(Boolean.TRUE, new String[] { "invoicecode" });

        // 机动车
        getView().setVisible(Boolean.FALSE, new String[] { "motorinvoiceamount" });
        // 二手车
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount" });
        // 金融-发票合计金额
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount1" });
        // 区块链校验码
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode5" });
        //金融发票校验码
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode6" });
        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount1", "");
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
    }

    // 初始化机动车发票视图
    private void initMotorView() {
        // 机动车
        getView().setVisible(Boolean.TRUE, new String[] { "motorinvoiceamount" });
        // motorinvoiceamount becomes the only visible amount, the one checkInvoice sends for type
        // 12.
        getModel().setValue("motorinvoiceamount", "");

        // 发票代码
        getView().setVisible(Boolean.TRUE, new String[] { "invoicecode" });

        // 合计金额
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount" });
        // 金融-合计金额
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount1" });
        // 金额
        getView().setVisible(Boolean.FALSE, new String[] { "invoiceamount" });
        // 区块链校验码
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode5" });
        //金融发票校验码
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode6" });
        getModel().setValue("totalamount", "");
        getModel().setValue("totalamount1", "");
        getModel().setValue("invoiceamount", "");
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
    }

    // 初始化二手车发票视图
    private void initUsedcarView() {
        // 二手车
        getView().setVisible(Boolean.TRUE, new String[] { "totalamount" });
        // totalamount becomes the only visible amount, the one checkInvoice sends for type 13.
        getModel().setValue("totalamount", "");

        // 发票代码
        getView().setVisible(Boolean.TRUE, new String[] { "invoicecode" });

        // 金融-合计金额
        getView().setVisible(Boolean.FALSE, new String[] { "totalamount1" });
        // 机动车
        getView().setVisible(Boolean.FALSE, new String[] { "motorinvoiceamount" });
        // 金额
        getView().setVisible(Boolean.FALSE, new String[] { "invoiceamount" });
        // 区块链校验码
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode5" });
        //金融发票校验码
        getView().setVisible(Boolean.FALSE, new String[] { "checkcode6" });

        getModel().setValue("motorinvoiceamount", "");
        getModel().setValue("invoiceamount", "");
        getModel().setValue("checkcode5", "");
        getModel().setValue("checkcode6", "");
        getModel().setValue("totalamount", "");
    }

    // 校验发票，返回查验结果
    private JSONObject checkInvoice() {
        // Starts as an empty object. On the non-Leqi path, a detected type that matches no branch
        // keeps it empty; its errcode is then missing, so click reports a failure.
        JSONObject result = new JSONObject();
        if(isLeqiChannel()) {
            result = this.checkInvoiceByLeqi();
        } else {
            // Both values are read with toString, relying on initView having set them to empty
            // strings rather than null.
            String invoiceCode = getModel().getValue(COLUMN_INVOICE_CODE).toString();
            String invoiceNo = getModel().getValue(COLUMN_INVOICE_NO).toString();
            String invoiceDate = "";
            Object invoiceDateValue = getModel().getValue(COLUMN_INVOICE_DATE);
            // A Date is formatted as an eight-digit year-month-day string; any other value,
            // including none, sends an empty string.
            if(invoiceDateValue instanceof Date) {
                invoiceDate = DateUtils.format((Date) invoiceDateValue, "yyyyMMdd");
            }
            JSONObject businessParam = null;
            // businessParam arrives as a JSON string in the opening form's custom parameters; when
            // it is absent, null is passed to the service.
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if (customParams.get("businessParam") != null ) {
                businessParam = JSON.parseObject(customParams.get("businessParam").toString());
            }
            logger.info("手工录入采集参数：" + businessParam);
            // The same 20-character rule as propertyChanged: an empty code, no type and
            // totalamount1 are sent, matching the electronic layout.
            if (invoiceNo.length() == 20) {
                result = invoiceCollectService.checkInvoice("", invoiceNo, null, invoiceDate,
                    (BigDecimal) getModel().getValue(COLUMN_TOTAL_AMOUNT1), "", businessParam);
            } else {
                String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
                // The detected type is mapped to the Long type id that the service takes; each
                // branch below then sends the amount and check code its layout made visible.
                Long invoice_type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                if ("1".equals(invoiceType) || "3".equals(invoiceType) || "5".equals(invoiceType) || "15".equals(invoiceType)) {
                    // Blockchain sends invoiceamount with checkcode5; the other ordinary types
                    // send no amount and checkcode6.
                    if (InvoiceConvertUtils.isBlockChainType(invoiceCode, invoiceNo) || InvoiceConvertUtils.isYunNanBlockchain(invoiceCode, invoiceNo)) {
                        result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                                (BigDecimal)getModel().getValue(COLUMN_INVOICE_AMOUNT), getModel().getValue(COLUMN_CHECK_CODE_5).toString(), businessParam);
                    } else {
                        result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate, null,
                                getModel().getValue(COLUMN_CHECK_CODE_6).toString(), businessParam);
                    }
                } else if ("2".equals(invoiceType) || "4".equals(invoiceType)) {
                    // Types 2 and 4 send invoiceamount with no check code; types 12 and 13 send
                    // motorinvoiceamount and totalamount; type 25 sends totalamount1 with
                    // checkcode6.
                    result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                            (BigDecimal)getModel().getValue(COLUMN_INVOICE_AMOUNT), null, businessParam);
                } else if ("12".equals(invoiceType)) {
                    result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                        (BigDecimal) getModel().getValue("motorinvoiceamount"), null, businessParam);
                } else if ("13".equals(invoiceType)) {
                    result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                        (BigDecimal) getModel().getValue("totalamount"), null, businessParam);
                } else if ("25".equals(invoiceType)) {
                    // 金融发票参数，totalamount1、checkcode6
                    result = invoiceCollectService.checkInvoice(invoiceCode, invoiceNo, invoice_type, invoiceDate,
                            (BigDecimal) getModel().getValue("totalamount1"), getModel().getValue("checkcode6").toString(), businessParam);
                }
            }
        }
        return result;
    }

    /**
     * True only when the org record exists and epinfo.check_type equals "2"; a missing org or an
     * empty or different value selects the non-Leqi path. Each call reloads the org, so every
     * property change and submit performs two data loads.
     */
    private boolean isLeqiChannel() {
        // 判断发票采集渠道：乐企渠道与非乐企渠道
        DynamicObject orgInfoOfUser = this.getOrgInfoOfUser();
        return orgInfoOfUser != null &&
                !kd.imc.rim.common.utils.StringUtils.isEmpty(orgInfoOfUser.getString(COLUMN_EPINFO_CHECK_TYPE)) &&
                leqiChannelType.equals(orgInfoOfUser.getString(COLUMN_EPINFO_CHECK_TYPE));
    }

    /**
     * Uses the user-chosen invoice_type instead of inferring it and passes the enum's own code as
     * the type. invoice_type, invoicecode and invoiceno are read with toString, so a type must be
     * chosen before submit.
     */
    private JSONObject checkInvoiceByLeqi() {
        JSONObject result = null;
        String inputInvoiceTypeCode = getModel().getValue(COLUMN_INVOICE_TYPE).toString();
        String inputInvoiceCode = getModel().getValue(COLUMN_INVOICE_CODE).toString();
        String inputInvoiceNo= getModel().getValue(COLUMN_INVOICE_NO).toString();
        Object digitalSignValue = getModel().getValue(COLUMN_DIGITAL_SIGN);
        InputInvoiceTypeEnum inputInvoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(inputInvoiceTypeCode);
        String invoiceDate = "";
        Object invoiceDateValue = getModel().getValue(COLUMN_INVOICE_DATE);
        if(invoiceDateValue instanceof Date) {
            invoiceDate = DateUtils.format((Date) invoiceDateValue, "yyyyMMdd");
        }
        // The flag is true only for paper ordinary or paper special invoices whose digital_sign is
        // "1"; any other type sends false even if the field holds "1".
        boolean digitalSignFlag = false;
        if(digitalSignValue != null
                && (InputInvoiceTypeEnum.ORDINARY_PAPER == inputInvoiceTypeEnum
                || InputInvoiceTypeEnum.SPECIAL_PAPER == inputInvoiceTypeEnum)
        ){
            digitalSignFlag = TRUE_FALG.equals(digitalSignValue.toString());
        }
        JSONObject businessParam = null;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("businessParam") != null ) {
            businessParam = JSON.parseObject(customParams.get("businessParam").toString());
        }
        logger.info("手工录入采集参数：" + businessParam);
        // Electronic kinds send an empty code, totalamount1 and no signature flag, mirroring
        // initElectricView.
        if (InputInvoiceTypeEnum.isEleInvoice(inputInvoiceTypeEnum.getCode())) {
            result = invoiceCollectService.checkInvoice("", inputInvoiceNo, inputInvoiceTypeEnum.getCode(), invoiceDate,
                (BigDecimal) getModel().getValue(COLUMN_TOTAL_AMOUNT1), "", businessParam);
        } else if(InputInvoiceTypeEnum.isOrdinaryInvoiceByType(inputInvoiceTypeEnum)) {
            // An ORDINARY_ELECTRON invoice with a blockchain code sends invoiceamount and
            // checkcode5 without the flag; every other ordinary kind sends checkcode6 together
            // with the flag.
            if(InputInvoiceTypeEnum.ORDINARY_ELECTRON == inputInvoiceTypeEnum && InvoiceConvertUtils.isBlockchain(inputInvoiceCode)) {
                result = invoiceCollectService.checkInvoice(inputInvoiceCode, inputInvoiceNo, inputInvoiceTypeEnum.getCode(), invoiceDate,
                        (BigDecimal) getModel().getValue(COLUMN_INVOICE_AMOUNT), getModel().getValue(COLUMN_CHECK_CODE_5).toString(), businessParam);
            }else {
                result = invoiceCollectService.checkInvoice(inputInvoiceCode, inputInvoiceNo, inputInvoiceTypeEnum.getCode(), invoiceDate, null,
                        getModel().getValue(COLUMN_CHECK_CODE_6).toString(), businessParam, digitalSignFlag);
            }
        } else {
            // Every remaining kind is checked as special: invoiceamount with no check code, plus
            // the signature flag.
            result = invoiceCollectService.checkInvoice(inputInvoiceCode, inputInvoiceNo, inputInvoiceTypeEnum.getCode(), invoiceDate, (BigDecimal)getModel().getValue(COLUMN_INVOICE_AMOUNT), null, businessParam, digitalSignFlag);
        }

        return result;
    }

}
