/*
 * Builds the operation toolbar for invoice list pages and holds the shared permission checks and
 * pre-selection validation used by invoice operations. addToolItems picks a default list of
 * operation keys by query type, reorders or hides them from saved rim_query_config rows, turns
 * them into bar items and dropdowns, and adds one control per group to the toolbar. Permission
 * checks map an operation key to one or more permission item ids through getPermItem and ask
 * PermissionServiceHelper about the current user, either for the request org, for any of several
 * orgs, or for every org. The instance fields and the empty operate and callback methods are state
 * and hooks that do nothing in this class. verifySelectParam appends one localized line per failed
 * rule to a caller's StringBuilder.
 */
package kd.imc.rim.formplugin.query.operate;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.upload.UploadOption;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.helper.ILogHelper;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.ViewUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票操作服务基类
 */
public class InvoiceOperateService {
    // 打印日志
    private static Log logger = LogFactory.getLog(InvoiceOperateService.class);

    /**
     * Each operation key serves as the toolbar item key and as the lookup value in getItemName and
     * getPermItem, so changing a value changes the button key, its label and its permission
     * mapping together.
     */
    public static final String OPERATE_TYPE_EXPENSE = "add_expense";// 维护报销状态
    public static final String OPERATE_TYPE_VOUCH = "add_vouch";// 维护入账信息
    public static final String OPERATE_TYPE_EXPORT = "export";// 导出发票
    public static final String OPERATE_TYPE_EXPORT_TEMPLATE = "export_template";// 按模板引出发票
    public static final String OPERATE_TYPE_EXPORT_HEAD = "export_head";// 不含明细导出
    public static final String OPERATE_TYPE_SELECT = "deduction_select";// 发票勾选
    public static final String OPERATE_TYPE_UNSELECT = "deduction_unselect";// 撤销勾选
    public static final String OPERATE_TYPE_TAX_SELECT = "deduction_tax";// 旅客运输税额抵扣
    public static final String OPERATE_TYPE_TAX_UNSELECT = "undeduction_tax";// 撤销旅客运输税额抵扣
    public static final String OPERATE_TYPE_INVOICE_SIGN = "invoice_sign";// 发票签收
    public static final String OPERATE_TYPE_GENERATE_VOUCHER = "generatevoucher";// 生成凭证
    public static final String OPERATE_TYPE_DELETE = "delete_invoice";// 删除发票
    public static final String OPERATE_TYPE_CHANGE_ROG = "change_org";// 核算组织
    public static final String OPERATE_TYPE_CHANGE_TAXROG = "change_taxorg";// 税务组织
    public static final String OPERATE_TYPE_DOWNLOAD = "download_invoice";// 下载发票文件
    public static final String OPERATE_TYPE_DOWNLOAD_XML = "download_xml";// 下载税局数电票源文件
    public static final String OPERATE_TYPE_DOWNLOAD_INV_ATTACH = "download_inv_attach";// 下载发票原始文件和附件
    public static final String OPERATE_IMPORT_ITEM = "item_import";// 引入
    public static final String OPERATE_DOWNLOAD_TEMPLATE = "download_template";// 引入模板下载
    public static final String OPERATE_IMPORT_INVOICE = "import_invoice";// 引入发票
    public static final String OPERATE_IMPORT_RESULT = "import_result";// 查看引入结果
    public static final String OPERATE_TYPE_INVOICE_UNSIGN = "invoice_unsign";// 发票反签收
    public static final String OPERATE_TYPE_INVOICE_DETAIL = "invoice_detail";// 查看发票明细
    public static final String OPERATE_TYPE_INVOICE_TAG = "invoice_tag";// 维护标注
    public static final String OPERATE_TYPE_DOWN_TAX_FILE = "down_tax_file";// 下载税局源文件
    public static final String OPERATE_TYPE_AGRIC_HANDLE = "agric_handle";// 农产品发票处理
    public static final String OPERATE_TYPE_MODIFY_DEDUCTION_FLAG = "modify_deduction_flag";// 修改是否可抵扣
    public static final String OPERATE_TYPE_EXPORT_CONFIG = "export_config";// 导出配置
    public static final String OPERATE_TYPE_DEDUCT_LOGIN = "deduct_login";// 扫码登录
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_SELECT = "deduct_login_select";// 登录扫码采集发票
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_BATCH_DEDUCT = "deduct_login_batch_deduct";//登录扫码批量抵扣
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_DOWN_INVOICE = "deduct_login_down_invoice";// 登录扫码下载发票
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_READY_SELECT = "deduct_login_ready_select";// 登录扫码发票预勾选
    public static final String OPERATE_TYPE_DEDUCT_LOGIN_GET_ASYNC_RESULT = "deduct_login_get_async_result";
    public static final String OPERATE_TYPE_DOWN_REAPPLY_LOGIN = "down_reapply_login";// 扫码登录下载重点申报结果
    public static final String OPERATE_TYPE_SELECT_REAPPLY_LOGIN = "select_reapply_login";// 扫码登录重点申报管理

    public static final String OPERATE_TYPE_EXCEL_SELECT = "excel_select";// 引入清单勾选
    public static final String OPERATE_TYPE_EXCEL_SELECT_DOWN = "excel_select_upload";// 下载引入清单勾选模板

    public static final String OPERATE_TYPE_EXCEL_SELECT_RESULT = "excel_select_result";// 查看引入结果

    public static final String OPERATE_TYPE_READY_SELECT = "deduction_ready_select";// 税局预勾选
    public static final String OPERATE_TYPE_READY_SELECT_CANCEL = "deduction_ready_select_cancel";// 撤销税局预勾选

    public static final String OPERATE_TYPE_COLLECT_INVOICE = "collect_invoice";// 采集发票
    public static final String OPERATE_TYPE_RELAY_INVOICE = "relay_invoice";// 发票指派
    public static final String OPERATE_TYPE_DEL_PERSON_INVOICE = "delete_person_invoice";// 删除个人票夹发票
    public static final String OPERATE_TYPE_UPDATE_VOUCH = "update_vouch";// 更新凭证信息
    public static final String OPERATE_TYPE_CLASS_INVOICE = "class_invoice";// 维护标签
    public static final String OPERATE_TYPE_INVOICE_CHECK = "invoice_check";// 发票查验
    public static final String OPERATE_TYPE_RECORDED_COMMIT = "recorded_commit";// 提交入账
    public static final String OPERATE_TYPE_RECORDED_UPDATE = "recorded_update";// 更新入账信息
    public static final String OPERATE_TYPE_RECORDED_REVOKE = "recorded_revoke";// 入账撤销
    public static final String RECORDED_ETAX_CALLBACK = "recorded_etax_callback";
    public static final String OPERATE_TYPE_RECORDED_PURPOSE = "maintain_recorded_purpose";// 维护入账用途
    public static final String OPERATE_TYPE_RECORDED_TIME = "maintain_recorded_time";// 维护入账时间
    public static final String RIM_PROGRESS_WINDOW = "rim_progress_window";

    // 页面插件
    protected AbstractFormPlugin plugin;
    /**
     * Operation key of this instance; the no-argument checkPermission checks this value.
     */
    protected String type;
    protected Long currentOrgId;
    // 回调函数
    protected Consumer<String> showResult;

    // 全票池默认列表
    protected static final List<String> OPERATE_LIST_TICKETPOOL() {
        // Each call builds a new mutable list, which matters because getToolItemsDefault appends
        // to it; a shared static list would keep growing with every toolbar build. List order is
        // the display order when no saved configuration exists.
        List<String> list = new ArrayList<>(16);

        list.add(OPERATE_TYPE_DELETE);
        list.add(OPERATE_TYPE_EXPENSE);
        list.add(OPERATE_TYPE_VOUCH);
        list.add(OPERATE_TYPE_UPDATE_VOUCH);
        list.add(OPERATE_TYPE_EXPORT);
        list.add(OPERATE_TYPE_CHANGE_ROG);
        list.add(OPERATE_TYPE_CHANGE_TAXROG);
        list.add(OPERATE_TYPE_DOWNLOAD);
        list.add(OPERATE_TYPE_DOWNLOAD_XML);
        list.add(OPERATE_TYPE_DOWNLOAD_INV_ATTACH);
        list.add(OPERATE_TYPE_DOWN_TAX_FILE);
        list.add(OPERATE_DOWNLOAD_TEMPLATE);
        list.add(OPERATE_TYPE_EXPORT_TEMPLATE);
        list.add(OPERATE_IMPORT_RESULT);
        list.add(OPERATE_TYPE_INVOICE_SIGN);
        list.add(OPERATE_TYPE_INVOICE_UNSIGN);
        list.add(OPERATE_TYPE_INVOICE_DETAIL);
        list.add(OPERATE_TYPE_INVOICE_TAG);
        return list;
    }

    // 个人票夹默认列表
    protected static final List<String> OPERATE_LIST_PERSON_TICKET() {
        // Personal ticket folder operations; each call returns a fresh list for the same reason as
        // the ticket pool list.
        List<String> list = new ArrayList<>(8);
        list.add(OPERATE_TYPE_COLLECT_INVOICE);
        list.add(OPERATE_TYPE_CLASS_INVOICE);
        list.add(OPERATE_TYPE_RELAY_INVOICE);
        list.add(OPERATE_TYPE_INVOICE_DETAIL);
        list.add(OPERATE_TYPE_INVOICE_CHECK);
        list.add(OPERATE_TYPE_DEL_PERSON_INVOICE);
        return list;
    }

    // 清单勾选默认列表
    protected static final List<String> OPERATE_LIST_DEDUCTION() {
        // Used for deduction, undeduction, drawback and both ready-select deduction query types;
        // the first two entries end up merged into one button with a dropdown.
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_READY_SELECT);
        list.add(OPERATE_TYPE_READY_SELECT_CANCEL);
        list.add(OPERATE_TYPE_SELECT);
        list.add(OPERATE_TYPE_UNSELECT);
        list.add(OPERATE_TYPE_EXPORT);
        list.add(OPERATE_TYPE_EXCEL_SELECT);

        return list;
    }

    // 旅客运输发票默认列表
    protected static final List<String> OPERATE_LIST_TAXDEDUCTION() {
        // Passenger transport list; it also starts with ready-select and cancel, which
        // createBarItemAp merges into one button.
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_READY_SELECT);
        list.add(OPERATE_TYPE_READY_SELECT_CANCEL);
        list.add(OPERATE_TYPE_TAX_SELECT);
        list.add(OPERATE_TYPE_TAX_UNSELECT);
        list.add(OPERATE_TYPE_GENERATE_VOUCHER);
        list.add(OPERATE_TYPE_EXPORT);

        return list;
    }

    // 农产品处理默认列表
    protected static final List<String> OPERATE_LIST_ARGIC_HANDLE() {
        // Used for both agricultural handling query types.
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_AGRIC_HANDLE);
        list.add(OPERATE_TYPE_EXPORT);

        return list;
    }

    // 当期勾选默认列表
    protected static final List<String> OPERATE_LIST_CURRENT_PERIOD() {
        // Current period list; generate voucher becomes a button with preview, trace and delete
        // voucher dropdown entries.
        List<String> list = new ArrayList<>(2);
        list.add(OPERATE_TYPE_GENERATE_VOUCHER);
        list.add(OPERATE_TYPE_EXPORT);

        return list;
    }

    // 默认列表
    protected static final List<String> OPERATE_LIST_DEFAULT() {
        // Fallback for any query type not matched in getToolItemsDefault.
        List<String> list = new ArrayList<>(1);
        list.add(OPERATE_TYPE_EXPORT);
        return list;
    }

    /**
     * Does nothing in this class; the same holds for the row variant and the close, confirm and
     * upload callbacks below.
     */
    public void operate() {
    }

    public void operate(ListSelectedRow row) {
    }


    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

    }

    // 上传引入发票后回调
    public void afterUpload(UploadEvent evt) {
    }

    /**
     * 添加工具条item
     */
    public static void addToolItems(String queryType, String invoiceType, Toolbar toolbar, List<Long> orgs) {
        // Start time in milliseconds, logged at the end as the elapsed build time.
        long start = System.currentTimeMillis();

        // getToolItemsDefault assigns a list on every branch, so items is never null here.
        List<String> items = getToolItems(queryType, invoiceType);
        if (items != null) {
            // Saved configuration rows for this query type, already ordered by seq.
            List<Map<String, Object>> itemConfigList = getToolItemsConfig(queryType, invoiceType);
            // After sorting, items hidden by the configuration are removed and the rest are in
            // display order.
            items = sortTollItems(items, itemConfigList);

            // Bar items keyed by their own key; grouped operations appear only under the key of
            // the bar item that carries their dropdown.
            Map<String, BarItemAp> itemApMap = createBarItemAp(queryType, invoiceType, items, orgs);

            List<Map<String, Object>> list = new ArrayList<>(items.size());
            // The set stops a group from being added twice; for example change_org and
            // change_taxorg both give item_org, so the org button is added once, at the position
            // of whichever comes first. Items whose group has no bar item in the map are skipped,
            // such as a second download option that lives only as a dropdown entry under the first
            // one's key, or an item dropped for lack of permission.
            Set<String> set = new HashSet<>();
            for (String item : items) {
                String group = getItemGroup(item);
                if (group != null && set.add(group)) {
                    BarItemAp ap = itemApMap.get(group);
                    if (ap != null) {
                        list.add(ap.createControl());
                    }
                }
            }
            // Controls are added in the order of items, not in the order createBarItemAp built
            // them.
            toolbar.addControls(list);
        }
        // Logs how many milliseconds the toolbar build took.
        logger.info("addToolItems:" + (System.currentTimeMillis() - start));
    }

    //根据不同queryType和invoiceType展示不同按钮
    private static Map<String, BarItemAp> createBarItemAp(String queryType, String invoiceType, List<String> items, List<Long> orgs) {
        // Standalone buttons collect in list; operations that share a button are gathered into the
        // import, ready-select, org, sign and download bar items, which are appended after the
        // loop. The result is keyed by bar item key, so two items with the same key leave only the
        // last one.
        Map<String, BarItemAp> result = new HashMap<>(items.size());
        List<BarItemAp> list = new ArrayList<>(items.size());
        BarItemAp importItemAp = null;
        BarItemAp orgItemAp = null;
        BarItemAp signItemAp = null;
        BarItemAp downItemAp = null;
        BarItemAp readySelectAp = null;
        int singBtnSize = 0;
        int downBtnSize = 0;
        int readySelectSize = 0;
        // When this is true, items the user lacks permission for in every org given are left out;
        // when false, the permission result does not hide anything.
        boolean isEnableNoPermBtn = PermissionUtils.genEnableNoPermBtnHide(RequestContext.get().getOrgId());

        for (String item : items) {
            // Items without a permission mapping, such as refresh and close, always pass
            // checkPermission.
            if (!checkPermission(item, orgs) && isEnableNoPermBtn) {
                continue;
            }
            if (OPERATE_TYPE_EXPORT.equals(item)) {
                // createExportBarItemAp can return null, in which case no export button is added.
                BarItemAp exportItemAp = createExportBarItemAp(queryType, invoiceType, orgs);
                if (exportItemAp != null) {
                    list.add(exportItemAp);
                }
                continue;
            }
            //预勾选
            if (OPERATE_TYPE_READY_SELECT.equals(item) || OPERATE_TYPE_READY_SELECT_CANCEL.equals(item)) {
                // The first of ready-select or cancel becomes the button with operation style 1
                // and no operation key; the second becomes a switch dropdown entry. Example: the
                // deduction list has ready-select then cancel, giving button
                // deduction_ready_select with one dropdown entry deduction_ready_select_cancel.
                if (readySelectAp == null) {
                    readySelectAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
                    readySelectAp.setOperationStyle(1);
                } else {
                    DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                    downItem.setIsSwitch(true);
                    readySelectAp.getDropdownItems().add(downItem);
                }
                continue;
            }
            //excel勾选
            if (OPERATE_TYPE_EXCEL_SELECT.equals(item)) {
                // Excel selection builds its own uploadable button carrying the template download
                // and result dropdown entries.
                BarItemAp excelSelectItemAp = createExcelSelectBarItemAp(queryType, invoiceType);
                list.add(excelSelectItemAp);
                continue;
            }

            // These two keys share importItemAp, created with the first key seen; each is added to
            // its dropdown and also gets a standalone bar item of its own key.
            if (OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(item) || OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(item)) {
                // 引入清单勾选
                if (importItemAp == null) {
                    importItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
                }
                DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                downItem.setIsSwitch(true);
                importItemAp.getDropdownItems().add(downItem);
                list.add(createBarItemAp(item, getOperationKey(item), new LocaleString(getItemName(item))));
            } else if (OPERATE_TYPE_DOWNLOAD.equals(item) || OPERATE_TYPE_DOWNLOAD_XML.equals(item) || OPERATE_TYPE_DOWNLOAD_INV_ATTACH.equals(item)) {
                // The first download option seen becomes the button. Download and XML use their
                // own key as operation key; inv_attach gets an empty one, so createBarItemAp sets
                // no operation key for it.
                if (downBtnSize == 0) {
                    if (OPERATE_TYPE_DOWNLOAD.equals(item) || OPERATE_TYPE_DOWNLOAD_XML.equals(item)) {
                        downItemAp = createBarItemAp(item, item, new LocaleString(getItemName(item)));
                    } else {
                        downItemAp = createBarItemAp(item, "", new LocaleString(getItemName(item)));
                    }
                }
                // From the second download option on, entries go into the button's dropdown; the
                // first option is not repeated there. Example: the ticket pool order download,
                // XML, inv_attach gives button download_invoice with dropdown entries download_xml
                // (operation key download_xml) and download_inv_attach (operation key empty).
                if (++downBtnSize > 1) {
                    String operateKey = item;
                    if(OPERATE_TYPE_DOWNLOAD_INV_ATTACH.equals(item)){
                        operateKey = "";
                    }
                    DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", operateKey, " ");
                    downItem.setIsSwitch(true);
                    downItemAp.getDropdownItems().add(downItem);
                }
            } else if (OPERATE_TYPE_INVOICE_DETAIL.equals(item) && !"0".equals(invoiceType)
                    && !Arrays.asList(InputInvoiceTypeEnum.getDetialType()).contains(InputInvoiceTypeEnum.getInvoiceType(invoiceType))) {
                // 不支持明细的发票类型不显示查看发票明细
                continue;
            } else if (OPERATE_IMPORT_RESULT.equals(item) || OPERATE_DOWNLOAD_TEMPLATE.equals(item) || OPERATE_TYPE_EXPORT_TEMPLATE.equals(item)) {
                // 引入
                if (importItemAp == null) {
                    // 引入采用了上传按钮
                    importItemAp = createBarItemAp(OPERATE_IMPORT_ITEM, OPERATE_IMPORT_INVOICE, new LocaleString(getItemName(OPERATE_IMPORT_INVOICE)));

                    // 加上上传配置
                    UploadOption uploadOption = new UploadOption();
                    // Upload size limit comes from configuration with 104857600 as the fallback;
                    // Integer.parseInt throws NumberFormatException if the stored value is not a
                    // whole number.
                    String maxImportSize = ImcConfigUtil.getValue("rim_config", "excel_import_size", "104857600");
                    uploadOption.setLimitSize(Integer.parseInt(maxImportSize));
                    importItemAp.setUploadConfig(uploadOption);
                    importItemAp.setUploadable(Boolean.TRUE);
                }
                DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                downItem.setIsSwitch(true);
                importItemAp.getDropdownItems().add(downItem);
            } else if (OPERATE_TYPE_CHANGE_ROG.equals(item) || OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
                // 维护组织信息
                if (orgItemAp == null) {
                    orgItemAp = new BarItemAp();
                    orgItemAp.setKey(getItemGroup(item));
                    orgItemAp.setName(new LocaleString(ResManager.loadKDString("维护组织信息", "InvoiceOperateService_0", "imc-rim-formplugin", new Object[0])));
                }
                DropdownItem downItem = new DropdownItem(item, getItemName(item), " ", " ", " ");
                downItem.setIsSwitch(true);
                orgItemAp.getDropdownItems().add(downItem);
            } else if (OPERATE_TYPE_INVOICE_SIGN.equals(item) || OPERATE_TYPE_INVOICE_UNSIGN.equals(item)) {
                // 发票签收
                singBtnSize++;
                if (signItemAp == null) {
                    signItemAp = createBarItemAp(item, null, new LocaleString(getItemName(item)));
                }
                if (singBtnSize > 1) {
                    signItemAp.setOperationKey(OPERATE_TYPE_INVOICE_SIGN);
                    DropdownItem downItem = new DropdownItem(OPERATE_TYPE_INVOICE_UNSIGN, getItemName(OPERATE_TYPE_INVOICE_UNSIGN), " ", " ", " ");
                    downItem.setIsSwitch(true);
                    signItemAp.getDropdownItems().add(downItem);
                }
            } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(item)) {
                // Voucher generation carries its own preview, trace and delete dropdown.
                list.add(createVouchItem());
            } else {
                // Only refresh and close get an operation key from getOperationKey; every other
                // item here gets none.
                list.add(createBarItemAp(item, getOperationKey(item), new LocaleString(getItemName(item))));
            }
        }

        // Grouped buttons are added after the standalone ones, but the toolbar order still follows
        // items in addToolItems.
        if (importItemAp != null) {
            list.add(importItemAp);
        }
        if (readySelectAp != null) {
            list.add(readySelectAp);
        }
        if (orgItemAp != null) {
            list.add(orgItemAp);
        }
        if (signItemAp != null) {
            list.add(signItemAp);
        }
        if (downItemAp != null) {
            list.add(downItemAp);
        }
        // Keys must be unique across the list, or a later bar item replaces an earlier one in the
        // map.
        for (BarItemAp ap : list) {
            result.put(ap.getKey(), ap);
        }
        return result;
    }


    //按配置排序
    private static List<String> sortTollItems(List<String> items, List<Map<String, Object>> configItemList) {
        // Config rows arrive in seq order. Rows marked show are kept in that order, other rows are
        // dropped from the result, and default items not named by any row follow in their default
        // order. Rows whose key is not in items are ignored. Example: items [delete, export,
        // refresh, close] and rows [export shown, delete hidden] give [export, refresh, close]. A
        // key shown twice is added twice, and the group set in addToolItems collapses it.
        if (configItemList != null && !configItemList.isEmpty()) {
            List<String> newitems = new ArrayList<>(items.size());
            List<String> hideItmes = new ArrayList<>(items.size());
            for (Map<String, Object> entry : configItemList) {
                String itemKey = (String) entry.get("itemkey");
                if (!items.contains(itemKey)) {
                    continue;
                }
                if (Boolean.TRUE.equals(entry.get("show"))) {
                    newitems.add(itemKey);
                    continue;
                }
                hideItmes.add(itemKey);
            }
            //allitem不在newItems和hideItems，就放在newItems
            for (String item : items) {
                if (!newitems.contains(item) && !hideItmes.contains(item)) {
                    newitems.add(item);
                }
            }
            return newitems;
        } else {
            // With no configuration rows the default list is returned as is, the same list
            // instance.
            return items;
        }
    }

    //取到显示字段集合
    public static List<String> getToolItems(String queryType, String invoiceType) {
        // Only the ticket pool branch uses invoiceType.
        return getToolItemsDefault(queryType, invoiceType);
    }

    private static List<Map<String, Object>> getToolItemsConfig(String queryType, String invoiceType) {

        // Selects configuration records with configtype 1 and billstatus B for this query type.
        QFilter filter1 = new QFilter("configtype", "=", "1");
        QFilter filter2 = new QFilter("billstatus", "=", "B");
        QFilter filter3 = new QFilter("querytype", "=", queryType);

        // One row per configuration entry, sorted by entry seq so the display order is preserved.
        DynamicObjectCollection collect = QueryServiceHelper.query("rim_query_config", "entryentity.itemkey as itemkey," +
                "entryentity.itemname as itemname,entryentity.show as show,entryentity.seq as seq", new QFilter[]{filter1, filter2, filter3}, "entryentity.seq");
        List<Map<String, Object>> resultMap = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            String itemkey = obj.getString("itemkey");
            // Rows with an empty key are skipped; an empty name falls back to the built-in label,
            // and keys with no built-in label are dropped, so only operations that getItemName
            // knows can be configured.
            if (StringUtils.isNotEmpty(itemkey)) {
                String itemname = obj.getString("itemname");
                if (StringUtils.isEmpty(itemname)) {
                    itemname = getItemName(itemkey);
                }
                if (StringUtils.isEmpty(itemname)) {
                    continue;
                }
                Map<String, Object> map = new HashMap<>(4);
                map.put("itemname", itemname);
                map.put("itemkey", itemkey);
                map.put("seq", obj.getInt("seq"));
                map.put("show", obj.getBoolean("show"));
                resultMap.add(map);
            }
        }
        return resultMap;
    }

    /**
     * Chooses a list by query type; unknown query types get export only. Every branch gets refresh
     * and close appended last.
     */
    private static List<String> getToolItemsDefault(String queryType, String invoiceType) {
        List<String> items = null;
        if ("ticket_pool".equals(queryType)) {
            items = OPERATE_LIST_TICKETPOOL();
            // For the ticket pool, modify_deduction_flag is appended when the resolved type allows
            // transport deduction or deduction, is ordinary paper, or when invoiceType is "all".
            Long type = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
            if (InputInvoiceTypeEnum.canTransportDeduction(type) || InputInvoiceTypeEnum.canDeduction(type)
                    || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(type) || "all".equals(invoiceType)) {
                // 可抵扣类型、普通纸质发票或全部类型时可修改是否可抵扣
                items.add(OPERATE_TYPE_MODIFY_DEDUCTION_FLAG);
            }
        } else if ("person_ticket".equals(queryType)) {
            items = OPERATE_LIST_PERSON_TICKET();
        } else if ("deduction".equals(queryType) || "undeduction".equals(queryType) ||
                "drawback".equals(queryType) || "readyselect_deduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            items = OPERATE_LIST_DEDUCTION();
        } else if ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)) {
            items = OPERATE_LIST_TAXDEDUCTION();
        } else if ("current_period".equals(queryType)) {
            items = OPERATE_LIST_CURRENT_PERIOD();
        } else if ("agric_handle_selfproduced".equals(queryType) || "agric_handle_smallscale_special".equals(queryType)) {
            items = OPERATE_LIST_ARGIC_HANDLE();
        } else if ("recorded".equals(queryType)) {
            items = OPERATE_LIST_TAX_RECORDED();
        } else {
            items = OPERATE_LIST_DEFAULT();
        }

        items.add("refresh");
        items.add("close");

        return items;
    }

    /**
     * 获取入账管理列表可操作的列表集合
     *
     * @return List<String>
     */
    private static List<String> OPERATE_LIST_TAX_RECORDED() {
        // Recorded list; purpose and time have no permission mapping, so they pass every
        // permission check.
        List<String> list = new ArrayList<>(4);
        list.add(OPERATE_TYPE_RECORDED_COMMIT);
        list.add(OPERATE_TYPE_RECORDED_UPDATE);
        list.add(OPERATE_TYPE_RECORDED_REVOKE);
        list.add(OPERATE_TYPE_RECORDED_PURPOSE);
        list.add(OPERATE_TYPE_RECORDED_TIME);
        return list;
    }

    /**
     * A null or empty operation key leaves the bar item without one.
     */
    private static BarItemAp createBarItemAp(String item, String operationKey, LocaleString itemName) {
        BarItemAp barItemAp = new BarItemAp();
        barItemAp.setKey(item);
        barItemAp.setName(itemName);
        if (StringUtils.isNotEmpty(operationKey)) {
            barItemAp.setOperationKey(operationKey);
        }
        return barItemAp;
    }

    private static BarItemAp createExportBarItemAp(String queryType, String invoiceType, List<Long> orgs) {
        boolean isEnableNoPermBtn = PermissionUtils.genEnableNoPermBtnHide(RequestContext.get().getOrgId());
        // Resolves the invoice type to its entity name; only the four entities listed next get a
        // head-only export option.
        String typeEntity = InputInvoiceTypeEnum.getEntity(BigDecimalUtil.transDecimal(invoiceType).longValue());
        Boolean hasItem = Boolean.FALSE;
        if ("rim_inv_ordinary".equals(typeEntity) || "rim_inv_special".equals(typeEntity)
                || "rim_inv_toll".equals(typeEntity) || "rim_inv_electric".equals(typeEntity)) {
            hasItem = Boolean.TRUE;
        }
        boolean checkPerm = checkPermission("4730fc9f000004ae", orgs); //发票主表—按模板导出发票
        if (!checkPerm && isEnableNoPermBtn) {
            //有按字段导出发票权限
            if (checkPermission("29ROM/MNM/2K", orgs)) {
                // In this branch the button itself becomes export_head when hasItem is true, so
                // the only export offered is the head-only one.
                String operkey = OPERATE_TYPE_EXPORT;
                if (hasItem) { //发票明细页签
                    operkey = OPERATE_TYPE_EXPORT_HEAD;
                }
                //导出发票
                BarItemAp exportItemAp = new BarItemAp();
                exportItemAp.setKey(operkey);
                exportItemAp.setOperationKey(operkey);
                exportItemAp.setName(new LocaleString(getItemName(operkey)));
                //导出配置
                DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
                downItem.setIsSwitch(true);
                exportItemAp.getDropdownItems().add(downItem);
                return exportItemAp;
            } else {
                return null;
            }
        } else { //有按模板导出发票权限
            // Button keyed and operated as export. When hasItem is true, export_head is a dropdown
            // entry with its own operation key; export_config is always added, with a blank
            // operation key.
            BarItemAp exportItemAp = new BarItemAp();
            exportItemAp.setKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setOperationKey(OPERATE_TYPE_EXPORT);
            exportItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXPORT)));
            if (hasItem) {
                //不含明细导出
                DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_HEAD, getItemName(OPERATE_TYPE_EXPORT_HEAD), " ", OPERATE_TYPE_EXPORT_HEAD, " ");
                downItem.setIsSwitch(true);
                exportItemAp.getDropdownItems().add(downItem);
            }
            //导出配置
            DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXPORT_CONFIG, getItemName(OPERATE_TYPE_EXPORT_CONFIG), " ", " ", " ");
            downItem.setIsSwitch(true);
            exportItemAp.getDropdownItems().add(downItem);
            return exportItemAp;
        }
    }

    /**
     * Operation style 1 and uploadable; the button has no operation key, and template download and
     * result view are switch dropdown entries.
     */
    private static BarItemAp createExcelSelectBarItemAp(String queryType, String invoiceType) {
        // Excel清单勾选
        BarItemAp excelSelectItemAp = new BarItemAp();
        excelSelectItemAp.setKey(OPERATE_TYPE_EXCEL_SELECT);
        excelSelectItemAp.setOperationStyle(1);
        excelSelectItemAp.setName(new LocaleString(getItemName(OPERATE_TYPE_EXCEL_SELECT)));
        excelSelectItemAp.setUploadable(Boolean.TRUE);
        DropdownItem downItem = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_DOWN, getItemName(OPERATE_TYPE_EXCEL_SELECT_DOWN), " ", " ", " ");
        downItem.setIsSwitch(true);
        excelSelectItemAp.getDropdownItems().add(downItem);
        DropdownItem resultDownItem = new DropdownItem(OPERATE_TYPE_EXCEL_SELECT_RESULT, getItemName(OPERATE_TYPE_EXCEL_SELECT_RESULT), " ", " ", " ");
        resultDownItem.setIsSwitch(true);
        excelSelectItemAp.getDropdownItems().add(resultDownItem);

        return excelSelectItemAp;
    }

    /**
     * Button key and operation key are both generatevoucher; each dropdown entry uses its own key
     * as operation key.
     */
    private static BarItemAp createVouchItem() {

        BarItemAp orgItemAp = new BarItemAp();
        orgItemAp.setKey("generatevoucher");
        orgItemAp.setName(new LocaleString(ResManager.loadKDString("生成凭证", "InvoiceOperateService_3", "imc-rim-formplugin", new Object[0])));
        orgItemAp.setOperationKey("generatevoucher");
        DropdownItem downItem = new DropdownItem("previewvoucher", ResManager.loadKDString("预览凭证", "InvoiceOperateService_4", "imc-rim-formplugin", new Object[0]), " ", "previewvoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        downItem = new DropdownItem("tracevoucher", ResManager.loadKDString("联查凭证", "InvoiceOperateService_5", "imc-rim-formplugin", new Object[0]), " ", "tracevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);
        downItem = new DropdownItem("deletevoucher", ResManager.loadKDString("删除凭证", "InvoiceOperateService_6", "imc-rim-formplugin", new Object[0]), " ", "deletevoucher", " ");
        downItem.setIsSwitch(true);
        orgItemAp.getDropdownItems().add(downItem);

        return orgItemAp;
    }

    /**
     * Returns the localized label for an operation key and "" for any key not listed;
     * getToolItemsConfig relies on that empty string to drop unknown configured keys. Some keys
     * share a resource id and so share a label, such as both deletes. A null item throws
     * NullPointerException, as a String switch does on null.
     */
    public static String getItemName(String item) {
        switch (item) {
            case OPERATE_TYPE_EXPENSE:
                return ResManager.loadKDString("维护报销状态", "InvoiceOperateService_7", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_VOUCH:
                return ResManager.loadKDString("维护入账信息", "InvoiceOperateService_8", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_EXPORT:
                return ResManager.loadKDString("导出发票", "InvoiceOperateService_9", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_EXPORT_HEAD:
                return ResManager.loadKDString("不含明细导出", "InvoiceOperateService_10", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_INVOICE_SIGN:
                return ResManager.loadKDString("发票签收", "InvoiceOperateService_11", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_INVOICE_UNSIGN:
                return ResManager.loadKDString("发票反签收", "InvoiceOperateService_12", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_DELETE:
                return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_CHANGE_ROG:
                return ResManager.loadKDString("核算组织", "InvoiceOperateService_14", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_CHANGE_TAXROG:
                return ResManager.loadKDString("税务组织", "InvoiceOperateService_15", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_GENERATE_VOUCHER:
                return ResManager.loadKDString("生成凭证", "InvoiceOperateService_3", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_SELECT:
                return ResManager.loadKDString("发票勾选", "InvoiceOperateService_16", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_UNSELECT:
                return ResManager.loadKDString("撤销勾选", "InvoiceOperateService_17", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_TAX_SELECT:
                return ResManager.loadKDString("旅客运输税额抵扣", "InvoiceOperateService_18", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_TAX_UNSELECT:
                return ResManager.loadKDString("撤销旅客运输税额抵扣", "InvoiceOperateService_19", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_DOWNLOAD:
                return ResManager.loadKDString("导出发票文件", "InvoiceOperateService_20", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_DOWNLOAD_XML:
                return ResManager.loadKDString("导出税局数电票源文件", "InvoiceOperateService_28", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_DOWNLOAD_INV_ATTACH:
                return ResManager.loadKDString("导出发票及关联附件文件", "InvoiceOperateService_42", "imc-rim-formplugin", new Object[0]);
            case OPERATE_DOWNLOAD_TEMPLATE:
                return ResManager.loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin", new Object[0]);
            case OPERATE_IMPORT_INVOICE:
                return ResManager.loadKDString("引入发票", "InvoiceOperateService_22", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_EXPORT_TEMPLATE:
                return ResManager.loadKDString("按模板引出发票", "InvoiceOperateService_52", "imc-rim-formplugin", new Object[0]);
            case OPERATE_IMPORT_RESULT:
                return ResManager.loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_EXPORT_CONFIG:
                return ResManager.loadKDString("设置导出模板", "InvoiceOperateService_24", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_INVOICE_DETAIL:
                return ResManager.loadKDString("查看发票明细", "InvoiceOperateService_25", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_INVOICE_TAG:
                return ResManager.loadKDString("维护标注", "InvoiceOperateService_26", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_EXCEL_SELECT:
                return ResManager.loadKDString("引入清单勾选", "InvoiceOperateService_27", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_EXCEL_SELECT_DOWN:
                return ResManager.loadKDString("引入模板下载", "InvoiceOperateService_21", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_EXCEL_SELECT_RESULT:
                return ResManager.loadKDString("查看引入结果", "InvoiceOperateService_23", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_COLLECT_INVOICE:
                return ResManager.loadKDString("发票采集", "InvoiceOperateService_30", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_RELAY_INVOICE:
                return ResManager.loadKDString("发票指派", "InvoiceOperateService_31", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_INVOICE_CHECK:
                return ResManager.loadKDString("发票查验", "InvoiceOperateService_33", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_RECORDED_COMMIT:
                return ResManager.loadKDString("提交入账", "InvoiceOperateService_36", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_RECORDED_UPDATE:
                return ResManager.loadKDString("入账更新", "InvoiceOperateService_40", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_RECORDED_REVOKE:
                return ResManager.loadKDString("撤销入账", "InvoiceOperateService_37", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_RECORDED_PURPOSE:
                return ResManager.loadKDString("维护入账用途", "InvoiceOperateService_38", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_RECORDED_TIME:
                return ResManager.loadKDString("维护入账时间", "InvoiceOperateService_39", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_DEL_PERSON_INVOICE:
                return ResManager.loadKDString("删除", "InvoiceOperateService_13", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_UPDATE_VOUCH:
                return ResManager.loadKDString("更新凭证信息", "InvoiceOperateService_41", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_CLASS_INVOICE:
                return ResManager.loadKDString("维护标签", "InvoiceOperateService_32", "imc-rim-formplugin", new Object[0]);
            case "refresh":
                return ResManager.loadKDString("刷新", "InvoiceOperateService_1", "imc-rim-formplugin", new Object[0]);
            case "close":
                return ResManager.loadKDString("退出", "InvoiceOperateService_2", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_DOWN_TAX_FILE:
                return ResManager.loadKDString("下载税局源文件", "InvoiceOperateService_34", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_AGRIC_HANDLE:
                return ResManager.loadKDString("上传确认", "InvoiceOperateService_35", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_MODIFY_DEDUCTION_FLAG:
                return ResManager.loadKDString("修改是否可抵扣", "InvoiceOperateService_43", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_READY_SELECT:
                return ResManager.loadKDString("预勾选", "InvoiceOperateService_44", "imc-rim-formplugin", new Object[0]);
            case OPERATE_TYPE_READY_SELECT_CANCEL:
                return ResManager.loadKDString("撤销预勾选", "InvoiceOperateService_45", "imc-rim-formplugin", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Maps an item to the bar item key that carries it: both org changes to item_org, which
     * createBarItemAp uses for the org button, and template download and import result to
     * item_import, the import button's key. Every other item is its own group.
     */
    private static String getItemGroup(String item) {
        if (OPERATE_TYPE_CHANGE_ROG.equals(item) || OPERATE_TYPE_CHANGE_TAXROG.equals(item)) {
            return "item_org";
        } else if (OPERATE_DOWNLOAD_TEMPLATE.equals(item) || OPERATE_IMPORT_RESULT.equals(item)) {
            return OPERATE_IMPORT_ITEM;
        } else {
            return item;
        }
    }

    /**
     * Only refresh and close get an operation key; every other key gets "".
     */
    private static String getOperationKey(String item) {
        switch (item) {
            case "refresh":
                return "refresh";
            case "close":
                return "close";
            default:
                return "";
        }
    }

    /**
     * 校验当前操作的权限是否存在
     */
    public boolean checkPermission() {

        // Checks the instance type against the request org.
        return checkPermission(type);
    }

    /**
     * 校验当前操作的权限是否存在
     */
    public static boolean checkPermission(String type) {
        // An operation with no mapped permission is allowed. A comma-separated mapping passes if
        // any listed id is granted to the request user in the request org, so export_head passes
        // with either of its two ids; a single id must return a value above zero.
        RequestContext request = RequestContext.get();
        String permItem = getPermItem(type);

        if (permItem != null) {
            if (permItem.indexOf(',') > 0) {
                String[] pers = permItem.split(",");
                for (String per : pers) {
                    int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()),
                            request.getOrgId(), "rim", "rim_invoice", per);
                    if (checkPerm > 0) {
                        return true;
                    }
                }

                return false;
            } else {

                int checkPerm = PermissionServiceHelper.checkPermission(Long.parseLong(request.getUserId()),
                        request.getOrgId(), "rim", "rim_invoice", permItem);
                return checkPerm > 0;
            }
        }
        return true;
    }

    /**
     * 校验当前操作的权限是否存在(全票池)，所有组织都须有权限
     */
    public static Pair<String, Boolean> checkMustAllPermission(String type, List<Long> orgs) {
        // With no orgs, falls back to the request org check with an empty message. Orgs are
        // deduplicated before querying.
        if (CollectionUtils.isEmpty(orgs)) {
            return Pair.of("", checkPermission(type));// 当前组织
        } else {
            if (orgs.size() > 0) {
                orgs = orgs.stream().distinct().collect(Collectors.toList());
            }
        }

        // Here every mapped id must pass in every org; the first failure returns a localized
        // message naming that org and the operation, with true meaning all checks passed. This is
        // stricter than checkPermission(type, orgs), which passes on any single grant.
        String permItem = getPermItem(type);

        if (permItem != null) {
            if (permItem.indexOf(',') > 0) {
                String[] pers = permItem.split(",");
                for (String per : pers) {
                    for (Long orgId : orgs) {
                        int checkPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                                orgId, "rim", "rim_invoice", per);
                        if (checkPerm <= 0) {
                            boolean isRealItemName = true;
                            String realItemName = "";
                            // Unsign failures report the sign label, and import-related keys
                            // report the ticket pool import label, instead of the key's own label.
                            if (OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
                                isRealItemName = false;
                                realItemName = getItemName(OPERATE_TYPE_INVOICE_SIGN);
                            } else if (OPERATE_IMPORT_ITEM.equals(type)
                                    || OPERATE_IMPORT_INVOICE.equals(type)
                                    || OPERATE_DOWNLOAD_TEMPLATE.equals(type)
                                    || OPERATE_IMPORT_RESULT.equals(type)) {
                                isRealItemName = false;
                                realItemName = ResManager.loadKDString("全票池引入", "InvoiceListPlugin_2", "imc-rim-formplugin", new Object[0]);
                            }
                            // getOrgName can return null, which String.format writes as "null".
                            String message = String.format(ResManager.loadKDString("组织【%1$s】无“发票主表”的“%2$s”权限",
                                    "InvoiceOperateService_46", "imc-rim-formplugin", new Object[0]), getOrgName(orgId), isRealItemName ? getItemName(type) : realItemName);
                            return Pair.of(message, false);
                        }
                    }
                }
                return Pair.of("", true);
            } else {
                for (Long orgId : orgs) {
                    // Single-id case: the same per-org loop, returning at the first org without
                    // the grant.
                    int checkPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, "rim", "rim_invoice", permItem);
                    if (checkPerm <= 0) {
                        boolean isRealItemName = true;
                        String realItemName = "";
                        if (OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
                            isRealItemName = false;
                            realItemName = getItemName(OPERATE_TYPE_INVOICE_SIGN);
                        } else if (OPERATE_IMPORT_ITEM.equals(type)
                                || OPERATE_IMPORT_INVOICE.equals(type)
                                || OPERATE_DOWNLOAD_TEMPLATE.equals(type)
                                || OPERATE_IMPORT_RESULT.equals(type)) {
                            isRealItemName = false;
                            realItemName = ResManager.loadKDString("全票池引入", "InvoiceListPlugin_2", "imc-rim-formplugin", new Object[0]);
                        }
                        String message = String.format(ResManager.loadKDString("组织【%1$s】无“发票主表”的“%2$s”权限",
                                "InvoiceOperateService_46", "imc-rim-formplugin", new Object[0]), getOrgName(orgId), isRealItemName ? getItemName(type) : realItemName);
                        return Pair.of(message, false);

                    }
                }
                return Pair.of("", true);
            }
        }
        return Pair.of("", true);

    }

    /**
     * Returns the name of the first bos_org row with this id, or null when none exists.
     */
    public static String getOrgName(Long orgId) {
        QFilter filter = new QFilter("id", "=", orgId);
        DynamicObjectCollection coll = QueryServiceHelper.query("bos_org", "name", new QFilter[]{filter});
        if (coll.isEmpty()) {
            return null;
        }
        return coll.get(0).getString("name");
    }

    /**
     * 校验当前操作的权限是否存在 全票池操作
     */
    public static boolean checkPermission(String type, List<Long> orgs) {

        // Passes when any mapped id is granted in any listed org. Example: orgs [A, B] with a
        // single id granted only in B gives A failing, then B passing, so true. An empty org list
        // falls back to the request org.
        if (CollectionUtils.isEmpty(orgs)) {
            return checkPermission(type);// 当前组织
        }

        String permItem = getPermItem(type);

        if (permItem != null) {
            if (permItem.indexOf(',') > 0) {
                String[] pers = permItem.split(",");
                for (String per : pers) {
                    for (Long orgId : orgs) {
                        int checkPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                                orgId, "rim", "rim_invoice", per);
                        if (checkPerm > 0) {
                            // 只要有一个组织有就放行
                            return true;
                        }
                    }
                }

                return false;
            } else {
                for (Long orgId : orgs) {
                    int checkPerm = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId,
                            "rim", "rim_invoice", permItem);
                    if (checkPerm > 0) {
                        // 只要有一个组织有就放行
                        return true;
                    }
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Maps an operation key to its permission item id; a comma-separated value lists ids that
     * checkPermission accepts as alternatives. Keys not listed, such as refresh, close,
     * export_config, collect_invoice and invoice_check, give null, and every checker here treats
     * null as allowed.
     */
    private static String getPermItem(String type) {
        String permItem = null;

        if (OPERATE_TYPE_EXPENSE.equals(type)) {
            permItem = "1VXP2FHHEP00";
        } else if (OPERATE_TYPE_DELETE.equals(type)) {
            permItem = "4715e1f1000000ac";
        } else if (OPERATE_TYPE_VOUCH.equals(type)) {
            permItem = "1VXP5307OTUT";
        } else if (OPERATE_TYPE_INVOICE_SIGN.equals(type)) {
            permItem = "1VXP9=N6T3O6";
        } else if (OPERATE_TYPE_INVOICE_UNSIGN.equals(type)) {
            permItem = "2633TNGWR5RK";
        } else if (OPERATE_TYPE_EXPORT.equals(type)) {
            permItem = "4730fc9f000004ae";
        } else if (OPERATE_TYPE_EXPORT_HEAD.equals(type)) {
            permItem = "4730fc9f000004ae,29ROM/MNM/2K";
        } else if (OPERATE_TYPE_CHANGE_TAXROG.equals(type) || OPERATE_TYPE_CHANGE_ROG.equals(type)) {
            permItem = "1VXP/DD9OOIH";
        } else if (OPERATE_IMPORT_ITEM.equals(type) || OPERATE_DOWNLOAD_TEMPLATE.equals(type)
                || OPERATE_IMPORT_RESULT.equals(type) || OPERATE_TYPE_EXPORT_TEMPLATE.equals(type)) {
            permItem = "251PPI92VIL5";
        } else if (OPERATE_TYPE_DOWNLOAD.equals(type)) {
            permItem = "23+Y3P5F6LEE";
        } else if (OPERATE_TYPE_DOWNLOAD_XML.equals(type)) {
            permItem = "4XIC9/G1M+EX";
        } else if (OPERATE_TYPE_DOWNLOAD_INV_ATTACH.equals(type)) {
            permItem = "4XIC=U3/INF=";
        } else if (OPERATE_TYPE_SELECT.equals(type)) {
            permItem = "23/JY+G53AJ7";
        } else if (OPERATE_TYPE_GENERATE_VOUCHER.equals(type)) {
            permItem = "/LRTO/JV2TYZ";
        } else if (OPERATE_TYPE_UNSELECT.equals(type)) {
            permItem = "23/K1GA7A6R+";
        } else if (OPERATE_TYPE_TAX_SELECT.equals(type)) {
            permItem = "1JF99PN24IWY";
        } else if (OPERATE_TYPE_RECORDED_COMMIT.equals(type)) {
            permItem = "4=GX4UAPWE=I";
        } else if (OPERATE_TYPE_RECORDED_UPDATE.equals(type)) {
            permItem = "4D4IQNPGQ6XP";
        } else if (OPERATE_TYPE_RECORDED_REVOKE.equals(type)) {
            permItem = "4=GX84IW7SXY";
        } else if (OPERATE_TYPE_TAX_UNSELECT.equals(type)) {
            permItem = "23/K8T1S32++";
        } else if (OPERATE_TYPE_EXCEL_SELECT.equals(type) || OPERATE_TYPE_EXCEL_SELECT_DOWN.equals(type)
                || OPERATE_TYPE_EXCEL_SELECT_RESULT.equals(type)) {
            permItem = "3A9CRV=AEPBN";
        } else if (OPERATE_TYPE_DOWN_TAX_FILE.equals(type)) {
            permItem = "48EKVCB5B1WR";
        } else if (OPERATE_TYPE_AGRIC_HANDLE.equals(type)) {
            permItem = "49YMZ5ZV1DE4";
        } else if (OPERATE_TYPE_UPDATE_VOUCH.equals(type)) {
            permItem = "4T7SBWHC4U2E";
        } else if (OPERATE_TYPE_CLASS_INVOICE.equals(type)) {
            permItem = "4XHZEMD6GM0=";
        } else if (OPERATE_TYPE_RELAY_INVOICE.equals(type)) {
            permItem = "4XHZN0MRD2RI";
        } else if (OPERATE_TYPE_INVOICE_DETAIL.equals(type)) {
            permItem = "4XI+2KABPSE7";
        } else if (OPERATE_TYPE_INVOICE_TAG.equals(type)) {
            permItem = "4XI+65QZEGGD";
        } else if (OPERATE_TYPE_MODIFY_DEDUCTION_FLAG.equals(type)) {
            permItem = "5+TZXBF5CCH4";
        } else if (OPERATE_TYPE_READY_SELECT.equals(type)) {
            permItem = "50Z1/KVT6ROE";
        } else if (OPERATE_TYPE_READY_SELECT_CANCEL.equals(type)) {
            permItem = "23/6B4TR10C8";
        }

        return permItem;
    }

    public void afterLoginDoOperation(String dkType, String taxNo,JSONObject configObj,String failMsg) {
    }


    //得到实际查询条件
    public static List<Long>  getF7InvoiceTypes(String queryType, String invoiceType){
        // A positive invoiceType returns just that type, for example "12" gives [12]. Blank, zero
        // or negative values fall through to the query type lists, and an unknown query type gives
        // an empty list. Long.valueOf throws NumberFormatException for a non-numeric value such as
        // "all".
        List<Long> invoiceTypes = Lists.newArrayList();
        Long invoicetypeLong = StringUtils.isNotBlank(invoiceType)? Long.valueOf(invoiceType+"") : null;
        if(invoicetypeLong != null && invoicetypeLong>0){
            invoiceTypes.add(invoicetypeLong);
            return invoiceTypes;
        }
        if ("recorded".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getTaxRecordedTypes()));
        } else if ("deduction".equals(queryType) || "undeduction".equals(queryType) ||
                "readyselect_deduction".equals(queryType) || "readyselect_undeduction".equals(queryType)) {
            // Deduction query types add three ordinary invoice types on top of the VAT deduction
            // types.
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getVatDeductionTypes()));
            invoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode());
            invoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            invoiceTypes.add(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode());
        } else if ("drawback".equals(queryType) || "drawback_period".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getVatDrawbackTypes()));
        } else if ("taxdeduction".equals(queryType) || "readyselect_taxdeduction".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()));
        }  else if ("current_period".equals(queryType)) {
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getDeductionAllTypes()));
        } else if ("agric_handle_selfproduced".equals(queryType)) {
            // 农产品发票类型集合
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getSelfproducedAgricType()));
        } else if ("agric_handle_smallscale_special".equals(queryType)) {
            // 小规模纳税人发票
            invoiceTypes.addAll(Arrays.asList(InputInvoiceTypeEnum.getSmallScaleSpecialType()));
        }

        return invoiceTypes;
    }

    // 根据税号判断是否同步勾选
    public static boolean isSyncDown(String taxNo) {
        // Delegates entirely to DeductionUtils.isSyncSelect for this tax number.
        return DeductionUtils.isSyncSelect(taxNo);
    }



    public void clientCallBack(ClientCallBackEvent clientCallBackEvent) {
    }

    /**
     * Only ticket pool and personal ticket queries are logged; other query types return without
     * writing anything. A null orgId falls back to the request org.
     */
    public static void saveQueryLog(AbstractFormPlugin plugin, String queryType, Long orgId) {
        String opName;
        if ("ticket_pool".equals(queryType)) {
            opName = ResManager.loadKDString("全票池列表查询", "InvoiceOperateService_55", "imc-rim-formplugin", new Object[0]);
        } else if ("person_ticket".equals(queryType)) {
            opName = ResManager.loadKDString("个人票夹列表查询", "InvoiceOperateService_56", "imc-rim-formplugin", new Object[0]);
        } else {
            return;
        }
        AppLogInfo logInfo = ILogHelper.buildLogInfo(plugin, opName, null, "rim_invoice", orgId != null ? orgId : RequestContext.get().getOrgId());
        ILogHelper.saveLog(logInfo);
    }

    /**
     * Uses the instance plugin field, so plugin must be set before this is called.
     */
    protected void saveOperateLog(String opName, String content, Long orgId) {
        AppLogInfo logInfo = ILogHelper.buildLogInfo(plugin, opName, content, "rim_invoice", orgId != null ? orgId : RequestContext.get().getOrgId());
        ILogHelper.saveLog(logInfo);
    }


    /**
     * Returns nothing and throws nothing for a failed rule; each failed rule appends a message and
     * a line separator, and the caller decides by the builder's content. Rules run independently,
     * so one invoice can add several lines. type selects the select and unselect rules; queryType
     * is compared with "drawback" by equals, so only an equal String enables the drawback rules.
     */
    public void  verifySelectParam(String type, Object queryType, StringBuilder message, DynamicObject object) {
        String authenticateFlag = object.getString("authenticate_flag");//勾选状态
        String isVoucher = object.getString("isvoucher");//是否生成凭证
        //发票代码号码组合
        String invoiceCode = object.getString("invoice_code");
        String invoiceNo = object.getString("invoice_no");
        String buyerTaxNo = object.getString("buyer_tax_no");
        // Code and number combined into one display string, used in every message below.
        String codeGroup = CommonUtils.getInvoiceCodeNoGroup(invoiceCode, invoiceNo);
        Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(object.get("invoice_type"));
        // An empty buyer tax number rejects every invoice type except HGJKS; for HGJKS the org's
        // tax number is looked up instead and only an empty result rejects it.
        if (StringUtils.isEmpty(buyerTaxNo) && !InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            String msg = String.format(ResManager.loadKDString("发票：%1$s税号为空，不能进行勾选操作，请先从税局下载更新。", "InvoiceOperateService_48", "imc-rim-formplugin", new Object[0]), codeGroup);
            message.append(msg);
            message.append(ViewUtil.LINE_SEPARATOR);
        }

        if (StringUtils.isEmpty(buyerTaxNo) && InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            //获取组织Id,税号
            Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(object.get("org"));
            String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
            buyerTaxNo = taxNo;
            if (StringUtils.isEmpty(taxNo)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s税号为空，不能进行勾选操作，请先从税局下载更新。", "InvoiceOperateService_48", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
        }

        //勾选
        if (OPERATE_TYPE_SELECT.equals(type)) {
            //高风险机动车
            String entityId = InputInvoiceTypeEnum.getEntity(invoiceType);
            // Motor and oil checks reload the invoice by serial number from its type's entity; no
            // match adds a not-found line.
            String serialNo = object.getString("serial_no");
            QFilter serialFilter = new QFilter("serial_no", "=", serialNo);
            if (InputInvoiceTypeEnum.hasMotorAbnormalFlag(invoiceType)) {
                DynamicObject invoice = QueryServiceHelper.queryOne(entityId, "id,motor_abnormal_sign", new QFilter[]{serialFilter});
                if (invoice == null) {
                    String msg = String.format(ResManager.loadKDString("发票不存在，请核对或重新采集。", "SelectInvoiceExcelService_66", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else {
                    String motorAbnormalSign = invoice.getString("motor_abnormal_sign");
                    // Sign value "3" rejects; any other value, including empty, passes.
                    if (StringUtils.isNotEmpty(motorAbnormalSign) && "3".equals(motorAbnormalSign)) {
                        String msg = String.format(ResManager.loadKDString("高风险机动车发票不能勾选，请核实或重新下载更新。", "DeductOperateService_82", "imc-rim-formplugin", new Object[0]), codeGroup);
                        message.append(msg);
                        message.append(ViewUtil.LINE_SEPARATOR);
                    }
                }

            }
            //异常凭证
            if (InputInvoiceTypeEnum.hasOilAbnormalSign(invoiceType)) {
                DynamicObject invoice = QueryServiceHelper.queryOne(entityId, "id,oil_abnormal_sign", new QFilter[]{serialFilter});
                if (invoice == null) {
                    String msg = String.format(ResManager.loadKDString("发票不存在，请核对或重新采集。", "SelectInvoiceExcelService_66", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                } else {
                    String oilAbnormalSign = invoice.getString("oil_abnormal_sign");
                    // Any non-empty value other than "9" rejects; an empty value passes.
                    if (StringUtils.isNotEmpty(oilAbnormalSign) && !"9".equals(oilAbnormalSign)) {
                        String msg = String.format(ResManager.loadKDString("请勿勾选异常凭证，若状态有误请下载更新。", "DeductOperateService_83", "imc-rim-formplugin", new Object[0]), codeGroup);
                        message.append(msg);
                        message.append(ViewUtil.LINE_SEPARATOR);
                    }
                }
            }
            //农产品预处理发票
            if (InputInvoiceTypeEnum.canSelfproducedAgric(invoiceType) || InputInvoiceTypeEnum.canVatDrawbackDeduction(invoiceType)) {
                // Only the two listed status values reject; an empty status passes.
                String agricHandleStatus = object.getString("agric_handle_status");
                if (StringUtils.isNotEmpty(agricHandleStatus) && ("0".equals(agricHandleStatus) || "3".equals(agricHandleStatus))) { //未处理或处理失败
                    String msg = String.format(ResManager.loadKDString("预处理农产品发票未处理完成不能勾选，若状态有误请下载更新。", "DeductOperateService_84", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }


            //非未勾选,未预勾选不能勾选
            if (!StringUtils.isEmpty(authenticateFlag) && !"0".equals(authenticateFlag) && !"4".equals(authenticateFlag)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s勾选状态不是未勾选或预勾选，不能勾选，请先从税局下载更新。", "DeductOperateService_52", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
        }

        //撤销勾选
        if (OPERATE_TYPE_UNSELECT.equals(type)) {
            // Unselect requires status exactly "1", so an empty status fails here, unlike
            // selection. Voucher flag "1" adds a second, separate line.
            if (!"1".equals(authenticateFlag)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s勾选状态不是已勾选，不能撤销勾选，请先从税局下载更新。", "DeductOperateService_53", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            if ("1".equals(isVoucher)) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s已生成凭证,请删除凭证后再操作。", "DeductOperateService_68", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
        }


        //退税勾选校验
        if ("drawback".equals(queryType)) {
            // Any non-empty output_type rejects for drawback.
            String outputType = object.getString("output_type");
            if (StringUtils.isNotEmpty(outputType)) {
                // 已进项转出
                String msg = String.format(ResManager.loadKDString("发票：%1$s已进项转出，请选择未转出的发票。", "DeductOperateService_55", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
            String remark = object.getString("remark");
            if (StringUtils.isNotEmpty(remark) && remark.contains("代办退税")) {
                String msg = String.format(ResManager.loadKDString("发票：%1$s代办退税的发票不能退税勾选。", "DeductOperateService_56", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
        }

        //校验开票日期是否为空
        Date invoiceDate = object.getDate("invoice_date");
        // Runs for every operation type and invoice type, including unselect.
        if (invoiceDate == null) {
            String msg = String.format(ResManager.loadKDString("发票：%1$s缺少开票日期无法勾选，请先从税局下载更新。", "InvoiceOperateService_47", "imc-rim-formplugin", new Object[0]), codeGroup);
            message.append(msg);
            message.append(ViewUtil.LINE_SEPARATOR);
        }

        // 已红冲和已作废不能勾选
        String invoiceStatus = object.getString("invoice_status");
        // The literal equals OPERATE_TYPE_SELECT. HGJKS and WITHHOLDING are exempt; others need
        // status "0" or "7", so a null status fails.
        if ("deduction_select".equals(type)) {
            if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                if (!"0".equals(invoiceStatus) && !"7".equals(invoiceStatus)) {
                    String msg = String.format(ResManager.loadKDString("发票%1$s“已红冲”或“作废”，请选择“正常”或“部分红冲”状态的发票。", "DeductOperateService_57", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }
        }

        //开票金额不能小于0
        if ("deduction_select".equals(type)) {
            if (!InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
                // Zero passes and any negative amount fails; for example -0.01 adds a line.
                BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(object.get("total_tax_amount"));
                if (totalTaxAmount.compareTo(BigDecimal.ZERO)<0) {
                    String msg = String.format(ResManager.loadKDString("发票：%1$s开票金额必须大于或等于0。", "InvoiceOperateService_50", "imc-rim-formplugin", new Object[0]), codeGroup);
                    message.append(msg);
                    message.append(ViewUtil.LINE_SEPARATOR);
                }
            }

        }
        //发票异常风险的不能抵扣勾选
        String invoiceRiskLevel = object.getString("invoice_risk_level");
        // Matches either the value "3" or the literal text; any other level passes.
        if ("deduction_select".equals(type)) {
            if ("3".equals(invoiceRiskLevel) || "异常凭证".equals(invoiceRiskLevel)) {
                String msg = String.format(ResManager.loadKDString("发票“%1$s”风险等级异常，请选择发票风险等级为“正常”的发票。", "DeductOperateService_77", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
        }

        //代扣代缴完税凭证校验填开日期
        if (InputInvoiceTypeEnum.WITHHOLDING.getCode().equals(invoiceType)) {
            // Same date field as the general check above, so a withholding voucher with no date
            // gets both lines.
            if (object.getDate("invoice_date") == null) {
                String msg = String.format(ResManager.loadKDString("代扣代缴完税凭证，%1$s“填开日期”为空，不能操作勾选。", "DeductOperateService_69", "imc-rim-formplugin", new Object[0]), codeGroup);
                message.append(msg);
                message.append(ViewUtil.LINE_SEPARATOR);
            }
        }
    }
}
