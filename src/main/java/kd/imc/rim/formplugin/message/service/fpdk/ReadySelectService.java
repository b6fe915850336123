/*
 * Handles an API request that pre-selects invoices for deduction, or cancels that pre-selection,
 * for one tax number. getResult first runs checkParam, which rejects the whole request by throwing
 * MsgException. It then calls queryInvoice on each invoice to find the stored record, either by
 * serial number or by type-specific keys, and checkDeduct tests purpose, dates, status, risk flags
 * and the current authentication flag. Every check writes a selectResult code and a description
 * back onto that invoice's request JSON, where "1" means passed. Passing invoices are split into a
 * tax-deduction list and a passenger-transport list and submitted through ReadyDeductSelectSerive
 * under one batch number.
 */
package kd.imc.rim.formplugin.message.service.fpdk;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.ReadyDeductSelectSerive;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.message.service.RimApiHelper;

import org.apache.commons.compress.utils.Lists;

/**
 * 预勾选或撤销预勾选接口服务类
 *
 */
public class ReadySelectService extends AbstractFpdkService {

    /**
     * The type string is kept in the field inherited from AbstractFpdkService; this class does not
     * read it itself.
     */
    public ReadySelectService(String type) {
        this.type = type;
    }

    private static Log logger = LogFactory.getLog(ReadySelectService.class);

    /**
     * 执行请求类的方法
     *
     * @param reqJson 请求报文体
     * @return ApiResult
     */
    @Override
    public ApiResult getResult(JSONObject reqJson) {
        // 0.入参校验
        checkParam(reqJson);
        // 1.业务逻辑处理
        // 1.1获取税号绑定的组织
        String taxNo = reqJson.getString("taxNo");
        // Every stored-invoice lookup in queryInvoice is restricted to these organisations through
        // an org_id "in" filter, so an invoice held under another tax number's organisation is
        // reported as not found (result "2").
        List<Long> orgIds = getAllOrgIdByTaxNo(taxNo);
        logger.info("税号绑定组织：" + orgIds);

        // 1.2校验并获取数据
        // 预勾选标识，1-预勾选 其他-撤销预勾选
        String authenticateFlag = reqJson.getString("authenticateFlag");
        JSONArray invoiceArray = reqJson.getJSONArray("invoices");
        // taxPeriodDate is not sent by the caller: checkParam puts it into the request, and only
        // when authenticateFlag is "1". For a cancel request taxPeriod is therefore null here, so
        // the tax_period in the example data is null too.
        Date taxPeriod = reqJson.getDate("taxPeriodDate");
        // 待预勾选发票
        JSONArray taxDeductInvoiceArray = new JSONArray();
        // serialNo values of invoices sent to readyDeductTransport; the tax-deduction invoices go
        // into taxDeductInvoiceArray as full example objects instead.
        List<String> transportDeductSerialNos = Lists.newArrayList();
        JSONArray success = new JSONArray();
        JSONArray fail = new JSONArray();
        // Reused for each invoice; every value built is added to taxDeductInvoiceArray straight
        // away, so keeping only the last one does no harm.
        JSONObject example = null;
        // A null array element is skipped and does not appear in either the success or the fail
        // list.
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice != null) {
                // Each invoice starts as success ("1"); queryInvoice and checkDeduct overwrite the
                // code and description on the first failed check, so a later "1" check means every
                // check passed.
                invoice.put("selectResult", "1");
                invoice.put("description", ResManager.loadKDString("成功", "ReadySelectService_0", "imc-rim-formplugin"));
                // 1.2.1获取发票数据
                queryInvoice(invoice, authenticateFlag, orgIds, taxPeriod);
                // 1.2.2数据分组
                if (!"1".equals(invoice.getString("selectResult"))) {
                    // invoiceTypeLong is an internal key set by checkParam or queryInvoice; it is
                    // removed so it is not echoed in the response lists.
                    invoice.remove("invoiceTypeLong");
                    fail.add(invoice);
                } else {
                    // Read before removal because getExampleData and the routing below still need
                    // it.
                    Long invoiceTypeLong = invoice.getLong("invoiceTypeLong");
                    invoice.remove("invoiceTypeLong");

                    String deductionPurpose = invoice.getString("deductionPurpose");
                    // 1、deductionPurpose有值
                    if (StringUtils.isNotEmpty(deductionPurpose)) {
                        // Purpose "4" always goes to the passenger-transport submission, whatever
                        // the invoice type. checkDeduct has already rejected types for which
                        // canTransportDeduction is false.
                        if ("4".equals(deductionPurpose)) {
                            transportDeductSerialNos.add(invoice.getString("serialNo"));
                        } else {
                            // Purposes "1", "2" and "3" are submitted as tax-deduction rows built
                            // from the fields queryInvoice and checkDeduct left on the invoice.
                            example = getExampleData(invoice, authenticateFlag, taxPeriod, invoiceTypeLong);
                            taxDeductInvoiceArray.add(example);
                        }
                    } else {
                        // 2、deductionPurpose没有值：不可勾选抵扣且认证标识不为4的按旅客运输处理，其余按抵扣处理
                        if (!InputInvoiceTypeEnum.canDeduction(invoiceTypeLong) && !"4".equals(invoice.getString("authFlag"))) {
                            // serialNo is present even for invoices looked up by code and number,
                            // because queryInvoice copies the stored serial_no onto the invoice.
                            transportDeductSerialNos.add(invoice.getString("serialNo"));
                        } else {
                            example = getExampleData(invoice, authenticateFlag, taxPeriod, invoiceTypeLong);
                            taxDeductInvoiceArray.add(example);
                        }
                    }
                    // Added whichever list the invoice was routed to, so success holds exactly the
                    // invoices with selectResult "1".
                    success.add(invoice);
                }
            }
        }

        // 1.3进行预勾选或撤销预勾选
        ReadyDeductSelectSerive selectSerive = new ReadyDeductSelectSerive();
        // 批次号
        String batchNo = UUID.getBatchNo("READY");
        // Both submissions run even when a list is empty. For tax deduction the request flag "1"
        // becomes "4" and any other flag becomes "0"; the transport call below maps "1" to "2"
        // instead.
        selectSerive.readyDeductSelect(taxDeductInvoiceArray, "1".equals(authenticateFlag) ? "4" : "0",taxPeriod,batchNo,"3");
        selectSerive.readyDeductTransport(transportDeductSerialNos, "1".equals(authenticateFlag) ? "2" : "0",taxPeriod,batchNo,"3");

        // 返回结果
        JSONObject data = new JSONObject();
        data.put("success", success);
        data.put("fail", fail);
        // The success and fail lists hold the caller's own invoice objects, now enriched with
        // selectResult, description, authFlag, effectiveTaxAmount and, where looked up, serialNo
        // or invoiceNo/invoiceCode.
        JSONObject result = ResultContant.createSuccessJSONObject(data);
        return RimApiHelper.convertApiResult(result);
    }

    /**
     * 组装预勾选/撤销预勾选接口参数,返回样板数据对象
     *
     * @param invoice
     * @param authenticateFlag
     * @param taxPeriod
     * @param invoiceTypeLong
     * @return
     */
    private JSONObject getExampleData(JSONObject invoice, String authenticateFlag, Date taxPeriod, Long invoiceTypeLong) {
        // Keys use the snake_case column names expected by readyDeductSelect, while values come
        // from the camelCase request invoice.
        JSONObject example = new JSONObject();
        example.put("serial_no", invoice.getString("serialNo"));
        example.put("invoice_type", invoiceTypeLong);
        example.put("deduction_purpose", invoice.getString("deductionPurpose"));
        example.put("not_deductible_type", invoice.getString("notDeductibleType"));
        // effectiveTaxAmount is the value checkDeduct stored, not the caller's input, so a zero
        // effective amount is already replaced by the total tax amount.
        example.put("effective_tax_amount", invoice.get("effectiveTaxAmount"));
        // Formatted as year and month, e.g. a tax period in March gives "yyyy03"; it is null for
        // cancel requests because no taxPeriodDate was set.
        example.put("tax_period", taxPeriod != null ? DateUtils.format(taxPeriod, "yyyyMM") : null);
        // Same mapping as the readyDeductSelect call in getResult: request flag "1" to "4",
        // anything else to "0".
        example.put("authenticate_flag", "1".equals(authenticateFlag) ? "4" : "0");
        return example;
    }

    /**
     * Locates the stored invoice for one request item and records the outcome on the item itself
     * rather than throwing, so one bad invoice only fails itself. It always ends with a non-"1"
     * selectResult or with a call to checkDeduct.
     */
    private void queryInvoice(JSONObject invoice, String authenticateFlag, List<Long> orgIds, Date taxPeriod) {
        String serialNo = invoice.getString("serialNo");
        String salerTaxNo = "";
        // Present only for items without a serialNo, because checkParam sets it only on those; on
        // the serial-number path it is replaced with the stored type.
        Long invoiceTypeLong = invoice.getLong("invoiceTypeLong");
        // 1.2.1按组织过滤，有流水号时按流水号查询主表
        QFilter qFilter = new QFilter("org_id", "in", orgIds);
        // A serial number takes priority over every other key: the main rim_invoice table is
        // queried by org and serial number alone.
        if (StringUtils.isNotEmpty(serialNo)) {
            qFilter.and("serial_no", "=", serialNo);

            DynamicObject main = QueryServiceHelper.queryOne("rim_invoice",
                "serial_no,invoice_code,invoice_no,authenticate_flag," +
                    "deduction_flag,invoice_type,transport_deduction,effective_tax_amount," +
                    "total_tax_amount,invoice_date", qFilter.toArray());
            if (ObjectUtils.isEmpty(main)) {
                invoice.put("selectResult", "2");
                invoice.put("description", ResManager.loadKDString("票据不存在。", "ReadySelectService_1", "imc-rim-formplugin"));
                return;
            }
            // The stored invoice type is authoritative here; checkParam skipped type validation
            // for serial-number items, so it is validated below instead.
            invoiceTypeLong = DynamicObjectUtil.getDynamicObjectLongValue(main.get("invoice_type"));

            // 发票类型判定
            if (!InputInvoiceTypeEnum.canDeductionPre(invoiceTypeLong) && !InputInvoiceTypeEnum.canTransportDeduction(invoiceTypeLong)) {
                invoice.put("selectResult", "3");
                invoice.put("description", ResManager.loadKDString("发票类型错误，不属于可抵扣的发票类", "ReadySelectService_2", "imc-rim-formplugin"));
                return;
            }
            // 可预勾选的发票校验抵扣用途参数
            if (InputInvoiceTypeEnum.canDeductionPre(invoiceTypeLong)) {
                // checkParam did not validate purpose fields for serial-number items, so the same
                // rules run here, and failures become result "4" instead of a thrown exception.
                String msg = checkTaxInvoiceParam(authenticateFlag, invoice);
                if (StringUtils.isNotEmpty(msg)) {
                    invoice.put("selectResult", "4");
                    invoice.put("description", msg);
                    return;
                }
            }
            // Put back so getResult can route the invoice and build example data; the code and
            // number are also filled in from the stored record so checkDeduct's messages can show
            // them.
            invoice.put("invoiceTypeLong", invoiceTypeLong);
            // 发票号码
            invoice.put("invoiceNo", main.getString("invoice_no"));
            // 发票代码
            invoice.put("invoiceCode", main.getString("invoice_code"));
            // 校验是否能抵扣及标识
            checkDeduct(main, invoice, authenticateFlag, taxPeriod);
            // Returns so the code/number lookup below is not also run for serial-number items.
            return;
        }
        // Entity of the type-specific table; it is used only by the else branch below, since types
        // that need checking are looked up in rim_invoice.
        String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeLong);
        String selectFiled = "serial_no,deduction_flag," +
            "transport_deduction,total_tax_amount," +
            "effective_tax_amount,invoice_date,invoice_type";
        // 可预勾选的发票查询认证标识
        if (InputInvoiceTypeEnum.canDeductionPre(invoiceTypeLong)) {
            // Types that support pre-selection read authenticate_flag instead of
            // transport_deduction, as checkDeduct needs it for those types.
            selectFiled = "serial_no,deduction_flag,authenticate_flag,effective_tax_amount,total_tax_amount,invoice_date,invoice_type";
        }
        DynamicObject invoiceObj;
        // 需要查验的发票类型查主表，其余发票类型查对应类型的表
        if (InputInvoiceTypeEnum.needCheck(invoiceTypeLong)) {
            // Stored invoices of other types can share a number, so the type narrows the match.
            qFilter.and("invoice_type", "=", invoiceTypeLong);
            // Electronic types are matched by number alone; checkParam allows their invoiceCode to
            // be empty.
            if (InputInvoiceTypeEnum.isEleInvoice(invoiceTypeLong)) {
                qFilter.and("invoice_no", "=", invoice.getString("invoiceNo"));
            } else {
                qFilter.and("invoice_code", "=", invoice.getString("invoiceCode"))
                    .and("invoice_no", "=", invoice.getString("invoiceNo"));
            }
            // These two types need both authenticate_flag and transport_deduction, because
            // checkDeduct checks whichever one the requested purpose uses.
            if (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceTypeLong) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceTypeLong)) {
                selectFiled = "serial_no,deduction_flag,authenticate_flag,effective_tax_amount,total_tax_amount,invoice_date,transport_deduction,invoice_type";
            }
            // queryOne returns a single row, so the filter must identify one invoice.
            invoiceObj = QueryServiceHelper.queryOne("rim_invoice", selectFiled, qFilter.toArray());
        } else {
            // Overrides the field list chosen above: transport-capable types read
            // transport_deduction, all others read authenticate_flag.
            if (InputInvoiceTypeEnum.canTransportDeductionPre(invoiceTypeLong)) {
                selectFiled = "serial_no,deduction_flag," +
                    "transport_deduction,total_tax_amount," +
                    "effective_tax_amount,invoice_date,invoice_type";
            } else {
                selectFiled = "serial_no,deduction_flag,authenticate_flag," +
                    "effective_tax_amount,total_tax_amount,invoice_date,invoice_type";
            }
            // 其他发票查对应的表
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeLong)) {
                // Train tickets are matched on date, train number and sequence number, with the
                // request's invoiceCode and invoiceNo carrying the last two; checkParam requires
                // invoiceDate to be present and parseable for this type.
                qFilter.and("invoice_date", "=", invoice.getDate("invoiceDate"))
                    .and("train_num", "=", invoice.getString("invoiceCode"))
                    .and("sequence_no", "=", invoice.getString("invoiceNo"));
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeLong)) {
                // Air itineraries reuse the same two request fields for the e-ticket number and
                // the print number.
                qFilter.and("eticket_no", "=", invoice.getString("invoiceCode"))
                    .and("print_num", "=", invoice.getString("invoiceNo"));
            } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeLong)) {
                qFilter.and("custom_declaration_no", "=", invoice.getString("invoiceNo"));
            } else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceTypeLong)) {
                // Withholding vouchers are matched on number plus the seller tax number that
                // checkParam requires for this type.
                qFilter.and("invoice_no", "=", invoice.getString("invoiceNo"));
                qFilter.and("saler_tax_no", "=", invoice.getString("salerTaxNo"));
            } else {
                qFilter.and("invoice_code", "=", invoice.getString("invoiceCode"))
                    .and("invoice_no", "=", invoice.getString("invoiceNo"));
            }
            invoiceObj = QueryServiceHelper.queryOne(entity, selectFiled, qFilter.toArray());
        }
        if (ObjectUtils.isEmpty(invoiceObj)) {
            invoice.put("selectResult", "2");
            invoice.put("description", ResManager.loadKDString("票据不存在。", "ReadySelectService_1", "imc-rim-formplugin"));
            return;
        }
        // 获取查询到的流水号 放入数据
        invoice.put("serialNo", invoiceObj.getString("serial_no"));
        // 校验是否能抵扣及标识
        checkDeduct(invoiceObj, invoice, authenticateFlag, taxPeriod);
    }

    /**
     * 校验发票是否满足预勾选或者撤销预勾选并根据结果修改数据集中数据
     *
     * @param localInvoice
     * @param reqInvoice
     * @param operateType   操作类型：1：预勾选勾选，其他：撤销预勾选
     * @param taxPeriod
     */
    private void checkDeduct(DynamicObject localInvoice, JSONObject reqInvoice, String operateType, Date taxPeriod) {
        // Both callers check the record before calling, so this only guards direct use.
        if (ObjectUtils.isEmpty(localInvoice)) {
            return;
        }
        String deductionPurpose = reqInvoice.getString("deductionPurpose");
        String invoiceType = reqInvoice.getString("invoiceType");
        String invoiceCode = reqInvoice.getString("invoiceCode");
        String invoiceNo = reqInvoice.getString("invoiceNo");
        BigDecimal totalTaxAmount = localInvoice.getBigDecimal("total_tax_amount");

        // 发票类型判定
        Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
        if (StringUtils.isEmpty(invoiceType)) {
            invoiceTypeLong = localInvoice.getLong("invoice_type");
        }
        // 校验退税抵扣用途
        if ("3".equals(deductionPurpose) && !InputInvoiceTypeEnum.canVatDrawbackDeduction(invoiceTypeLong)) {
            reqInvoice.put("selectResult", "10");
            reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持退税抵扣用途", "ReadySelectService_21", "imc-rim-formplugin"), invoiceCode, invoiceNo));
            return;
        }
        // 校验抵扣用途
        if ("1".equals(deductionPurpose) || "2".equals(deductionPurpose)) {
            // Purposes "1" and "2" pass the type test only for types allowed by canDeduction or
            // canSelfproducedAgric, or for ELECTRIC_ORDINARY.
            if (!InputInvoiceTypeEnum.canDeduction(invoiceTypeLong) && !InputInvoiceTypeEnum.canSelfproducedAgric(invoiceTypeLong)
                && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceTypeLong)) {
                reqInvoice.put("selectResult", "10");
                reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持勾选抵扣/不抵扣用途", "ReadySelectService_22", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                return;
            }
            // 电子普通发票,校验认证标识
            if ((InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceTypeLong) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceTypeLong))
                && StringUtils.isBlank(localInvoice.getString("authenticate_flag"))) {
                reqInvoice.put("selectResult", "10");
                reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持勾选抵扣/不抵扣用途", "ReadySelectService_22", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                return;
            }
        }
        // 校验旅客运输用途
        if ("4".equals(deductionPurpose)) {
            if (!InputInvoiceTypeEnum.canTransportDeduction(invoiceTypeLong)) {
                reqInvoice.put("selectResult", "10");
                reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持勾选旅客运输用途", "ReadySelectService_23", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                return;
            }

            // 电子普通发票,校验旅客运输抵扣标识
            if ((InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceTypeLong) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceTypeLong))
                && StringUtils.isBlank(localInvoice.getString("transport_deduction"))) {
                reqInvoice.put("selectResult", "10");
                reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不支持勾选旅客运输用途", "ReadySelectService_23", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                return;
            }
        }
        // 校验是否是可抵扣发票
        if (!"1".equals(localInvoice.getString("deduction_flag"))) {
            reqInvoice.put("selectResult", "5");
            reqInvoice.put("description", ResManager.loadKDString("不可抵扣的发票不允许预勾选。", "ReadySelectService_3", "imc-rim-formplugin"));
            return;
        }
        // 如果预勾选标识为1:预勾选
        if ("1".equals(operateType)) {
            // 获取主表对象
            QFilter filter = new QFilter("serial_no", "=", localInvoice.getString("serial_no"));
            // Fields read here come from the main table, looked up by serial number, because the
            // type-specific record may lack them; they are used only in the VAT-type branch below.
            DynamicObject invoiceMain = QueryServiceHelper.queryOne("rim_invoice", "id,invoice_amount,invoice_status,invoice_risk_level", new QFilter[]{filter});

            // 开票日期校验
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(taxPeriod);
            Date invoiceDate = localInvoice.getDate("invoice_date");
            if (invoiceDate == null) {
                reqInvoice.put("selectResult", "9");
                reqInvoice.put("description", ResManager.loadKDString("发票超出可操作的开票日期范围。", "ReadySelectService_20", "imc-rim-formplugin"));
                return;
            }
            // Any invoice issued after the last day of the tax-period month is rejected with "9";
            // one issued on that day or earlier passes.
            if (invoiceDate.compareTo(lastDateOfMonth) > 0) {
                reqInvoice.put("selectResult", "9");
                reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s开票日期大于税款所属期，不能勾选", "ReadySelectService_32", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                return;
            }
            // 不能为负数校验
            if (totalTaxAmount.compareTo(BigDecimal.ZERO) < 0) {
                reqInvoice.put("selectResult", "8");
                reqInvoice.put("description", ResManager.loadKDString("税额为负数的发票不允许预勾选。", "ReadySelectService_4", "imc-rim-formplugin"));
                return;
            }
            // 专票校验发票状态和金额，发票风险等级
            if (InputInvoiceTypeEnum.isVatType(invoiceTypeLong)) {
                // 发票状态判定
                String invoiceStatus = invoiceMain.getString("invoice_status");
                // Only status "0" or "7" may be pre-selected, as the message text states; any
                // other status, including null, gives "26".
                if (!"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                    reqInvoice.put("selectResult", "26");
                    reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s发票状态不为正常或部分红冲，不能提交预勾选", "ReadySelectService_26", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                    return;
                }
                // 发票金额判定   发票金额 < 0 则为红字发票，不能提交预勾选
                long invoiceAmount = invoiceMain.getLong("invoice_amount");
                // A negative invoice amount marks a red invoice and gives "28"; zero passes.
                if (invoiceAmount < 0) {
                    reqInvoice.put("selectResult", "28");
                    reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s不是蓝字发票，不能提交预勾选", "ReadySelectService_28", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                    return;
                }
                // 发票风险校验：风险等级为3（异常凭证）的发票禁止勾选
                String riskLevel = invoiceMain.getString("invoice_risk_level");
                // Risk level "3" gives "29"; any other level, including null, passes.
                if ("3".equals(riskLevel)) {
                    reqInvoice.put("selectResult", "29");
                    reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s风险等级为异常凭证不能勾选", "ReadySelectService_29", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                    return;
                }
            }
            // 机动车、成品油异常标识验证
            String entity = InputInvoiceTypeEnum.getEntity(invoiceTypeLong);
            // Types carrying a motor-vehicle abnormal sign are re-queried in their own table by
            // serial number; a missing row gives "33", sign "3" gives "30", and a blank or other
            // sign passes.
            if (InputInvoiceTypeEnum.hasMotorAbnormalFlag(invoiceTypeLong)) {
                DynamicObject invoice = QueryServiceHelper.queryOne(entity, "id,motor_abnormal_sign", new QFilter[]{filter});
                if (invoice == null) {
                    reqInvoice.put("selectResult", "33");
                    reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s查询不到发票", "ReadySelectService_33", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                    return;
                }
                String abnormalFlag = invoice.getString("motor_abnormal_sign");
                if (!StringUtils.isBlank(abnormalFlag)) {
                    if ("3".equals(abnormalFlag)) {
                        reqInvoice.put("selectResult", "30");
                        reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s机动车异常标识为高风险不能勾选", "ReadySelectService_30", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                        return;
                    }
                }
            }
            // For oil invoices a blank sign passes, "9" passes, and any other non-blank value
            // gives "31"; a missing row gives "33".
            if (InputInvoiceTypeEnum.hasOilAbnormalSign(invoiceTypeLong)) {
                DynamicObject invoice = QueryServiceHelper.queryOne(entity, "id,oil_abnormal_sign", new QFilter[]{filter});
                if (invoice == null) {
                    reqInvoice.put("selectResult", "33");
                    reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s查询不到发票", "ReadySelectService_33", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                    return;
                }
                String OilFlag = invoice.getString("oil_abnormal_sign");
                if (StringUtils.isNotBlank(OilFlag)) {
                    // 9为正常
                    if (!"9".equals(OilFlag)) {
                        reqInvoice.put("selectResult", "31");
                        reqInvoice.put("description", String.format(ResManager.loadKDString("发票代码%1$s发票号码%2$s成品油异常标识为不是正常，不能勾选", "ReadySelectService_31", "imc-rim-formplugin"), invoiceCode, invoiceNo));
                        return;
                    }
                }
            }
        }
        // 校验认证标识
        ReadyDeductSelectSerive readyDeductSelectSerive = new ReadyDeductSelectSerive();
        // The current flag is derived from the stored record by ReadyDeductSelectSerive, and is
        // saved as authFlag because getResult uses it to route invoices that have no purpose.
        String authenticateFlag = readyDeductSelectSerive.getAuthenticateFlag(localInvoice);
        reqInvoice.put("authFlag", authenticateFlag);
        // 预勾选时认证标识须为0
        if ("1".equals(operateType)) {
            // Pre-selection needs flag "0"; anything else gives "6".
            if (!"0".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "6");
                reqInvoice.put("description", ResManager.loadKDString("发票为非“未勾选”状态，不允许预勾选。", "ReadySelectService_5", "imc-rim-formplugin"));
            }
        }
        // 撤销预勾选时认证标识须为4或2
        else {
            // Cancellation accepts flag "4" or "2"; anything else gives "7".
            if (!"4".equals(authenticateFlag) && !"2".equals(authenticateFlag)) {
                reqInvoice.put("selectResult", "7");
                reqInvoice.put("description", ResManager.loadKDString("发票为非“预勾选”状态，不允许撤销预勾选。", "ReadySelectService_6", "imc-rim-formplugin"));
            }
        }
        // 有效税额取值，为0时取税额
        BigDecimal effectiveTaxAmount = localInvoice.getBigDecimal("effective_tax_amount");
        // A zero effective amount falls back to the total tax amount: effective 0.00 with total
        // 13.00 stores 13.00, while effective 10.00 stores 10.00.
        if (effectiveTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
            reqInvoice.put("effectiveTaxAmount", totalTaxAmount);
        } else {
            reqInvoice.put("effectiveTaxAmount", effectiveTaxAmount);
        }
    }

    /**
     * 参数校验
     *
     * @param reqJson
     */
    private void checkParam(JSONObject reqJson) {
        // 预勾选标识
        String authenticateFlag = reqJson.getString("authenticateFlag");
        JSONArray invoiceArray = reqJson.getJSONArray("invoices");

        // The flag must be present; checkValue then validates its value.
        if (StringUtils.isEmpty(authenticateFlag)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("预勾选标志不允许为空。", "ReadySelectService_7", "imc-rim-formplugin"));
        }
        checkValue(authenticateFlag, "authenticateFlag");

        // 日期校验
        if ("1".equals(authenticateFlag)) {
            // Only pre-selection needs a tax period, so cancel requests are never checked for one.
            Date taxPeriod = DeductionUtils.getParamTaxPeriod(reqJson.getString("taxPeriod"));
            reqJson.put("taxPeriodDate", taxPeriod);
        }
        String taxNo = reqJson.getString("taxNo");
        // Small-scale taxpayers are refused before any invoice is examined.
        boolean smallFlag = TenantUtils.isSmallScaleTaxpayer(taxNo);
        // 小规模纳税人不能确认
        if (smallFlag) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("小规模纳税人不支持勾选确认，可根据企业在税局的信息，在星瀚发票云企业基础资料修改", "ReadySelectService_37", "imc-rim-formplugin"));
        }
        // 数据集判空
        if (CollectionUtils.isEmpty(invoiceArray)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票数据不能为空", "ReadySelectService_8", "imc-rim-formplugin"));
        }
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            if (invoice != null) {
                // 1.判断流水号
                String serialNo = invoice.getString("serialNo");
                // Items with a serial number skip every check below; queryInvoice validates their
                // type and purpose fields against the stored record instead.
                if (StringUtils.isNotEmpty(serialNo)) {
                    continue;
                } else {
                    // 2.判断发票号码
                    String invoiceNo = invoice.getString("invoiceNo");
                    if (StringUtils.isEmpty(invoiceNo)) {
                        throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("发票号码不能为空", "ReadySelectService_9", "imc-rim-formplugin"));
                    }
                    // 3.判断发票类型
                    String invoiceType = invoice.getString("invoiceType");
                    if (StringUtils.isEmpty(invoiceType)) {
                        throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%s，发票类型不能为空。", "ReadySelectService_10", "imc-rim-formplugin"), invoiceNo));
                    }
                    // 4.发票类型判定
                    Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                    if (!InputInvoiceTypeEnum.canTransportDeduction(invoiceTypeLong) && !InputInvoiceTypeEnum.canDeductionPre(invoiceTypeLong)) {
                        throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%s，发票类型错误，不属于可抵扣的发票类型", "ReadySelectService_11", "imc-rim-formplugin"), invoiceNo));
                    }
                    invoice.put("invoiceTypeLong", invoiceTypeLong);
                    // 5.判断发票代码
                    String invoiceCode = invoice.getString("invoiceCode");
                    // Invoice code is required unless the type is one of the eight listed; for
                    // example an electronic special invoice with only a number passes, a paper
                    // special invoice without a code throws.
                    if (StringUtils.isEmpty(invoiceCode)
                        && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType().equals(invoiceType)
                        && !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType().equals(invoiceType)
                        && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType().equals(invoiceType)
                        && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType().equals(invoiceType)
                        && !InputInvoiceTypeEnum.HGJKS.getAwsType().equals(invoiceType)
                        && !InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getAwsType().equals(invoiceType)
                        && !InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getAwsType().equals(invoiceType)
                        && !InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType)) {
                        throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%s，发票代码不能为空。", "ReadySelectService_12", "imc-rim-formplugin"), invoiceNo));
                    }
                    // 火车票必录参数
                    if (InputInvoiceTypeEnum.TRAIN_INVOICE.getAwsType().equals(invoiceType)) {
                        String invoiceDate = invoice.getString("invoiceDate");
                        if (StringUtils.isEmpty(invoiceDate)) {
                            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%s，火车票日期不能为空。", "ReadySelectService_13", "imc-rim-formplugin"), invoiceNo));
                        }
                        // The presence check above does not prove the date parses, so getDate is
                        // called here only to turn a format error into a parameter error.
                        try {
                            invoice.getDate("invoiceDate");
                        } catch (Exception e) {
                            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票:%1$s,%2$s", "ReadySelectService_14", "imc-rim-formplugin"), invoiceNo, ResManager.loadKDString("发票日期不合规,请检查", "ReadySelectService_15", "imc-rim-formplugin")));
                        }
                    }
                    if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceTypeLong)) {
                        String salerTaxNo = invoice.getString("salerTaxNo");
                        if (StringUtils.isEmpty(salerTaxNo)) {
                            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), ResManager.loadKDString("代扣代缴完税凭证必须填写被扣缴义务人识别号", "ReadySelectService_36", "imc-rim-formplugin"));
                        }
                    }
                    // 税务发票校验抵扣用途必录参数
                    if (InputInvoiceTypeEnum.canDeduction(invoiceTypeLong)) {
                        String msg = checkTaxInvoiceParam(authenticateFlag, invoice);
                        if (StringUtils.isNotEmpty(msg))
                            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), String.format(ResManager.loadKDString("发票：%1$s，,%2$s", "ReadySelectService_16", "imc-rim-formplugin"), invoiceNo, msg));
                    }
                }
            }
        }
    }
    /**
     * 预勾选参数必录兼容性判断
     *
     * @param authenticateFlag 预勾选标识
     * @param invoice          发票信息
     * @return
     */
    private String checkTaxInvoiceParam(String authenticateFlag, JSONObject invoice) {
        if (invoice == null)
            return "";
        String deductionPurpose = invoice.getString("deductionPurpose");

        // 预勾选抵扣用途必录判定
        if ("1".equals(authenticateFlag) && !Arrays.asList("1", "2", "3", "4").contains(deductionPurpose)) {
            return ResManager.loadKDString("抵扣用途不合规,请检查", "ReadySelectService_17", "imc-rim-formplugin");
        }

        // 预勾选不抵扣原因必录判定
        if ("2".equals(deductionPurpose) && "1".equals(authenticateFlag)) {
            String notDeductibleType = invoice.getString("notDeductibleType");
            if (StringUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("抵扣用途为不抵扣时，请填写不抵扣原因。", "ReadySelectService_18", "imc-rim-formplugin");
            }
            if(!Arrays.asList("1", "2", "3", "4", "5").contains(notDeductibleType)){
                return ResManager.loadKDString("不抵扣原因不合规,请检查", "ReadySelectService_19", "imc-rim-formplugin");
            }
        }
        return "";
    }
}
