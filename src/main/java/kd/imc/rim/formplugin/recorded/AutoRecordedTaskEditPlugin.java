/*
 * Form plugin for editing auto-recording tasks: it fills the task number on create and copy, and
 * filters the taxpayer organization picker by the user's permitted organizations. Each
 * multi-select field is a comma-separated string kept in step with a row of boolean checkbox
 * fields named after it. Picking an organization in the userorg entry fills that row's company
 * name and tax number. On save it rejects a second task of the same operate type for the same
 * organization. When revoke linking applies, it also rejects filters that do not separate this
 * task from an opposite-type task.
 */
package kd.imc.rim.formplugin.recorded;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;

public class AutoRecordedTaskEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * 编号缓存key
     */
    private static final String CACHE_KEY = "AutoRecordedTaskEditNumber";
    /**
     * 核算组织字段
     */
    private static final String DYM_ACCOUNTINGORG = "taxpayer_org";
    /**
     * 多选下拉的字段
     */
    private static final Collection<String> MULDROP;


    static {
        // Ten keys, wrapped unmodifiable below so the set of tracked fields cannot change at
        // runtime.
        List<String> muldrop = Lists.newArrayListWithExpectedSize(8);
        muldrop.add("invoiceresouce");
        muldrop.add("invoicetype");
        muldrop.add("receipttype");
        muldrop.add("authenticate_flag");
        muldrop.add("invovicestatus");
        muldrop.add("check_status");
        muldrop.add("deduction_flag");
        muldrop.add("preiod");
        muldrop.add("invoice_status");
        muldrop.add("risk_level");
        MULDROP = Collections.unmodifiableCollection(muldrop);
    }

    /**
     * 增加核算组织的过滤
     */
    @Override
    public void registerListener(EventObject e) {
        // Registered once so beforeF7Select runs for every row's organization picker in the entry.
        BasedataEdit accountingorg = (BasedataEdit) this.getControl(DYM_ACCOUNTINGORG);
        accountingorg.addBeforeF7SelectListener(this);
    }

    /**
     * 新增的编号填充
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new record gets a date-based number here; a copied record gets one in afterCopyData,
        // so the copy does not keep the source's number.
        initNnmber();
    }

    /**
     * 初始化多选下拉框
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // Runs before binding so checkboxes already show the stored comma-separated selections
        // when the form opens.
        initMulti();
    }

    /**
     * 复制的编号填充
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        initNnmber();
    }

    /**
     * On save only, validates each userorg row in order; the first failed check cancels the save
     * and shows a notice naming that row's tax number.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String filterTypeString = "invoiceresouce,invoicetype,invoice_status,risk_level,businessbill," +
                "receipttype,authenticate_flag,invovicestatus,check_status,deduction_flag,preiod";
        // These keys are compared against opposite-type tasks; they are also used as the select
        // list of the query further down.
        List<String> filterType = Arrays.asList(filterTypeString.split(",")) ;
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        if ("save".equals(operateKey)) {
            DynamicObjectCollection datas = this.getModel().getEntryEntity("userorg");
            Map<String, String> filterInfo = new HashMap<>();

            for (String type : filterType) {
                // The bill field is a multi-value collection, so its ids are joined by commas; an
                // empty collection is stored as ",-1,", which the comparison treats as matching
                // everything.
                if ("businessbill".equals(type)) {
                    DynamicObjectCollection bills = (DynamicObjectCollection) getModel().getValue(type);
                    int size = bills.size();
                    int count = 0;
                    if (size == 0) {
                        filterInfo.put(type, ",-1,");
                    }
                    StringBuilder sb = new StringBuilder();
                    for (DynamicObject bill : bills) {
                        String billType = bill.getString("fbasedataid_id");
                        if (StringUtils.isNotEmpty(billType)) {
                            sb.append(billType);
                            // The comma is decided by position in the whole collection; two bills
                            // with ids a and b give "a,b".
                            if (count < size - 1) {
                                sb.append(",");
                            }
                            count++;
                            filterInfo.put(type, sb.toString());
                        }
                    }
                } else {
                    // Other fields already hold their comma-separated string, stored as is.
                    filterInfo.put(type, (String) getModel().getValue(type));
                }
            }

            if (datas != null && datas.size() > 0) {
                for (DynamicObject data : datas) {
                    String operateType = (String) this.getModel().getValue("operate_type");
                    long orgid = data.getLong("taxpayer_org_id");
                    String number = (String) this.getModel().getValue("number");

                    // Rows with no organization selected read 0 and skip the duplicate check, but
                    // still go through the revoke check.
                    if (orgid != 0) {
                        // 查询已存在的主数据是否存在当前提交入账或填写的核算组织
                        QFilter typeFilter = new QFilter("operate_type", "=", operateType);
                        QFilter filter = new QFilter("userorg.taxpayer_org_id", "=", orgid);
                        // 排除自己
                        QFilter numberFilter = new QFilter("number", "!=", number);
                        // Any other task, excluded by number, with the same operate type for this
                        // organization means the save would break the one-task-per-type rule.
                        DynamicObjectCollection rimAutoRecordedTask = QueryServiceHelper.query("rim_auto_recorded_task",
                                "id,number,operate_type,userorg.taxpayer_org",
                                new QFilter[]{typeFilter, filter, numberFilter});
                        if (rimAutoRecordedTask != null && rimAutoRecordedTask.size() > 0) {
                            args.setCancel(true);
                            String format = ResManager.loadKDString("%1$s: 每个核算组织最多只能存在1个“提交入账”方案和1个“撤销入账”方案。",
                                    "AutoRecordedTaskEditPlugin_0", "imc-rim-formplugin");
                            this.getView().showTipNotification(String.format(format, data.getString("taxpayer_tax_no")));
                            return;
                        }
                    }

                    // Mutual-exclusion is checked only when revoke linking is on, as decided by
                    // canSubmitRevoke.
                    if (canSubmitRevoke(operateType)) {
                        // Operate types are "1" and "2"; this picks the opposite one, so "1" looks
                        // up "2" tasks and any other value looks up "1" tasks.
                        String otherKey = "1";
                        if ("1".equals(operateType)) {
                            otherKey = "2";
                        }

                        QFilter typeFilter = new QFilter("operate_type", "=", otherKey);
                        QFilter filter = new QFilter("userorg.taxpayer_org_id", "=", orgid);
                        QFilter numberFilter = new QFilter("number", "!=", number);
                        DynamicObjectCollection rimAutoRecordedTask = QueryServiceHelper.query("rim_auto_recorded_task",
                                "id," + filterTypeString,
                                new QFilter[]{typeFilter, filter, numberFilter});
                        if (rimAutoRecordedTask != null && rimAutoRecordedTask.size() > 0) {
                            for (DynamicObject taskData : rimAutoRecordedTask) {
                                Map<String, String> otherFilterInfo = new HashMap<>();
                                String pkid = taskData.getString("id");
                                // The query only gives the id; the full record is loaded so the
                                // bill collection can be read like the form's own.
                                DynamicObject totaldata = BusinessDataServiceHelper.loadSingle(pkid, "rim_auto_recorded_task");
                                for (String type : filterType) {
                                    if ("businessbill".equals(type)) {
                                        DynamicObjectCollection bills = totaldata.getDynamicObjectCollection(type);
                                        int size = bills.size();
                                        int count = 0;
                                        if (size == 0) {
                                            otherFilterInfo.put(type, ",-1,");
                                        }
                                        StringBuilder sb = new StringBuilder();
                                        for (DynamicObject bill : bills) {
                                            String billType = bill.getString("fbasedataid_id");
                                            if (StringUtils.isNotEmpty(billType)) {
                                                sb.append(billType);
                                                if (count < size - 1) {
                                                    sb.append(",");
                                                }
                                                count++;
                                                otherFilterInfo.put(type, sb.toString());
                                            }
                                        }
                                    } else {
                                        otherFilterInfo.put(type, totaldata.getString(type));
                                    }
                                }
                                // A false result means every field overlaps by containment or is
                                // unlimited, so the two tasks could keep re-selecting the same
                                // invoices.
                                if (!canSubmitByFileter(filterInfo, otherFilterInfo)) {
                                    args.setCancel(true);
                                    String format = ResManager.loadKDString("核算组织%1$s " +
                                                    "“提交入账” 和 “撤销入账”的方案发票过滤条件未互斥，可能引发死循环，造成税局通道堵塞。",
                                            "AutoRecordedTaskEditPlugin_1", "imc-rim-formplugin");
                                    this.getView().showTipNotification(String.format(format, data.getString("taxpayer_tax_no")));
                                    // Stops comparing the remaining opposite-type tasks for this
                                    // row once the save has been cancelled.
                                    break;
                                }
                            }

                        }
                    }
                }
            }
        }

    }

    /**
     * 当前方案提交入账和其他方案撤销入账，过滤条件互斥返回true;
     */
    private boolean canSubmitByFileter(Map<String, String> filterInfo, Map<String, String> otherFilterInfo) {
        // Returns true as soon as one field's value sets are neither unlimited nor nested; false
        // when every field overlaps. Example: "1,2" against "3" returns true, while "1,2" against
        // "1" counts as an overlap and moves on.
        int count = 0;
        for (Map.Entry<String, String> entry : filterInfo.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            String otherValue = otherFilterInfo.get(key);

            // The empty-bills marker means no limit, so that field cannot separate the two tasks.
            if (",-1,".equals(value) || ",-1,".equals(otherValue)) {
                count++;
                continue;
            }

            // Splitting and trimming ignores blanks, so ",1,2," and "1,2" give the same set.
            Set<String> valueSet = Arrays.stream(value.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toSet());

            Set<String> otherValueSet = Arrays.stream(otherValue.split(","))
                    .map(String::trim)
                    .filter(s -> !s.isEmpty())
                    .collect(Collectors.toSet());

            // "-1" stored in a multi-select field means unlimited, so that field matches everything.
            if (valueSet.contains("-1") || otherValueSet.contains("-1")
                    || valueSet.containsAll(otherValueSet) || otherValueSet.containsAll(valueSet)) {
                count++;
                continue;
            }
            return true;
        }
        return false;
    }


    /**
     * For a submit task ("1") the answer is this form's own submit_revoke flag. For other types it
     * takes the flag of the first submit task found for any row's organization, going row by row,
     * and returns false when none is found.
     */
    private boolean canSubmitRevoke(String operateKey) {
        if ("1".equals(operateKey)) {
            return (boolean) this.getModel().getValue("submit_revoke");
        } else {
            DynamicObjectCollection datas = this.getModel().getEntryEntity("userorg");
            if (datas != null && datas.size() > 0) {
                for (DynamicObject data : datas) {
                    long orgid = data.getLong("taxpayer_org_id");
                    QFilter typeFilter = new QFilter("operate_type", "=", "1");
                    QFilter filter = new QFilter("userorg.taxpayer_org_id", "=", orgid);
                    DynamicObjectCollection rimAutoRecordedTask = QueryServiceHelper.query("rim_auto_recorded_task",
                            "id,operate_type,userorg.taxpayer_org,submit_revoke",
                            new QFilter[]{typeFilter, filter});
                    if (rimAutoRecordedTask != null && rimAutoRecordedTask.size() > 0) {
                        DynamicObject task = rimAutoRecordedTask.get(0);
                        // Only the first matching submit task is read; per organization there is
                        // at most one after the duplicate check.
                        return (boolean) task.get("submit_revoke");
                    }
                }
                return false;
            }
        }
        return false;
    }


    /**
     * 多选下拉框及核算组织变更的处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 监听多选下拉框
        String key = e.getProperty().getName();

        // Option checkbox changes and writes to the aggregate field itself both match here,
        // because stripping trailing digits leaves the base key unchanged. In the second case
        // value is empty, and refreshMultiOfDropDown returns early.
        if (isMulDropDown(key) != null) {
            String mulDropKey = isMulDropDown(key);
            // Removes the base key to get the option code, e.g. "invoicetype5" gives "5" and
            // "invoicetype000" gives "000".
            String value = key.replace(mulDropKey, "");

            refreshMultiOfDropDown(key, mulDropKey, value);
        } else if (StringUtils.equals("taxpayer_org", key)) {
            // 监听核算组织
            ChangeData[] changeSet = e.getChangeSet();
            // Only the first change is used; its row index addresses the entry row whose name and
            // tax number are refilled.
            ChangeData changeDatum = changeSet[0];
            int rowIndex = changeDatum.getRowIndex();
            DynamicObject org = (DynamicObject) changeDatum.getNewValue();
            // Clearing the organization gives a null new value, and the row's name and tax number
            // are then left untouched.
            if(null!=org){
                this.setOrgTaxNo(org, rowIndex);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // 组织过滤
        String key = event.getProperty().getName();
        // Only the taxpayer organization picker is filtered; other pickers get no extra filter.
        if (StringUtils.equals(key, "taxpayer_org")) {
            long orgId = RequestContext.get().getOrgId();
            if (getModel().getValue("createorg") != null) {
                orgId = (long) ((DynamicObject) getModel().getValue("createorg")).getPkValue();
            }

            long userId = Long.parseLong(RequestContext.get().getUserId());
            // 判断当前用户是否为超级管理员
            QFilter filter;
            // Super and admin users get an always-true filter and see every organization; others
            // see only organizations from their permission result.
            if (PermissionServiceHelper.isSuperUser(userId) || PermissionServiceHelper.isAdminUser(userId)) {
                filter = new QFilter("1", "=", 1);
            } else {
                // 核算组织权限过滤
                HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
                filter = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            }

            event.getCustomQFilters().add(filter);
        }
    }

    /**
     * 根据当前日期自动生成编号
     */
    private void initNnmber() {
        // The prefix is "FPY" plus today's date as yyyyMMdd; the cache key and entity id are
        // passed along to UUID.getNumber.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String numberPre = "FPY" + sdf.format(new Date());
        String number = UUID.getNumber(numberPre, CACHE_KEY, this.getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    // --------------------------------------多选下拉框逻辑start----------------------------------------

    /**
     * 多选下拉框的逻辑处理
     *
     * @param optionKey 记录选中的键
     * @param key       存储所有选中项的键
     * @param value     操作字段的值
     */
    private void refreshMultiOfDropDown(String optionKey, String key, String value) {
        // 选项值为空时不处理
        if (StringUtils.isBlank(value)) {
            // Also absorbs changes to the aggregate field, whose option code is empty.
            return;
        }

        // 存储键下都包含哪些选项，使用Set，方便增删查
        String selectedDropDown = (String) getModel().getValue(key);
        if (selectedDropDown == null) {
            selectedDropDown = "";
        }
        // A null field becomes "", which splits to a single empty entry, removed just below.
        Set<String> selectedSet = Sets.newHashSet(selectedDropDown.split(","));

        // 是否为选中选项
        boolean isSelected = (boolean) this.getModel().getValue(optionKey);

        //  移除空字符串以及"-1"， "-1"用来记录"不限"的key
        selectedSet.remove("-1");
        selectedSet.remove("");

        // 如果本次操作是选中不限，则其他全删
        boolean isUnlimited = StringUtils.equals(value, "000");
        // Example: stored "1,3" and the user ticks invoicetype000; the field becomes "-1" and
        // checkboxes invoicetype1 and invoicetype3 are cleared.
        if (isSelected && isUnlimited) {
            // 设置已经选中的key
            this.getModel().setValue(key, "-1");

            // The checkbox writes run between beginInit and endInit so that they do not come back
            // through propertyChanged; the affected controls are then redrawn by hand.
            this.getModel().beginInit();
            // 将其他控件设置为false
            for (String select : selectedSet) {
                this.getModel().setValue(key + select, false);
            }
            // Re-ticks the checkboxes stored in the field, here just the 000 checkbox for "-1".
            initMulti(key);
            this.getModel().endInit();

            // 刷新不限之外的其他选中项
            for (String select : selectedSet) {
                this.getView().updateView(key + select);
            }
            return;
        }

        // Example: stored "1,3" and the user ticks invoicetype5; the set becomes {1,3,5}.
        // Unticking all three leaves it empty, so it falls back to "-1".
        if (isSelected) {
            // 选中的情况，添加
            selectedSet.add(value);
        } else {
            // 非选中的情况，删除
            selectedSet.remove(value);
        }
        // 移除000,000为"不限"的value
        selectedSet.remove("000");
        // Keeps the unlimited checkbox consistent: cleared when any real option is chosen, ticked
        // when none remain.
        this.getModel().beginInit();
        if (selectedSet.size() > 0) {
            // 如果有选中，将不限设置为false
            this.getModel().setValue(key + "000", false);
        } else {
            // 如果没有选中，默认不限为true
            selectedSet.add("-1");
            this.getModel().setValue(key + "000", true);
        }
        this.getModel().endInit();
        this.getView().updateView(key + "000");

        // 存储此时所有的key
        String newValue = selectedSet.stream().filter(v -> StringUtils.isNotBlank(v)).collect(Collectors.joining(","));
        // Written outside init, so it fires propertyChanged for the base key, which the
        // empty-option check ignores. Joined order follows the hash set, not the order of
        // selection.
        this.getModel().setValue(key, newValue);
    }

    /**
     * 初始化多选下拉框
     */
    private void initMulti() {
        for (String key : MULDROP) {
            // Skips keys that are not properties of this entity type, so the shared key list works
            // on forms lacking some fields.
            if (this.getModel().getDataEntity(true).getDynamicObjectType().getProperty(key) != null) {
                initMulti(key);
            }
        }
    }

    /**
     * 初始化多选下拉框
     *
     * @param key 多选下拉框字段标识
     */
    private void initMulti(String key) {
        // Only ticks checkboxes and never clears any, so it relies on unticked checkboxes by
        // default or on the caller clearing them first.
        String value = (String) this.getModel().getValue(key);
        if (value != null) {
            String[] selectedArr = value.split(",");
            for (String selected : selectedArr) {
                // The stored "-1" is shown through the "000" checkbox; e.g. "1,-1" ticks key1 and
                // key000.
                if (StringUtils.equals(selected, "-1")) {
                    selected = "000";
                }
                if (StringUtils.isNotBlank(selected)) {
                    this.getModel().setValue(key + selected, true);
                }
            }
        }
    }

    /**
     * 当前选择是否为多选下拉框中的选项
     *
     * @param key 标识
     * @return 若为多选下拉框中的选项, 则返回多选下拉框的key, 否则返回null
     */
    private String isMulDropDown(String key) {
        // Strips trailing digits only, so "invoicetype12" maps to "invoicetype", while keys with
        // digits in the middle are left as they are.
        String regex = "[0-9]+$";
        key = key.replaceAll(regex, "");
        if (MULDROP.contains(key)) {
            return key;
        } else {
            return null;
        }
    }
    // --------------------------------------多选下拉框逻辑end----------------------------------------

    // -----------------------------------核算组织回显税号逻辑start----------------------------------------

    /**
     * 查询核算组织对应的公司, 并回显公司的统一社会信用代码
     *
     * @param org 核算组织
     */
    private void setOrgTaxNo(DynamicObject org, int rowIndex) {
        long orgId = org.getLong("id");
        // When no tax number is found, both row fields are blanked rather than left showing the
        // previous organization's values.
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);

        if (companyNameAndTaxNo == null || StringUtils.isEmpty(companyNameAndTaxNo.get("taxNo"))) {
            getModel().setValue("taxpayer_name", null, rowIndex);
            getModel().setValue("taxpayer_tax_no", null, rowIndex);
        } else {
            getModel().setValue("taxpayer_name", companyNameAndTaxNo.get("name"), rowIndex);
            getModel().setValue("taxpayer_tax_no", companyNameAndTaxNo.get("taxNo"), rowIndex);
        }

    }

    // ----------------------------------核算组织回显税号逻辑end-------------------------------------------

}
