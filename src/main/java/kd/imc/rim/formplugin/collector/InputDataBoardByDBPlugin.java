/*
 * Builds an input-data dashboard: it loads rows of rim_idb_detail, fills summary count and amount
 * fields, and draws six charts. Each row carries a parent_category, a sub_category and a
 * category_sum count or category_amount value. getqFilter turns the selected orgs, the statistics
 * type and the chosen date option into one filter. loadData and propertyChanged run that filter
 * once and pass the same collection to setInputDataCount and setInputInvoiceData. Each chart
 * method then picks its own rows by parent_category. beforeF7Select limits the org picker to the
 * orgs the user may see.
 */
package kd.imc.rim.formplugin.collector;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.ExpenseStatusEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.license.LicenseFormPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.compress.utils.Lists;

/**
 * @Description: 录入数据看板
 */
public class InputDataBoardByDBPlugin extends LicenseFormPlugin implements BeforeF7SelectListener {
    private static final Log logger = LogFactory.getLog(InputDataBoardPlugin.class);

    /**
     * Control keys of the expense-status pie and the input-tax pie, kept as constants because both
     * the empty-data reset and the chart builders address these two charts.
     */
    private static final String PIECHARTAP = "piechartap";

    private static final String PIECHARTAP1 = "piechartap1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap1");
        BasedataEdit orgEdit = this.getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The date range field is enabled only when the custom period option is chosen, so it
        // starts disabled before the first load.
        getView().setEnable(Boolean.FALSE, "daterangefield");
        loadData();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Every item on toolbarap1 reloads the board; the finally block removes the loading mask
        // even when the query or a chart build throws.
        try {
            getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "InputDataBoardByDBPlugin_0", "imc-rim-formplugin", new Object[0])));
            loadData();
        } finally {
            getView().hideLoading();
        }
    }

    /**
     * Resets the org to the login org, runs a single query for all detail rows, and feeds that one
     * collection to both the summary fields and the charts so they always show the same data set.
     */
    private void loadData(){
        // Any org selection is replaced here, so a toolbar refresh always returns the board to the
        // current org.
        getModel().setValue("org", new Long[]{RequestContext.get().getOrgId()});
        QFilter filters = getqFilter();
        // The field list comes from the entity metadata, so the query returns every property the
        // chart and summary methods read.
        String fields = MetadataUtil.getFields("rim_idb_detail");
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_idb_detail", fields,filters.toArray());
        setInputDataCount(collection);
        setInputInvoiceData(collection);
    }

    private void setInputInvoiceData(DynamicObjectCollection collection) {
        // With no rows at all, each of the six charts is cleared and refreshed; otherwise they
        // would keep drawing the figures of the previous filter.
        if (CollectionUtils.isEmpty(collection)){
            BarChart barChart = getControl("barchartap");
            barChart.clearData();
            barChart.refresh();
            PieChart pieChart = getControl(PIECHARTAP);
            pieChart.clearData();
            pieChart.refresh();
            PieChart pieChart1 = getControl(PIECHARTAP1);
            pieChart1.clearData();
            pieChart1.refresh();
            BarChart barChart1 = getControl("barchartap1");
            barChart1.clearData();
            barChart1.refresh();
            BarChart barChart2 = getControl("barchartap2");
            barChart2.clearData();
            barChart2.refresh();
            PieChart ratePieChart = getControl("rate_piechartap");
            ratePieChart.clearData();
            ratePieChart.refresh();
            return;
        }

        //统计发票数量
        this.createInvTypeBarChart( collection);

        //报销状态数量
        this.createExpenseStatusPieChart( collection);

        //统计进项税额
        this.createInputTaxPieChart( collection);

        // Tax-rate pie: slices are keyed by the rate value held in sub_category.
        createTaxRatePieChart(collection);

        //录入方式
        this.createCollectTypeBarChart( collection);

        //已抵扣、未抵扣
        this.createInputDeductBarChart( collection);
    }

    /**
     * Draws horizontal stacked bars of deducted and undeducted tax amount per invoice type. It
     * uses rows whose parent_category is input_tax_amount_deduct or input_tax_amount_undeduct.
     */
    private void createInputDeductBarChart(DynamicObjectCollection collection) {
        BarChart barChart = getControl("barchartap2");
        barChart.clearData();
        barChart.setMargin(Position.right, "10%");
        List<Number> deductedDatas = new ArrayList<>(2);
        List<Number> noDeductedDatas = new ArrayList<>(2);
        Set<String> yNames = new LinkedHashSet<>(2);
        // sub_category is read as a long here, because for these rows it holds an invoice type
        // code that is matched against the enum codes below.
        Map<Long, List<DynamicObject>> deductCollect = collection.stream()
                .filter(f -> "input_tax_amount_deduct".equals(f.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getLong("sub_category")));
        Map<Long, List<DynamicObject>> unDeductCollect = collection.stream()
                .filter(f -> "input_tax_amount_undeduct".equals(f.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getLong("sub_category")));
        // When neither side has rows, the chart is refreshed after clearData, so it shows as empty
        // instead of keeping old bars.
        if (MapUtils.isEmpty(deductCollect) && MapUtils.isEmpty(unDeductCollect)) {
            barChart.refresh();
            return;
        }
        // Category names come from types that have deducted or undeducted rows. Both value lists
        // are built over those same types in enum order, with a missing side counted as zero, so
        // each bar lines up with its name.
        List<InputInvoiceTypeEnum> shownTypes = Arrays.stream(InputInvoiceTypeEnum.values()).filter(type -> !CollectionUtils.isEmpty(deductCollect.get(type.getCode())) || !CollectionUtils.isEmpty(unDeductCollect.get(type.getCode()))).collect(Collectors.toList());
        // Example: type A has only a deducted row of 100 and type B only an undeducted row of 30.
        // That gives names [A, B], deducted values [100, 0] and undeducted values [0, 30].
        shownTypes.forEach(c -> {
            yNames.add(c.getName());
            List<DynamicObject> dynamicObjects = deductCollect.getOrDefault(c.getCode(), new ArrayList<>());
            // Several rows of the same type are summed; the orElse branch only applies when the
            // getOrDefault list is empty.
            BigDecimal category_sum = dynamicObjects.stream().map(m -> m.getBigDecimal("category_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            deductedDatas.add(category_sum);
        });
        shownTypes.forEach(c -> {
            List<DynamicObject> dynamicObjects = unDeductCollect.getOrDefault(c.getCode(), new ArrayList<>());
            BigDecimal category_sum = dynamicObjects.stream().map(m -> m.getBigDecimal("category_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            noDeductedDatas.add(category_sum);
        });
        boolean isShowTitle = false;
        barChart.setShowTitle(isShowTitle);
        boolean isShowTooltip = true;
        barChart.setShowTooltip(isShowTooltip);
        boolean isShowLegend = true;
        barChart.setShowLegend(isShowLegend);

        // The category axis is vertical and the value axis horizontal, which makes the bars run
        // left to right.
        Axis y = barChart.createYAxis(ResManager.loadKDString("票种", "InputDataBoardByDBPlugin_1", "imc-rim-formplugin", new Object[0]), AxisType.category);
        Axis x = barChart.createXAxis(ResManager.loadKDString("税额(元)", "InputDataBoardByDBPlugin_2", "imc-rim-formplugin", new Object[0]), AxisType.value);

        y.setPropValue("data", yNames.toArray());
        Map<String, Object> yAxisLabel = new HashMap<>(2);
        yAxisLabel.put("show",true);
        yAxisLabel.put("color", "#666666");
        y.setPropValue("axisLabel",yAxisLabel);
        // The inverted category axis puts the first enum type at the top, matching the reading
        // order of yNames.
        y.setPropValue("inverse", true);

        Map<String, Object> xNameTextStyle = new HashMap<>(1);
        xNameTextStyle.put("color","#999999");
        x.setPropValue("nameTextStyle",xNameTextStyle);
        Map<String, Object> xAxisLabel = new HashMap<>(2);
        xAxisLabel.put("show",true);
        xAxisLabel.put("color","#999999");
        x.setPropValue("axisLabel",xAxisLabel);
        BarSeries barSeries = barChart.createBarSeries(ResManager.loadKDString("已抵扣", "InputDataBoardByDBPlugin_3", "imc-rim-formplugin", new Object[0]));
        barSeries.setData(deductedDatas.toArray(new Number[deductedDatas.size()]));
        // Both series use the same stack name, so the undeducted segment is drawn after the
        // deducted one on the same bar and the bar length is the total tax of that type.
        barSeries.setStack(ResManager.loadKDString("金额", "InputDataBoardByDBPlugin_4", "imc-rim-formplugin", new Object[0]));
        barSeries.setBarWidth("15");
        barSeries.setColor("#40A9FF");
        //设置数据标签
        Label label = new Label();
        label.setShow(false);
        barSeries.setLabel(label);

        BarSeries barSeries1 = barChart.createBarSeries(ResManager.loadKDString("未抵扣", "InputDataBoardByDBPlugin_5", "imc-rim-formplugin", new Object[0]));
        barSeries1.setData(noDeductedDatas.toArray(new Number[noDeductedDatas.size()]));
        barSeries1.setStack(ResManager.loadKDString("金额", "InputDataBoardByDBPlugin_4", "imc-rim-formplugin", new Object[0]));
        barSeries1.setBarWidth("15");
        barSeries1.setColor("#FFC53D");
        //设置数据标签
        barSeries1.setLabel(label);
        Map<String, Object> textStyle = new HashMap<>(1);
        textStyle.put("color","#666666");
        barChart.setLegendPropValue("textStyle", textStyle);
        // Moves the legend down from the top edge of the chart.
        barChart.setLegendPropValue("top","42");
        // One false flag is reused to hide both the tick marks and the split lines of the category
        // axis.
        Boolean show = false;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show",show);
        y.setPropValue("axisTick",axisTick);
        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show",show);
        y.setPropValue("splitLine",splitLine);
        barChart.refresh();
    }

    private void createTaxRatePieChart(DynamicObjectCollection collection) {
        // Groups rows with parent_category input_tax_rate by their sub_category string, one group
        // per rate.
        Map<String, List<DynamicObject>> collect = collection
                .stream().filter(f -> "input_tax_rate".equals(f.getString("parent_category")))
                .collect(Collectors.groupingBy(x -> x.getString("sub_category")));

        List<ItemValue> itemValueList = Lists.newArrayList();
        for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
            String rate = entry.getKey();
            String rateStr = "";
            // The key must parse as a decimal, or new BigDecimal throws NumberFormatException and
            // the whole load fails.
            BigDecimal rateDecimal = new BigDecimal(rate);
            // Only the literal key "0" skips formatting and keeps an empty label. For example
            // "0.13" becomes 13.00, then 13.0 after setScale, then "13.0%". "0.00" becomes "0.0"
            // and takes the localized zero-rate label.
            if (!BigDecimal.ZERO.toString().equals(rate) ) {
                rateStr = rateDecimal.multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP).toString();
                if("0.0".equals(rateStr)){
                    rateStr = ResManager.loadKDString("0税率", "InputDataBoardByDBPlugin_6", "imc-rim-formplugin", new Object[0]);
                }else{
                    rateStr = rateStr.concat("%");
                }

            }
            List<DynamicObject> numList = entry.getValue();
            // The slice value adds up category_sum, so this pie shows counts per rate and not
            // amounts.
            BigDecimal rateNum = numList
                    .stream()
                    .map(c -> c.getBigDecimal("category_sum"))
                    .reduce(BigDecimal::add)
                    .orElse(BigDecimal.ZERO);

            ItemValue itemValue = new ItemValue(rateStr, rateNum);

            itemValueList.add(itemValue);
        }

        //设置饼图数据
        if (!CollectionUtils.isEmpty(itemValueList)) {
            this.createPieChart("rate_piechartap", itemValueList.toArray(new ItemValue[0]),
                    ResManager.loadKDString("税率", "InputDataBoardByDBPlugin_7", "imc-rim-formplugin", new Object[0]));
        }
    }

    /**
     * Always builds nine slices, one per tax amount sub_category, in a fixed order with fixed
     * colours; a type with no rows still gets a zero slice.
     */
    private void createInputTaxPieChart(DynamicObjectCollection collection) {
        // Rows are narrowed to parent_category input_tax_amount once; each slice below then sums
        // category_amount for its own sub_category.
        List<DynamicObject> parentCategoryList = collection.stream()
                .filter(f -> "input_tax_amount".equals(f.getString("parent_category"))).collect(Collectors.toList());
        //增值税专用发票
        BigDecimal vatInputTaxAmount = parentCategoryList.stream()
                .filter(c -> "vat_tax_amount".equals(c.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // The array index fixes the legend order and the colour of each slice.
        ItemValue itemValues[] = new ItemValue[9];
        itemValues[0] = new ItemValue(ResManager.loadKDString("增值税专用发票", "InputDataBoardByDBPlugin_8", "imc-rim-formplugin", new Object[0]), vatInputTaxAmount, "#40A9FF");
        //农产品发票
        BigDecimal agricInputTaxAmount = parentCategoryList.stream()
                .filter(c -> "agric_tax_amount".equals(c.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        itemValues[1] = new ItemValue(ResManager.loadKDString("农产品发票", "InputDataBoardByDBPlugin_20",  "imc-rim-formplugin", new Object[0]), agricInputTaxAmount, "#FFD52E");
        //通行费
        BigDecimal tollTaxAmount = parentCategoryList.stream()
                .filter(c -> "toll_tax_amount".equals(c.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        itemValues[2] = new ItemValue(ResManager.loadKDString("通行费发票", "InputDataBoardByDBPlugin_10", "imc-rim-formplugin", new Object[0]), tollTaxAmount, "#73D13D");
        //代扣代缴完税凭证
        BigDecimal withholdingTaxAmount = parentCategoryList.stream()
                .filter(c -> "withholding_tax_amount".equals(c.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        itemValues[3] = new ItemValue(ResManager.loadKDString("代扣代缴完税凭证", "InputDataBoardByDBPlugin_23", "imc-rim-formplugin", new Object[0]), withholdingTaxAmount, "#FF3B72");
        //航空运输电子客票行程单
        BigDecimal airEleTaxAmount = parentCategoryList.stream()
                .filter(c -> "airele_tax_amount".equals(c.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        itemValues[4] = new ItemValue(ResManager.loadKDString("航空运输电子客票行程单", "InputDataBoardByDBPlugin_21", "imc-rim-formplugin", new Object[0]), airEleTaxAmount, "#FF5F1F");
        //数电发票（铁路电子客票）
        BigDecimal trainEleTaxAmount = parentCategoryList.stream()
                .filter(c -> "trainele_tax_amount".equals(c.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        itemValues[5] = new ItemValue(ResManager.loadKDString("数电发票（铁路电子客票）", "InputDataBoardByDBPlugin_22", "imc-rim-formplugin", new Object[0]), trainEleTaxAmount, "#16B8B1");
        //机动车发票
        BigDecimal motorTaxAmount = parentCategoryList.stream()
                .filter(c -> "motor_tax_amount".equals(c.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        itemValues[6] = new ItemValue(ResManager.loadKDString("机动车发票", "InputDataBoardByDBPlugin_11", "imc-rim-formplugin", new Object[0]), motorTaxAmount, "#45DAD1");
        //海关缴款书
        BigDecimal hgjksTaxAmount = parentCategoryList.stream()
                .filter(c -> "hgjks_tax_amount".equals(c.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        itemValues[7] = new ItemValue(ResManager.loadKDString("海关缴款书", "InputDataBoardByDBPlugin_12", "imc-rim-formplugin", new Object[0]), hgjksTaxAmount, "#6682F5");
        //旅客运输
        BigDecimal transTaxAmount = parentCategoryList.stream()
                .filter(c -> "trans_tax_amount".equals(c.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount"))
                .reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        itemValues[8] = new ItemValue(ResManager.loadKDString("旅客运输", "InputDataBoardByDBPlugin_9", "imc-rim-formplugin", new Object[0]), transTaxAmount, "#FFC53D");
        // The unit text becomes the series name, shown in the tooltip beside each value.
        createPieChart(PIECHARTAP1, itemValues, ResManager.loadKDString("金额（元）", "InputDataBoardByDBPlugin_13", "imc-rim-formplugin", new Object[0]));
    }

    private void createExpenseStatusPieChart(DynamicObjectCollection collection) {
        // Counts per expense status come from rows with parent_category expense_status_count,
        // grouped by the status code in sub_category.
        Map<String, List<DynamicObject>> groupByExpenseStatus = collection.stream()
                .filter(c -> "expense_status_count".equals(c.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getString("sub_category")));
        // Without status rows the method returns before touching the pie, so it keeps its earlier
        // content unless setInputInvoiceData cleared it.
        if (MapUtils.isEmpty(groupByExpenseStatus)) {
            return;
        }
        // AtomicInteger is used as a mutable holder, because the forEach lambda below cannot
        // assign ordinary local variables.
        AtomicInteger notReimbursedCnt = new AtomicInteger(0);
        AtomicInteger underReviewCnt = new AtomicInteger(0);
        AtomicInteger reimbursedCnt = new AtomicInteger(0);
        AtomicInteger recordedCnt = new AtomicInteger(0);

        // Walks every status in the enum, but only the four codes matched in the if chain below
        // are kept; other codes are summed and then dropped.
        Arrays.stream(ExpenseStatusEnum.values()).forEach(c -> {
            int count = 0;
            List<DynamicObject> dynamicObjects = groupByExpenseStatus.get(c.getCode());
            if (CollectionUtils.isNotEmpty(dynamicObjects)){
                BigDecimal categorySum = dynamicObjects.stream()
                        .map(m -> m.getBigDecimal("category_sum")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                // intValue drops any fraction, for example 3.7 becomes 3; a status with no rows
                // stays at 0.
                count = categorySum.intValue();
            }
            if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.NOT_REIMBURSED.getCode())) {
                notReimbursedCnt.set(count);
            } else if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.UNDER_REVIEW.getCode())) {
                underReviewCnt.set(count);
            } else if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.REIMBURSED.getCode())) {
                reimbursedCnt.set(count);
            } else if (StringUtils.equals(c.getCode(), ExpenseStatusEnum.RECORDED.getCode())) {
                recordedCnt.set(count);
            }
        });
        // Four slices in a fixed order and colour, shown even when a count is zero.
        ItemValue itemValues[] = new ItemValue[4];
        itemValues[0] = new ItemValue(ExpenseStatusEnum.NOT_REIMBURSED.getName(), notReimbursedCnt.get(), "#40A9FF");
        itemValues[1] = new ItemValue(ExpenseStatusEnum.UNDER_REVIEW.getName(), underReviewCnt.get(), "#73D13D");
        itemValues[2] = new ItemValue(ExpenseStatusEnum.REIMBURSED.getName(), reimbursedCnt.get(), "#FFC53D");
        itemValues[3] = new ItemValue(ExpenseStatusEnum.RECORDED.getName(), recordedCnt.get(),  "#6682F5");
        createPieChart(PIECHARTAP, itemValues, ResManager.loadKDString("数量（张）", "InputDataBoardByDBPlugin_14", "imc-rim-formplugin", new Object[0]));
    }

    /**
     * Combines three conditions: org in the selected orgs, query_type equal to the chosen date
     * field name, and the deal_time range from setDateRange.
     */
    private QFilter getqFilter() {
        List<String> orgList = getOrgList();
        // Org ids are compared as strings, as built by getOrgList.
        QFilter filters = new QFilter("org", "in", orgList);
        String statisticsType = (String) getModel().getValue("statistics_type");
        String filed = "finvoice_date";
        // Maps the statistics option to a field name: "1" to finvoice_date, "2" to fcreatetime,
        // "3" to fauthenticate_time. Any other value keeps the finvoice_date default.
        switch (statisticsType){
            case "1" :
                filed = "finvoice_date";
                break;
            case "2" :
                filed = "fcreatetime";
                break;
            case "3" :
                filed = "fauthenticate_time";
                break;
        }
        // Only rows whose query_type holds that name are kept, so each statistics option reads its
        // own set of rows.
        filters.and("query_type", "=", filed);
        setDateRange(filters);
        return filters;
    }

    /**
     * Horizontal bar chart of ticket counts per collect type, from rows with parent_category
     * input_collect_type.
     */
    private void createCollectTypeBarChart(DynamicObjectCollection collection) {
        BarChart barChart = this.getControl("barchartap1");
        barChart.clearData();
        // The 8% right margin leaves room for the value labels drawn to the right of each bar.
        barChart.setMargin(Position.right, "8%");
        List<Number> invoiceDatas = new ArrayList<>(2);
        List<String> yNames = new ArrayList<>(2);

        Map<String, List<DynamicObject>> groupByCollectType = collection.stream()
                .filter(c -> "input_collect_type".equals(c.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getString("sub_category")));
        // Types are walked in enum order and types without rows are skipped, so yNames and
        // invoiceDatas grow together and stay paired by index.
        Arrays.stream(CollectTypeEnum.values()).forEach(c -> {
            if (CollectionUtils.isEmpty(groupByCollectType.get(c.getCode()))) {
                return;
            }
            yNames.add(c.getName());
            List<DynamicObject> dynamicObjects = groupByCollectType.get(c.getCode());
            BigDecimal category_sum = dynamicObjects.stream().map(m -> m.getBigDecimal("category_sum")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            invoiceDatas.add(category_sum);

        });

        boolean isShowTitle = false;
        barChart.setShowTitle(isShowTitle);
        boolean isShowTooltip = true;
        barChart.setShowTooltip(isShowTooltip);

        Axis y = barChart.createYAxis(ResManager.loadKDString("采集方式", "InputDataBoardByDBPlugin_15", "imc-rim-formplugin", new Object[0]), AxisType.category);
        Axis x = barChart.createXAxis(ResManager.loadKDString("票次(张)", "InputDataBoardByDBPlugin_16", "imc-rim-formplugin", new Object[0]), AxisType.value);

        y.setPropValue("data", yNames.toArray());
        Map<String, Object> yAxisLabel = new HashMap<>(2);
        yAxisLabel.put("show",true);
        yAxisLabel.put("color", "#666666");
        y.setPropValue("axisLabel",yAxisLabel);
        // The inverted category axis lists the first enum type at the top.
        y.setPropValue("inverse", true);

        Map<String, Object> xNameTextStyle = new HashMap<>(1);
        xNameTextStyle.put("color","#999999");
        x.setPropValue("nameTextStyle",xNameTextStyle);
        Map<String, Object> xAxisLabel = new HashMap<>(2);
        xAxisLabel.put("show",true);
        xAxisLabel.put("color","#999999");
        x.setPropValue("axisLabel",xAxisLabel);
        BarSeries barSeries = barChart.createBarSeries(ResManager.loadKDString("数量", "InputDataBoardByDBPlugin_17", "imc-rim-formplugin", new Object[0]));
        barSeries.setData(invoiceDatas.toArray(new Number[invoiceDatas.size()]));
        barSeries.setBarWidth("15");
        barSeries.setColor("#6682F5");

        //设置数据标签
        Label label = new Label();
        // Unlike the invoice type chart, this chart prints each count at the right end of its bar.
        label.setShow(true);
        label.setPosition(Position.right);
        label.setColor("#666666");
        barSeries.setLabel(label);
        Boolean show = false;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show",show);
        y.setPropValue("axisTick",axisTick);
        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show",show);
        y.setPropValue("splitLine",splitLine);
        barChart.refresh();
    }

    /**
     * Vertical bar chart of invoice counts per type, from rows with parent_category
     * invoice_type_count. sub_category is read as a long type code.
     */
    private void createInvTypeBarChart(DynamicObjectCollection collection) {
        BarChart barChart = getControl("barchartap");
        barChart.clearData();

        List<Number> invoiceDatas = new ArrayList<>(2);
        List<String> xNames = new ArrayList<>(2);

        Map<Long, List<DynamicObject>> groupByInvoiceType = collection.stream()
                .filter(f -> "invoice_type_count".equals(f.getString("parent_category"))).collect(Collectors.groupingBy(x -> x.getLong("sub_category")));
        // Only types with rows get a bar, in enum order, so xNames and invoiceDatas stay aligned
        // index by index.
        Arrays.stream(InputInvoiceTypeEnum.values()).forEach(c -> {
            if (CollectionUtils.isEmpty(groupByInvoiceType.get(c.getCode()))){
                return;
            }
            // Long type names are wrapped every four characters so they fit under the narrow
            // 30-pixel bars.
            xNames.add(this.splitString(c.getName()));
            List<DynamicObject> dynamicObjects = groupByInvoiceType.get(c.getCode());
            BigDecimal category_sum = dynamicObjects.stream().map(m -> m.getBigDecimal("category_sum")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            invoiceDatas.add(category_sum);
        });

        boolean isShowTitle = false;
        barChart.setShowTitle(isShowTitle);
        boolean isShowTooltip = true;
        barChart.setShowTooltip(isShowTooltip);

        // Here the categories lie on the x axis and the values on the y axis, which gives upright
        // bars.
        Axis x = barChart.createXAxis(ResManager.loadKDString("票种", "InputDataBoardByDBPlugin_1", "imc-rim-formplugin", new Object[0]), AxisType.category);
        Axis y = barChart.createYAxis(ResManager.loadKDString("数量(张)", "InputDataBoardByDBPlugin_18", "imc-rim-formplugin", new Object[0]), AxisType.value);

        x.setPropValue("data", xNames.toArray());
        Map<String, Object> xAxisLabel = new HashMap<>(2);
        xAxisLabel.put("show",true);
        xAxisLabel.put("color", "#999999");
        x.setPropValue("axisLabel",xAxisLabel);
        Map<String, Object> yNameTextStyle = new HashMap<>(1);
        yNameTextStyle.put("color","#999999");
        y.setPropValue("nameTextStyle",yNameTextStyle);
        Map<String, Object> yAxisLabel = new HashMap<>(2);
        yAxisLabel.put("show",true);
        yAxisLabel.put("color","#999999");
        y.setPropValue("axisLabel",yAxisLabel);
        BarSeries barSeries = barChart.createBarSeries(ResManager.loadKDString("数量", "InputDataBoardByDBPlugin_17", "imc-rim-formplugin", new Object[0]));
        barSeries.setData(invoiceDatas.toArray(new Number[invoiceDatas.size()]));
        barSeries.setBarWidth("30");
        Label label = new Label();
        label.setShow(false);
        barSeries.setLabel(label);
        Boolean show = false;
        Map<String, Object> axisTick = new HashMap<>(2);
        axisTick.put("show",show);
        x.setPropValue("axisTick",axisTick);
        Map<String, Object> splitLine = new HashMap<>(2);
        splitLine.put("show",show);
        x.setPropValue("splitLine",splitLine);
        barChart.refresh();
    }

    /**
     * Shared pie setup for the three pie charts. The legend is on the right, the pie is shifted
     * left, and slices are labelled with their share. itemValues are shown in the order given.
     */
    private void createPieChart(String pieFlag, ItemValue[] itemValues, String unit) {
        PieChart pieChart = (PieChart)getControl(pieFlag);
        pieChart.clearData();
        boolean isShowTitle = false;
        boolean isShowTooltip = true;
        pieChart.setShowTitle(isShowTitle);
        pieChart.setShowTooltip(isShowTooltip);
        // The legend reuses the tooltip flag, so it is always shown.
        pieChart.setShowLegend(isShowTooltip);
        pieChart.setLegendAlign(XAlign.right, YAlign.center);
        pieChart.setMargin(Position.right, "80px");
        pieChart.setMargin(Position.top, "60px");
        pieChart.setLegendPropValue("orient", "vertical");
        pieChart.setLegendPropValue("icon", "circle");
        // The legend starts at 65% of the width while the pie is centred at 42% with a 60% radius,
        // which keeps the two from overlapping.
        pieChart.setLegendPropValue("left", "65%");
        Map<String, Object> textStyle = new HashMap<>(1);
        textStyle.put("color","#666666");
        pieChart.setLegendPropValue("textStyle", textStyle);
        Map<String, Object> itemStyle = new HashMap<>(1);
        itemStyle.put("borderWidth","5");
        pieChart.setLegendPropValue("itemStyle", itemStyle);

        PieSeries pieSeries = pieChart.createPieSeries(unit);
        pieSeries.setRadius("60%");  //设置饼的大小
        pieSeries.setCenter("42%", "46%");
        pieSeries.setData(itemValues);
        //设置数据标签
        Label label1 = new Label();
        label1.setShow(true);
        label1.setPosition(Position.top);
        // The {d} placeholder prints the slice's share of the whole, so labels read as
        // percentages, not raw values.
        label1.setFormatter("{d}%");
        pieSeries.setLabel(label1);
        pieChart.refresh();
    }

    /**
     * 按每 4 个字符换行
     */
    private String splitString(String value){
        // Example: a 6-character name gives rowN 1.5, so the loop runs for i 0 and 1 and returns
        // characters 0 to 4 plus "\n" and then 4 to 6 plus "\n". A 4-character name gives rowN 1
        // and is returned as it is.
        StringBuilder ret = new StringBuilder();
        int maxLength = 4;
        double valLength = value.length();
        double rowN = valLength / maxLength;
        if (rowN > 1 ){
            for (int i = 0; i < rowN; i++) {
                String temp = "";
                int start = i * maxLength;
                int end = start + maxLength;
                // The last chunk is cut at the string end; every chunk, the last one too, gets a
                // trailing line break.
                if (end > valLength){
                    end = (int)valLength;
                }
                temp = value.substring(start, end) + "\n";
                ret.append(temp);
            }
            return ret.toString();
        }
        return value;
    }

    private void setDateRange(QFilter filters){
        // Adds a deal_time range for the period option: "1" today, "2" this week, "3" this month,
        // "4" the three-month span up to now, "5" custom dates. Any other value adds no date
        // condition.
        String radioGroup = (String) getModel().getValue("radiogroup");
        if (StringUtils.equals("1", radioGroup)) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Clears hour, minute and second so the range starts at the beginning of today and
            // ends at the moment of the query.
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            filters.and("deal_time", ">=", calendar.getTime());
            filters.and("deal_time", "<=", new Date());
        }else if (StringUtils.equals("2", radioGroup)) {
            // Week and month bounds come from DateUtils.
            filters.and("deal_time", ">=", DateUtils.getFirstDayOfWeek());
            filters.and("deal_time", "<=", DateUtils.getLastDayOfWeek());
        }else if (StringUtils.equals("3", radioGroup)) {
            filters.and("deal_time", ">=", DateUtils.getFirstDateOfMonth(new Date()));
            filters.and("deal_time", "<=", DateUtils.getLastDateOfMonth(new Date()));

        }else if (StringUtils.equals("4", radioGroup)) {
            // Starts at DateUtils' three-month start date and ends at the current moment.
            filters.and("deal_time", ">=", DateUtils.getFirstDateOfThreeMonth(new Date()));
            filters.and("deal_time", "<=", new Date());
        }else if (StringUtils.equals("5", radioGroup)) {
            Date beginDate = (Date) getModel().getValue("begin_date");
            Date endDate = (Date) getModel().getValue("end_date");
            Calendar calendar = Calendar.getInstance();
            // Without an end date the calendar stays on the current date, so the range ends at the
            // end of today.
            if (endDate != null) {
                calendar.setTime(endDate);
            }
            // Moving the end to 23:59:59 keeps deal_time values later on the end date inside the
            // range.
            calendar.set(Calendar.HOUR_OF_DAY, 23);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 59);
            filters.and("deal_time", ">=", beginDate);
            filters.and("deal_time", "<=", calendar.getTime());
        }
    }

    /**
     *  设置~录入数据统计~数量
     */
    private void setInputDataCount(DynamicObjectCollection collection) {
        // An empty result resets every summary field to zero instead of leaving the previous
        // filter's figures.
        if (CollectionUtils.isEmpty(collection)) {
            setInputDataCountZero();
            return;
        }
        //总张票
        BigDecimal invoiceSum = collection.stream()
                .filter(f -> "invoice_sum".equals(f.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_sum")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // Rows are matched on sub_category alone, whatever their parent_category. The count fields
        // take category_sum as a long, which drops any fraction.
        getModel().setValue("total_inv_count", invoiceSum.longValue());
        //附件数量
        BigDecimal attachSum = collection.stream()
                .filter(f -> "attach_sum".equals(f.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_sum")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        getModel().setValue("total_attach_count", attachSum.longValue());
        //带税张票
        BigDecimal totalVatCount = collection.stream()
                .filter(f -> "vat_sum".equals(f.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_sum")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        getModel().setValue("total_vat_count", totalVatCount.longValue());
        //不带税张票
        BigDecimal totalNonVatCount = collection.stream()
                .filter(f -> "un_vat_sum".equals(f.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_sum")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        getModel().setValue("total_non_vat_count", totalNonVatCount.longValue());
        //总金额
        BigDecimal totalAmount = collection.stream()
                .filter(f -> "total_amount_sum".equals(f.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        // Amount fields are shown in units of ten thousand with two decimals, via formatAmount.
        getModel().setValue("total_amount", formatAmount(totalAmount, 2));
        //抵扣合计
        BigDecimal totalDeductionAmount = collection.stream()
                .filter(f -> "total_tax_amount_sum".equals(f.getString("sub_category")))
                .map(c -> c.getBigDecimal("category_amount")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        getModel().setValue("total_deduction_amount", formatAmount(totalDeductionAmount, 2));

    }


    /**
     * Returns the ids of the orgs chosen in the multi-select org field as strings. With no
     * selection it returns the login org, so the filter always has at least one org.
     */
    private List<String> getOrgList() {
        List<String> orgList = new ArrayList<>();
        DynamicObjectCollection orgCollection = (DynamicObjectCollection) getModel().getValue("org");
        if (org.apache.commons.collections.CollectionUtils.isNotEmpty(orgCollection)) {
            for (int i = 0; i < orgCollection.size(); i++) {
                // Each entry of the multi-select collection keeps the chosen org's id in
                // fbasedataid_id; concatenating "" turns it into a string.
                orgList.add(orgCollection.get(i).getLong("fbasedataid_id") + "");
            }
        } else {
            orgList.add(RequestContext.get().getOrgId() + "");
        }
        return orgList;
    }

    private List<String> queryAttachIds(List<Long> orgIds, List<String> serialNos){
        QFilter expFilter = new QFilter("orgid", "in", orgIds);
        DynamicObjectCollection expCollection = QueryServiceHelper.query("rim_expense", "expense_id", expFilter.toArray());
        List<String> expenseIds = expCollection.stream().map(c -> c.getString("expense_id")).collect(Collectors.toList());

        QFilter relFilter1 = new QFilter("expense_id", "in", expenseIds);
        relFilter1.and("relation_type", "in", Arrays.asList("1", "2"));
        DynamicObjectCollection relCollection1 = QueryServiceHelper.query("rim_attach_relation", "attach_id", relFilter1.toArray());

        QFilter relFilter2 = new QFilter("relation_id", "in", serialNos);
        relFilter2.and("relation_type", "in", Arrays.asList("1", "2"));
        DynamicObjectCollection relCollection2 = QueryServiceHelper.query("rim_attach_relation", "attach_id", relFilter2.toArray());
        List<String> attachIds1 = relCollection1.stream().map(c -> c.getString("attach_id")).collect(Collectors.toList());
        List<String> attachIds2 = relCollection2.stream().map(c -> c.getString("attach_id")).collect(Collectors.toList());
        attachIds1.addAll(attachIds2);
        return attachIds1.stream().distinct().collect(Collectors.toList());
    }

    /**
     * Zero values written straight to the fields; no scaling is needed for zero.
     */
    private void setInputDataCountZero(){
        getModel().setValue("total_inv_count", 0);
        getModel().setValue("total_attach_count", 0);
        getModel().setValue("total_vat_count", 0);
        getModel().setValue("total_non_vat_count",0);
        getModel().setValue("total_amount", BigDecimal.ZERO);
        getModel().setValue("total_deduction_amount", BigDecimal.ZERO);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts only to org, radiogroup, begin_date, end_date and statistics_type; other fields
        // only show and hide the loading mask.
        String fieldKey = e.getProperty().getName();
        String radioGroup = (String) getModel().getValue("radiogroup");
        Date beginDate = (Date) getModel().getValue("begin_date");
        Date endDate = (Date) getModel().getValue("end_date");
        // The filter is built once from the current model values before branching; options other
        // than 5 do not read the dates, so clearing them afterwards does not affect it.
        QFilter filters = getqFilter();
        String fields = MetadataUtil.getFields("rim_idb_detail");
        try {
            getView().showLoading(new LocaleString(ResManager.loadKDString("加载中", "InputDataBoardByDBPlugin_0", "imc-rim-formplugin", new Object[0])));
            if (StringUtils.equals("org", fieldKey)) {
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_idb_detail", fields,filters.toArray());
                DynamicObjectCollection orgCollection = (DynamicObjectCollection) getModel().getValue("org");
                // With an empty org selection a tip is shown and nothing is redrawn, so the board
                // keeps its previous figures.
                if (orgCollection == null || orgCollection.size() == 0) {
                    getView().showTipNotification(ResManager.loadKDString("组织不能为空", "InputDataBoardByDBPlugin_19", "imc-rim-formplugin", new Object[0]));
                    return;
                }
                setInputDataCount(collection);
                setInputInvoiceData(collection);
            }else if (StringUtils.equals("radiogroup", fieldKey)){
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_idb_detail", fields,filters.toArray());
                // A preset period clears and disables the custom dates and reloads at once; the
                // custom option only enables the date field and waits for both dates.
                if (!StringUtils.equals("5", radioGroup)) {
                    getModel().setValue("begin_date", null);
                    getModel().setValue("end_date", null);
                    getView().setEnable(Boolean.FALSE, "daterangefield");
                    setInputDataCount(collection);
                    setInputInvoiceData(collection);
                } else {
                    getView().setEnable(Boolean.TRUE, "daterangefield");
                }
            }else if (Arrays.asList("begin_date", "end_date").contains(fieldKey)){
                // Reloads only when both dates are set, so picking just one end of the range does
                // nothing yet.
                if (beginDate != null && endDate != null) {
                    DynamicObjectCollection collection = QueryServiceHelper.query("rim_idb_detail", fields,filters.toArray());
                    // Marks the custom option so the radio group matches the chosen range.
                    getModel().setValue("radiogroup", "5");
                    setInputDataCount(collection);
                    setInputInvoiceData(collection);
                }
            }else if (StringUtils.equals("statistics_type", fieldKey)){
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_idb_detail", fields,filters.toArray());
                setInputDataCount(collection);
                setInputInvoiceData(collection);
            }
        } finally {
            // Always removes the loading mask, including after the early return on an empty org
            // selection.
            getView().hideLoading();
        }
    }

    /**
     * 金额格式化（金额的展示以万为单位，按精度舍去多余小数位）
     * @param amount    金额
     * @param scaleLength   精度
     * @return BigDecimal
     */
    public BigDecimal formatAmount(BigDecimal amount, int scaleLength){
        // A null amount is shown as zero.
        if(amount == null){
            return BigDecimal.ZERO;
        }
        // Divides by ten thousand and truncates to scaleLength decimals with ROUND_DOWN. For
        // example 123456.78 with scale 2 gives 12.345678, shown as 12.34.
        return amount.divide(new BigDecimal(10000),scaleLength,BigDecimal.ROUND_DOWN);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg0) {
        // Looks up the orgs the user may use for this dashboard form; a user with all-org
        // permission gets the picker unfiltered.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), "rim_input_data_board", "47150e89000000ac");
        if(!hasPermOrgResult.hasAllOrgPerm()){
            QFilter idQFilter  = new QFilter("id", "in", hasPermOrgResult.getHasPermOrgs());
            ListShowParameter formShowParameter = (ListShowParameter)arg0.getFormShowParameter();
            // Adds the id-in filter to the list parameter before the picker opens, so only
            // permitted orgs can be chosen.
            formShowParameter.getListFilterParameter().getQFilters().add(idQFilter);
        }
    }
}
