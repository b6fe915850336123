/*
 * Runs the invoice file download action for a list view. operate() checks that 1 to 2000 rows are
 * selected, looks up their distinct orgs, runs the export permission check, and then opens a modal
 * file-type picker whose close callback carries type. closedCallBack reads the picker's
 * comma-separated file types. For more than 10 rows it hands off to InvoiceFileDownloadService;
 * otherwise getAllTypeInvoice builds and uploads a zip, and the code opens it, logs the count and
 * shows a result dialog. confirmCallBack opens the download center. plugin and type are inherited
 * fields that every method relies on.
 */
package kd.imc.rim.formplugin.query.operate;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ZipService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.formplugin.downloadcenter.InvoiceFileDownloadService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class DownloadOperateService extends InvoiceOperateService {

	private static Log LOGGER = LogFactory.getLog(DownloadOperateService.class);

	public DownloadOperateService() {

	}

	/**
	 * type is used in four places: as the permission key, as the close-callback action id, as the
	 * confirm listener key and, through getItemName, as the operation-log item name.
	 */
	public DownloadOperateService(String type, AbstractFormPlugin plugin) {
		this.plugin = plugin;
		this.type = type;
	}

	@Override
	public void operate() {
		// The cast requires the hosting plugin to be a list plugin whose view is an IListView;
		// otherwise this throws ClassCastException.
		AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
		ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
		// 校验所选择的数据是否为空
		if (CollectionUtils.isEmpty(selectCollection)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("请先选择发票", "DownloadOperateService_0",
					"imc-rim-formplugin", new Object[0]), 2000);
			return;
		}
		//如果所选发票的条数超过2000，那么就提示用户不要选太多。
		int size = selectCollection.size();
		// Exactly 2000 rows are allowed; 2001 is rejected before any query runs.
		if (size > 2000) {
			plugin.getView().showTipNotification(ResManager.loadKDString("选择超过2000", "DownloadOperateService_1",
					"imc-rim-formplugin", new Object[0]));
			return;
		}
		QFilter filte = new QFilter("id", "in", selectCollection.getPrimaryKeyValues());
		//查询出发票数据的组织信息
		DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("rim_invoice", "id,org_id",
				new QFilter[] { filte });

		// Duplicate orgs collapse before the permission check; for example, three invoices in orgs
		// 1, 1 and 2 give [1, 2].
		long[] orgIds = invoiceCollection.stream().mapToLong(row -> row.getLong("org_id")).distinct().toArray();
		List<Long> collect = Arrays.stream(orgIds).boxed().collect(Collectors.toList());
		//校验用户导出权限（必须校验）
		Pair<String, Boolean> permissionPair = checkMustAllPermission(type, collect);
		//校验用户导出权限通过
		if (permissionPair.getRight()) {
			//打开窗口选择下载文件类型
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setShowTitle(true);
			// The CloseCallBack below uses type as its action id, so closedCallBack only continues
			// when type is "download_invoice".
			showParameter.setFormId("rim_get_filetype");
			// 弹出框，后续不允许操作父页面
			showParameter.getOpenStyle().setShowType(ShowType.Modal);

			CloseCallBack closeCallBack = new CloseCallBack(plugin, type);
			showParameter.setCloseCallBack(closeCallBack);
			StyleCss styleCss = new StyleCss();
			styleCss.setWidth("350");
			styleCss.setHeight("150");
			showParameter.getOpenStyle().setInlineStyleCss(styleCss);
			plugin.getView().showForm(showParameter);
		} else {
			// The tip is shown only when a message exists, but the denied attempt is logged either
			// way.
			if (StringUtils.isNotEmpty(permissionPair.getLeft()))
				plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
			saveOperateLog(getItemName(type), permissionPair.getLeft(),null);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only a Yes result opens the download center list in a new main tab; any other result
		// does nothing.
		if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			// 打开下载中心
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId("bdm_download_center_v1");
			showParameter.setFormId("bos_list");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			plugin.getView().showForm(showParameter);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		// The selection is read again here, so size reflects the rows selected when the picker
		// closes, not when it opened.
		String actionId = closedCallBackEvent.getActionId();

		AbstractListPlugin listPlugin = (AbstractListPlugin) plugin;
		ListSelectedRowCollection selectCollection = ((IListView) listPlugin.getView()).getSelectedRows();
		int size = selectCollection.size();
        // Closes from other dialogs, and returns that are not strings, are ignored.
        if (!"download_invoice".equals(actionId))
            return;
        Object rawData = closedCallBackEvent.getReturnData();
        if (!(rawData instanceof String))
            return;
        String returnData = (String) rawData;
        // These are substring checks, so the return passes if any one known file-type key appears
        // anywhere in the string.
        boolean isFileTypeData = (returnData.contains("pdf_url") || returnData.contains("ofd_url")
                || returnData.contains("image_url") || returnData.contains("xml_url"));

		if (StringUtils.isNotEmpty(returnData) && isFileTypeData) {
			// 将所有类型文件合并下载
			String[] types = returnData.split(",");
			// clear blank array
			types = Arrays.stream(types).filter(item -> !item.isEmpty()).toArray(String[]::new);
			// Exceptions from both the async and sync paths end up in the single catch block
			// below.
			try {
				// 大于10张发票插件异步
				if (size > 10) {
					// Above 10 rows, work is queued asynchronously and the log records the
					// selected-row count; for example, 11 rows go async and 10 stay synchronous.
					InvoiceFileDownloadService.downloadFile(plugin, type, selectCollection.getPrimaryKeyValues(), "",
							returnData);
					saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("导出发票文件%1$s份（异步）",
							"DownloadOperateService_7", "imc-rim-formplugin", new Object[0]), size),null);
				} else {
					// 十张以内走同步下载
					String url = "";
					// name is null, so getAllTypeInvoice names the zip after the invoicetype
					// custom parameter plus a timestamp.
					url = getAllTypeInvoice(selectCollection.getPrimaryKeyValues(), null, types);
					if (!StringUtils.isEmpty(url)) {
						// The count is the number of non-directory entries in the built zip, which
						// holds at most one entry per invoice. For example, 8 selected rows and 6
						// entries report 6 exported and 2 not exported.
						int count = getZipFileCountFromUrl(url);
						plugin.getView().openUrl(url);
						saveOperateLog(getItemName(type), String.format(ResManager.loadKDString("导出发票文件%1$s份",
								"DownloadOperateService_6", "imc-rim-formplugin", new Object[0]), count),null);
						// 同步下载成功之后提示用户哪些没有下载下来
						Map<Integer, String> btnNameMaps = new HashMap<>(1);
						btnNameMaps.put(MessageBoxResult.OK.getValue(),
								ResManager.loadKDString("我知道了", "DownloadCenterHelper_5", "imc-rim-formplugin",
										new Object[0]));
						// This is an OK-only dialog, so confirmCallBack only acts if the result it
						// receives is Yes.
						plugin.getView().showConfirm(
								String.format(ResManager.loadKDString(
										"成功导出发票[%1$s]份，未导出发票[%2$s]份，请检查未导出的发票是否不存在所选类型的文件。", "DownloadCenterHelper_4",
										"imc-rim-formplugin", new Object[0]), count, size - count),
								"", MessageBoxOptions.OK, ConfirmTypes.Default, new ConfirmCallBackListener(type),
								btnNameMaps);
					} else
						plugin.getView().showTipNotification(ResManager.loadKDString("没有可下载的文件",
                                "InvoiceFileDownloadService_0", "imc-rim-formplugin", new Object[0]), 3000);
				}
			} catch (Exception e) {
				// MsgException text is shown to the user and logged. Any other exception is
				// written to the logger and the operation log, and the user sees no tip.
				if (e instanceof MsgException) {
					plugin.getView().showTipNotification(e.getMessage(), 3000);
					saveOperateLog(getItemName(type), e.getMessage(),null);
				} else {
					LOGGER.info("DownloadInvoiceAttachOperateService", e);
					saveOperateLog(getItemName(type), e.getMessage(),null);
				}
			}

		}
	}

    /**
     * The URL is used as a key into the temp file cache. Closing zipIn through try-with-resources
     * also closes the cache stream.
     */
    public int getZipFileCountFromUrl(String zipUrl) throws Exception {
        int count = 0;
        InputStream inputStream = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(zipUrl);
        try (ZipInputStream zipIn = new ZipInputStream(inputStream)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (!entry.isDirectory()) {
                    count++;
                }
                // Closing each entry moves the stream to the next entry header without reading the
                // entry's data.
                zipIn.closeEntry();
            }
        }
        return count;
    }

    /**
     * Always starts with serial_no and original_filename, then adds each type's column group. For
     * example, ["pdf_url","xml_url"] gives
     * "serial_no,original_filename,pdf_url,tax_pdf_url,xml_url,tax_xml_url"; unknown types add
     * nothing.
     */
    private String getfield(String[] types) {
        // 发票流水号、原始文件名
        StringBuilder sb = new StringBuilder("serial_no,original_filename");
        for (String type : types) {
            switch (type) {
                case "pdf_url":
                    sb.append(",pdf_url,tax_pdf_url");
                    break;
                case "ofd_url":
                    sb.append(",ofd_url,tax_ofd_url");
                    break;
                case "image_url":
                    sb.append(",image_url");
                    break;
                case "xml_url":
                    sb.append(",xml_url,tax_xml_url");
                    break;
            }
        }
        return sb.toString();
    }

	/**
	 * Counts the selected types that have at least one non-empty URL, so pdf_url and tax_pdf_url
	 * together count as 1. For example, types pdf_url, ofd_url and xml_url with only a PDF and an
	 * XML present give 2. A type listed twice is counted twice.
	 */
	public static int getInvoiceFileCount(String[] types, DynamicObject invoice) {
		int count = 0;
		for (String type : types) {
			switch (type) {
				case "pdf_url":
					String pdfUrl = invoice.getString("pdf_url");
					String taxPdfUrl = invoice.getString("tax_pdf_url");
					if (StringUtils.isNotEmpty(pdfUrl) || StringUtils.isNotEmpty(taxPdfUrl))
						count++;
					break;
				case "ofd_url":
					String ofdUrl = invoice.getString("ofd_url");
					String taxOfdUrl = invoice.getString("tax_ofd_url");
					if (StringUtils.isNotEmpty(ofdUrl) || StringUtils.isNotEmpty(taxOfdUrl))
						count++;
					break;
				case "image_url":
					String imageUrl = invoice.getString("image_url");
					if (StringUtils.isNotEmpty(imageUrl))
						count++;
					break;
				case "xml_url":
					String xmlUrl = invoice.getString("xml_url");
					String taxXmlUrl = invoice.getString("tax_xml_url");
					if (StringUtils.isNotEmpty(xmlUrl) || StringUtils.isNotEmpty(taxXmlUrl))
						count++;
					break;
				default:
					break;
			}
		}
		return count;
	}

    public String getAllTypeInvoice(Object[] pkList, String name, String[] types) {
        // oneFileFlag stays true only while every file row has at most one selected type present;
        // oneTypeFlag is true only when exactly one type is given.
        boolean oneFileFlag = true;
        boolean oneTypeFlag = false;
        if (types != null && types.length > 0) {
            oneTypeFlag = types.length <= 1;
        }
        InvoiceFileDownloadService downloadService = new InvoiceFileDownloadService();
        // 获取文件命名规则
        String nowinvoicenamerule = (String) SysParamUtil.getParamValue(Long.valueOf(RequestContext.get().getOrgId()),
                "nowinvoicenamerule");
        String invoicenameseparator = (String) SysParamUtil.getParamValue(Long.valueOf(RequestContext.get().getOrgId()),
                "invoicenameseparator");
        // An empty or missing separator falls back to "_".
        if (StringUtils.isEmpty(invoicenameseparator))
            invoicenameseparator = "_";
        // A null rule gets the default fields, but an empty rule is kept; an empty rule means the
        // original file name is used.
        if (nowinvoicenamerule == null) {
            nowinvoicenamerule = "invoice_no,invoice_code";
        }
        String selectfields = "id,serial_no," + nowinvoicenamerule;
        // 系统参数设置为文件原始名
        if (StringUtils.isEmpty(nowinvoicenamerule)) {
            // With an empty rule there are no naming columns, so only the id and serial number are
            // queried.
            selectfields = "id,serial_no";
        }

        // 查询选择出的发票
        QFilter filter = new QFilter("id", "in", pkList);
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice", selectfields,
                new QFilter[] { filter });
        Map<String, DynamicObject> fileNameMap = new HashMap<>(collect.size());
        List<String> serialNoList = new ArrayList<>(collect.size());
        // File rows are joined to invoices by serial number, not by id.
        for (DynamicObject invoice : collect) {
            serialNoList.add(invoice.getString("serial_no"));
        }
        // 制作文件位置查询条件
        QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
        String selectField = "serial_no,original_filename,pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url";
        if (types != null && types.length > 0) {
            // Without types, all URL columns are fetched.
            selectField = getfield(types);
        }
        DynamicObjectCollection obtainFileName = QueryServiceHelper.query("rim_invoice_file", selectField,
                new QFilter[] { serialFilter });

        for (DynamicObject fileNameAndUrl : obtainFileName) {
            String serialNo = fileNameAndUrl.getString("serial_no");
            // A single file row with two or more of the selected types present switches every
            // invoice to per-invoice zips.
            int invoiceFileCount = getInvoiceFileCount(types, fileNameAndUrl);
            if (invoiceFileCount > 1)
                oneFileFlag = false;
            if (fileNameAndUrl != null) {
                // The map is keyed by serial number, so a later file row with the same serial
                // replaces an earlier one.
                fileNameMap.put(serialNo, fileNameAndUrl);
            }
        }
        // 每张发票只有1份文件或只选1种类型时，不再按发票打ZIP
		boolean noZipFlag = (oneFileFlag || oneTypeFlag);
        // 文件名 和 重复的文件下标
        Map<String, Integer> fileNameIndexMap = new HashMap<>(collect.size());
        // 判断是否都是空
        boolean isAllEmpty = true;
        // An empty rule splits into one empty item, which the loop below treats as all fields
        // empty.
        String[] items = nowinvoicenamerule.split(",");
        List<String> itemList = new ArrayList<>(Arrays.asList(items));
        // 写入zip文件
        String url = null;

        int addedFileCount = 0; // 添加到压缩包中的文件数量

        try (ZipService zipService = new ZipService()) {
            for (DynamicObject p : collect) {
                String serialNo = p.getString("serial_no");
                // Reset for each invoice; the flag turns false as soon as any rule field has a
                // non-empty string value.
                isAllEmpty = true;
                for (String field : itemList) {
                    // 当只有一项规则且为空，那么就当所有字段均为空
                    if (itemList.size() == 1 && StringUtils.isEmpty(field)) {
                        isAllEmpty = true;
                        break;
                    }
                    if (StringUtils.isNotEmpty(p.getString(field))) {
                        isAllEmpty = false;
                        break;
                    }
                }

                StringBuilder fileNameSb = new StringBuilder();
                // 当不全为空时 取 规则中的字段
                if (!isAllEmpty) {
                    // Non-empty values are joined with the separator in rule order; for example,
                    // invoice_no "123" and invoice_code "456" with "_" give "123_456". Mapped
                    // invoice_type names are appended directly.
                    for (int i = 0; i < itemList.size(); i++) {
                        Object val = p.get(itemList.get(i));
                        if ("invoice_type".equals(itemList.get(i)) && val instanceof Long && (Long) val >= 0) {
                            fileNameSb.append(InputInvoiceTypeEnum.getInvoiceType((Long) val).getName());
                        } else {
                            String fieldvalue = "";
                            if (val instanceof Date)
                                fieldvalue = DateUtils.format((Date) val);
                            else if (val instanceof BigDecimal) {
                                // Amounts get two decimals; for example, 12.5 becomes "12.50" and
                                // 0.5 becomes ".50".
                                DecimalFormat decimalFormat = new DecimalFormat("#.00");
                                fieldvalue = decimalFormat.format(val);
                            } else if (val != null) {
                                fieldvalue = val.toString();
                            }
                            if (StringUtils.isNotEmpty(fieldvalue)) {
                                if (fileNameSb.length() > 0)
                                    fileNameSb.append(invoicenameseparator);
                                fileNameSb.append(fieldvalue);
                            }
                        }
                    }
                } else {
                    // 原始文件名
                    DynamicObject fileNameAndUrl = fileNameMap.get(serialNo);
                    // The original file name is used without its extension, so a new suffix or
                    // ".zip" can be added later.
                    if (fileNameAndUrl != null) {
                        String orginalname = fileNameAndUrl.getString("original_filename");
                        if (StringUtils.isNotEmpty(orginalname)) {
                            // 删除已有的扩展名
                            fileNameSb.append(FilenameUtils.removeExtension(orginalname));
                        }
                    }
                }
                // 都为空就取序列号
                if (fileNameSb.length() < 1) {
                    // If the name parts and the original name are all empty, the serial number is
                    // the name.
                    fileNameSb.append(serialNo);
                }
                String fileName = fileNameSb.toString();
                // 当前命名的文件重复了 需要后面+_i
                Integer index = fileNameIndexMap.get(fileName);
                // Repeated base names get a counter; for example, three invoices named "A" become
                // "A", "A_2" and "A_3" when the separator is "_".
                if (index == null) {
                    index = 1;
                } else {
                    index++;
                    fileNameSb.append(invoicenameseparator).append(index);
                }
                fileNameIndexMap.put(fileName, index);

                String finalName = fileNameSb.toString();

                // A null stream leaves that invoice out of the zip and out of addedFileCount.
                try (InputStream download = downloadService.downloadAllTypeInvoiceInputStream(serialNo, finalName, fileNameMap.get(serialNo),noZipFlag)) {
                    if (download != null) {
                        // In no-zip mode each invoice contributes one file named after the first
                        // file type found. Otherwise each invoice contributes a nested zip.
                        if (noZipFlag) {
                            Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileNameMap.get(serialNo));
							String suffix = getFileType(fileMap);
							LOGGER.info("{}文件后缀为：{}", serialNo, suffix);
                            zipService.writeFile(finalName + "." + suffix, download);
                            addedFileCount++;
                        } else {
                            zipService.writeFile(finalName + ".zip", download);
                            addedFileCount++;
                        }
                    }
                }
            }

            // When no files are added, "" is returned; closedCallBack shows this as "no
            // downloadable file".
            if (addedFileCount == 0)
                return "";
            // With no name given, the invoicetype custom parameter must parse as a long, or an
            // exception is thrown and caught below.
            if (StringUtils.isBlank(name)) {
                Object invoiceType = plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
                name = InputInvoiceTypeEnum
                        .getInvoiceType(Long.valueOf(Long.parseLong(String.valueOf(invoiceType)))).getName();
                String format = DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                url = zipService.uploadTempFile(name + format + ".zip", 5000);
            } else {
                // With an explicit name, the zip is uploaded as an attachment instead of a temp
                // file.
                url = zipService.uploadAttachment(name + ".zip");
            }
        } catch (Exception e) {
            // Only MsgException is rethrown, with the same message. Other exceptions leave url
            // null, and the method returns "".
            LOGGER.error("downloadAllFile IOException:", e);
            if (e instanceof MsgException) {
                throw new MsgException(e.getMessage());
            }
        }
        if (StringUtils.isNotEmpty(url))
            return url;
        return "";
    }

	/**
	 * Picks the first non-empty URL in the order PDF, OFD, image, XML. It returns the left part of
	 * FileUtils.getFileContent for that URL, which the caller uses as the file suffix, or null
	 * when there is no URL.
	 */
	private String getFileType(Map<String, Object> fileMap) {
		//获取pdf文件地址
		String pdfurl = CommonUtils.getJsonValue(fileMap, String.class, new String[]{"pdf_url", "tax_pdf_url"});
		//获取ofd文件地址
		String orfurl = CommonUtils.getJsonValue(fileMap, String.class, new String[]{"ofd_url", "tax_ofd_url"});
		//获取image文件地址
		String imageurl = CommonUtils.getJsonValue(fileMap, String.class, new String[]{"image_url"});
		//获取xml文件地址
		String xmleurl = CommonUtils.getJsonValue(fileMap, String.class, new String[]{"xml_url", "tax_xml_url"});
		//获取第一个不为空的文件地址
		//通过isPresent判断是否为空
		Optional<String> firstNonEmpty = Arrays.asList(pdfurl, orfurl, imageurl, xmleurl).stream()
				.filter(fileUrl -> fileUrl != null && !fileUrl.isEmpty())
				.findFirst();
		if (firstNonEmpty.isPresent()) {
			String trueUrl = firstNonEmpty.get();
			Pair<String, byte[]> fileContent = FileUtils.getFileContent(trueUrl);
			return fileContent.getLeft();
		} else {
			return null;
		}
	}
}
