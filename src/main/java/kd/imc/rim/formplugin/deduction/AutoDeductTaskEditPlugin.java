/*
 * Edit-form logic for intelligent carry-forward task records. New and copied records get a fresh
 * number, and picking a taxpayer organization on an entry row fills that row's taxpayer name and
 * tax number. That organization picker is limited to the organizations the user is permitted to
 * use. Changing any amount field recomputes input_taxamount. Saving is blocked when required
 * amounts are missing or when a taxpayer is small-scale or fails DeductionUtils.checkTaxStatus.
 * Multi-select fields are stored as comma-joined strings, with "-1" meaning no limit; each option
 * also has a boolean field named field key plus option value, where "000" stands for no limit.
 * Risk level follows its own rules and defaults to "0,1".
 */
package kd.imc.rim.formplugin.deduction;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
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
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.common.utils.ViewUtil;

/**
 * @ClassName AutoDeductTaskEditPlugin
 * 智能结转任务编辑页面插件
 */
public class AutoDeductTaskEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /** 单据单号 **/
    private static final String CACHE_KEY = "AutoDeductTaskEditNumber";
    /** 结转纳税主体字段 **/
    private static final String DYM_ACCOUNTINGORG = "taxpayer_org";
    /** 纳税人识别号字段 **/
    private static final String TEXT_TAXNO = "taxno";
    /** 纳税主体名称字段 **/
    private static final String TEXT_TAXNAME = "taxname";

	/**
	 * Risk level is also listed in MULDROP, but propertyChanged checks it first so it goes to
	 * handleForRisk instead of the generic multi-select handler.
	 */
	private static final String COLUMN_RISK_LEVEL = "risk_level";

	/** 不限制 **/
	private static final String NO_LIMIT = "-1";


    /**
     * Keys treated as multi-select dropdowns; initMulti skips any key the current entity lacks.
     */
    private static final Collection<String> MULDROP;
    private static final Collection<String> AMOUNT;
    /**
     * Maps each required amount key to its display label; the labels are joined into the save
     * error.
     */
    private static final Map<String, String> MUST_INPUT_AMOUNT;

    static {
        // The expected size is only a capacity hint; the list grows to hold all thirteen keys.
        List<String> muldrop = Lists.newArrayListWithExpectedSize(6);
        muldrop.add("invoiceresouce");
        muldrop.add("invoicetype");
        muldrop.add("receipttype");
        muldrop.add("pretick");
        muldrop.add("invovicestatus");
        muldrop.add("tick");
        muldrop.add("audit_result");
        muldrop.add("check_status");
        muldrop.add("preiod");
        muldrop.add("risk_level");
        muldrop.add("invoice_status");
        muldrop.add("deduction_flag");
        muldrop.add("tax_recorded_status");
        MULDROP = Collections.unmodifiableCollection(muldrop);

        List<String> amount = Lists.newArrayListWithExpectedSize(6);
        amount.add("begin_period_amount");
        amount.add("input_out_amount");
        amount.add("exit_return_taxamount");
        amount.add("tax_burden_rate");
        amount.add("current_period_taxamount");
        amount.add("current_period_amount");
        AMOUNT = Collections.unmodifiableCollection(amount);

        Map<String, String> mustInputAmount = Maps.newHashMap();
        mustInputAmount.put("tax_burden_rate", ResManager.loadKDString("“税负率(%)”",
				"AutoDeductTaskEditPlugin_0", "imc-rim-formplugin", new Object[0]));
        mustInputAmount.put("current_period_taxamount", ResManager.loadKDString("“当期销项税额”",
				"AutoDeductTaskEditPlugin_1", "imc-rim-formplugin", new Object[0]));
        mustInputAmount.put("current_period_amount", ResManager.loadKDString("“当期应税销售收入”",
				"AutoDeductTaskEditPlugin_2", "imc-rim-formplugin", new Object[0]));
        MUST_INPUT_AMOUNT = Collections.unmodifiableMap(mustInputAmount);
    }

    @Override
    public void registerListener(EventObject e) {
        // Only taxpayer_org gets the listener, so beforeF7Select only has to handle that field.
        BasedataEdit accountingorg = (BasedataEdit) this.getControl(DYM_ACCOUNTINGORG);
        accountingorg.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Copies also get a new number through afterCopyData, so a copy does not keep the source
        // record's number.
        this.initNnmber();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // Ticks the per-option boolean fields from the stored comma strings before the view binds.
        this.initMulti();
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        this.initNnmber();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if(StringUtils.equals(operateKey, "save")){
            String deductconfig = (String) getModel().getValue("deductconfig");
            List<String> tipsList = Lists.newArrayListWithExpectedSize(MUST_INPUT_AMOUNT.size());
            // Required amounts are enforced only when deductconfig is "1".
            if(StringUtils.equals(deductconfig, "1")){
                for (Map.Entry<String, String> entry : MUST_INPUT_AMOUNT.entrySet()) {
                    BigDecimal value = (BigDecimal) this.getModel().getValue(entry.getKey());
                    // compareTo is used so that 0.00 counts as missing just as null does.
                    if(value == null || value.compareTo(BigDecimal.ZERO) == 0){
                        tipsList.add(entry.getValue());
                    }
                }
                if(!tipsList.isEmpty()){
                    String tips = ResManager.loadKDString("请填写%s。", "AutoDeductTaskEditPlugin_3",
							"imc-rim-formplugin", new Object[0]);
                    this.getView().showErrorNotification(String.format(tips,
							tipsList.stream().collect(Collectors.joining(","))));
                    // Cancelling does not return, so the taxpayer checks below still run and can
                    // show their own message as well.
                    args.setCancel(true);
                }
            }

            DynamicObjectCollection userorg = (DynamicObjectCollection) this.getModel().getValue("userorg");
            if (!ObjectUtils.isEmpty(userorg)) {

                StringBuilder resultMessage = new StringBuilder();
                List<String> taxNos = new ArrayList<>(8);

                // Every row's tax number is collected; each small-scale taxpayer adds one line of
                // the form "taxNo：reason".
                for (DynamicObject dynamicObject : userorg) {
                    String taxNo = dynamicObject.getString("taxpayer_tax_no");
                    taxNos.add(taxNo);
                    if(TenantUtils.isSmallScaleTaxpayer(taxNo)){
                        resultMessage.append(taxNo).append("："
                                + ErrorType.SMALL_SCALE_TAXPAYER_DEDUCT.getName()).append(ViewUtil.LINE_SEPARATOR);
                    }
                }
                OrmLocaleValue name = (OrmLocaleValue) this.getModel().getValue("name");
                // Receives all collected tax numbers, the message builder and the task name in the
                // current locale; any text in the builder after this call cancels the save.
                DeductionUtils.checkTaxStatus(taxNos, resultMessage, name.getLocaleValue());

                if(StringUtils.isNotBlank(resultMessage.toString())){
                    this.getView().showMessage(resultMessage.toString());
                    args.setCancel(true);
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if (StringUtils.equals(DYM_ACCOUNTINGORG, key)) {
            // Only the first change in the set is used, and its row index tells which entry row to
            // fill.
            ChangeData changeDatum = e.getChangeSet()[0];
            int rowIndex = changeDatum.getRowIndex();
            DynamicObject org = (DynamicObject) changeDatum.getNewValue();
            // Clearing the organization leaves the row's name and tax number as they were.
            if (org != null) {
                this.setOrgTaxNo(org, rowIndex);
            }
        } else if (AMOUNT.contains(key)) {
            refreshAmount();
        }

        if (COLUMN_RISK_LEVEL.equals(key)) {
			handleForRisk(key, e);
        } else if (MULDROP.contains(key)) {
        	// 多选下拉事件，不包含风险等级
            this.handleMultiDropValue(key, e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (StringUtils.equals(key, DYM_ACCOUNTINGORG)) {
            long orgId = RequestContext.get().getOrgId();
            if (getModel().getValue("createorg") != null) {
                orgId = (Long) ((DynamicObject) getModel().getValue("createorg")).getPkValue();
            }
            long userId = Long.parseLong(RequestContext.get().getUserId());

            QFilter filter;
            // Users who are neither super nor admin are restricted to their permitted
            // organizations; the others get the always-true filter "1" = 1, which leaves the list
            // unrestricted.
            if (!PermissionServiceHelper.isSuperUser(userId) && !PermissionServiceHelper.isAdminUser(userId)) {
                HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView());
                filter = new QFilter("id","in", hasPermOrgResult.getHasPermOrgs());
            } else {
                filter = new QFilter("1", "=", 1);
            }
            event.getCustomQFilters().add(filter);
        }
    }

    private void initNnmber() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // The prefix is "FPY" followed by today's date as yyyyMMdd; UUID.getNumber builds the
        // number from the prefix, the cache key and the entity id.
        String numberPre = "FPY" + sdf.format(new Date());
        String number = UUID.getNumber(numberPre, CACHE_KEY, this.getView().getEntityId());
        this.getModel().setValue("number", number);
    }

    /**
     * 刷新多选下拉框中的值
     *
     * @param optionKey 菜单item属性名
     * @param key       多选下拉框字段名
     */
    private void refreshMultiOfDropDown(String optionKey, String key, String value) {
        // 过滤空操作
        if (StringUtils.isBlank(value)) {
            return;
        }

        // A null field value is treated as nothing selected.
        String selectedDropDown = (String) this.getModel().getValue(key);
        if (selectedDropDown == null) {
            selectedDropDown = "";
        }

        // 将已选值转换成set
        Set<String> selectedSet = Sets.newHashSet(selectedDropDown.split(","));
        // 判断操作是选中还是取消选中
        boolean isSelected = (boolean) this.getModel().getValue(optionKey);
        // 去掉无用的空值
        selectedSet.remove(NO_LIMIT);
        // Strips "-1" and blank pieces, so the set holds only real option values before the toggle
        // is applied.
        selectedSet.remove("");

        // 判断是否点了不限
        boolean isUnlimited = StringUtils.equals(value, "000");
        // Ticking no-limit sets the field to "-1", unticks every previously ticked option and
        // re-ticks key+"000". For example, field "1,2" plus ticking "000" gives "-1", with key1
        // and key2 false and key000 true.
        if (isSelected && isUnlimited) {
            // 如果选中的是不限，则字段值只设为-1
            this.getModel().setValue(key, NO_LIMIT);
            // 使用beginInit/endInit绕过属性变更监听，避免递归
            getModel().beginInit();
            for (String select : selectedSet) {
                getModel().setValue(key + select, false);
            }
            this.initMulti(key);
            getModel().endInit();

            for (String select : selectedSet) {
                // Views are refreshed only after endInit, because the values were written while
                // change events were suppressed.
                this.getView().updateView(key + select);
            }
            return;
        }

        // 选中就添加值，没选中就去除
        if (isSelected) {
            selectedSet.add(value);
        } else {
            selectedSet.remove(value);
        }
        // 去除不限选项000
        selectedSet.remove("000");

        // 使用beginInit/endInit绕过属性变更监听，避免递归
        getModel().beginInit();
        // 重设高级下拉框字段的默认值
        if (selectedSet.size() > 0) {
            // 若有其他选中的，则取消不限选项
            getModel().setValue(key + "000", false);
        } else {
            // 若一个值都没有，则默认会插入一个-1
            selectedSet.add(NO_LIMIT);
            // When nothing is left, the field falls back to "-1" and the no-limit box is ticked;
            // for example, field "2" with option 2 unticked gives "-1".
            getModel().setValue(key + "000", true);
        }
        getModel().endInit();
        this.getView().updateView(key + "000");

        // 拼接种类
        String newValue = selectedSet.stream().filter(v -> StringUtils.isNotBlank(v)).collect(Collectors.joining(","));
        // Written outside the init block, so this change does reach propertyChanged.
        this.getModel().setValue(key, newValue);
    }

	/**
	 * 多选下拉事件
	 *
	 * @param fieldKey 多选下拉字段名
	 * @param e PropertyChangedArgs 属性变更事件参数
	 */
	private void handleMultiDropValue(String fieldKey, PropertyChangedArgs e) {
		// 获取旧值
		Object oldObj = e.getChangeSet()[0].getOldValue();
		// 获取新值
		Object newObj = getModel().getValue(fieldKey);

		// 转换为字符串类型
		String oldVal = oldObj == null ? "" : oldObj.toString().trim();
		// The new value is read from the model rather than from the change set.
		String newVal = newObj == null ? "" : newObj.toString().trim();

		List<String> oldList = splitToList(oldVal);
		List<String> newList = splitToList(newVal);

		// Clearing every choice restores "-1".
		if (newList.isEmpty()) {
			// 用户取消所有选择，恢复"不限"
			getModel().setValue(fieldKey, NO_LIMIT);
			return;
		}

		boolean oldHasAll = oldList.contains(NO_LIMIT);

		boolean newHasAll = newList.contains(NO_LIMIT);

		// 用户之前没有选“不限”，现在选择了“不限”，直接替换
		if (!oldHasAll && newHasAll) {
			// Old "1,2" becoming "1,2,-1" collapses to "-1". That write comes back as old "1,2,-1"
			// and new "-1", which matches neither branch, so it stops there.
			getModel().setValue(fieldKey, NO_LIMIT);
			return;
		}

		// 用户之前选择了“不限”，现在又选其他值，去掉“不限”
		if (oldHasAll && newHasAll && newList.size() > 1) {
			// Old "-1" becoming "-1,3" gives "3". A new list holding only "-1", or lists without
			// "-1", are left as entered.
			newList.remove(NO_LIMIT);
			getModel().setValue(fieldKey, String.join(",", newList));
		}
	}


	/**
	 * 处理风险等级多选下拉事件
	 *
	 * @param fieldKey 风险等级字段名
	 * @param e PropertyChangedArgs 属性变更事件参数
	 */
	private void handleForRisk(String fieldKey, PropertyChangedArgs e) {
		// 获取旧值
		Object oldObj = e.getChangeSet()[0].getOldValue();
		// 获取新值
		Object newObj = getModel().getValue(fieldKey);

		// 转换为字符串类型
		String oldVal = oldObj == null ? "" : oldObj.toString().trim();
		String newVal = newObj == null ? "" : newObj.toString().trim();

		splitToList(oldVal);
		List<String> newList = splitToList(newVal);
		if (newList.isEmpty()) {
			// 用户取消所有选择，设置为默认值0,1
			getModel().setValue(fieldKey, "0,1");
			return;
		}
		boolean newHasAll = newList.contains(NO_LIMIT);
		// 去掉“不限”
		if (newHasAll) {
			// Every "-1" is removed, so "-1,2" becomes "2". A value of just "-1" becomes empty,
			// and if that write comes back through propertyChanged, the branch above turns it into
			// "0,1".
			Iterator<String> iterator = newList.iterator();
			while (iterator.hasNext()) {
				if (NO_LIMIT.equals(iterator.next())) {
					iterator.remove();
				}
			}
			getModel().setValue(fieldKey, String.join(",", newList));
		}
	}

	/**
	 * 将字符串由逗号（,）拆分成list集合
	 *
	 * @param s 需要把值放入集合的字符串
	 * @return 集合
	 */
	private List<String> splitToList(String s) {
		// Blank input gives an empty mutable list. Pieces are trimmed, empty ones dropped and
		// duplicates removed in order, so " 1, ,1,2" gives [1, 2].
		if (StringUtils.isBlank(s)) {
			return new ArrayList<>();
		}
		return Arrays.stream(s.split(","))
				.map(String::trim)
				.filter(str -> !str.isEmpty())
				.distinct()
				.collect(Collectors.toList());
	}

    private void initMulti() {
        for (String key : MULDROP) {
            // getDataEntity(true) is asked for the property so that keys missing from this form's
            // entity are skipped.
            if (getModel().getDataEntity(true).getDynamicObjectType().getProperty(key) != null) {
                this.initMulti(key);
            }
        }
    }

    private void initMulti(String key) {
        String value = (String) this.getModel().getValue(key);
        if (value != null) {
            String[] selectedArr = value.split(",");
            for (String selected : selectedArr) {
                // "-1" or empty pieces map to the "000" box, so "-1" ticks key000 and "1,3" ticks
                // key1 and key3. Boxes are only ever ticked here, never cleared.
                if (StringUtils.equals(selected, NO_LIMIT) || StringUtils.isEmpty(selected)) {
                    selected = "000";
                }
                if (StringUtils.isNotBlank(selected)) {
                    this.getModel().setValue(key + selected, true);
                }
            }
        }
    }

    /**
     * 判断是否多选下拉
     *
     * @param key itemkey
     */
    @SuppressWarnings("unused")
    private String isMulDropDown(String key) {
        String regex = "[0-9]+$";
        // Trailing digits are stripped, so "invoicetype12" maps back to "invoicetype" when that
        // key is in MULDROP.
        key = key.replaceAll(regex, "");
        if (MULDROP.contains(key)) {
            return key;
        }
        return null;
    }

    private void setOrgTaxNo(DynamicObject org, int rowIndex) {
        long orgId = org.getLong("id");
        Map<String, String> companyNameAndTaxNo = TenantUtils.getCompanyNameAndTaxNoByOrgId(orgId);
        // Missing company data or an empty tax number clears both columns on that row instead of
        // leaving stale values.
        if (companyNameAndTaxNo == null || StringUtils.isEmpty(companyNameAndTaxNo.get("taxNo"))) {
            this.getModel().setValue("taxpayer_name", null, rowIndex);
            this.getModel().setValue("taxpayer_tax_no", null, rowIndex);
        } else {
            this.getModel().setValue("taxpayer_name", companyNameAndTaxNo.get("name"), rowIndex);
            this.getModel().setValue("taxpayer_tax_no", companyNameAndTaxNo.get("taxNo"), rowIndex);
        }

    }

    private void refreshAmount() {
        BigDecimal begin_period_amount = (BigDecimal) this.getModel().getValue("begin_period_amount");
        begin_period_amount = begin_period_amount == null ? BigDecimal.ZERO : begin_period_amount;
        BigDecimal current_period_taxamount = (BigDecimal) this.getModel().getValue("current_period_taxamount");
        current_period_taxamount = current_period_taxamount == null ? BigDecimal.ZERO : current_period_taxamount;
        BigDecimal input_out_amount = (BigDecimal) this.getModel().getValue("input_out_amount");
        input_out_amount = input_out_amount == null ? BigDecimal.ZERO : input_out_amount;
        BigDecimal exit_return_taxamount = (BigDecimal) this.getModel().getValue("exit_return_taxamount");
        exit_return_taxamount = exit_return_taxamount == null ? BigDecimal.ZERO : exit_return_taxamount;

        BigDecimal tax_burden_rate = (BigDecimal) this.getModel().getValue("tax_burden_rate");
        tax_burden_rate = tax_burden_rate == null ? BigDecimal.ZERO : tax_burden_rate;
        BigDecimal current_period_amount = (BigDecimal) this.getModel().getValue("current_period_amount");
        current_period_amount = current_period_amount == null ? BigDecimal.ZERO : current_period_amount;

        // Nulls count as zero, and dividing by 100 always terminates. Example: rate 3 and income
        // 1000 give 30; output tax 130 gives 100; adding 10 and 5 and subtracting an opening
        // amount of 20 gives 95.
        BigDecimal curentTax = tax_burden_rate.multiply(current_period_amount).divide(new BigDecimal(100));

        BigDecimal realDeducTax = (current_period_taxamount.subtract(curentTax));

        BigDecimal input_taxamount = realDeducTax
                .add(input_out_amount)
                .add(exit_return_taxamount)
                .subtract(begin_period_amount);
        this.getModel().setValue("input_taxamount", input_taxamount);

    }

}
