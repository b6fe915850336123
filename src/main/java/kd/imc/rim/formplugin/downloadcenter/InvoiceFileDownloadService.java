/*
 * Turns invoice file records into zip archives for a background download-center job and for
 * interactive downloads, reading invoice rows and file-URL rows and fetching each file's bytes
 * through FileUtils. The job path runs deal, then downloadByTaskId, then download (or the two
 * operate services for file types 3 and 4), and it saves uploaded zip links back onto the task's
 * entry rows. The interactive path runs downloadFile, then getInvoiceList and
 * getFileUrl/getDownUrl, then downloadTemp into the temp-file cache. The other public methods
 * build in-memory zip or single-file streams per serial number, and all of them share doZip and
 * the zipSize byte cap.
 */
package kd.imc.rim.formplugin.downloadcenter;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.formplugin.query.operate.DownloadInvoiceAttachOperateService;
import kd.imc.rim.formplugin.query.operate.DownloadOperateService;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class InvoiceFileDownloadService extends DownLoadService {

	/**
	 * Shared logger; the "BatchDownloadHelper-" prefix in its messages lets one task be traced
	 * from pick-up to save.
	 */
	private static Log LOGGER = LogFactory.getLog(InvoiceFileDownloadService.class);

	/**
	 * Suffix of the name of the lock that deal takes, so that only one holder at a time runs the
	 * polling loop.
	 */
	private static final String lockId = UUID.randomUUIDZero();

	/**
	 * Byte cap for one archive, 50 × 1024 × 1024 = 52428800. Size checks run after a file has been
	 * added, so an archive can end up larger than the cap by up to one file.
	 */
	private static final int zipSize = 52428800;

	/**
	 * 下载中心文件处理成功
	 */
	private static final String success = "10";

	/**
	 * Drains the download center: it repeatedly fetches up to 100 task ids still in handlestate
	 * "1" for the rim app with file_type 2, 3 or 4. Each task is processed until downloadByTaskId
	 * reports it finished, and the loop ends only when a query returns no ids.
	 */
	@Override
	public void deal() {
		try(DLock lock = DLock.create("downFile" + lockId);){
			LOGGER.info("BatchDownloadHelper-start");
			// tryLock does not wait, so a second caller that finds the lock held only logs and
			// returns.
			if (lock.tryLock()) {
				// Counts query rounds and is logged at the end.
				int i = 0;
				while (true) {
					i++;
					List<String> fileTypeList = new ArrayList<>(2);
					fileTypeList.add("2");
					fileTypeList.add("3");
					fileTypeList.add("4");
					QFilter filter1 = new QFilter("handlestate", "=", "1");
					QFilter filter2 = new QFilter("file_type", "in", fileTypeList);
					QFilter filter3 = new QFilter("appid", "=", "rim");
					List<Object> pklist = QueryServiceHelper.queryPrimaryKeys("bdm_download_center",
							new QFilter[] { filter1, filter2, filter3 }, "id", 100);
					if (pklist == null || pklist.isEmpty()) {
						break;
					}
					for (Object pk : pklist) {
						// A false result means only part of the task's invoices fitted into this
						// zip, so the same task is called again to build the next numbered part.
						boolean finish = downloadByTaskId(pk);
						while (!finish) {
							finish = downloadByTaskId(pk);
						}
					}
				}
				LOGGER.info("BatchDownloadHelper-finish" + i);
			} else {
				LOGGER.info("BatchDownloadHelper-运行中");
			}
		}
	}

	/**
	 * 根据下载中心任务数据中的明细流水号，重新下载发票文件压缩包并添加到表体url字段中
	 * 
	 * @param pk 下载中心id
	 * @return true 后续处理, false 重新上传
	 */
	public boolean downloadByTaskId(Object pk) {

		LOGGER.info("BatchDownloadHelper-" + pk);
		// This per-task lock keeps concurrent callers from adding duplicate parts to the same
		// task.
		try(DLock lock = DLock.create("downFile" + pk);){
			if (!lock.tryLock()) {
				return true;
			}

			DynamicObject obj = BusinessDataServiceHelper.loadSingle(pk, "bdm_download_center");
			// 状态
			String state = obj.getString("handlestate");

			// Another run may already have finished this task between the query and this load.
			if (!"1".equals(state)) {
				LOGGER.info("BatchDownloadHelper-" + pk + "已经处理2");
				return true;
			}

			boolean finish = false;
			// 表体明细：发票流水号
			DynamicObjectCollection serialNos = obj.getDynamicObjectCollection("invoice_detail");
			List<Long> pkList = new ArrayList<>(8);
			Map<Long, DynamicObject> fileMap = new HashMap<>(8);
			for (DynamicObject entry : serialNos) {
				String dealresult = entry.getString("deal_result");
				if ("0".equals(dealresult)) {
					String serial = entry.getString("serial_no");
					// serial_no on the entry holds the invoice primary key as a number; only
					// positive keys are sent for download, though each pending row is mapped for
					// later status updates.
					Long pkId = BigDecimalUtil.transDecimal(serial).longValue();
					if (pkId > 0) {
						pkList.add(pkId);
					}
					fileMap.put(pkId, entry);
				}
			}
			// No pending rows means earlier passes handled everything, so the task is closed as
			// "2".
			if (pkList.isEmpty()) {
				// 全部成功
				obj.set("handlestate", "2");
				finish = true;
			} else {
				DynamicObjectCollection uploaddetail = obj.getDynamicObjectCollection("file_detail");
				// 下载文件在列表中的编号
				int index = uploaddetail.size() + 1;
				String fileName = obj.getString("filename");
				String billno = fileName.replace(".zip", "") + index;

				LOGGER.info("BatchDownloadHelper-" + pk + billno + "需要处理" + pkList.size());
				// down_original_types is preferred; original_type is the fallback when it is
				// blank.
				String downOriginalTypes = obj.getString("down_original_types");
				if (StringUtils.isBlank(downOriginalTypes)) {
					downOriginalTypes = obj.getString("original_type");
				}

				Map<String, Object> result = new HashMap<>(8);
				// Types "4" and "3" hand the whole id list to the operate services, and any id
				// they return counts as handled in one pass; an exception leaves result without a
				// url, which leads to state "3" below.
				if ("4".equals(obj.getString("file_type"))) {
					DownloadInvoiceAttachOperateService downloadInvoiceAttachOperateService = new DownloadInvoiceAttachOperateService();
					String url = null;
					try {
						url = downloadInvoiceAttachOperateService
								.getInvoiceAndAttachList(pkList.toArray(new Long[0]), billno);
						result.put("url", url);
						result.put("ids", pkList);
					} catch (Exception e) {
						LOGGER.error("下载中心下载发票附件异常", e);
					}
				} else if ("3".equals(obj.getString("file_type"))) {
					DownloadOperateService downloadOperateService = new DownloadOperateService();
					String url = null;
					try {
						String typeData = obj.getString("qfilter_tag");
						String[] types = typeData.split(",");
						// Empty items from stray commas, as in ",1,,4", are dropped before the
						// types are passed on.
						types = Arrays.stream(types).filter(s -> !s.isEmpty()).toArray(String[]::new);
						url = downloadOperateService.getAllTypeInvoice(pkList.toArray(new Long[0]), billno, types);
						result.put("url", url);
						result.put("ids", pkList);
					} catch (Exception e) {
						LOGGER.error("下载中心下载发票异常", e);
					}
				} else {
					result = download(pkList.toArray(new Long[0]), billno, downOriginalTypes);
				}
				String url = (String) result.get("url");
				List<Long> dealList = (List<Long>) result.get("ids");
				// A non-empty url means a zip was uploaded. Every returned id, including ones that
				// had no file, is marked "10", so they are not retried.
				if (StringUtils.isNotEmpty(url)) {
					LOGGER.info("BatchDownloadHelper-" + pk + billno + "处理成功" + dealList.size());
					for (Long id : dealList) {
						DynamicObject entry = fileMap.get(id);
						entry.set("deal_result", success);
					}
					DynamicObject upDetail = uploaddetail.addNew();
					upDetail.set("detail_url", url);
					upDetail.set("detail_file_name", billno + ".zip");
					// 将下载成功的更新状态
					if (new HashSet<>(dealList).containsAll(pkList)) {
						obj.set("handlestate", "2");
						finish = true;
					}
				} else {
					// 判断是否失败
					if ("4".equals(obj.getString("file_type")) || "3".equals(obj.getString("file_type"))) {
						// 附件 发票单独判断
						obj.set("handlestate", "3");
						finish = true;
						// 下载失败
					} else {
						obj.set("handlestate", "2");
						finish = true;
					}
				}
			}
			// Saving is what persists the new part row, entry results and state before the lock is
			// released.
			SaveServiceHelper.save(new DynamicObject[] { obj });
			LOGGER.info("BatchDownloadHelper-" + pk + "已经处理1");
			return finish;
		}
	}

	/**
	 * 下载文件列表，并生成压缩包
	 *
	 * @param pkList       文件id列表
	 * @param zipName      压缩包名称
	 * @param originalType 获取url文件类型
	 */
	public Map<String, Object> download(Long[] pkList, String zipName, String originalType) {
		List<Long> list = new ArrayList<>(4);
		List<Map<String, String>> fileList = getInvoiceList(pkList, originalType);
		List<Long> existsId = new ArrayList<>(4);
		// Ids with no file URL at all are put straight into the handled list, so the caller does
		// not wait on them.
		fileList.stream().forEach(map -> existsId.add(Long.valueOf(map.get("id"))));
		for (Long id : pkList) {
			if (!existsId.contains(id)) {
				list.add(id);
			}
		}
		int total = 0;
		ByteArrayOutputStream out = null;
		ZipOutputStream zipOut = null;
		try {
			for (Map<String, String> map : fileList) {
				// The stream is created lazily, so an empty file list yields no zip and no upload.
				if (zipOut == null) {
					out = new ByteArrayOutputStream();
					zipOut = new ZipOutputStream(out);
				}
				String url = map.get("url");
				Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.get("url"));
				if (fileContent != null) {
					total += fileContent.getRight().length;
					try {
						// The entry keeps the name built in getInvoiceList but takes its extension
						// from the type returned with the downloaded content.
						doZip(fileContent.getRight(), zipOut, "", getFileName(map.get("fileName"), fileContent.getLeft()));
						// An id is recorded only after its bytes are written; one whose write
						// throws IOException stays pending for a later pass.
						list.add(Long.valueOf(map.get("id")));
					} catch (IOException e) {
					}
					// Once the running byte total passes zipSize, the remaining files are left for
					// the next pass. Their ids are not in "ids", so downloadByTaskId returns
					// false.
					if (total > zipSize) {
						break;
					}
				} else {
					LOGGER.info("BatchDownloadHelper-" + url + "下载内容为空");
					// Empty downloads still count as handled so that they are not fetched again
					// forever.
					list.add(Long.valueOf(map.get("id")));
				}
			}
		} finally {
			if (zipOut != null) {
				try {
					zipOut.flush();
					zipOut.close();
				} catch (IOException e) {
				}
			}
		}
		Map<String, Object> downResult = new HashMap<>(8);
		String url = null;
		if (zipOut != null && out != null) {
			url = upload(zipName + ".zip", out.toByteArray());
		}
		// total is in bytes; integer division reports whole KiB, for example 3000 bytes gives 2.
		downResult.put("size", total / 1024);
		downResult.put("url", url);
		downResult.put("ids", list);
		return downResult;
	}

	/**
	 * 下载文件列表，并生成压缩包返回url地址
	 * 
	 * @param fileList 文件列表
	 * @param zipName  压缩包名称
	 */
	public String downloadTemp(List<Map<String, String>> fileList, String zipName) {
		ByteArrayOutputStream out = null;
		ZipOutputStream zipOut = null;
		for (Map<String, String> map : fileList) {
			if (zipOut == null) {
				out = new ByteArrayOutputStream();
				zipOut = new ZipOutputStream(out);
			}

			Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.get("url"));
			if (fileContent != null) {
				if (fileContent.getRight() == null) {
					continue;
				}

				try {
					doZip(fileContent.getRight(), zipOut, "", getFileName(map.get("fileName"), fileContent.getLeft()));
				} catch (IOException e) {
					// 不处理异常
				}
			}
		}
		if (zipOut != null) {
			try {
				zipOut.flush();
				zipOut.close();
			} catch (IOException e) {
			}

			if (out != null) {
				// 上传文件
				try (InputStream bytein = new ByteArrayInputStream(out.toByteArray());) {
					return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + ".zip", bytein,
							CommonUtils.getTempFileMaxTimeout());
				} catch (IOException e) {
					// 不处理异常.
				}
			}
		}
		return null;
	}

	/**
	 * 根据之前获取好的列表发票信息进行文件下载
	 *
	 * @param plugin
	 * @param type
	 * @param pkList
	 * @param taxOriginalTypes  多个文件类型, 逗号连接，例如 4,1
	 * @param selectType 单文件类型
	 */
	public static void downloadFile(AbstractFormPlugin plugin, String type, Object[] pkList, String taxOriginalTypes,
			String selectType) {
		List<Map<String, String>> map = null;
		map = getInvoiceList(pkList, taxOriginalTypes);

		// Nothing to download shows a tip for 3000 ms instead of an empty zip.
		if (map == null || map.isEmpty()) {
			plugin.getView().showTipNotification(ResManager.loadKDString("没有可下载的文件", "InvoiceFileDownloadService_0",
					"imc-rim-formplugin"), 3000);
			return;
		}

		// The invoicetype form parameter is read here and used in both branches, as the task's
		// invoice type or to name the immediate zip.
		Object invoiceType = plugin.getView().getFormShowParameter().getCustomParam("invoicetype");
		// 超过10张，异步下载
		if (pkList.length > 10) {
			if ("download_invoice".equals(type)) {
				DownloadCenterHelper.dispatch(map, invoiceType.toString(), taxOriginalTypes, "3", selectType);
				DownloadCenterHelper.skipDownloadCenterNotify(plugin, type);
			} else if ("download_inv_attach".equals(type)) {
				DownloadCenterHelper.dispatch(map, invoiceType.toString(), taxOriginalTypes, "4", "");
				DownloadCenterHelper.skipDownloadCenterNotify(plugin, type);
			} else {
				DownloadCenterHelper.dispatch(map, invoiceType.toString(), taxOriginalTypes);
				DownloadCenterHelper.skipDownloadCenterNotify(plugin, type);
			}
		} else {
			// 10张以内，下载文件并跳转页面
			String name = InputInvoiceTypeEnum.getInvoiceType(Long.parseLong(String.valueOf(invoiceType))).getName();
			// Fourteen-digit timestamp suffix, so repeated downloads get different zip names.
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			String download = new InvoiceFileDownloadService().downloadTemp(map, name + format.format(new Date()));
			// The temp file needs explicit permission for the rim_invoice form before the view may
			// open it.
			PermissionUtils.addTempFilePermission(download, "rim_invoice",
					"23+Y3P5F6LEE", CommonUtils.getTempFileMaxTimeout());
			plugin.getView().openUrl(download);
		}
	}

	/**
	 * 查询发票文件的 pdf、ofd、xml、jpg
	 * 
	 * @param pkList 发票id 列表
	 * @return 文件url列表
	 */
	public static List<Map<String, String>> getInvoiceList(Object[] pkList) {
		return getInvoiceList(pkList, null);
	}

	/**
	 * Joins invoices to their file rows by serial_no and returns one map per downloadable file,
	 * holding id, serialNo, fileName with extension, and url. With taxOriginalTypes set, each
	 * listed type produces its own map for an invoice whose file row has that type.
	 */
	public static List<Map<String, String>> getInvoiceList(Object[] pkList, String taxOriginalTypes) {
		QFilter filter = new QFilter("id", "in", pkList);
		DynamicObjectCollection collect = QueryServiceHelper.query("rim_invoice",
				"id,serial_no,invoice_code,invoice_no", new QFilter[] { filter });
		List<String> serialNoList = new ArrayList<>(collect.size());
		Map<String, Map<String, String>> invoiceMap = new HashMap<>(pkList.length);
		List<String> repetKey = new ArrayList<>();
		for (DynamicObject invoice : collect) {
			Map<String, String> map = new HashMap<>();
			map.put("id", invoice.get("id").toString());
			map.put("serialNo", invoice.getString("serial_no"));
			String serialNo = invoice.getString("serial_no");
			String invoice_code= invoice.getString("invoice_code");
			String invocie_no= invoice.getString("invoice_no");
			// The base name is invoice code and number, or the serial number when both are empty.
			String key= invoice_code+"_"+invocie_no;
			if (StringUtils.isEmpty(invoice_code)&&StringUtils.isEmpty(invocie_no)){
				key=serialNo;
			}
			int i=0;
			// Duplicate names get a count of earlier uses. For example, the second "0441_123"
			// becomes "0441_123(1)" and the third "0441_123(2)".
			if (repetKey.contains(key)){
				for (String existKey : repetKey) {
					if (key.equals(existKey)){
                          i++;
					}
				}
			}
			repetKey.add(key);
			if (i>0){
				key=key+"("+i+")";
			}
			map.put("fileName", key);
			// Keyed by serial number so that the file query below can find the invoice's map.
			invoiceMap.put(serialNo, map);
			serialNoList.add(invoice.getString("serial_no"));
		}
		QFilter serialFilter = new QFilter("serial_no", "in", serialNoList);
		DynamicObjectCollection fileCollect = QueryServiceHelper.query("rim_invoice_file",
				"pdf_url,ofd_url,image_url,snapshot_url,xml_url,serial_no,tax_pdf_url,tax_ofd_url,tax_xml_url", new QFilter[] { serialFilter });

		List<Map<String, String>> fileList = new ArrayList<>(pkList.length);
		List<String> urlSet = new ArrayList<>(8);
		for (DynamicObject invoice : fileCollect) {
			String serialNo = invoice.getString("serial_no");
			Map<String, String> map = invoiceMap.get(serialNo);
			if (StringUtils.isBlank(taxOriginalTypes)) {
				// In this branch the invoice's own map is filled in and added, so each invoice
				// gives at most one file.
				getFileUrl(fileList, urlSet, invoice, map, taxOriginalTypes);
			} else {
				List<String> list = CommonUtils.getMultiValues(taxOriginalTypes);
				for (String type : list) {
					// Each type works on a copy, so the url and extension of one type do not
					// overwrite another.
					Map<String, String> typeMap = new HashMap<>(map);
					getFileUrl(fileList, urlSet, invoice, typeMap, type);
				}

			}

		}
		return fileList;
	}

    /**
     * Adds map to fileList after appending the chosen extension to fileName and setting url; if
     * getDownUrl finds nothing the map is left out. The urlList argument is only checked for null.
     */
    private static void getFileUrl(List<Map<String, String>> fileList, List<String> urlList, DynamicObject invoice,
                                   Map<String, String> map, String type) {
        if (fileList != null && urlList != null && invoice != null) {
            Pair<String, String> urlFile = getDownUrl(invoice, type);
            if (urlFile != null) {
                String url = urlFile.getLeft();
                map.put("fileName", map.get("fileName") + '.' + urlFile.getRight());
                map.put("url", url);
                fileList.add(map);
            }
        }
    }

    /**
     * Picks one URL and its extension. With no type it prefers ofd, pdf, image, snapshot, then
     * xml. Type "4" reads tax_ofd_url, "1" tax_pdf_url, "2" image_url then snapshot_url, and "9"
     * tax_xml_url; any other type, or an empty matching URL, returns null.
     */
    private static Pair<String, String> getDownUrl(DynamicObject fileObject, String taxOriginalType) {
        String ofdUrl = fileObject.getString("ofd_url");
        String pdf_url = fileObject.getString("pdf_url");
        String image_url = fileObject.getString("image_url");
        String snapshot_url = fileObject.getString("snapshot_url");
        String xml_url = fileObject.getString("xml_url");

        String taxXmlUrl = fileObject.getString("tax_xml_url");
        String taxOfdUrl = fileObject.getString("tax_ofd_url");
        String taxPdfUrl = fileObject.getString("tax_pdf_url");

        if (StringUtils.isEmpty(taxOriginalType)) {
            if (StringUtils.isNotEmpty(ofdUrl)) {
                return Pair.of(ofdUrl, "ofd");
            } else if (StringUtils.isNotEmpty(pdf_url)) {
                return Pair.of(pdf_url, "pdf");
            } else if (StringUtils.isNotEmpty(image_url)) {
                return Pair.of(image_url, "jpg");
            } else if (StringUtils.isNotEmpty(snapshot_url)) {
                return Pair.of(snapshot_url, "jpg");
            } else if (StringUtils.isNotEmpty(xml_url)) {
                return Pair.of(xml_url, "xml");
            }
            return null;
        } else if ("4".equals(taxOriginalType)) {
            return Optional.ofNullable(taxOfdUrl).filter(StringUtils::isNotEmpty).map(s -> Pair.of(s, "ofd"))
                    .orElse(null);
        } else if ("1".equals(taxOriginalType)) {
            return Optional.ofNullable(taxPdfUrl).filter(StringUtils::isNotEmpty).map(s -> Pair.of(s, "pdf"))
                    .orElse(null);
        } else if ("2".equals(taxOriginalType) && StringUtils.isNotEmpty(image_url)) {
            return Pair.of(image_url, "jpg");
        } else if ("2".equals(taxOriginalType) && StringUtils.isNotEmpty(snapshot_url)) {
            return Pair.of(snapshot_url, "jpg");
        } else if ("9".equals(taxOriginalType)) {
            return Optional.ofNullable(taxXmlUrl).filter(StringUtils::isNotEmpty).map(s -> Pair.of(s, "xml"))
                    .orElse(null);
        }
        return null;
    }

	/**
	 * 添加文件类型
	 *
	 * @param fileType
	 * @param defaultFile test_1.xs
	 * @return
	 */
	private static String getFileName(String defaultFile, String fileType) {
		if (StringUtils.isEmpty(fileType) || StringUtils.isEmpty(defaultFile)) {
			return defaultFile;
		}

		int index = defaultFile.lastIndexOf('.');
		if (index < 0) {
			return defaultFile;
		} else {
			return defaultFile.substring(0, index + 1) + fileType;
		}

	}

	/**
	 * 多类型文件有压缩包
	 * 
	 * @param serialNo
	 * @return
	 */
	public String downloadInvoiceFile(String serialNo) {
		if (StringUtils.isEmpty(serialNo)) {
			return null;
		}
		QFilter filter = new QFilter("serial_no", "=", serialNo);
		DynamicObject fileObj = QueryServiceHelper.queryOne("rim_invoice_file",
				"pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url", new QFilter[] { filter });
		if (fileObj != null) {
			Map<String, String> urlInfos = Maps.newHashMap();
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
			for (Map.Entry<String, Object> entry : fileMap.entrySet()) {
				if (entry.getValue() != null) {
					// URLs are map keys, so identical URLs in two columns are fetched once. The
					// empty value makes downloadFilesZip name each entry with a random UUID.
					urlInfos.put(entry.getValue() + "", "");
				}
			}
			// The configured naming rule names the zip; when it gives nothing, invoice code and
			// number are used, or the number alone when the code is empty.
			String fileName = getDownloadInvoiceFiLeNameByConfig(serialNo);
			if (StringUtils.isEmpty(fileName)) {
				// 从发票获取发票号码+发票代码
				DynamicObject object = QueryServiceHelper.queryOne("rim_invoice",
						"invoice_code, invoice_no", new QFilter[] { new QFilter("serial_no", "=", serialNo) });
				if (object != null) {
					String invoiceCode = object.getString("invoice_code");
					String invoiceNo = object.getString("invoice_no");
					fileName = StringUtils.isEmpty(invoiceCode) ? invoiceNo : invoiceCode + "_" + invoiceNo;
				}
			}
			return downloadFilesToZip(urlInfos, fileName);
		}
		return null;
	}

	/**
	 * 多类型文件无压缩包一个可用文件
	 * 
	 * @param serialNo
	 * @return
	 */
	public Pair<String, InputStream> downloadInvoiceOneFilesUrl(String serialNo) {
		if (StringUtils.isEmpty(serialNo)) {
			return null;
		}
		QFilter filter = new QFilter("serial_no", "=", serialNo);
		DynamicObject fileObj = QueryServiceHelper.queryOne("rim_invoice_file",
				"pdf_url,ofd_url,image_url,xml_url,tax_pdf_url,tax_ofd_url,tax_xml_url,original_type",
				new QFilter[] { filter });
		if (fileObj == null) {
			return null;
		}
		Map<String, Object> map = DynamicObjectUtil.dynamicObject2Map(fileObj);
		if (map.size() == 0) {
			return null;
		}
		// 待下载的发票文件下载地址列表
		Set<String> needDownloadFile = getTargetFileUrls(map);
		try {
			if (needDownloadFile != null && !needDownloadFile.isEmpty()) {

				List<String> urlList = new ArrayList<>(needDownloadFile);
				// Exactly one non-empty URL skips zipping; otherwise, including the case of one
				// empty URL, the zip path is taken.
				if (needDownloadFile.size() == 1&&!StringUtils.isEmpty(urlList.get(0))) {
					Pair<String, byte[]> fileContent = FileUtils.getFileContent(urlList.get(0));
					byte[] bytes = fileContent.getRight();
					return Pair.of(fileContent.getLeft(), new ByteArrayInputStream(bytes));
				} else {
					InputStream inputStream = targetFileStream(urlList, serialNo);
					if (inputStream == null) {
						return null;
					}
					return Pair.of("zip", inputStream);
				}
			}
		} catch (Exception e) {
			LOGGER.info("发票导出失败：{}", serialNo);
		}
		return null;
	}

	/**
	 * 多个文件打包为压缩包流
	 * 
	 * @param urlList
	 * @param serialNo
	 * @return
	 */
	private InputStream targetFileStream(List<String> urlList, String serialNo) {
		ByteArrayOutputStream out = null;
		ZipOutputStream zipOut = null;
		for (String url : urlList) {
			Pair<String, byte[]> fileContent = FileUtils.getFileContent(url);
			if (fileContent != null) {
				if (zipOut == null) {
					out = new ByteArrayOutputStream();
					zipOut = new ZipOutputStream(out);
				}
				try {
					// The name is looked up again for each file, so all entries share the
					// configured base name and differ only in extension.
					String fileName = getDownloadInvoiceFiLeNameByConfig(serialNo);
					if (StringUtils.isEmpty(fileName)) {
						fileName = UUID.randomUUID();
					}
					doZip(fileContent.getRight(), zipOut, "", fileName + "." + fileContent.getLeft());
				} catch (IOException e) {
					LOGGER.info("downloadFilesToZip-IOException:{},{}", url, e);
				}
			} else {
				LOGGER.info("downloadFilesToZip下载内容为空:{}", url);
			}
		}
		if (zipOut != null) {
			try {
				zipOut.flush();
				zipOut.close();
			} catch (IOException e) {
				LOGGER.info("downloadFilesToZip-关闭 zipOut 失败: {}", e);
				return null;
			}
		}

		if (out != null) {
			return new ByteArrayInputStream(out.toByteArray());
		}
		return null;
	}

	/**
	 * 获取待下载的url地址集合
	 * 
	 * @param map
	 * @return
	 */
	private Set<String> getTargetFileUrls(Map<String, Object> map) {
		if (map == null || map.isEmpty()) {
			return new HashSet<>();
		}
		// 查当前登录组织下发票下载类型(0-源文件 1-ofd 2-pdf 3-jpg 4-xml )，多个逗号分割
		String paramValue = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(),
				"view_download_filetype");
		if (paramValue == null) {
			// 空，为兼容旧数据，取原始类型版式所下载路由地址
			return getOriginalFileUrl(map);
		}
		List<String> fileTypes = Arrays.stream(StringUtils.split(paramValue, ',')).filter(StringUtils::isNotEmpty)
				.collect(Collectors.toList());
		if (fileTypes.size() == 0) {
			return getOriginalFileUrl(map);
		}

		// 获取待下载的地址集合
		return getFileUrlsByDownloadType(map, fileTypes);
	}

	/**
	 * 根据多类型获取下载地址完
	 * 
	 * @param map
	 * @param fileTypes
	 * @return
	 */
	private Set<String> getFileUrlsByDownloadType(Map<String, Object> map, List<String> fileTypes) {
		Set<String> result = new HashSet<>();
		for (String downloadFileType : fileTypes) {
			if ("0".equals(downloadFileType)) {
				// 选择0-源文件，取原始类型版式所下载路由地址
				result.addAll(getOriginalFileUrl(map));
			} else if ("1".equals(downloadFileType)) {
				// 选择1-ofd，取ofd_url
				result.add(CommonUtils.getJsonValue(map, String.class, true, "ofd_url"));
			} else if ("2".equals(downloadFileType)) {
				// 选择2-pdf，取pdf_url
				result.add(CommonUtils.getJsonValue(map, String.class, true,"pdf_url"));
			} else if ("3".equals(downloadFileType)) {
				// 选择3-jpg，取image_url
				result.add(CommonUtils.getJsonValue(map, String.class, true,"image_url"));
			} else if ("4".equals(downloadFileType)) {
				// 选择4-xml，取xml_url
				result.add(CommonUtils.getJsonValue(map, String.class, true,"xml_url"));
			}

		}
		// Absent columns come back as null and are dropped. If none remain, the original-format
		// URL is used so that the caller still has something to fetch.
		result = result.stream().filter(Objects::nonNull).collect(Collectors.toSet());
		if (result.size() == 0) {
			return getOriginalFileUrl(map);
		}
		return result;
	}

	/**
	 * 根据原始类型获取下载原始地址
	 * 
	 * @param map
	 * @return
	 */
	private Set<String> getOriginalFileUrl(Map<String, Object> map) {
		Set<String> result = new HashSet<>();
		Object originType = CommonUtils.getJsonValue(map, String.class, true, "original_type");
		String originUrl = "";
		if (StringUtils.isNotEmpty((String)originType)) {
			if ("4".equals(originType)) {
				originUrl = CommonUtils.getJsonValue(map, String.class, true, "ofd_url");
			}
			if ("1".equals(originType)) {
				originUrl = CommonUtils.getJsonValue(map, String.class, true, "pdf_url");
			}
			if ("2".equals(originType)) {
				originUrl = CommonUtils.getJsonValue(map, String.class, true, "image_url");
			}
			if ("9".equals(originType)) {
				originUrl = CommonUtils.getJsonValue(map, String.class, true, "xml_url");
			}
		}
		if (StringUtils.isEmpty(originUrl)) {
			// 原始地址都没有兜底走项目中文件
			originUrl = CommonUtils.getJsonValue(map, String.class, true, "tax_pdf_url");
		}
		result.add(originUrl);
		return result;
	}

	/**
	 * Zips a map of URL to entry name in memory. Blank URLs are skipped, and any URL with no
	 * content aborts the whole call with null. The Boolean is true when the cap was passed and
	 * later entries were left out.
	 */
	public Pair<Boolean, InputStream> downloadFilesZip(Map<String, String> downloadInfos) {
		if (downloadInfos == null || downloadInfos.isEmpty()) {
			return null;
		}
		int total = 0;
		boolean isFullMax = false;
		ByteArrayOutputStream out = null;
		ZipOutputStream zipOut = null;
		try {
			for (Map.Entry<String, String> downloadInfo : downloadInfos.entrySet()) {
				if (StringUtils.isEmpty(downloadInfo.getKey())) {
					continue;
				}
				if (zipOut == null) {
					out = new ByteArrayOutputStream();
					zipOut = new ZipOutputStream(out);
				}
				Pair<String, byte[]> fileContent = FileUtils.getFileContent(downloadInfo.getKey());
				if (fileContent != null) {
					total += fileContent.getRight().length;
					try {
						String fileName = downloadInfo.getValue();
						if (StringUtils.isEmpty(fileName)) {
							fileName = UUID.randomUUID();
						}
						doZip(fileContent.getRight(), zipOut, "", fileName + "." + fileContent.getLeft());
					} catch (IOException e) {
						LOGGER.info("downloadFilesToZip-IOException:{},{}", downloadInfo, e);
					}
					// The file that crosses the cap is already in the archive; only later ones are
					// dropped.
					if (total > zipSize) {
						isFullMax = true;
						break;
					}
				} else {
					LOGGER.info("downloadFilesToZip-" + downloadInfo + "下载内容为空");
					return null;
				}
			}
		} finally {
			if (zipOut != null) {
				try {
					zipOut.flush();
					zipOut.close();
				} catch (IOException e) {
				}
			}
		}
		if (out != null) {
			return Pair.of(isFullMax, new ByteArrayInputStream(out.toByteArray()));
		}
		return null;
	}

	/**
	 * Wraps downloadFilesZip and saves the result to the temp-file cache with a 5000 timeout. It
	 * returns the literal "fullMax" instead of a URL when the cap was hit, and a blank zipName
	 * becomes a random UUID.
	 */
	public String downloadFilesToZip(Map<String, String> urlInfos, String zipName) {
		String url = null;
		if (StringUtils.isEmpty(zipName)) {
			zipName = UUID.randomUUID();
		}
		Pair<Boolean, InputStream> zipStream = downloadFilesZip(urlInfos);
		if (zipStream == null) {
			return null;
		}
		if (zipStream.getLeft()) {
			return "fullMax";
		}
		try (InputStream in = zipStream.getRight()) {
			url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(zipName + ".zip", in, 5000);
		} catch (Exception e) {
			LOGGER.info("downloadFilesToZip-download exception:{}", e);
		}
		return url;
	}

	/**
	 * Copies zipInputStream into a new entry in 8 KiB chunks. Null streams or a blank name make it
	 * do nothing, and it does not close the input stream.
	 */
	public void addZipEntry(ZipOutputStream zos, String entryName, InputStream zipInputStream) throws IOException {
		// 参数校验
		if (zos != null && !StringUtils.isEmpty(entryName) && zipInputStream != null) {
			// 创建ZipEntry对象
			ZipEntry entry = new ZipEntry(entryName);
			// 将 ZipEntry 写入 ZipOutputStream
			zos.putNextEntry(entry);
			// 读取输入流内容并将其写入 ZipOutputStream
			byte[] buffer = new byte[8192];
			int bytesRead;
			while ((bytesRead = zipInputStream.read(buffer)) != -1) {
				zos.write(buffer, 0, bytesRead);
			}
			zos.closeEntry();
		}

	}

	/**
	 * 发票所有有效文件及附件下载，并生成压缩包
	 *
	 * @param serialNo         发票流水号
	 * @param invoiceNameRule  发票名字规则
	 * @param attachs          附件
	 * @param fileObj          发票
	 */
	public InputStream downloadInvoiceFileInputStream(String serialNo, String invoiceNameRule, DynamicObjectCollection attachs, DynamicObject fileObj) {

		if (StringUtils.isEmpty(serialNo)) {
			return null;
		}

		Map<String, Map<String, Object>> map = new HashMap<>();
		// 处理附件
		if (attachs != null) {
			int i = 0;
			for (DynamicObject attach : attachs) {
				if (attach != null) {
					Map<String, Object> attachmap = new HashMap<>();
					attachmap.put("attach_url", attach.getString("attach_url"));
					attachmap.put("original_name", attach.getString("original_name"));
					attachmap.put("file_extension", attach.getString("file_extension"));
					attachmap.put("attach_type", attach.getString("attach_type"));
					map.put("attach" + i, attachmap);
					i++;
				}
			}
		}
		if (fileObj != null) {
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
			map.put("invoice", fileMap);
			return downloadFilesZip(serialNo, map, invoiceNameRule);
		}
		return null;
	}

	/**
	 * Zips attachments and invoice files together. Keys containing "attach" are attachments, named
	 * by original name or serialNo; every other key is read as invoice URL columns named by
	 * invoiceNameRule. Passing zipSize throws MsgException after the partial zip is closed.
	 */
	public InputStream downloadFilesZip(String serialNo, Map<String, Map<String, Object>> map, String invoiceNameRule) {
		if (map == null || map.size() == 0) {
			return null;
		}
		// 合并zip
		int total = 0;
		ByteArrayOutputStream out = null;
		ZipOutputStream zipOut = null;
		Map<String, Integer> fileNameIndexMap = new HashMap<>(map.size());
		try {
			for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
				String key = entry.getKey();
				Map<String, Object> value = entry.getValue();
				if (key.contains("attach")) {
					String attchurl = (String) value.get("attach_url");
					if (StringUtils.isEmpty(attchurl)) {
						continue;
					}
					String attachname = (String) value.get("original_name");
					if (StringUtils.isNotEmpty(attachname)) {
						// 按原始名称计数，重名附件依次编号
						String originalName = attachname;
						// Repeated original names are numbered. For example, a second "a.pdf"
						// becomes "a_2.pdf" and then "a_2" once the extension is removed, because
						// the downloaded type supplies the extension.
						Integer index = fileNameIndexMap.get(originalName);
						if (index == null) {
							index = 1;
						} else {
							index++;
							attachname = retryName(attachname, index);
						}
						fileNameIndexMap.put(originalName, index);
						attachname = FilenameUtils.removeExtension(attachname);
					} else {
						attachname = serialNo;
					}

					if (zipOut == null) {
						out = new ByteArrayOutputStream();
						zipOut = new ZipOutputStream(out);
					}
					Pair<String, byte[]> fileContent = FileUtils.getFileContent(attchurl);
					if (fileContent != null) {
						LOGGER.info("文件类型{},{}", fileContent.getLeft(), attchurl);
						total += fileContent.getRight().length;
						try {
							doZip(fileContent.getRight(), zipOut, "", attachname + "." + fileContent.getLeft());
						} catch (IOException e) {
							LOGGER.info("downloadFilesToZip-IOException:{},{}", attchurl, e);
						}
						if (total > zipSize) {
							throw new MsgException(String.format(ResManager.loadKDString("流水号%1$s发票文件及附件大小超过50m。", "DownloadInvoiceAttachOperateService_1", "imc-rim-formplugin"), serialNo));
						}

					} else {
						LOGGER.info("downloadFilesToZip-" + attchurl + "下载内容为空");
					}
				} else {
					Map<String, Object> invoice = map.get(key);
					String pdfurl = CommonUtils.getJsonValue(invoice, String.class, true, "pdf_url","tax_pdf_url");
					String orfurl = CommonUtils.getJsonValue(invoice, String.class, true, "ofd_url","tax_ofd_url");
					String imageurl = CommonUtils.getJsonValue(invoice, String.class, true, "image_url");
					String xmleurl = CommonUtils.getJsonValue(invoice, String.class, true, "xml_url","tax_xml_url");
					if (zipOut == null) {
						out = new ByteArrayOutputStream();
						zipOut = new ZipOutputStream(out);
					}
					// Each of the four formats is fetched separately, and the byte counts add up
					// for the size check below.
					total += getInvoiceUrl(pdfurl, invoiceNameRule, "pdf", zipOut);

					total += getInvoiceUrl(orfurl, invoiceNameRule, "ofd", zipOut);

					total += getInvoiceUrl(imageurl, invoiceNameRule, "jpg", zipOut);

					total += getInvoiceUrl(xmleurl, invoiceNameRule, "xml", zipOut);

					if (total > zipSize) {
						throw new MsgException(String.format(ResManager.loadKDString("流水号%1$s发票文件及附件大小超过50m。", "DownloadInvoiceAttachOperateService_1", "imc-rim-formplugin"), serialNo));
					}
				}

			}
		} finally {
			if (zipOut != null) {
				try {
					zipOut.flush();
					zipOut.close();
				} catch (IOException e) {
				}
			}
		}
		if (out != null) {
			return new ByteArrayInputStream(out.toByteArray());
		}
		return null;
	}

	/**
	 * Writes one invoice file into zipOut as invoiceNameRule plus the downloaded extension and
	 * returns its byte count. The count is returned even if writing threw, and an empty URL or
	 * missing content returns 0.
	 */
	private int getInvoiceUrl(String pdfurl, String invoiceNameRule, String fileType, ZipOutputStream zipOut) {
		if (StringUtils.isEmpty(pdfurl)) {
			return 0;
		}
		Pair<String, byte[]> fileContent = FileUtils.getFileContent(pdfurl);
		if (fileContent != null) {
			LOGGER.info("文件类型{},{}", fileContent.getLeft(), pdfurl);
			int length = fileContent.getRight().length;
			try {
				doZip(fileContent.getRight(), zipOut, "", invoiceNameRule + "." + fileContent.getLeft());
			} catch (IOException e) {
				LOGGER.info("downloadFilesToZip-IOException:{},{}", pdfurl, e);
			}
			return length;
		} else {
			LOGGER.info("downloadFilesToZip-" + pdfurl + "下载内容为空");
		}
		return 0;
	}

	/**
	 * 获取配置的文件名称
	 * 
	 * @param serialNo 小票流水号
	 * @return
	 */
	public String getDownloadInvoiceFiLeNameByConfig(String serialNo) {
		// 获取发票组配置的文件名规则
		String nowinvoicenamerule = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(),
				"nowinvoicenamerule");
		// 获取发票组织配置的分隔符
		String invoicenameseparator = (String) SysParamUtil.getParamValue(RequestContext.get().getOrgId(),
				"invoicenameseparator");
		invoicenameseparator = StringUtils.isEmpty(invoicenameseparator) ? "_" : invoicenameseparator;
		if (nowinvoicenamerule == null) {
			// 缺省查询条件
			nowinvoicenamerule = "invoice_no,invoice_code";
		}
		if("".equals(nowinvoicenamerule)) {
			String fileName = "";
			QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
			DynamicObject obtainFileName = QueryServiceHelper.queryOne("rim_invoice_file", "original_filename", new QFilter[] { serialFilter });
			if(obtainFileName != null && StringUtils.isNotEmpty(obtainFileName.getString("original_filename"))) {
				fileName = FilenameUtils.removeExtension(obtainFileName.getString("original_filename"));
			}
			return fileName;
		}
		QFilter filter = new QFilter("serial_no", "=", serialNo);
		DynamicObject invoice = QueryServiceHelper.queryOne("rim_invoice", nowinvoicenamerule,
				new QFilter[] { filter });
		if (invoice == null) {
			return "";
		}
		// 根据分割拆分,查询条件组装
		String[] items = nowinvoicenamerule.split(",");
		List<String> itemList = new ArrayList<>(Arrays.asList(items));
		boolean isAllEmpty = true;
		//查询出来的字段，如果每一个都为空，则以序列号作为文件名称
		for(String field : itemList) {
			if(!StringUtils.isEmpty(invoice.getString(field))) {
				isAllEmpty = false;
				break;
			}
		}
		StringBuilder fileNameSb = new StringBuilder();
		if(!isAllEmpty) {
			// 发票字段特殊处理
			for (int i = 0; i < itemList.size(); i++) {
				Object val = invoice.get(itemList.get(i));
				// invoice_type is written as the type's display name and without a separator
				// before it, unlike the other fields.
				if ("invoice_type".equals(itemList.get(i)) && ((Long) val) >= 0) {
					fileNameSb.append(InputInvoiceTypeEnum.getInvoiceType((Long) val).getName());
				} else {
					String fieldvalue = "";
					if (val instanceof Date) {
						fieldvalue = DateUtils.format((Date) val);
					} else if (val instanceof BigDecimal) {
						// Amounts keep two decimals; for example 12.5 becomes "12.50".
						DecimalFormat decimalFormat = new DecimalFormat("#.00");
						fieldvalue = decimalFormat.format(val);
					} else if (val != null) {
						fieldvalue = val.toString();
					}
					// Empty values are skipped. For example, no "123" and code "0441" give
					// "123_0441".
					if (StringUtils.isNotEmpty(fieldvalue)) {
						if (fileNameSb.length() > 0) {
							fileNameSb.append(invoicenameseparator);
						}
						fileNameSb.append(fieldvalue);
					}
				}
			}
		}
		if(fileNameSb.length() < 1) {
			fileNameSb.append(serialNo);
		}
		return fileNameSb.toString();
	}

	/**
	 * 获取重试的文件名
	 * 
	 * @param attachname
	 * @param index
	 * @return
	 */
	private String retryName(String attachname, Integer index) {
		int lastIndex = attachname.lastIndexOf(".");
		if (lastIndex > 0) {
			String extension = attachname.substring(lastIndex + 1);
			return attachname.substring(0, lastIndex) + "_" + index + "." + extension;
		} else {
			return "";
		}
	}

	/**
	 * 发票可用文件下载，并生成压缩包或单个文件
	 *
	 * @param serialNo         发票流水号
	 * @param invoiceNameRule  发票名字规则
	 * @param fileObj          发票
	 * @param noZipFlag        是否只下载单个文件
	 */

	public InputStream downloadAllTypeInvoiceInputStream(String serialNo,String invoiceNameRule, DynamicObject fileObj,boolean noZipFlag) {

		if (StringUtils.isEmpty(serialNo)) {
			return null;
		}
		Map<String, Map<String, Object>> map = new HashMap<>();
		if (fileObj != null) {
			Map<String, Object> fileMap = DynamicObjectUtil.dynamicObject2Map(fileObj);
			map.put("invoice", fileMap);
			if (noZipFlag){
				return downloadOneFilesUrl(serialNo, map);
			}else{
				return downloadFilesZipUrl(serialNo, map, invoiceNameRule);
			}
		}
		return null;
	}

	/**
	 * Zips the pdf, ofd, image and xml files of map's "invoice" entry under invoiceNameRule. It
	 * throws MsgException once their combined size passes zipSize.
	 */
	public InputStream downloadFilesZipUrl(String serialNo, Map<String, Map<String, Object>> map, String invoiceNameRule) {
		if (map == null || map.size() == 0) {
			return null;
		}
		// 合并zip
		int total = 0;
		ByteArrayOutputStream out = null;
		ZipOutputStream zipOut = null;
		try {
			Map<String, Object> invoice = map.get("invoice");
			String pdfurl = CommonUtils.getJsonValue(invoice, String.class, true, "pdf_url","tax_pdf_url");
			String orfurl = CommonUtils.getJsonValue(invoice, String.class, true, "ofd_url","tax_ofd_url");
			String imageurl = CommonUtils.getJsonValue(invoice, String.class, true, "image_url");
			String xmleurl = CommonUtils.getJsonValue(invoice, String.class, true, "xml_url","tax_xml_url");
			if (zipOut == null) {
				out = new ByteArrayOutputStream();
				zipOut = new ZipOutputStream(out);
			}
			total += getInvoiceUrl(pdfurl, invoiceNameRule, "pdf", zipOut);

			total += getInvoiceUrl(orfurl, invoiceNameRule, "ofd", zipOut);

			total += getInvoiceUrl(imageurl, invoiceNameRule, "jpg", zipOut);

			total += getInvoiceUrl(xmleurl, invoiceNameRule, "xml", zipOut);

			if (total > zipSize) {
				throw new MsgException(String.format(ResManager.loadKDString("流水号%1$s发票文件大小超过50m。","DownloadInvoiceAttachOperateService_3" , "imc-rim-formplugin"), serialNo));
			}
		} finally {
			if (zipOut != null) {
				try {
					zipOut.flush();
					zipOut.close();
				} catch (IOException e) {
				}
			}
		}
		// No bytes fetched returns null rather than an empty archive.
		if (total == 0) {
			return null;
		}
		if (out != null) {
			return new ByteArrayInputStream(out.toByteArray());
		}
		return null;
	}

	/**
	 * Returns the bytes of the first non-empty URL in the order pdf, ofd, image, xml. Every
	 * exception, including the MsgException thrown here for an oversized file, is caught, logged
	 * with the serial number and turned into null.
	 */
	public InputStream downloadOneFilesUrl(String serialNo, Map<String, Map<String, Object>> map) {
		if (map == null || map.size() == 0) {
			return null;
		}
		int total = 0;
		try {
			Map<String, Object> invoice = map.get("invoice");
			String pdfurl = CommonUtils.getJsonValue(invoice, String.class, true, "pdf_url", "tax_pdf_url");
			String orfurl = CommonUtils.getJsonValue(invoice, String.class, true, "ofd_url", "tax_ofd_url");
			String imageurl = CommonUtils.getJsonValue(invoice, String.class, true, "image_url");
			String xmleurl = CommonUtils.getJsonValue(invoice, String.class, true, "xml_url", "tax_xml_url");
			Optional<String> firstNonEmpty = Arrays
					.asList(pdfurl, orfurl, imageurl, xmleurl)
					.stream()
					.filter(s -> s != null && !s.isEmpty())
					.findFirst();
			if (!firstNonEmpty.isPresent()) {
				return null;
			}

			String trueUrl = firstNonEmpty.get();
			Pair<String, byte[]> fileContent = FileUtils.getFileContent(trueUrl);
			byte[] bytes = fileContent.getRight();
			total = bytes.length;
			if (total > zipSize) {
				throw new MsgException(String.format(
						ResManager.loadKDString("流水号%1$s发票文件大小超过50m。",
								"DownloadInvoiceAttachOperateService_3",
								"imc-rim-formplugin"), serialNo));
			}
			return new ByteArrayInputStream(bytes);
		}catch (Exception e){
			LOGGER.info("发票导出失败：{}", serialNo);
			return null;
		}
	}

}
