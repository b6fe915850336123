/*
 * Handles the full-pool invoice import actions of a form plugin: downloading the template, opening
 * the import-result dialog, and processing an uploaded Excel or zip file. Both operate and
 * afterUpload first turn the cached current-org list into org ids and pass them to
 * checkMustAllPermission; on a denial they show the message and write an operation log instead of
 * acting. An Excel upload is streamed straight to ExcelInvoiceUploadHelper. A zip is extracted to
 * a temp directory and its top-level spreadsheet is submitted the same way. Any files/<serial>/
 * subfolders are uploaded later on a pool thread, which first polls the Excel import status and
 * then deletes the temp directory.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.helper.ExcelHelper;
import kd.imc.rim.common.helper.ExcelInvoiceUploadHelper;
import kd.imc.rim.common.invoice.collector.InvoiceExcelImportTask;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.itextpdf.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ImportOperateService extends InvoiceOperateService {
    private static Log logger = LogFactory.getLog(ImportOperateService.class);

    /**
     * Directory and file name of the import template, passed together to
     * ExcelHelper.downloadTemplate for the download_template action.
     */
    private static final String TEMPLATE_DIR = "templates";
    private static final String TEMPLATE_NAME = "全票池引入模板.xlsx";

    /**
     * The type selects which branch operate and afterUpload take; it is also the key used for the
     * permission check and for the operation log item name.
     */
    public ImportOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    /**
     * Runs the base operation, then dispatches on type. This happens only when every org collected
     * below passes checkMustAllPermission.
     */
    public void operate() {
        super.operate();

        // 获取当前的组织，做权限校验拦截，组织权限校验
        String currentOrgStr = plugin.getPageCache().get("current_org_id");
        // An org_empty value of "1" forces the request's own org, even when an org list is cached.
        String orgEmpty = plugin.getPageCache().get("org_empty");
        List<Long> orgs = new ArrayList(1);
        if (StringUtils.isEmpty(currentOrgStr) || "1".equals(orgEmpty)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                // Parses a bracketed list such as ["101","102"]: the outer characters are cut,
                // quotes removed, the rest split on commas, trimmed, blanks dropped and each part
                // parsed, giving [101, 102]. An input of "[]" yields an empty list rather than the
                // fallback org.
                orgs = (List) Arrays.stream(currentOrgStr.substring(1, currentOrgStr.length() - 1).replaceAll("\"", "").split(",")).map(String::trim).filter((s) -> {
                    return !kd.bos.dataentity.utils.StringUtils.isEmpty(s);
                }).map(Long::parseLong).collect(Collectors.toList());
            } catch (Exception e) {
                // orgs is only reassigned when the whole stream succeeds, so after a parse error
                // it is still the empty list and ends up holding just the request org.
                orgs.add(RequestContext.get().getOrgId());
            }
        }

        Pair<String, Boolean> permissionPair = this.checkMustAllPermission(this.type, orgs);
        if (permissionPair.getRight()) {
            // For import_invoice there is nothing to do here, because the uploaded file arrives
            // later through afterUpload.
            if ("download_template".equals(this.type)) {
                ExcelHelper.downloadTemplate(this.plugin, TEMPLATE_DIR, TEMPLATE_NAME);
            } else if ("import_invoice".equals(this.type)) {
                // 上传文件由 afterUpload 处理
            } else if ("import_result".equals(this.type)) {
                // Opens the import-result form as a modal dialog, passing the invoice entity id
                // and the permItem value as custom parameters.
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setShowTitle(true);
                showParameter.setFormId("rim_collect_import_result");
                showParameter.setCustomParam("entityId", "rim_invoice");
                showParameter.setCustomParam("permItem", "251PPI92VIL5");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                // The callback name lets the plugin recognise this dialog's close event when
                // closedCallBack is invoked.
                CloseCallBack closeCallBack = new CloseCallBack(this.plugin, "importResultCallback");
                showParameter.setCloseCallBack(closeCallBack);
                this.plugin.getView().showForm(showParameter);
            }
        } else {
            // A denial with a blank message writes the log silently, without showing a tip.
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }

            this.saveOperateLog(this.getItemName(this.type), permissionPair.getLeft(), null);
        }
    }

    /**
     * Allowed base names for files inside a zip's files/<serial>/ folders; each name is also the
     * field on the rim_invoice_file record that receives the uploaded URL.
     */
    private static final String[] URL_FIELDS = new String[]{"pdf_url", "ofd_url", "image_url", "xml_url", "snapshot_url", "icon_url", "tax_pdf_url", "tax_ofd_url", "tax_xml_url"};

    /**
     * Repeats the same org parsing and permission check as operate, because the upload event
     * arrives separately from the button operation and has to be guarded on its own.
     */
    public void afterUpload(UploadEvent evt) {
        // 获取当前的组织，做权限校验拦截，组织权限校验
        String currentOrgStr = this.plugin.getPageCache().get("current_org_id");
        String orgEmpty = this.plugin.getPageCache().get("org_empty");

        List<Long> orgs = new ArrayList(1);
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(currentOrgStr) || "1".equals(orgEmpty)) {
            orgs.add(RequestContext.get().getOrgId());
        } else {
            try {
                orgs = (List) Arrays.stream(currentOrgStr.substring(1, currentOrgStr.length() - 1).replaceAll("\"", "").split(",")).map(String::trim).filter((s) -> {
                    return !kd.bos.dataentity.utils.StringUtils.isEmpty(s);
                }).map(Long::parseLong).collect(Collectors.toList());
            } catch (Exception e) {
                orgs.add(RequestContext.get().getOrgId());
            }
        }

        Pair<String, Boolean> permissionPair = this.checkMustAllPermission(this.type, orgs);
        if (!permissionPair.getRight()) {
            if (StringUtils.isNotEmpty(permissionPair.getLeft())) {
                this.plugin.getView().showTipNotification(permissionPair.getLeft(), 2000);
            }

            this.saveOperateLog(this.getItemName(this.type), permissionPair.getLeft(), null);
        } else {
            // The base upload handling runs only after permission passes; a denied upload is
            // logged and processed no further.
            super.afterUpload(evt);
            Object[] urls = evt.getUrls();
            // More than one URL is rejected outright. An empty array falls through both branches
            // and does nothing.
            if (urls.length >= 2) {
                this.plugin.getView().showErrorNotification(ResManager.loadKDString("请选择一个Excel文件上传。", "ImportOperateService_11", "imc-rim-formplugin"));
            } else {
                if (urls.length > 0) {
                    String excelUrl = urls[0].toString();
                    if (StringUtils.isEmpty(excelUrl)) {
                        this.plugin.getView().showErrorNotification(ResManager.loadKDString("找不到文件路径", "ImportOperateService_12", "imc-rim-formplugin"));
                        return;
                    }

                    // The file name is the text after the last '/' of the URL, e.g.
                    // ".../abc/import.zip" gives "import.zip"; its extension decides the import
                    // path.
                    int lastSeparator = excelUrl.lastIndexOf(47);
                    String fileName = excelUrl.substring(lastSeparator + 1);
                    // A file that is neither zip nor Excel is rejected. A zip is checked first, so
                    // it always takes the zip path.
                    boolean isZip = FileUtils.checkFileType(fileName, new String[]{"zip"});
                    boolean isExcel = FileUtils.isExcel(fileName);
                    if (!isExcel && !isZip) {
                        this.plugin.getView().showErrorNotification(ResManager.loadKDString("只能导入Excel或zip文件。", "ImportOperateService_13", "imc-rim-formplugin"));
                        return;
                    }

                    String url = urls[0].toString();
                    if (StringUtils.isEmpty(url)) {
                        this.plugin.getView().showErrorNotification(ResManager.loadKDString("找不到文件路径", "ImportOperateService_12", "imc-rim-formplugin"));
                        return;
                    }

                    if (isZip) {
                        this.processZipImport(url, fileName);
                    } else {
                        this.processExcelImport(url, fileName);
                    }
                }

            }
        }
    }

    /**
     * Opens the stored attachment, decodes it and hands it to the resolver tagged with the
     * full_pool source and admin rights. The success notification only reports that the import has
     * started, and the user is sent to the import menu to follow its progress.
     */
    private void processExcelImport(String url, String fileName) {
        Object fileInputStream = null;
        FileService service = FileServiceFactory.getAttachmentFileService();
        fileInputStream = service.getInputStream(url);
        // The raw stream from the file service is wrapped in a decoded stream; closing the wrapper
        // in finally is the only close performed here.
        fileInputStream = UrlServiceUtils.getAttachmentDecodedStream((InputStream) fileInputStream);
        JSONObject paramResult = new JSONObject();
        JSONObject fileParam = new JSONObject();
        fileParam.put("fileName", fileName);
        fileParam.put("fileUrl", url);
        fileParam.put("isAdmin", true);

        try {
            paramResult.put("source", "full_pool");
            // Any exception from resolving the spreadsheet is logged, written to the operation log
            // with its message, and shown to the user as that message.
            ExcelInvoiceUploadHelper.getResolveResult((InputStream) fileInputStream, fileParam, null, paramResult);
            this.saveOperateLog(this.getItemName("import_invoice"), String.format(ResManager.loadKDString("引入发票文件：%s", "ImportOperateService_17", "imc-rim-formplugin"), fileName), null);
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("正在引入发票，请您耐心等候。请前往“引入发票”的下拉列表中查看进度并下载结果。", "ImportOperateService_14", "imc-rim-formplugin"));
        } catch (Exception e) {
            logger.error(e);
            this.saveOperateLog(this.getItemName("import_invoice"), e.getMessage(), null);
            this.plugin.getView().showErrorNotification(e.getMessage());
        } finally {
            if (fileInputStream != null) {
                try {
                    ((InputStream) fileInputStream).close();
                } catch (IOException e1) {
                    logger.error(e1);
                }
            }

        }

    }

    /**
     * Extracts the zip into a fresh temp directory and submits the first top-level spreadsheet
     * found. If a files folder exists, the temp directory is handed to a background task for
     * attachment upload; otherwise it is deleted in finally. All failures end in a generic error
     * notification.
     */
    private void processZipImport(String url, String fileName) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        File tempDir = null;

        try {
            // Each import gets its own uniquely named temp directory, so concurrent imports do not
            // share extracted files.
            tempDir = Files.createTempDirectory("zip_import_").toFile();

            // Both the raw and the decoded zip streams are closed by this try-with-resources
            // block; zis has its own close below.
            try (InputStream rawZipStream = service.getInputStream(url);
                 InputStream zipStream = UrlServiceUtils.getAttachmentDecodedStream(rawZipStream)) {
                ZipInputStream zis = new ZipInputStream(zipStream);
                Throwable zisError = null;

                try {
                    // The temp directory's normalized absolute path is the root that every
                    // extracted entry must stay under.
                    Path tempDirPath = tempDir.toPath().toAbsolutePath().normalize();

                    ZipEntry entry;
                    File parentDir;
                    while ((entry = zis.getNextEntry()) != null) {
                        if (!entry.isDirectory()) {
                            String entryName = entry.getName();
                            // Entry names are resolved against the root and normalized, so a name
                            // like "../x.xlsx" collapses to a path outside the root and fails the
                            // startsWith check below.
                            Path targetPath = tempDirPath.resolve(entryName).normalize();
                            // An entry outside the root is logged and skipped, so nothing is
                            // written beyond the temp directory.
                            if (!targetPath.startsWith(tempDirPath)) {
                                logger.warn("zip导入：检测到路径遍历攻击，跳过entry={}", entryName);
                                zis.closeEntry();
                            } else {
                                File outFile = targetPath.toFile();
                                // Parent folders are created on demand, because directory entries
                                // are skipped and a file entry such as files/123/pdf_url.pdf may
                                // come before any folder for it.
                                parentDir = outFile.getParentFile();
                                if (!parentDir.exists()) {
                                    parentDir.mkdirs();
                                }

                                FileOutputStream fos = new FileOutputStream(outFile);
                                Throwable fosError = null;

                                try {
                                    // Copies the current entry in 8 KB chunks; read returns -1 at
                                    // the end of this entry, not of the whole zip.
                                    byte[] buffer = new byte[8192];

                                    int len;
                                    while ((len = zis.read(buffer)) != -1) {
                                        fos.write(buffer, 0, len);
                                    }
                                } catch (Throwable e) {
                                    fosError = e;
                                    throw e;
                                } finally {
                                    if (fos != null) {
                                        if (fosError != null) {
                                            try {
                                                fos.close();
                                            } catch (Throwable closeError) {
                                                fosError.addSuppressed(closeError);
                                            }
                                        } else {
                                            fos.close();
                                        }
                                    }

                                }

                                zis.closeEntry();
                            }
                        }
                    }
                } catch (Throwable e) {
                    zisError = e;
                    throw e;
                } finally {
                    // Same close-with-suppressed pattern for the zip stream, so a close failure
                    // never hides an extraction error.
                    if (zis != null) {
                        if (zisError != null) {
                            try {
                                zis.close();
                            } catch (Throwable closeError) {
                                zisError.addSuppressed(closeError);
                            }
                        } else {
                            zis.close();
                        }
                    }

                }
            }

            // Only the top level of the extracted tree is searched, so a spreadsheet inside a
            // subfolder is not found and the import stops here.
            File excelFile = this.findExcelFile(tempDir);
            if (excelFile == null) {
                this.plugin.getView().showErrorNotification(ResManager.loadKDString("zip包中未找到Excel文件", "ImportOperateService_16", "imc-rim-formplugin"));
                return;
            }

            // The extracted spreadsheet goes through the same decoding wrapper and resolver
            // parameters as a direct Excel upload.
            try (InputStream excelStream = UrlServiceUtils.getAttachmentDecodedStream(new FileInputStream(excelFile))) {
                JSONObject paramResult = new JSONObject();
                JSONObject fileParam = new JSONObject();
                fileParam.put("fileName", excelFile.getName());
                // fileUrl points at the zip, not at the extracted spreadsheet, while fileName is
                // the spreadsheet's own name.
                fileParam.put("fileUrl", url);
                fileParam.put("isAdmin", true);
                paramResult.put("source", "full_pool");
                ExcelInvoiceUploadHelper.getResolveResult(excelStream, fileParam, null, paramResult);
                this.saveOperateLog(this.getItemName("import_invoice"), String.format(ResManager.loadKDString("引入发票文件：%s", "ImportOperateService_17", "imc-rim-formplugin"), fileName), null);
                logger.info("zip导入：Excel结构化数据导入已提交");
            }

            // Attachments are expected under files/<serialNo>/<field>.<ext>, where the serial
            // number selects the invoice file record and the base name selects the field.
            File filesDir = new File(tempDir, "files");
            if (filesDir.exists() && filesDir.isDirectory()) {
                // A separate final reference is needed because the lambda cannot capture tempDir,
                // which is reassigned below.
                File finalTempDir = tempDir;
                RequestContext ctx = RequestContext.get();
                // 后台等待Excel导入完成后上传附件文件，并清理临时目录
                ThreadPools.executeOnce("Rim_ZipExcelFileImport_upload", () -> {
                    // The pool thread does not inherit the caller's request context, so the
                    // captured context is installed before any data service calls.
                    RequestContext.copyAndSet(ctx);

                    try {
                        // Uploads wait for the Excel import because the file records they update
                        // are looked up by serial number and may not exist before it finishes.
                        this.waitForExcelImportComplete();
                        this.uploadFilesFromDir(filesDir);
                    } catch (Exception e) {
                        logger.error("zip导入：文件上传异常", e);
                    } finally {
                        // The background task owns the temp directory from here on and deletes it
                        // whether the upload succeeds or fails.
                        this.deleteDir(finalTempDir);
                    }

                });
                // Clearing tempDir hands ownership to the background task; without this the
                // finally block would delete the files before they are uploaded.
                tempDir = null;
            }

            // This success message is shown as soon as the work is submitted, whether or not a
            // files folder was found.
            this.plugin.getView().showSuccessNotification(ResManager.loadKDString("正在引入发票，请您耐心等候。请前往“引入发票”的下拉列表中查看进度并下载结果。", "ImportOperateService_14", "imc-rim-formplugin"));
        } catch (Exception e) {
            logger.error("zip导入异常", e);
            this.plugin.getView().showErrorNotification(ResManager.loadKDString("zip导入失败,请联系管理员。", "ImportOperateService_15", "imc-rim-formplugin"));
        } finally {
            // Deletes the temp directory on every path that did not hand it to the background
            // task, including early returns and exceptions.
            if (tempDir != null) {
                this.deleteDir(tempDir);
            }

        }

    }

    /**
     * Polls the Excel import status every 3 seconds for up to 1800 seconds. It returns early when
     * the status is "2", "3" or "4", and the caller uploads whether the wait finishes, times out
     * or is interrupted.
     */
    private void waitForExcelImportComplete() {
        int maxWaitSeconds = 1800;
        int intervalMs = 3000;

        // waited grows by 3000 / 1000 = 3 seconds per pass, so the loop makes at most 600 polls.
        for(int waited = 0; waited < maxWaitSeconds; waited += intervalMs / 1000) {
            try {
                String status = InvoiceExcelImportTask.getExcelImportStatus();
                if ("2".equals(status) || "3".equals(status) || "4".equals(status)) {
                    logger.info("zip导入：Excel导入已完成，状态={}", status);
                    // After a finishing status it still sleeps one more interval before returning,
                    // giving the finished import a short delay before the uploads start.
                    Thread.sleep((long)intervalMs);
                    return;
                }

                Thread.sleep((long)intervalMs);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                logger.warn("zip导入：等待Excel导入完成被中断");
                return;
            }
        }

        logger.warn("zip导入：等待Excel导入完成超时（{}秒），继续执行文件上传", maxWaitSeconds);
    }

    /**
     * Walks each serial-number folder, uploads the recognised files, stores their URLs on the
     * matching rim_invoice_file record and saves that record once. Successes and failures are
     * counted per file and only logged.
     */
    private void uploadFilesFromDir(File filesDir) {
        File[] serialDirs = filesDir.listFiles();
        if (serialDirs != null) {
            int successCount = 0;
            int failCount = 0;

            for (File serialDir : serialDirs) {
                if (serialDir.isDirectory()) {
                    String serialNo = serialDir.getName();
                    File[] files = serialDir.listFiles();
                    // Plain files directly under files and empty serial folders are ignored and
                    // not counted.
                    if (files != null && files.length != 0) {
                        try {
                            DynamicObject fileRecord = BusinessDataServiceHelper.loadSingle("rim_invoice_file",
                                    MetadataUtil.getFields("rim_invoice_file"),
                                    new QFilter[]{new QFilter("serial_no", "=", serialNo)});
                            // With no record for the serial number, every file in the folder
                            // counts as a failure.
                            if (fileRecord == null) {
                                logger.warn("zip导入：未找到发票文件记录，serialNo={}", serialNo);
                                failCount += files.length;
                            } else {
                                boolean updated = false;

                                for (File file : files) {
                                    String fileNameStr = file.getName();
                                    int dotIndex = fileNameStr.lastIndexOf(46);
                                    // The field name is the file name before its last dot, e.g.
                                    // "pdf_url.pdf" gives "pdf_url". A name starting with its only
                                    // dot, such as ".pdf", keeps the whole name and then fails the
                                    // check below.
                                    String urlField = dotIndex > 0 ? fileNameStr.substring(0, dotIndex) : fileNameStr;
                                    if (!Arrays.asList(URL_FIELDS).contains(urlField)) {
                                        ++failCount;
                                        logger.warn("zip导入：不支持的文件字段，serialNo={}, file={}", serialNo, fileNameStr);
                                        continue;
                                    }

                                    try {
                                        byte[] fileBytes = Files.readAllBytes(file.toPath());
                                        // The stored path prefixes the file name with the serial
                                        // number, e.g. serial 123 and pdf_url.pdf give the invoice
                                        // directory plus "123_pdf_url.pdf".
                                        String originalUrl = FileUploadUtils.getInvoiceDir("invoice") + serialNo + "_" + fileNameStr;
                                        String newUrl = FileUploadUtils.uploadBytes(originalUrl, originalUrl, fileBytes);
                                        if (StringUtils.isNotEmpty(newUrl)) {
                                            fileRecord.set(urlField, newUrl);
                                            updated = true;
                                            ++successCount;
                                        } else {
                                            ++failCount;
                                        }
                                    } catch (Exception e) {
                                        ++failCount;
                                        logger.warn("zip导入：上传文件失败，serialNo={}, file={}", new Object[]{serialNo, fileNameStr, e});
                                    }
                                }

                                // The record is saved only if at least one field received a URL,
                                // so a folder whose uploads all failed leaves the record
                                // untouched.
                                if (updated) {
                                    SaveServiceHelper.save(new DynamicObject[]{fileRecord});
                                }
                            }
                        } catch (Exception e) {
                            // A failure in loading or saving the record counts every file of that
                            // folder as failed, including any that were already uploaded.
                            failCount += files.length;
                            logger.error("zip导入：处理发票文件异常，serialNo={}", serialNo, e);
                        }
                    }
                }
            }

            logger.info("zip导入：文件上传完成，成功{}个，失败{}个", successCount, failCount);
        }
    }

    /**
     * Returns the first .xlsx or .xls file in the listing, or null when there is none or the
     * directory cannot be read; the extension test ignores case.
     */
    private File findExcelFile(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return null;
        } else {
            for (File file : files) {
                String name = file.getName().toLowerCase();
                // When several spreadsheets are present, which one is returned depends on the
                // order of listFiles.
                if (name.endsWith(".xlsx") || name.endsWith(".xls")) {
                    return file;
                }
            }

            return null;
        }
    }

    /**
     * Deletes the tree depth-first, because a directory can only be removed once it is empty.
     * Failures of individual deletes are ignored, and an exception only logs a warning.
     */
    private void deleteDir(File dir) {
        if (dir != null && dir.exists()) {
            try {
                File[] files = dir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isDirectory()) {
                            this.deleteDir(f);
                        } else {
                            f.delete();
                        }
                    }
                }

                // Removes the directory itself after its contents; this silently does nothing if a
                // child could not be deleted.
                dir.delete();
            } catch (Exception e) {
                logger.warn("zip导入：清理临时目录失败，path={}", dir.getAbsolutePath(), e);
            }

        }
    }

    /**
     * Passes the close event, including the importResultCallback from the result dialog, on to the
     * base service unchanged.
     */
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
    }
}
