/*
 * Drives a form that shows one collected invoice's fields beside a preview of its file, lets the
 * user edit and save those fields, and manages the invoice's tags. On creation or when the invoice
 * tab is chosen, initView builds the invoice JSON from the form's custom parameters, either a JSON
 * body or a serial number resolved through the collect service. It caches a frozen copy under
 * "invoiceInit" and a working copy under "invoice". propertyChanged keeps the working copy in step
 * with each field edit, and submitting compares the two copies before confirmCallBack saves,
 * migrates manual tags, records the modification history and returns data to the parent form. Most
 * handlers read the working copy from the page cache, so initView must have run before they are
 * used.
 */
package kd.imc.rim.formplugin.collector;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import kd.imc.rim.common.invoice.collector.InvoiceSalesListService;
import kd.imc.rim.common.invoice.collector.ScannerService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.recognition.impl.RecognitionCheckTask;
import kd.imc.rim.common.multitenant.service.MultiTenantService;
import kd.imc.rim.common.multitenant.service.impl.AttachQueryServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.FpzsInvoiceCollectServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.FpzsViewInvoiceServiceAdapter;
import kd.imc.rim.common.multitenant.service.impl.InvoiceCollectServiceAdapter;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.InvoiceCheckUtils;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 本应用提供发票编辑预览功能
 */
public class InvoiceCollectEditPlugin extends AbstractFormPlugin implements TabSelectListener {
	/**
	 * Shared logger for field changes, the data before and after saving, and save or parse
	 * failures.
	 */
	private static final Log logger = LogFactory.getLog(InvoiceCollectEditPlugin.class);
	/**
	 * Control keys below must match the form's metadata; registerListener and click both depend on
	 * them.
	 */
	private static String submitButton = "submitbutton";
	private static String detailButton = "detail_button";
	private static String invoiceTypeCombo = "invoice_type_combo";
	private static String VIEW_ORIGINAL_FILE = "view_original_file";
	private static String VIEW_SNAPSHOT_FILE = "view_snapshot_file";
	private static String CREATE_IMAGE_FILE = "create_image_file";
	private static String DOWNLOAD_INVOICE_FILE = "download_invoice_file";
	private static String EDIT_INVOICE_TAG = "edit_invoice_tag";
	/**
	 * Used both as the page cache key of the working invoice JSON and as the custom parameter key
	 * that may carry the initial invoice body, and again as the key of the saved data returned to
	 * the parent form.
	 */
	private static String INVOICE_CACHE_KEY="invoice";
	/**
	 * Service adapters are created per plugin instance; invoiceCollectService performs the save,
	 * while fpzsInvoiceCollectService loads, queries, generates images and writes the modification
	 * history.
	 */
	private InvoiceCollectServiceAdapter invoiceCollectService = new InvoiceCollectServiceAdapter();
	private FpzsInvoiceCollectServiceAdapter fpzsInvoiceCollectService =new FpzsInvoiceCollectServiceAdapter();
	/**
	 * Class name compared with the configured check implementation; when they are equal the buyer
	 * tax number becomes mandatory on submit for invoice types that need checking.
	 */
	private static final String LQCHECKSERIVCESTR= "kd.imc.rim.common.invoice.checknew.impl.LqCheckService";

	@Override
	public void registerListener(EventObject e) {
		// Registers tab switching and every clickable control; a key missing here never reaches
		// the dispatch in click.
		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(this);
		Button submit = this.getControl(submitButton);
		submit.addClickListener(this);
		addClickListeners(
				new String[] { "show_saleslist", "show_image", VIEW_ORIGINAL_FILE, CREATE_IMAGE_FILE,
						VIEW_SNAPSHOT_FILE, detailButton, DOWNLOAD_INVOICE_FILE, EDIT_INVOICE_TAG });
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		String key = tabSelectEvent.getTabKey();
		// Rebuilds both cached copies from the custom parameters through initView, so edits held
		// only in the working copy are replaced when the user returns to this tab.
		if ("tab_invoice".equals(key)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { VIEW_SNAPSHOT_FILE, CREATE_IMAGE_FILE });
			initView();
			InvoiceSalesListService.getInstance().initSaleslist(this.getView());
		} else if ("tab_attach".equals(key)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap" });
			this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap_atach" });
			// The serial number comes from the custom parameters, not from the page cache.
			String serialNo = getSerialNo();
			AttachQueryServiceAdapter attachQueryService = new AttachQueryServiceAdapter();
			JSONArray attachs = attachQueryService.getAttachsMapByInvoiceSerialNo(serialNo);
			// With attachments, the rim_view_attach form is embedded in the attachment panel and
			// receives the attachment array; with none, a tip is shown and the invoice panel is
			// restored.
			if (!CollectionUtils.isEmpty(attachs)) {

				Map<String, Object> customParams = new HashMap<>(8);
				customParams.put("attachArray", attachs);
				FormShowParameter param = new FormShowParameter();
				param.setCustomParams(customParams);
				param.setFormId("rim_view_attach");
				param.getOpenStyle().setShowType(ShowType.InContainer);
				param.getOpenStyle().setTargetKey("flexpanelap_atach");
				this.getView().showForm(param);
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("当前发票没有关联附件",
						"InvoiceCollectEditPlugin_0", "imc-rim-formplugin"), 5000);
				this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap_atach" });
				this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap" });
			}

		}
	}

	@Override
	public void click(EventObject evt) {
		// Dispatches on the key of the clicked control; keys not listed in the branches are
		// ignored.
		String key = ((Control) evt.getSource()).getKey();
		if (StringUtils.equals(submitButton, key)) {// 点击确认
			JSONObject invoiceInit = JSONObject.parseObject(this.getPageCache().get("invoiceInit"));
			JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
			// The tax number decides the check type; a check type of "2" or the configured
			// implementation equal to LQCHECKSERIVCESTR switches on the buyer tax number
			// requirement.
			String taxNo = getTargetTaxNo(invoice);
			String checkType = TenantUtils.getCheckTypeByTaxNo(taxNo);
			Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
			String buyerTaxNo = invoice.getString("buyerTaxNo");
			String checkImplStr = RimConfigUtils.getConfig("rim_recog_check", "cimpl");
			boolean isLqcheck = "2".equals(checkType) || LQCHECKSERIVCESTR.equals(checkImplStr);
            
			// Example: check type "2", a type for which needCheck is true and an empty buyerTaxNo
			// stop the submit with a tip, and nothing is saved.
			if (isLqcheck && InputInvoiceTypeEnum.needCheck(invoiceType)
					&& StringUtils.isEmpty(buyerTaxNo)) {
				this.getView().showTipNotification(ResManager.loadKDString("请补充填写购方纳税人识别号",
						"InvoiceCollectEditPlugin_16", "imc-rim-formplugin"));
				return;
			}

			// Road and bridge toll invoices need at least one of code or exit; the utility
			// decides, and a true result blocks the submit.
			if(InvoiceConvertUtils.checkRoadBridgeMustInput(invoice)) {
				this.getView().showTipNotification(ResManager.loadKDString("过路过桥费发票代码、出口不能同时为空",
						"InvoiceCollectEditPlugin_1", "imc-rim-formplugin"));
				return;
			}
			// An unchanged non-VAT invoice simply closes; VAT types always go through the confirm,
			// even when unchanged, and then reach the save with unChangedFlag set to true.
			if (invoiceInit.toJSONString().equals(invoice.toJSONString())&&!InvoiceConvertUtils.isVatInvoiceType(invoice.getLong("invoiceType"))) {
				this.getView().close();
			} else {
				// Maps message box results to localized button captions; the callback id
				// "updateInvoice" routes the Yes answer to the save branch of confirmCallBack.
				Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
				btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消",
						"InvoiceCollectEditPlugin_2", "imc-rim-formplugin"));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认",
						"InvoiceCollectEditPlugin_3", "imc-rim-formplugin"));
				this.getView().showConfirm(
						ResManager.loadKDString("是否确认修改", "InvoiceCollectEditPlugin_4", "imc-rim-formplugin"), "",
						MessageBoxOptions.YesNo, ConfirmTypes.Save,
						new ConfirmCallBackListener("updateInvoice"), btnNameMaps);
			}
		} else if (StringUtils.equals("show_saleslist", key)||StringUtils.equals("show_image", key)) {// 查看销方明细
			InvoiceSalesListService.clickChange(key, this.getView());
		} else if (StringUtils.equals(CREATE_IMAGE_FILE, key)) {// 生成底账图片
			createImage();
		} else if (StringUtils.equals(VIEW_ORIGINAL_FILE, key)) {// 显示原始文件
			showOriginalFile("1");
		} else if (StringUtils.equals(VIEW_SNAPSHOT_FILE, key)) {// 显示快照文件
			showOriginalFile("0");
		} else if (StringUtils.equals(detailButton, key)) {// 显示明细
			showDetail();
		}else if (StringUtils.equals(DOWNLOAD_INVOICE_FILE, key)) {// 下载发票文件
			downloadInvoiceFile();
		} else if (StringUtils.equals(EDIT_INVOICE_TAG, key)) {
			editInvoiceTag();
		}
	}

	/**
	 * 获取发票所属纳税人识别号
	 * @param invoice
	 * @return
	 */
	private String getTargetTaxNo(JSONObject invoice) {
		// Resolves the tax number in this order: the invoice's tax_no; otherwise the org_id; if
		// that is null or 0, the org found by orgNumber; and if orgNumber is empty, the current
		// request's org. Example: tax_no empty, org_id 0, orgNumber empty gives the tax number of
		// the user's current org.
		String taxNo = invoice.getString("tax_no");
		if (StringUtils.isEmpty(taxNo)) {
			Long org_id = invoice.getLong("org_id");
			if (org_id == null || org_id == 0) {
				if (StringUtils.isNotEmpty(invoice.getString("orgNumber"))) {
					org_id = TenantUtils.getOrgByNumberOrTaxNo(invoice.getString("orgNumber"), null);
				} else {
					org_id = RequestContext.get().getOrgId();
				}
			}
			taxNo = TenantUtils.getTaxNoByOrgId(org_id);
		}
		return taxNo;
	}

	/**
	 * Shows one failure tip both when no invoice is cached and when the download service returns
	 * an empty URL; a non-empty URL is opened in the browser.
	 */
	private void downloadInvoiceFile() {
		String invoiceStr = this.getPageCache().get(INVOICE_CACHE_KEY);
		boolean isSuccess = false;
		if (!StringUtils.isEmpty(invoiceStr)) {
			JSONObject invoiceJson = JSONObject.parseObject(invoiceStr);
			String serialNo = invoiceJson.getString("serialNo");
			InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
			String downloadUrl = downloadService.downloadInvoiceFile(serialNo);
			if (StringUtils.isNotEmpty(downloadUrl)) {
				isSuccess = true;
				this.getView().openUrl(downloadUrl);
			}
		}
		if (!isSuccess) {
			this.getView().showTipNotification(ResManager.loadKDString("无文件，或文件下载失败",
					"InvoiceCollectEditPlugin_14", "imc-rim-formplugin"));
		}

	}

	/**
	 * Silently returns when the cached invoice or its serial number is missing, or when no
	 * rim_invoice record matches.
	 */
	private void editInvoiceTag() {
		String invoiceStr = this.getPageCache().get(INVOICE_CACHE_KEY);
		if (StringUtils.isEmpty(invoiceStr)) {
			return;
		}
		JSONObject invoiceJson = JSONObject.parseObject(invoiceStr);
		String serialNo = invoiceJson.getString("serialNo");
		if (StringUtils.isEmpty(serialNo)) {
			return;
		}
		
		// 查询发票信息
		DynamicObject[] invoices =
				BusinessDataServiceHelper.load("rim_invoice", "id, mul_class, org_id",
						new QFilter[] { new QFilter("serial_no", "=", serialNo) });
		if (invoices == null || invoices.length == 0) {
			return;
		}

		// Only the first record with this serial number is used, both for the org check and for
		// the existing tags.
		long orgId = invoices[0].getLong("org_id");
		// 检查当前组织是否具有发票分类权限 class_invoice
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		// The class_invoice permission is checked for the invoice's own org; on denial the message
		// is shown only when it is non-empty, and the method ends either way.
		Pair<String, Boolean> permissionPair = InvoiceOperateService.checkMustAllPermission("class_invoice", orgIds);
		if (!permissionPair.getRight()) {
			if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
				this.getView().showTipNotification(permissionPair.getLeft(), 2000);
			}
			return;
		}
		// 判断当前发票是否有发票标签
		DynamicObjectCollection mulClass = invoices[0].getDynamicObjectCollection("mul_class");
		// When tags already exist, a confirm with callback id "class_invoice" is shown first, and
		// confirmCallBack opens the tag form on Yes; otherwise the form opens at once.
		if (null != mulClass && !mulClass.isEmpty()) {
			Map<Integer, String> confirmBtnNameMaps = new HashMap<>(2);
			confirmBtnNameMaps.put(MessageBoxResult.No.getValue(),
					ResManager.loadKDString("取消", "ClassInvoiceService_1", "imc-rim-formplugin"));
			confirmBtnNameMaps.put(MessageBoxResult.Yes.getValue(),
					ResManager.loadKDString("确认", "ClassInvoiceService_2", "imc-rim-formplugin"));
			this.getView().showConfirm(
					ResManager.loadKDString("所选发票已有发票标签，请确认是否修改？", "ClassInvoiceService_3", "imc-rim-formplugin"), "",
					MessageBoxOptions.YesNo, ConfirmTypes.Delete,
					new ConfirmCallBackListener("class_invoice"), confirmBtnNameMaps);
		} else {
			openInvoiceTagForm(serialNo);
		}
	}

	/**
	 * Opens rim_chose_invoice_class as a modal with the serial number; its close callback action
	 * "class_invoice" is routed by closedCallBack to handleInvoiceTagCallback.
	 */
	private void openInvoiceTagForm(String serialNo) {
		Map<String, Object> customParams = new HashMap<>(2);
		customParams.put("serialNo", serialNo);

		FormShowParameter param = new FormShowParameter();
		param.setFormId("rim_chose_invoice_class");
		CloseCallBack closeCallBack = new CloseCallBack(this, "class_invoice");
		param.setCloseCallBack(closeCallBack);
		param.setCustomParams(customParams);
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);
	}
	
	/**
	 * 显示原始文件
	 */
	private void showOriginalFile(String originalStatus) {
		// originalStatus "1" shows the original file, any other value shows the snapshot; the
		// sales list panel is switched to the image view first.
		InvoiceSalesListService.clickChange("show_image", this.getView());
		String invoice = this.getPageCache().get(INVOICE_CACHE_KEY);
		if (StringUtils.isNotEmpty(invoice)) {
			JSONObject invoiceJson = JSONObject.parseObject(invoice);
			// The document URL is looked up under several key spellings; fType is derived from
			// that URL before any fallback below replaces it.
			String pdfUrl = CommonUtils.getJsonValue(invoiceJson, String.class, true, "pdfurl", "localUrl",
					"pdfUrl", "downloadUrl");
			String fType = FileUtils.getFileType(pdfUrl);
			String fileType = invoiceJson.getString("fileType");

			// OFD发票特殊处理：检查是否有原图或者屏蔽ofd
			if (StringUtils.isEmpty(pdfUrl) || ("ofd".equalsIgnoreCase(fType) && "4".equals(fileType))) {
				pdfUrl = invoiceJson.getString("imageUrl");// 原图
			}

			String snapshotUrl = invoiceJson.getString("snapshotUrl");// 快照
			// Rotation comes from orientation, with rotationAngle as the older fallback key.
			String rotateDeg = invoiceJson.getString("orientation");
			if (StringUtils.isEmpty(rotateDeg)) {
				rotateDeg = invoiceJson.getString("rotationAngle");
			}
			String pixel = invoiceJson.getString("pixel");
			String region = invoiceJson.getString("region");

			if ("1".equals(originalStatus)) {// 显示原文件
				// A document URL that is a PDF, or a fileType of "1" or "4", is displayed as
				// fileType "1", which showInvoiceInfo renders with the showOther display mode.
				if (StringUtils.isNotEmpty(pdfUrl) && ("pdf".equalsIgnoreCase(fType) || "1".equals(fileType)
						|| "4".equals(fileType))) {
					fileType = "1";
				}
				showInvoiceInfo(pdfUrl, rotateDeg, pixel, region, fileType);
				// Each view hides its own button and shows the button for the other view, so the
				// two act as a toggle.
				this.getView().setVisible(Boolean.TRUE, new String[] { VIEW_SNAPSHOT_FILE });
				this.getView().setVisible(Boolean.FALSE, new String[] { VIEW_ORIGINAL_FILE });
			} else {// 显示快照
				showInvoiceInfo(snapshotUrl, rotateDeg, pixel, region, "2");
				this.getView().setVisible(Boolean.FALSE, new String[] { VIEW_SNAPSHOT_FILE });
				this.getView().setVisible(Boolean.TRUE, new String[] { VIEW_ORIGINAL_FILE });
			}

		}

	}

	private void createImage() {
		String invoice = this.getPageCache().get(INVOICE_CACHE_KEY);
		if (StringUtils.isNotEmpty(invoice)) {
			JSONObject invoiceJson = JSONObject.parseObject(invoice);

			// 校验发票状态，未查验的数电飞机票或火车票发票不能生成底账图片
			String checkStatus = invoiceJson.getString("checkStatus");
			Long invoiceType =
					InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));

			// Blocks digital air and train tickets whose checkStatus is neither "1" nor "4"; other
			// types and checked tickets go on to image generation.
			boolean isUncheckAirTrainEle =
					!("1".equals(checkStatus) || "4".equals(checkStatus)) && (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE
							.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode()
									.equals(invoiceType));

			if (isUncheckAirTrainEle) {
				this.getView().showTipNotification(ResManager.loadKDString("未查验的数电飞机/铁路发票不能生成底账图片。",
						"InvoiceCollectEditPlugin_15", "imc-rim-formplugin"));
				return;
			}

			JSONObject result = fpzsInvoiceCollectService.createImage(invoice);

			// On success the returned snapshot, file URLs and fileType are copied into the working
			// copy and cached again, so later original or snapshot views use the new files; the
			// snapshot is shown with rotation "0" and no pixel or region.
			if (ResultContant.isSuccess(result)) {
				JSONObject data = result.getJSONObject("data");
				String snapshotUrl = data.getString("snapshotUrl");
				invoiceJson.put("snapshotUrl", snapshotUrl);
				invoiceJson.put("localUrl", data.getString("localUrl"));
				invoiceJson.put("pdfUrl", data.getString("pdfUrl"));
				invoiceJson.put("kdcloudUrl", data.getString("kdcloudUrl"));
				invoiceJson.put("downloadUrl", data.getString("downloadUrl"));
				invoiceJson.put("fileType", data.getString("fileType"));
				this.getPageCache().put(INVOICE_CACHE_KEY, invoiceJson.toJSONString());
				showInvoiceInfo(snapshotUrl, "0", "", "", "2");
				// Hides the generate button and shows the view original button again.
				isShowCreateImg(Boolean.FALSE);
			} else {
				// On failure the service's description is inserted into the localized message.
				this.getView().showTipNotification(String.format(
						ResManager.loadKDString("生成底账图片失败:%1$s", "InvoiceCollectEditPlugin_5", "imc-rim-formplugin"),
						result.get("description")));
			}
		}

	}

	/**
	 * 跳转到明细界面
	 */
	private void showDetail() {
		// The type is read from the combo, not the cached JSON, and parsed as a long before the
		// cached invoice is checked.
		Long invoiceType = Long.parseLong((String) this.getModel().getValue("invoice_type_combo"));
		String invoiceStr = this.getPageCache().get(INVOICE_CACHE_KEY);
		if (!StringUtils.isEmpty(invoiceStr)) {
			JSONObject invoiceJson = JSONObject.parseObject(invoiceStr);
			String serialNo = invoiceJson.getString("serialNo");
			if (StringUtils.isEmpty(serialNo)) {
				this.getView().showErrorNotification(ResManager.loadKDString("发票缺少流水号，无法查看明细。",
						"InvoiceCollectEditPlugin_6", "imc-rim-formplugin"));
				return;
			}
			// Builds a one-entry map from the type to a single-item list holding the serial
			// number, serialized to JSON for the detail form opened in a new main tab.
			Map<Long, List<String>> typeSerialNoMap = new HashMap<>(1);
			List<String> serialNos = new ArrayList<>(1);
			serialNos.add(serialNo);
			typeSerialNoMap.put(invoiceType, serialNos);

			String invoiceDetailFormId = "rim_invoice_query_detail";

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId(invoiceDetailFormId);
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			String serialNoMapStr = SerializationUtils.toJsonString(typeSerialNoMap);
			formShowParameter.setCustomParam("serialNoMapStr", serialNoMapStr);

			this.getView().showForm(formShowParameter);

		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only Yes answers act; the callback id selects between saving the edits and opening the
		// tag form.
		super.confirmCallBack(messageBoxClosedEvent);
		String callBackId = messageBoxClosedEvent.getCallBackId();
		if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			if ("updateInvoice".equals(callBackId)) {
				JSONObject invoiceInit = JSONObject.parseObject(this.getPageCache().get("invoiceInit"));
				JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
				// The unchanged flag is taken before the normalisation below alters the local
				// copy, so it reflects only the user's edits.
				boolean unChangedFlag = invoiceInit.toJSONString().equals(invoice.toJSONString());

				Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
				// A non-empty resource parameter switches the reply to the nested structure built
				// further down; uncheckListFlag counts only as present or absent.
				String resoure = (String) params.get("resource");
				boolean uncheckListFlag = params.get("uncheckListFlag") != null;
				Map<String, Object> customParams = new HashMap<>(8);

				// The pre-save serial number is kept because saving may assign a new one; it
				// decides tag migration and is returned to the parent.
				String oldSerialNo = invoice.getString("serialNo");
				logger.info("修改保存前的发票数据：" + invoice);
				String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
				// With verify_save set to "0", validDeleteStatus marks the invoice as deleted if
				// the stored record already is.
				if ("0".equals(verifySaveFlag)) {
					validDeleteStatus(invoice);
				}

				// 再次加密身份证号
				Long invoiceType = invoice.getLong("invoiceType");
				// Train and air ticket ID numbers are encoded again with 4 or 8 hidden characters,
				// then rebuilt from idNumMiddle by dealIDNumber; the type here is the numeric code
				// cached by initView or written by the type combo.
				if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
					InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 4);
					dealIDNumber(invoice, "customerIdentityNum", 4);
				} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
					InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 8);
					dealIDNumber(invoice, "customerIdentityNum", 8);
				} else if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
					// 代扣代缴发票以销方税号作为发票代码
					invoice.put("invoiceCode", invoice.getString("salerTaxNo"));
				}
				// Digital air tickets copy the date, buyer name, buyer tax number and tax amount
				// into the purchaser keys under which this type is saved; digital train tickets do
				// the same for amounts and buyer fields.
				if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
					invoice.put("invoiceDate", DateUtils.format(invoice.getDate("issueDate")));
					invoice.put("purchaserName", invoice.getString("buyerName"));
					invoice.put("purchaserUnifiedSocialCreditCode", invoice.getString("buyerTaxNo"));
					invoice.put("totalTaxAmount", invoice.getBigDecimal("taxAmount"));
				}
				if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
					invoice.put("totalTaxAmount", invoice.getBigDecimal("taxAmount"));
					invoice.put("invoiceAmount", invoice.getString("detailAmount"));
					invoice.put("purchaserName", invoice.getString("buyerName"));
					invoice.put("purchaserUnifiedSocialCreditCode", invoice.getString("buyerTaxNo"));
				}
				// Electronic types and the HGJKS type are saved with an empty invoice code.
				if (InputInvoiceTypeEnum.isEleInvoice(invoiceType)
						|| InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
					invoice.put("invoiceCode", "");
				}

				// 保存标签关系
				List<Object> oldMulClassIds = new ArrayList<>();
				// Manual tag ids are read from the stored record before saving, because the save
				// may move the invoice to a new serial number that carries no tags.
				if (StringUtils.isNotEmpty(oldSerialNo)) {
					// 先查询旧发票的标签信息
					DynamicObject[] oldInvoices = BusinessDataServiceHelper.load("rim_invoice", "id, mul_class, ext_info",
							new QFilter[] { new QFilter("serial_no", "=", oldSerialNo) });
					if (oldInvoices != null && oldInvoices.length > 0) {
						// 获取旧的人工标签
						DynamicObjectCollection oldMulClass = oldInvoices[0].getDynamicObjectCollection("mul_class");
						if (oldMulClass != null) {
							for (DynamicObject classObj : oldMulClass) {
								Object classId = classObj.get("fbasedataid_id");
								if (classId != null) {
									oldMulClassIds.add(classId);
								}
							}
						}
					}
				}

				// 保存编辑信息
				JSONObject saveResult;
				// The flags are put on the local copy only; the page cache keeps the user's
				// version for the history record below.
				try {
					invoice.put("uncheckListFlag", uncheckListFlag);
					invoice.put("handUpdateFlag", "1");
					saveResult = invoiceCollectService.checkAndSaveInvoice(invoice, unChangedFlag);
				} catch (Exception e) {
					logger.info("发票编辑保存失败：", e);
					String errMsg = e.getMessage();
					// Exception text mentioning value too long or numeric field overflow produces
					// the field length message; any other failure shows the generic one, and the
					// form stays open.
					if (errMsg != null
							&& (errMsg.contains("value too long") || errMsg.contains("numeric field overflow"))) {
						this.getView().showErrorNotification(ResManager.loadKDString("保存失败，部分字段超出数据库长度",
								"InvoiceCollectEditPlugin_13", "imc-rim-formplugin"));
					} else {
						this.getView().showTipNotification(ResManager.loadKDString("保存失败！",
								"InvoiceCollectEditPlugin_7", "imc-rim-formplugin"));
					}
					return;
				}

				logger.info("修改保存结果：" + saveResult);
				// A false saveFlag leaves the form open with a failure tip and skips tags, history
				// and the reply.
				if (!saveResult.getBoolean("saveFlag")) {
					this.getView().showTipNotification(ResManager.loadKDString("保存失败！",
							"InvoiceCollectEditPlugin_7", "imc-rim-formplugin"));
				} else {
					JSONArray array = new JSONArray();
					array.add(saveResult.getJSONObject("data"));
					// The saved data is passed as a one-element array to the classification task
					// before tags are migrated.
					RecognitionCheckTask.classOfInvoice(array);

					// 流水号有变化时，迁移标签到新的发票
					String finalSerialNo = saveResult.getJSONObject("data").getString("serialNo");
					// Tags move only when old tags exist and the serial number changed;
					// oldMulClassIds can be non-empty only when oldSerialNo was non-empty, so the
					// equals call never runs on null.
					if (!oldMulClassIds.isEmpty() && StringUtils.isNotEmpty(finalSerialNo) 
							&& !oldSerialNo.equals(finalSerialNo)) {
						try {
							DynamicObject[] newInvoices = BusinessDataServiceHelper.load("rim_invoice", "id, mul_class",
									new QFilter[] { new QFilter("serial_no", "=", finalSerialNo) });
							if (newInvoices != null && newInvoices.length > 0) {
								DynamicObject newInvoice = newInvoices[0];
								DynamicObjectCollection newMulClass = newInvoice.getDynamicObjectCollection("mul_class");
								if (newMulClass != null) {
									// 获取新发票已有的标签ID
									Set<Object> existingClassIds = new HashSet<>();
									// Merges without duplicates: old tags {A, B} and new tags {B}
									// add only A before saving the new record.
									for (DynamicObject classObj : newMulClass) {
										existingClassIds.add(classObj.get("fbasedataid_id"));
									}
									// 添加旧标签中不存在的
									for (Object classId : oldMulClassIds) {
										if (!existingClassIds.contains(classId)) {
											DynamicObject classInfo = newMulClass.addNew();
											classInfo.set("fbasedataid_id", classId);
										}
									}
									SaveServiceHelper.save(new DynamicObject[] { newInvoice });
								}
							}
						} catch (Exception e) {
							// Migration failures are logged and do not stop the history record or
							// the reply to the parent.
							logger.warn("迁移发票标签到新流水号失败, oldSerialNo={}, finalSerialNo={}", 
									oldSerialNo, finalSerialNo, e);
						}
					}
					// 保存修改记录
					fpzsInvoiceCollectService.insertModifyHisInfo(invoiceInit,
							JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY)), finalSerialNo);
					// History compares invoiceInit with a fresh parse of the page cache, which
					// holds the user's edits without the save-time normalisation applied to the
					// local object.
					if (StringUtils.isNotEmpty(resoure)) {
						// 带resource参数时按嵌套结构返回发票详情
						JSONObject data = new JSONObject();
						// The reply is nested as data, then data, then the detail fields, with the
						// type converted back to its external form by getAwsType.
						JSONObject invoiceData = new JSONObject();
						JSONObject detailData = new JSONObject();
						detailData.put("checkStatus", invoice.getString("checkStatus"));
						detailData.put("expenseStatus", invoice.getString("expenseStatus"));
						detailData.put("serialNo", invoice.getString("serialNo"));
						detailData.put("oldSerialNo", invoice.getString("oldSerialNo"));
						detailData.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoiceType));
						detailData.put("invoiceCode", invoice.get("invoiceCode"));
						detailData.put("invoiceNo", invoice.get("invoiceNo"));
						detailData.put("amount", invoice.get("amount"));
						detailData.put("totalAmount", invoice.get("totalAmount"));
						detailData.put("totalTaxAmount", invoice.get("totalTaxAmount"));
						detailData.put("taxAmount", invoice.get("taxAmount"));
						detailData.put("sallerName", invoice.get("sallerName"));
						detailData.put("sallerTaxNo", invoice.get("sallerTaxNo"));
						invoiceData.put("data", detailData);
						data.put("data", invoiceData);
						this.getView().returnDataToParent(data);
						this.getView().close();
					} else {// 普通发版
						// Otherwise the reply carries the repeat flag, the saved data under the
						// invoice key, the old serial number and the row and entry name taken from
						// this form's own parameters, then the form closes.
						Map<String, Object> parentCustomParams = this.getView().getFormShowParameter().getCustomParams();
						customParams.put("repeat", saveResult.getBoolean("repeat") );
						customParams.put(INVOICE_CACHE_KEY, saveResult.getJSONObject("data"));
						customParams.put("oldSerialNo", oldSerialNo);
						customParams.put("row", parentCustomParams.get("row"));
						customParams.put("entryName", parentCustomParams.get("entryName"));
						this.getView().returnDataToParent(customParams);
						this.getView().close();

					}
					
				}
			}else if ("class_invoice".equals(callBackId)) {
				// The Yes answer to the existing-tags confirm opens the tag chooser for the cached
				// serial number.
				String invoiceStr = this.getPageCache().get(INVOICE_CACHE_KEY);
				if (StringUtils.isNotEmpty(invoiceStr)) {
					JSONObject invoiceJson = JSONObject.parseObject(invoiceStr);
					String serialNo = invoiceJson.getString("serialNo");
					openInvoiceTagForm(serialNo);
				}
			}
		}

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// Only the tag chooser's close is handled; other action ids pass through the base class
		// alone.
		if ("class_invoice".equals(actionId)) {
			handleInvoiceTagCallback(closedCallBackEvent);
		}
	}

	private void handleInvoiceTagCallback(ClosedCallBackEvent closedCallBackEvent) {

		String invoiceStr = this.getPageCache().get(INVOICE_CACHE_KEY);
		if (StringUtils.isEmpty(invoiceStr)) {
			return;
		}

		JSONObject invoiceJson = JSONObject.parseObject(invoiceStr);
		String serialNo = invoiceJson.getString("serialNo");
		if (StringUtils.isEmpty(serialNo)) {
			return;
		}
		
		Set<Object> classIds;
		Object returnData = closedCallBackEvent.getReturnData();
		// A HashMap reply carries the chosen ids under choseIds; a selected row collection
		// supplies its primary keys; any other reply, including null, ends the method without
		// changes.
		if (returnData instanceof HashMap) {
			// 单选框
			classIds = (Set<Object>) ((Map<?, ?>) returnData).get("choseIds");
		} else if (returnData instanceof ListSelectedRowCollection) {
			// 多选框
			ListSelectedRowCollection classList = (ListSelectedRowCollection) returnData;
			classIds = new HashSet<>(Arrays.asList(classList.getPrimaryKeyValues()));
		} else {
			return;
		}

		// An empty selection leaves the stored tags untouched rather than clearing them.
		if (classIds == null || classIds.isEmpty()) {
			return;
		}
		
		// 重新加到发票上去
		DynamicObject[] invoices =
				BusinessDataServiceHelper.load("rim_invoice", "id, mul_class, ext_info",
						new QFilter[] { new QFilter("serial_no", "=", serialNo) });
		// When no record matches the serial number nothing is saved, but the tag label refresh and
		// success message below still run.
		if (invoices == null || invoices.length <= 0) {
			// do nothing
		} else {
			DynamicObject invoice = invoices[0];
			DynamicObjectCollection mulClass = invoice.getDynamicObjectCollection("mul_class");				
			// Manual tags are replaced wholesale; system tags listed in ext_info under
			// sys_mulclass are added back after the chosen ones.
			mulClass.clear();
			// 重新设置标签（保留原有系统标签）
			String extInfo = invoice.getString("ext_info");
			// Example: chosen {7} and sys_mulclass "3,5" leave the tags 7, 3, 5; if ext_info fails
			// to parse, the error is logged and only the chosen ids remain.
			List<String> sysIds = new ArrayList<>();
			if (StringUtils.isNotEmpty(extInfo)) {
				try {
					JSONObject extInfoObj = JSONObject.parseObject(extInfo);
					String sysMulClass = extInfoObj.getString("sys_mulclass");
					if (StringUtils.isNotEmpty(sysMulClass)) {
						sysIds = Arrays.asList(sysMulClass.split(","));
					}
				} catch (Exception e) {
					logger.info("解析ext_info异常", e);
				}
			}

			for (Object c : classIds) {
				DynamicObject classInfo = mulClass.addNew();
				classInfo.set("fbasedataid_id", c);
			}
			for (Object sysId : sysIds) {
				DynamicObject classInfo = mulClass.addNew();
				classInfo.set("fbasedataid_id", sysId);
			}
			SaveServiceHelper.save(new DynamicObject[] { invoice });
		}
		
		// 刷新发票标签信息
		Map<String, Object> mainMap = fpzsInvoiceCollectService.loadMainInvoice(serialNo);
		// Reloads the main invoice so the displayed tag names reflect what was just saved.
		this.getModel().setValue("invoice_class", mainMap.get("invoiceClassName"));
		this.getView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceCollectEditPlugin_20", "imc-rim-formplugin"));
	}

	// 处理身份证号
	private void dealIDNumber(JSONObject invoice, String key, int enlength) {
		// Rebuilds an ID number from its stored masked form and the clear middle part idNumMiddle;
		// without a non-empty idNumMiddle nothing changes, except for one-character values written
		// back as they are.
		String idNumMiddle = invoice.getString("idNumMiddle");
		String customerIdNo = invoice.getString(key);
		String start = "";
		String end = "";
		if (StringUtils.isNotEmpty(customerIdNo)) {
			// For 18 characters with enlength 4 the result is the first 10, idNumMiddle and the
			// last 4; with enlength 8 it is the first 6, idNumMiddle and the last 4.
			if (customerIdNo.length() == 18) {// 如果原值是18位的字符串
				if (enlength == 4) {
					start = customerIdNo.substring(0, 10);
					end = customerIdNo.substring(14, 18);
				} else if (enlength == 8) {
					start = customerIdNo.substring(0, 6);
					end = customerIdNo.substring(14, 18);
				}
				if (StringUtils.isNotEmpty(idNumMiddle) && StringUtils.isNotEmpty(customerIdNo)) {
					invoice.put(key, start + idNumMiddle + end);
				}
			} else if (customerIdNo.length() >= 2) {
				// 去掉最后两位
				start = customerIdNo.substring(0, customerIdNo.length() - 2);
				if (StringUtils.isNotEmpty(idNumMiddle) && StringUtils.isNotEmpty(customerIdNo)) {
					invoice.put(key, start + idNumMiddle);
				}
			} else {
				invoice.put(key, customerIdNo);
			}
		}
	}

	/**
	 * 防止提交删除的发票
	 * 
	 * @param invoice
	 */
	private void validDeleteStatus(JSONObject invoice) {
		// Marks the invoice "2" by default and "1" only when the stored main record's delete value
		// is "1"; a missing record or main map leaves "2".
		if (invoice == null) {
			return;
		}
		invoice.put("delete", "2");
		Map<String, Map<String, Object>> iDyMap = fpzsInvoiceCollectService.queryInvoiceDynamicObjectBySerialNo(invoice.getString("serialNo"));
		if(null== iDyMap) {
			return;
		}
		Map<String, Object>  mainDyMap = iDyMap.get("main");
		if(mainDyMap==null) {
			return;
		}
		String delete = (String) mainDyMap.get("delete");
		if ("1".equals(delete)) {
			invoice.put("delete", "1");
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Same start-up as selecting the invoice tab: hide the snapshot and generate buttons, load
		// the invoice, then set up the sales list.
		this.getView().setVisible(Boolean.FALSE, new String[] { VIEW_SNAPSHOT_FILE, CREATE_IMAGE_FILE});
		initView();
		InvoiceSalesListService.getInstance().initSaleslist(this.getView());
	}

	/**
	 * 监听字段变换
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// The type combo rebuilds the visible field set; every other field only updates the
		// working copy in the page cache.
		String fieldKey = e.getProperty().getName();
		if (StringUtils.equals(invoiceTypeCombo, fieldKey)) {
			String newInvoiceType = "";
			ChangeData[] changeDatas = e.getChangeSet();
			// Only single-row changes are handled; a change set of any other size leaves the cache
			// untouched.
			if (changeDatas.length == 1) {
				newInvoiceType = changeDatas[0].getNewValue().toString();
				logger.info("修改发票{}-{}", fieldKey, newInvoiceType);
				JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
				// 先隐藏原来的发票类型下的字段,然后再展示新选择的类型下的字段
				Map<String, String> oldInvoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
				// Controls of the old type are hidden first, using the type still stored in the
				// cache, before the new type is written.
				for (Map.Entry<String, String> invoiceField : oldInvoiceFieldMap.entrySet()) {
					if (null != this.getControl(invoiceField.getValue())) {
						this.getView().setVisible(Boolean.FALSE, new String[] { invoiceField.getValue() });
					}
				}
				// Electronic special and ordinary types clear the invoice code; the digital train
				// type also clears trainTime.
				invoice.put("invoiceType", newInvoiceType);
				// 当为电子类型时，清除发票代码
				if (InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(Long.parseLong(newInvoiceType))
						|| InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(Long.parseLong(newInvoiceType))) {
					invoice.put("invoiceCode", "");
				}
				if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(Long.parseLong(newInvoiceType))) {
					invoice.put("trainTime", "");
					invoice.put("invoiceCode", "");
				}
				this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
				
				Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
				for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
					if (null != this.getControl(invoiceField.getValue())) {
						this.getView().setVisible(Boolean.TRUE, new String[] { invoiceField.getValue() });
						// A comma in the key means several JSON keys feed one control; each
						// non-empty value is set in turn, so the last one wins, e.g. keys "a,b"
						// with a "1" and b "2" show "2".
						if (invoiceField.getKey().contains(",")) {
							String[] valueKeys = invoiceField.getKey().split(",");
							for (String valueKey : valueKeys) {
								if (StringUtils.isNotEmpty(invoice.getString(valueKey))) {
									getModel().setValue(invoiceField.getValue(), invoice.getString(valueKey));
								}
							}
						} else {
							this.getModel().setValue(invoiceField.getValue(),
									invoice.getString(invoiceField.getKey()));
						}
					}
				}

			}
		}else {// 普通属性的变更
			// Dates are stored as yyyy-MM-dd text and base data references as their id, so the
			// cached JSON holds plain values.
			Object newValue= null;
			ChangeData[] changeDatas = e.getChangeSet();
			if (changeDatas.length == 1) {
				 newValue = changeDatas[0].getNewValue();
				logger.info("修改发票{}-{}", fieldKey, newValue);
				 if(newValue instanceof Date) {
					 newValue= DateUtils.format((Date)newValue,"yyyy-MM-dd");
				 }
				 else if(newValue instanceof DynamicObject) {
					 newValue= ((DynamicObject)newValue).get("id");
				 }
				JSONObject invoice = JSONObject.parseObject(this.getPageCache().get(INVOICE_CACHE_KEY));
				Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoice.getLong("invoiceType"));
				// The value is written to every JSON key mapped to the changed control; a
				// composite key receives the same value under each of its parts.
				if(invoiceFieldMap.containsValue(fieldKey)) {
					for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
						if(StringUtils.equals(invoiceField.getValue(), fieldKey)) {
							if (invoiceField.getKey().contains(",")) {
								String[] valueKeys = invoiceField.getKey().split(",");
								for (String valueKey : valueKeys) {
									invoice.put(valueKey,newValue);
								}
							} else {
								invoice.put(invoiceField.getKey(),newValue);
							}
						}
					}
				}
				// The cache is written back even when the control belongs to no mapped field,
				// leaving the JSON unchanged.
				this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
			}
			
		}

	}

	/**
	 * 初始化发票编辑界面
	 */
	private void initView() {
		// 初始化所有字段
		initHiding();
		// Hides every field first, then fills from either an invoice JSON body or a serial number;
		// with neither parameter the invoice stays an empty JSON object.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		logger.info("编辑预览界面发票数据初始化："+customParams);
		Object invoiceBody = customParams.get(INVOICE_CACHE_KEY);
		Object editSerialNo = customParams.get("serialNo");
		JSONObject invoice = new JSONObject();
		if (invoiceBody != null) {
			invoice = JSONObject.parseObject(invoiceBody.toString());
			String snapshotUrl = invoice.getString("snapshotUrl");
			String serialNo = invoice.getString("serialNo");

			// 加载主表数据
			Map<String, Object> mainMap = fpzsInvoiceCollectService.loadMainInvoice(serialNo);
			// The tag label comes from the stored main record, even when the body is supplied by
			// the caller.
			this.getModel().setValue("invoice_class", mainMap.get("invoiceClassName"));
			// 设置发票类型
			String invoiceType = invoice.getString("invoiceType");
			Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
			setMust(type);
			// 查询机票发票
			if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(type)) {
				// Air ticket amounts are refreshed from the dedicated ticket records when one
				// exists; the digital variant also takes the ticket price.
				Map<String, Object> airInvoice = fpzsInvoiceCollectService.queryAirInvoice(serialNo);
				BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceAmount");
				if (airInvoice != null) {
					invoice.put("invoiceAmount", airInvoice.get("invoice_amount"));
				} else {
					invoice.put("invoiceAmount", invoiceAmount);
				}
			} else if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(type)) {
				Map<String, Object> airInvoice = fpzsInvoiceCollectService.queryAirEleInvoice(serialNo);
				BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceAmount");
				if (airInvoice != null) {
					invoice.put("invoiceAmount", airInvoice.get("invoice_amount"));
					invoice.put("ticketPrice", airInvoice.get("ticket_price"));
				} else {
					invoice.put("invoiceAmount", invoiceAmount);
				}
			}

			// 查询文件表 获取到文件url
			if (StringUtils.isEmpty(snapshotUrl)) {
				// An empty snapshot URL, or an http one with a serial number, pulls file
				// information from storage; other non-empty snapshot URLs are used as given.
				setFileInfo(invoice);
			} else if (StringUtils.isNotEmpty(snapshotUrl) && snapshotUrl.startsWith("http")
					&& StringUtils.isNotEmpty(serialNo)) {
				String fileCache = CacheHelper.get("FileCache:" + serialNo);
				// A FileCache entry for the serial number means preview processing is still
				// running, so a tip is shown before loading.
				if (StringUtils.isNotEmpty(fileCache)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("发票预览图片正在处理中,请稍等。", "InvoiceCollectEditPlugin_10", "imc-rim-formplugin"),
							3000);
				}
				setFileInfo(invoice);
			}
		} else if (editSerialNo != null) {
			// The serial number path merges the main, file and detail maps into one and converts
			// it with the converter chosen for the stored invoice type.
			Map<String, Map<String, Object>> mainDetailMap = fpzsInvoiceCollectService
					.queryInvoiceDynamicObjectBySerialNo(editSerialNo.toString());
			Map<String, Object> mainMap = mainDetailMap.get("main");
			Long invoiceType = BigDecimalUtil.transDecimal(mainMap.get("invoice_type")).longValue();
			setMust(invoiceType);
			InvoiceConvertService convertService = InvoiceConvertService.newInstance(invoiceType, null);

			Map<String, Object> fileMap = mainDetailMap.get("file");
			Map<String, Object> bodyMap = mainDetailMap.get("detail");// 获取分录表数据
			InvoiceConvertService.putAll(mainMap, fileMap);
			InvoiceConvertService.putAll(mainMap, bodyMap);
			invoice = convertService.convert(mainMap);
			if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || 
					InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
				BigDecimal invoiceAmount = invoice.getBigDecimal("invoiceAmount");
				if (bodyMap != null) {
					invoice.put("invoiceAmount", bodyMap.get("invoice_amount"));
				} else {
					invoice.put("invoiceAmount", invoiceAmount);
				}
			}
		}

		// The type is normalised to its internal code; non-VAT types hide flexpanelap2, and types
		// outside the detail list hide the detail button.
		Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
		String checkStatus = invoice.getString("checkStatus");
		if(!InvoiceConvertUtils.isVatInvoiceType(invoiceType)) {
			this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap2" });
		}
		List<InputInvoiceTypeEnum> detailType = Arrays.asList(InputInvoiceTypeEnum.getDetialType());
		if (!detailType.contains(InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType")))) {
			this.getView().setVisible(false, new String[]{"detail_button"});
		}
		// From here on the cached type is numeric, which is what propertyChanged and
		// confirmCallBack read back with getLong.
		invoice.put("invoiceType", invoiceType);
		// 发票编辑预览时对身份证号脱敏
		if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
			// ID numbers are masked before invoiceInit is cached, so both copies hold the same
			// masked value and the comparison on submit is not disturbed.
			InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 4);
		} else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
			InvoiceCheckUtils.encodeIDNumber(invoice, "customerIdentityNum", 8);
		}
		// 初始化的数据
		this.getPageCache().put("invoiceInit", invoice.toJSONString());
		// 发票类型
		this.getModel().setValue(invoiceTypeCombo, invoiceType);
		// 显示发票编辑页面
		Map<String, String> invoiceFieldMap = InvoiceCollectField.getInvoiceField(invoiceType);
		// Editing rights in priority order: an explicit editAllow parameter; a non-empty
		// expenseStatus other than "1" forbids; non-VAT types other than financial invoices allow;
		// a non-empty checkStatus other than "1" allows; otherwise read-only. Example: VAT
		// invoice, expenseStatus "1", checkStatus "1" is read-only.
		Boolean editAllowFlag = Boolean.FALSE;
		if (null != customParams.get("editAllow")) {// 带有编辑权限参数 ,
			editAllowFlag = (Boolean) customParams.get("editAllow");
		} else if (StringUtils.isNotEmpty(invoice.getString("expenseStatus"))
				&& !"1".equals(invoice.getString("expenseStatus"))) {// 有且只有
																		// 未建议状态下
																		// 才允许编辑
			editAllowFlag = Boolean.FALSE;
		} else if (!InvoiceConvertUtils.isVatInvoiceType(invoiceType)
				&& !InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
			editAllowFlag = Boolean.TRUE;
		} else if (StringUtils.isNotEmpty(checkStatus) && !"1".equals(checkStatus)) {
			editAllowFlag = Boolean.TRUE;
		}
		if (invoiceFieldMap != null) {
			List<String> amountField = InvoiceCollectField.getAmountField();
			// Each mapped control is shown and filled; amounts are rounded to two decimals unless
			// the type carries a currency, values flagged by encryptField are encrypted, and date
			// controls receive a Date.
			for (Map.Entry<String, String> invoiceField : invoiceFieldMap.entrySet()) {
				if (null != this.getControl(invoiceField.getValue())) {
					this.getView().setVisible(Boolean.TRUE, new String[] { invoiceField.getValue() });
					Boolean encrypt = InvoiceCollectField.encryptField(invoiceField.getValue(), editAllowFlag);
					if (invoiceField.getKey().contains(",")) {
						String[] valueKeys = invoiceField.getKey().split(",");
						for (String valueKey : valueKeys) {
							String fieldValue = invoice.getString(valueKey);
							if (StringUtils.isNotEmpty(fieldValue)) {
								if (amountField.contains(valueKey)&&!InputInvoiceTypeEnum.containCurrencyId(invoiceType)) {// 金额 ,
									// 精确到2位
									fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
								}
								getModel().setValue(invoiceField.getValue(), Boolean.TRUE.equals(encrypt) ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
							}
						}
					} else {
						String fieldValue = invoice.getString(invoiceField.getKey());
						if (StringUtils.isNotEmpty(fieldValue) && amountField.contains(invoiceField.getKey())&&!InputInvoiceTypeEnum.containCurrencyId(invoiceType)) {// 金额  ,精确到2位
							fieldValue = BigDecimalUtil.transToPoint(fieldValue, 2);
						}
						Control control = this.getControl(invoiceField.getValue());
						if (control instanceof DateEdit) {
							getModel().setValue(invoiceField.getValue(), invoice.getDate(invoiceField.getKey()));
						} else {
							getModel().setValue(invoiceField.getValue(), Boolean.TRUE.equals(encrypt) ? InvoiceConvertService.encrypt(fieldValue) : fieldValue);
						}
					}

					// 航空电子行程单 只有摘要下的座位等级可以编辑，其他不可编辑
					if (editAllowFlag) {
						// Editable digital air tickets that are checked or have expenseStatus "30"
						// keep only the seat grade editable and lock the type combo.
						if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
								&& ("1".equals(checkStatus) || "30".equals(invoice.getString("expenseStatus")))
								&& !"seatGradeName".equals(invoiceField.getKey())) {
							this.getView().setEnable(Boolean.FALSE, new String[] { invoiceField.getValue() });
							this.getView().setEnable(Boolean.FALSE, new String[] { invoiceTypeCombo });
						}
					} else {
						this.getView().setEnable(Boolean.FALSE, new String[] { invoiceField.getValue() });
					}
				}
			}
			// Read-only mode hides submit, locks the type combo and relabels buttonap1 for
			// Chinese.
			if (!editAllowFlag) {
				this.getView().setVisible(Boolean.FALSE, new String[] { submitButton });
				this.getView().setEnable(Boolean.FALSE, new String[] { invoiceTypeCombo });
				Map<String, Object> map = new HashMap<String, Object>();
				Map<String, Object> buttonText = new HashMap<String, Object>();
				buttonText.put("zh_CN", ResManager.loadKDString("我知道了", "InvoiceCollectEditPlugin_11", "imc-rim-formplugin"));
				map.put("text", buttonText);
				this.getView().updateControlMetadata("buttonap1", map);
			}
		}

		String snapshotUrl = invoice.getString("snapshotUrl");
		String ofdUrl = CommonUtils.getJsonValue(invoice, String.class, true, "ofdurl", "ofdUrl");
		String pdfUrl = CommonUtils.getJsonValue(invoice, String.class, true, "pdfUrl", "pdfurl");

		// Preview order: PDF only when a PDF URL exists, the PDF switch is on and the URL count is
		// at most 1; otherwise the snapshot; otherwise the PDF; otherwise the no-data panel.
		boolean showNoDataFlex = false;
		boolean showPdfOnly = !StringUtils.isBlank(pdfUrl) && FpzsConstant.isShowPdf();
		
		if (showPdfOnly) {
            int count = new FpzsViewInvoiceServiceAdapter().getInvoiceUrlCount(ofdUrl, pdfUrl);
            showPdfOnly = count <= 1;
        }
		
		if (showPdfOnly) {// PDF开关开启,须包含PDF文件
			showInvoiceInfo(pdfUrl, null, null, null, "1");
		} else if (!StringUtils.isBlank(snapshotUrl)) {// 否则显示快照
			String rotateDeg = invoice.getString("orientation");
			if (StringUtils.isEmpty(rotateDeg)) {// 兼容老的代码
				rotateDeg = invoice.getString("rotationAngle");
			}
			showInvoiceInfo(snapshotUrl, rotateDeg, invoice.getString("pixel"), invoice.getString("region"), "2");
		} else if (StringUtils.isNotEmpty(pdfUrl)) {// 否则再显示PDF
			showInvoiceInfo(pdfUrl, null, null, null, "1");
		} else {
			// Without any file, types that can generate a PDF show the generate button, and all
			// others hide the view original button.
			showNoDataFlex = true;
			// 电子类型发票，且快照和PDF为空 展示生成底账图片按钮
			if (InputInvoiceTypeEnum.canGeneratePdf(invoiceType)) {
				isShowCreateImg(Boolean.TRUE);
			} else {
				this.getView().setVisible(Boolean.FALSE, new String[] { VIEW_ORIGINAL_FILE });
			}
		}
		if (showNoDataFlex) {
			this.getView().setVisible(Boolean.TRUE, new String[] { "no_data_flex" });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { "no_data_flex" });
			// In PDF-only mode the snapshot button replaces the original button, matching the
			// toggle used by showOriginalFile.
			if (showPdfOnly) {
				this.getView().setVisible(Boolean.FALSE, new String[] { VIEW_ORIGINAL_FILE });
				this.getView().setVisible(Boolean.TRUE, new String[] { VIEW_SNAPSHOT_FILE });
			} else {
				this.getView().setVisible(Boolean.TRUE, new String[] { VIEW_ORIGINAL_FILE });
			}
		}
		// Written after all normalisation and with no change since invoiceInit was cached, so the
		// working copy starts equal to the initial one.
		this.getPageCache().put(INVOICE_CACHE_KEY, invoice.toJSONString());
	}
    
	/**
	 * 源其他发票是否必填
	 * 
	 * @param invoiceType
	 */
	private void setMust(Long invoiceType) {
		// Applies only to other invoices: config other_must "1" makes the number mandatory, "2"
		// makes both number and code mandatory, and the default "0" changes nothing.
		if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
			Map<String, String> configMap = ImcConfigUtil.getValue("rim_recog_check");
			String otherMust = ImcConfigUtil.getValue(configMap, "other_must", "0");
			if ("1".equals(otherMust)) {
				TextEdit invoiceNo = this.getControl("invoiceno_11");
				invoiceNo.setMustInput(true);
			} else if ("2".equals(otherMust)) {
				TextEdit invoiceNo = this.getControl("invoiceno_11");
				invoiceNo.setMustInput(true);
				TextEdit invoiceCode = this.getControl("invoicecode_11");
				invoiceCode.setMustInput(true);
			}
		}
	}

	/**
	 * 为发票设置文件信息
	 * 
	 * @param invoice
	 */
	private boolean setFileInfo(JSONObject invoice) {
		// Merges the stored file record only if it has a snapshot URL, overwriting same-named
		// keys; the result tells whether anything was merged.
		String serialNo = invoice.getString("serialNo");
		JSONObject fileDynamicObject = fpzsInvoiceCollectService.getFileBySerial(serialNo);
		if (null != fileDynamicObject && StringUtils.isNotEmpty(fileDynamicObject.getString("snapshotUrl"))) {
			logger.info("从数据库中拉取得文件信息为：" + fileDynamicObject);
			invoice.putAll(fileDynamicObject);
			return true;
		}
		return false;
	}

	/**
	 * 显示图片信息
	 * 
	 * @param url
	 * @param rotateDeg
	 * @param pixel
	 * @param region
	 * @param fileType
	 */
	private void showInvoiceInfo(String url, String rotateDeg, String pixel, String region, String fileType) {
		// An empty URL still sends one entry holding just the rotation, pixel and region values.
		List<Map<String, Object>> urlList = new ArrayList<>();
		HashMap<String, Object> urlMap = new HashMap<>();
		if (StringUtils.isNotEmpty(url)) {
			// 多租户环境变更域名
			MultiTenantService service = new MultiTenantService();
			// In a multi-tenant environment the URL is rewritten to the local domain when one is
			// returned.
			if (service.isMultiTenant()) {
				String newUrl = service.getLocalUrl(url);
				if (newUrl != null) {
					url = newUrl;
				}
			}
			// The preview URL and type come from the utility, whose last argument is true only for
			// fileType "2".
			Map<String, String> map = UrlServiceUtils.getAttachmentPreviewUrlAndType(url, fileType, null,
					"2".equalsIgnoreCase(fileType));

			urlMap.putAll(map);

		}
		urlMap.put("rotateDeg", rotateDeg);
		urlMap.put("pixel", pixel);
		urlMap.put("region", region);

		urlList.add(urlMap);
		CustomControl customcontrol = this.getControl("customcontrolap");
		JSONObject map = new JSONObject();
		map.put("pageId", this.getView().getPageId());
		map.put("list", urlList);
		// The list always holds one entry, so showBtn is always false here.
		map.put("showBtn", urlList.size() > 1);
		map.put("flexKey", "#invoice_flex_show");
		map.put("displayFlag", "cuteImage");
		// fileType "1" switches the display from the image cropper mode to showOther; the current
		// time makes each payload distinct.
		if (StringUtils.equals(fileType,"1")) {
			map.put("displayFlag", "showOther");
		}
		map.put("time", System.currentTimeMillis());
		ScannerService.addCustomParam(map, "viewinvoice");
		customcontrol.setData(map);
	}

	/**
	 * 是否显示底账图片生成按钮
	 * 
	 * @param value
	 */
	private void isShowCreateImg(Boolean value) {
		// Keeps the generate button and the view original button mutually exclusive.
		this.getView().setVisible(value, new String[] { CREATE_IMAGE_FILE });
		this.getView().setVisible(!value, new String[] { VIEW_ORIGINAL_FILE });
	}

	/**
	 * 初始化所有字段隐藏
	 */
	private void initHiding() {
		// Sets attachment tab visibility, then hides every invoice field of all types; initView
		// then shows only those of the current type.
		showAttachTab();
		Set<String> allInvoiceField = InvoiceCollectField.getAllInvoiceField();
		this.getView().setVisible(Boolean.FALSE, allInvoiceField.toArray(new String[allInvoiceField.size()]));

	}

	/**
	 * tab标签是否显示 附件tab页
	 */
	private void showAttachTab() {
		
		// Resets to the invoice panel; the attachment tab stays visible only when a serial number
		// exists and the service reports related expenses or attachments.
		this.getView().setVisible(Boolean.FALSE, new String[] { "flexpanelap_atach" });
		this.getView().setVisible(Boolean.TRUE, new String[] { "flexpanelap" });
		String serialNo = getSerialNo();
		if (StringUtils.isNotBlank(serialNo)) {
			// 检查是否有关联费用和及附件
			if (fpzsInvoiceCollectService.exsitAttachExpenseRelation(serialNo)) {
				return;
			}
		}
		this.getView().setVisible(Boolean.FALSE, new String[] { "tab_attach" });
	}

	/**
	 * 获取当前发票流水号
	 */
	private String getSerialNo() {
		// Reads the custom parameters, not the page cache: the serial number of the JSON body
		// first, then the serialNo parameter, otherwise null.
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object invoiceBody = customParams.get(INVOICE_CACHE_KEY);
		Object editSerialNo = customParams.get("serialNo");
		JSONObject invoice = new JSONObject();
		if (invoiceBody != null) {
			invoice = JSONObject.parseObject(invoiceBody.toString());
			return invoice.getString("serialNo");
		} else if (editSerialNo != null) {
			return editSerialNo.toString();
		}
		return null;
	}


}
