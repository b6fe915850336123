/*
 * Handles a message-service request to verify one invoice. It reads and validates the request
 * fields, then resolves the organization, tax number and internal invoice type. It runs the check
 * through SimplyCheckService, saves the returned invoice data, and queries the saved record back
 * to fill the ApiResult. Type resolution takes a strict or a lenient path, chosen by the check
 * type configured for the tax number. Any failing stage throws MsgException with an error code
 * instead of returning a result.
 */
package kd.imc.rim.formplugin.message.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.fpzs.FpzsService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

/**
 * 发票查验服务类
 */
public class InvoiceCheckService extends AbstractMessageServie{

	/**
	 * 查验方实现类--乐企
	 */
	private static final String LQCHECKSERIVCESTR = "kd.imc.rim.common.invoice.checknew.impl.LqCheckService";

	/**
	 * Field name read from each queried invoice in removeItem to find its type.
	 */
	private static final String PARAM_INVOICE_TYPE = "invoiceType";

	private static final String PARAM_DIGITAL_SIGN = "digitalSign";

	private static final String PARAM_BUYER_TAX_NO = "buyerTaxNo";

	/**
	 * Caller-supplied type codes accepted as given. On the strict path an unlisted code is
	 * rejected. On the lenient path an unlisted code is ignored and the type is inferred from code
	 * and number instead.
	 */
	private static final String[] SUPPORTED_TYPE = { InputInvoiceTypeEnum.ORDINARY_ELECTRON.getAwsType()/* 普票电子 */,
			InputInvoiceTypeEnum.SPECIAL_ELECTRON.getAwsType() /* 专票电子 */,
			InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType() /* 普票纸质 */,
			InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType() /* 专票纸质 */,
			InputInvoiceTypeEnum.ORDINARY_ROLL.getAwsType() /* 卷票 */,
			InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType() /* 机动车发票 */,
			InputInvoiceTypeEnum.USEDCAR_INVOICE.getAwsType() /* 二手车发票 */,
			InputInvoiceTypeEnum.TOLL_ELECTRON.getAwsType() /* 通行费电子票 */,
			InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getAwsType() /* 增值税普通电票 */,
			InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getAwsType() /* 增值税专用电票 */,
			InputInvoiceTypeEnum.AIR_ELE_INVOICE.getAwsType() /*航空运输电子客票行程单*/,
			InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType(),InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getAwsType()/*铁路电子客票*/,
			InputInvoiceTypeEnum.MOTOR_ELE_INVOICE.getAwsType(),
			InputInvoiceTypeEnum.USEDCAR_ELE_INVOICE.getAwsType() /* 二手车销售统一发票 */,
			InputInvoiceTypeEnum.FINANCIAL_INVOICE.getAwsType() /* 金融机构代开增值税普通发票*/ };


	/**
	 * Order matters here. The org and tax number are resolved before type mapping because the
	 * check type comes from the tax number. The save runs before the query because the query looks
	 * up the serial number the save returns.
	 */
	@Override
	public ApiResult doBusiness(Object reqObject) {

		// Round-trips the request through JSON so fields can be read by name whatever class
		// reqObject has.
		String json = SerializationUtils.toJsonString(reqObject);
		JSONObject jsonObj = JSONObject.parseObject(json);

		String invoiceCode = jsonObj.getString("invoiceCode");
		String invoiceNo = jsonObj.getString("invoiceNo");
		String invoiceDate = jsonObj.getString("invoiceDate");
		String checkCode = jsonObj.getString("checkCode");
		String invoiceAmount = jsonObj.getString("invoiceAmount");
		String resource = jsonObj.getString("resource");
		String buyerTaxNo = jsonObj.getString(PARAM_BUYER_TAX_NO);
		String digitalSign = jsonObj.getString(PARAM_DIGITAL_SIGN);

		String awsInvoiceType = jsonObj.getString("invoiceType");

		if (StringUtils.isEmpty(invoiceNo)) {

			throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceNo" + ErrorType.PARAM_NULL.getName());
		}

		// A 20-character number marks a fully electronic invoice with no separate code, so
		// invoiceCode is required only for other lengths; for example, an 8-character number with
		// an empty code is rejected.
		boolean isElectricInvoice = (invoiceNo.length() == 20 ? true : false);
		if (!isElectricInvoice && StringUtils.isEmpty(invoiceCode)) {

			throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceCode" + ErrorType.PARAM_NULL.getName());
		}

		if (StringUtils.isEmpty(invoiceDate)) {

			throw new MsgException(ErrorType.PARAM_NULL.getCode(), "invoiceDate" + ErrorType.PARAM_NULL.getName());
		}

		// Turns "yyyy-MM-dd" into "yyyyMMdd"; because the test is greater than zero, a hyphen only
		// at position 0 leaves the string unchanged.
		if (invoiceDate.indexOf('-') > 0) {
			invoiceDate = invoiceDate.replace("-", "");
		}

		// The amount is optional, but a non-empty value that BigDecimal cannot parse fails with
		// PARAM_ERROR before any lookup.
		if (!StringUtils.isEmpty(invoiceAmount)) {

			try {
				new BigDecimal(invoiceAmount);
			} catch (Exception e) {

				throw new MsgException(ErrorType.PARAM_ERROR.getCode(), "invoiceAmount" + ErrorType.PARAM_ERROR.getName());
			}
		}

		ApiResult result = new ApiResult();

		// taxNo takes precedence over buyerTaxNo but only serves to find the org; it is replaced
		// below by the org's own tax number.
		String taxNo = StringUtils.isEmpty(jsonObj.getString("taxNo")) ? buyerTaxNo : jsonObj.getString("taxNo");
		/* 查询组织信息 */
		Long orgId = TenantUtils.getOrgByNumberOrTaxNo(jsonObj.getString("orgNumber"), taxNo);
		// A non-positive id means no org matched, so the current request's org is used.
		if (orgId <= 0) {

			orgId = RequestContext.get().getOrgId();
		}

		taxNo = TenantUtils.getTaxNoByOrgId(orgId);

		/* 发票类型映射 */
		Long invoiceTypeId = null;

		String checkTypeByTaxNo = TenantUtils.getCheckTypeByTaxNo(taxNo);

		boolean isFinancialInvoice = InvoiceConvertUtils.isFinancialInvoice(invoiceCode, invoiceNo);

		// Check type "2" selects the strict path, unless the invoice is a financial-institution
		// invoice: the caller must send a listed type code that maps to a non-zero id.
		if ("2".equals(checkTypeByTaxNo) && !isFinancialInvoice) {

			if (StringUtils.isEmpty(awsInvoiceType)) {

				throw new MsgException(String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
						ResManager.loadKDString("乐企查验，发票类型不能为空", "LeqiInvoiceCheckService_0", "imc-rim-formplugin")));
			}

			if (!Arrays.asList(SUPPORTED_TYPE).contains(awsInvoiceType)) {

				throw new MsgException(String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
						ResManager.loadKDString("乐企查验，不支持当前发票类型", "LeqiInvoiceCheckService_1", "imc-rim-formplugin")));
			}

			invoiceTypeId = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
			// A listed code can still map to 0, which is rejected the same way as an unlisted one.
			if (invoiceTypeId == 0) {

				throw new MsgException(String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
						ResManager.loadKDString("乐企查验，不支持当前发票类型", "LeqiInvoiceCheckService_1", "imc-rim-formplugin")));
			}
		} else {

			// With not_check_financial set to "1", financial-institution invoices are refused on
			// the lenient path; the default "0" lets them through.
			String notCheckFinancial = ImcConfigUtil.getValue("rim_config", "not_check_financial", "0");
			if (isFinancialInvoice && "1".equals(notCheckFinancial)) {

				throw new MsgException(String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
						ResManager.loadKDString("不支持的发票类型。", "InvoiceImportService_128", "imc-rim-formplugin")));
			}

			if (!StringUtils.isEmpty(awsInvoiceType) && Arrays.asList(SUPPORTED_TYPE).contains(awsInvoiceType)) {

				invoiceTypeId = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType);
			}

			// Inference: a 20-character number forces type "26" whatever checkInvoiceType derived
			// from code and number. The result is rejected if it still maps to nothing.
			if (invoiceTypeId == null || invoiceTypeId == 0) {

				String invoiceType = InvoiceConvertUtils.checkInvoiceType(invoiceCode, invoiceNo);
				if (isElectricInvoice) {

					invoiceType = "26";
				}
				invoiceTypeId = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
			}

			if (invoiceTypeId == null || invoiceTypeId == 0) {

				throw new MsgException(String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
						ResManager.loadKDString("乐企查验，不支持当前发票类型", "LeqiInvoiceCheckService_1", "imc-rim-formplugin")));
			}
		}

		// Only an empty or null amount reaches the catch, since bad non-empty values were rejected
		// earlier; the check then gets zero.
		BigDecimal checkAmount = BigDecimal.ZERO;
		try {

			checkAmount = new BigDecimal(invoiceAmount);
		} catch (Exception e) {

		}

		CheckParam checkParam = new CheckParam(
				invoiceCode, invoiceNo, invoiceTypeId, invoiceDate, checkAmount, checkCode, null);

		// When digitalSign is "1", the electronic invoice number is the code and number joined;
		// for example "123" and "456" give "123456".
		if (StringUtils.isNotEmpty(digitalSign) && "1".equals(digitalSign)) {

			checkParam.setEtaxInvoiceNo(invoiceCode + invoiceNo);
		}

		CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, orgId, taxNo);

		// "0000" is the success code; only then is the returned data saved and queried.
		if (checkResult != null && "0000".equals(checkResult.getErrcode())) {

			Object invoiceEntity = checkResult.getData();
			String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
			JSONObject invoice = JSON.parseObject(invoiceCheckStr);

			// A positive org id is attached to the invoice; otherwise the replaceOrg flag is set.
			if (orgId > 0) {
				invoice.put("org_id", orgId);
			} else {
				invoice.put("replaceOrg", "1");
			}
			invoice.put("checkStatus", "1");

			// The save service is picked by the invoiceType in the check result data, not by the
			// request's type.
			InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
			invoice.put("collect_type", CollectTypeEnum.MSG_SERVICE.getCode());
			if (StringUtils.isEmpty(resource)) {
				resource = "第三方";
			}
			// 来源
			invoice.put("resource", resource);
			// needUserRelation becomes "0" when collector-owner handling is off, when the config
			// is not hit for value "3", or when a matching rim_invoice record already has
			// collector users. Otherwise it stays unset.
			boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(orgId, "is_collectowner");
			// 未开启收票人配置时不需要关联用户
			if (isCollectOwner) {
				boolean isHit = SysParamUtil.isHitValue(orgId, "collectowner_config", "3");
				if (isHit) {
					QFilter qFilter = new QFilter("invoice_no", "=", invoiceNo);
					QFilter qFilter1 = new QFilter("invoice_code", "=", invoiceCode);
					// For electronic types the code filter becomes a null entry, so the lookup
					// matches on invoice number only.
					if (InputInvoiceTypeEnum.isEleInvoice(invoiceTypeId)) {
						qFilter1 = null;
					}
					DynamicObject mainDynamicObject = CommonUtils.loadSingle("rim_invoice", new QFilter[] { qFilter, qFilter1 });
					if (mainDynamicObject != null) {
						DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
						if (!CollectionUtils.isEmpty(userEntry)) {
							invoice.put("needUserRelation", "0");
						}
					}
				} else {
					invoice.put("needUserRelation", "0");
				}
			} else {
				invoice.put("needUserRelation", "0");
			}
			invoice.put("MN", "1");
			// The same page id goes into the saved invoice and, on the verify path, into the query
			// as indexPageId.
			String fpzsPageId = UUID.randomUUID();
			invoice.put("fpzs_pageid", fpzsPageId);
			InvoiceSaveResult saveResult = invoiceSaveService.save(invoice);

			//如果是销购单识别，重新执行销识别发票与销购单的关联关系
			String isSaleListInvoice = invoice.getString("isSaleListInvoice");
			// The sale-list flag is read from the invoice object after save, so the save step can
			// set it.
			if ("1".equals(isSaleListInvoice)) {
				RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
				recognitionCheckHelper.dealInvoiceAttachRelation(invoice);
			}

			/* 查询已保存的发票 */
			FpzsService fpzsService = new FpzsService();
			List<String> serialList = new ArrayList<>(8);
			serialList.add(saveResult.getSerialNo());

			Map<String, Object> queryResult = null;
			//需要校验时带上单据信息
			if ("1".equals(jsonObj.getString("verifyFlag"))) {

				Map<String, Object> param = new HashMap<>();
				param.put("serialNos", serialList);
				param.put("orgId", orgId);
				param.put("billType", jsonObj.getString("billType"));
				param.put("billId", jsonObj.getString("billId"));
				param.put("salerInfo", jsonObj.getJSONArray("salerInfo"));
				param.put("indexPageId",fpzsPageId);
				Object companyInfo = jsonObj.get("companyInfo");
				// companyInfo is forwarded only when it arrived as a JSON list.
				if(companyInfo instanceof List) {
					param.put("companyInfo", jsonObj.getJSONArray("companyInfo"));
				}
				queryResult = fpzsService.queryVerify(param);
			}
			else {
				queryResult = fpzsService.query(serialList);
			}
			// A null query result is reported as code 0301.
			if(queryResult != null) {
				Object dataObj = queryResult.get("data");
				if(dataObj instanceof JSONArray) {
					JSONArray invoiceArray = (JSONArray) dataObj;
					// removeItem edits this array in place, and it is the same object set as the
					// result data below, so the removal reaches the caller. It receives the
					// request's raw resource, not the "第三方" default.
					removeItem(invoiceArray, jsonObj.getString("needEleTicketItems"),jsonObj.getString("resource"));
				}
				result.setErrorCode((String)queryResult.get("errcode"));
				result.setMessage((String)queryResult.get("description"));
				result.setData(queryResult.get("data"));
			} else {
				throw new MsgException("0301", String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
						CheckContant.getCheckResultDesc("0301")));
			}

		} else if (checkResult != null) {

			// A non-success check result is rethrown with its own error code and matching
			// description.
			String errorCode = checkResult.getErrcode();
			throw new MsgException(errorCode, String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
					CheckContant.getCheckResultDesc(errorCode)));
		} else {

			// A null check result is reported as code 0005.
			throw new MsgException("0005", String.format(ResManager.loadKDString("查验失败:%1$s", "InvoiceCheckService_0", "imc-rim-formplugin"),
					CheckContant.getCheckResultDesc("0005")));
		}

		return result;
	}

	/**
	 * Keeps buyerTaxNo only if TenantUtils finds tax info for it; otherwise returns the tax number
	 * of orgId.
	 */
	private String getTaxNo(String buyerTaxNo, Long orgId) {
		if (StringUtils.isNotEmpty(buyerTaxNo)) {
			Map<String, String> taxInfo = TenantUtils.getTaxInfo(buyerTaxNo);
			if (taxInfo != null) {
				return buyerTaxNo;
			}
		}
		return TenantUtils.getTaxNoByOrgId(orgId);
	}

	/**
	 * 去除航空运输电子客票行程单返回数据中的行程信息
	 * @param needEleTicketItems 是否返回航空运输电子客票行程单的行程信息,1返回，0不返回
	 * @param resource 入账来源
	 */
	private void removeItem(JSONArray invoiceArray, String needEleTicketItems, String resource) {
		// A null or empty array leaves nothing to strip.
		if (invoiceArray == null || invoiceArray.size() == 0) {
			return;
		}
		for (int i = 0; i < invoiceArray.size(); i++) {
			JSONObject invoice = invoiceArray.getJSONObject(i);
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString(PARAM_INVOICE_TYPE));
			// Only air e-ticket entries change. An explicit "0" removes items, and any other
			// non-empty value keeps them. When the flag is absent, items are removed only when
			// resource is "4".
			if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
				if(StringUtils.isNotEmpty(needEleTicketItems)){
					if("0".equals(needEleTicketItems)){
						invoice.remove("items");
					}
				}else{
					if("4".equals(resource)){
						invoice.remove("items");
					}
				}
			}
		}
	}
}
