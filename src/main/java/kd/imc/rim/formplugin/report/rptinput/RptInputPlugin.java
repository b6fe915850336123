/*
 * Drives the filter panel and drill-down of an invoice statistics report, where the user ticks up
 * to three "_check" dimension boxes. The tick order is kept as a comma-joined list in the page
 * cache under the page id plus "checkSeqList". propertyChanged and afterSetModelValue update that
 * list through changeCheck and refresh the "n/3" label, and verifyQuery rejects a query while the
 * list is empty. beforeQuery turns the list into a dimension-to-position map and restricts
 * non-admin users to their permitted orgs. hyperLinkClick passes the list, the filter values and
 * those org filters to the detail page it opens.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.imc.rim.common.license.LicenseReportPlugin;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

public class RptInputPlugin extends LicenseReportPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(final EventObject e) {
        // Hooks this plugin to the report grid's hyperlink clicks so that hyperLinkClick receives
        // them.
        ReportList reportList = (ReportList) this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    /**
     * 新建数据事件
     * @param e
     */
    public void afterCreateNewData(EventObject e) {
        String pageId = getView().getPageId();
        // Drops any dimension list left in the page cache so a new page starts from zero selected
        // dimensions, matching the label text below.
        getView().getPageCache().remove(pageId + "checkSeqList");

        Label label = getControl("labelap1");
        label.setText(ResManager.loadKDString("已选择 0/3 个维度", "RptInputPlugin_10", "imc-rim-formplugin"));

        // Runs last so the default date range is set after the cache and label are reset.
        initDefaultValue();
    }

    /**
     * 设置表列的过滤事件
     * @param allColumns
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
        // Every column of the report grid is made both sortable and filterable, whatever the
        // parent set.
        super.setSortAndFilter(allColumns);
        for(SortAndFilterEvent sortAndFilter : allColumns) {
            sortAndFilter.setFilter(true);
            sortAndFilter.setSort(true);
        }
    }

    /**
     * 过滤区域属性changed事件
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only dimension checkboxes take part in the selection list, so any other filter field is
        // ignored here.
        if(!name.endsWith("_check")) {
            return;
        }
        Boolean checkBoxValue = (Boolean) getModel().getValue(name);

        // changeCheck may untick other boxes and rewrites the cached list, so the list is read
        // back from the cache afterwards rather than computed here.
        changeCheck(name, checkBoxValue);

        String pageId = getView().getPageId();
        String checkSeqListStr = getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = StringUtils.isEmpty(checkSeqListStr) ? Collections.emptyList() : Arrays.asList(checkSeqListStr.split(","));

        Label label = getControl("labelap1");
        // The count shown is the size of the cached list after changeCheck, which stays at three
        // or below.
        label.setText(String.format(ResManager.loadKDString("已选择%1$s/3 个维度", "RptInputPlugin_9", "imc-rim-formplugin", new Object[0]), checkSeqList.size()));
    }

    /**
     * 初始化默认时间项为最近一个月
     */
    private void initDefaultValue() {
        // Moves the start date back one month from now and sets the end date to now.
        Date threeMonthAgo = DateUtils.addMonth(new Date(), -1);
        getModel().setValue("create_time_startdate", threeMonthAgo);
        getModel().setValue("create_time_enddate", new Date());
    }

    /**
     * 改变对应页面缓存状态
     * @param name
     * @param checkBoxValue
     */
    private void changeCheck(String name, Boolean checkBoxValue) {
        // Rebuilds a mutable list from the cached string, because the list is edited in place
        // below and written back at the end.
        String pageId = getView().getPageId();
        String checkSeqListStr = getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Lists.newArrayList();
        if(StringUtils.isNotEmpty(checkSeqListStr)) {
            String[] split = checkSeqListStr.split(",");
            for(String s : split) {
                checkSeqList.add(s);
            }
        }
        // Unit price and tax are exclusive dimensions: ticking either one unticks everything
        // already chosen. For example, with "org_check" cached, ticking "tax_check" unticks
        // org_check and leaves only "tax_check".
        if((StringUtils.equals(name, "unitprice_check") || StringUtils.equals(name, "tax_check")) && checkSeqList.size() > 0) {
            // Iterates over a copy of the names, so the list itself is cleared only after every
            // listed box has been unticked.
            List<String> copyList = new ArrayList<>(Arrays.asList(new String[checkSeqList.size()]));
            Collections.copy(copyList, checkSeqList);
            copyList.stream().forEach(i->getModel().setValue(i, false));
            checkSeqList.clear();
        }
        if(checkBoxValue) {
            // If unit price or tax is the only current choice, it is unticked before any other
            // dimension is added, so neither can be combined with another dimension.
            if (checkSeqList.size() == 1 && checkSeqList.contains("unitprice_check")) {
                getModel().setValue("unitprice_check", false);
                checkSeqList.clear();
            }
            if (checkSeqList.size() == 1 && checkSeqList.contains("tax_check")) {
                getModel().setValue("tax_check", false);
                checkSeqList.clear();
            }
            // Caps the selection at three by unticking and removing the oldest entry. For example,
            // a list of "a_check,b_check,c_check" with "d_check" ticked becomes
            // "b_check,c_check,d_check".
            if (checkSeqList.size() > 2) {
                String checkName = checkSeqList.get(0);
                getModel().setValue(checkName, false);
                checkSeqList.remove(checkName);
            }
            checkSeqList.add(name);
        }else {
            // Unticking removes just that name, and the remaining entries keep their order.
            if(checkSeqList.contains(name)) {
                checkSeqList.remove(name);
            }
        }

        // The goods name filter applies only while unit price or tax is chosen. Otherwise it is
        // cleared as well as hidden, so an old value cannot remain in the query.
        if(!checkSeqList.contains("tax_check") && !checkSeqList.contains("unitprice_check")) {
            getModel().setValue("goods_name", "");
            getView().setVisible(false, "goods_name");
        }else {
            getView().setVisible(true, "goods_name");
        }

        // An empty list is stored as an empty string, which verifyQuery treats as no dimension
        // chosen.
        getView().getPageCache().put(pageId + "checkSeqList", checkSeqList.stream().collect(Collectors.joining(",")));
    }

    /**
     * Applies a saved filter scheme by copying each of its property values into the model.
     */
    public void afterSetModelValue(DynamicObject scheme) {
        DataEntityPropertyCollection properties = scheme.getDynamicObjectType().getProperties();
        //方案设置值
        for(IDataEntityProperty prop : properties) {
            Object val = scheme.get(prop.getName());
            getModel().setValue(prop.getName(), val);
            // Each ticked box is replayed through changeCheck in the scheme's property order, so
            // the cached order follows the properties rather than the order in which boxes were
            // ticked when the scheme was saved.
            if(prop.getName().endsWith("_check") && (boolean) val) {
                changeCheck(prop.getName(), (boolean) val);
            }
        }
        String pageId = getView().getPageId();
        String checkSeqListStr = getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = StringUtils.isEmpty(checkSeqListStr) ? Collections.emptyList() : Arrays.asList(checkSeqListStr.split(","));

        Label label = getControl("labelap1");
        label.setText(String.format(ResManager.loadKDString("已选择%1$s/3 个维度", "RptInputPlugin_9", "imc-rim-formplugin", new Object[0]), checkSeqList.size()));

        // Refreshes the view after all scheme values and visibility changes have been applied.
        getView().updateView();
    }

    /**
     * 查询前事件
     * @param queryParam
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        super.beforeQuery(queryParam);
        // Clears the sort info, and the saved grid setting for this report is cleared for the
        // current user, before every query.
        queryParam.setSortInfo("");
        String formId = (String)this.getView().getFormShowParameter().getCustomParams().get("formId");
        // The setting key is the formId from the custom params followed by
        // "_reportlistap_gridConfig".
        String configKey = formId + "_reportlistap" + "_gridConfig";
        UserConfigServiceHelper.clearSetting(Long.parseLong(RequestContext.get().getUserId()), configKey);
        //按页面缓存中的勾选顺序生成序号
        String pageId = getView().getPageId();
        String checkSeqListStr = getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Arrays.asList(checkSeqListStr.split(","));
        // Maps each dimension to its position in the selection as a string. For example,
        // "tax_check,org_check" becomes {"tax_check":"0","org_check":"1"}.
        JSONObject checkSeqMap = new JSONObject();
        if(checkSeqList.size() == 0) {
            ReportQueryParam reportQueryParam = this.getView().getQueryParam();
            List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();
            // In this branch, positions follow the order of the ticked "_check" items in the
            // view's current query filter.
            List<FilterItemInfo> checkList = filterItems.stream().filter(f -> f.getPropName().endsWith("_check") && Boolean.TRUE.equals(f.getValue())).collect(Collectors.toList());
            for (int i = 0; i < checkList.size(); i++) {
                checkSeqMap.put(checkList.get(i).getPropName(), String.valueOf(i));
            }
        }else {
            for (int i = 0; i < checkSeqList.size(); i++) {
                checkSeqMap.put(checkSeqList.get(i), String.valueOf(i));
            }
        }
        // Saved under the plain key "customParam", with no page-id prefix.
        this.getPageCache().put("customParam", checkSeqMap.toJSONString());
        //获取所有有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_rpt_input","47150e89000000ac");
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        // Users with rights on all orgs get no org restriction. Everyone else is limited to their
        // permitted orgs.
        if(!isAdmin) {
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            List<QFilter> filters = Lists.newArrayList();
            if(!CollectionUtils.isEmpty(hasPermOrgs)) {
                QFilter orgFilter = new QFilter("org", "in", hasPermOrgs);
                filters.add(orgFilter);
            } else {
                // With no permitted org, the filter compares org to the constant -100 instead.
                QFilter orgFilter = new QFilter("org", "=", "-100");
                filters.add(orgFilter);
            }
            // The org filters replace the query's QFilters, and hyperLinkClick later reads the
            // same QFilters and passes them on to the detail page.
            queryParam.getFilter().setQFilters(filters);
        }
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        String pageId = getView().getPageId();
        String checkSeqListStr = getView().getPageCache().get(pageId + "checkSeqList");
        // An empty cached list means no dimension is chosen. The user is warned, every "_check"
        // filter item is reset to false, and false is returned.
        if(StringUtils.isEmpty(checkSeqListStr)) {
            getView().showTipNotification(ResManager.loadKDString("请选择统计维度", "RptInputPlugin_11","imc-rim-formplugin" ));
            filterItems.stream().filter(f -> f.getPropName().endsWith("_check")).forEach(f -> f.setValue(false));
            return false;
        }else {
            return true;
        }
    }

    /**
     * 超链接点击事件
     * @param hyperLinkClickEvent
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        DynamicObject rowData = hyperLinkClickEvent.getRowData();
        // The clicked summary row, turned into a map, becomes the parameter set of the detail
        // page.
        Map<String,Object> customParams = DynamicObjectUtil.dynamicObject2Map(rowData);
        //将页面缓存的勾选序列传入明细页面参数
        String pageId = getView().getPageId();
        String checkSeqListStr = getView().getPageCache().get(pageId + "checkSeqList");
        List<String> checkSeqList = Arrays.asList(checkSeqListStr.split(","));
        // Passes the dimension order on so the detail page knows which dimensions the row was
        // grouped by.
        customParams.put("checkSeqList", checkSeqList);
        //查询条件
        ReportQueryParam queryParam = this.getView().getQueryParam();
        List<FilterItemInfo> filterItems = queryParam.getFilter().getFilterItems();
        for(FilterItemInfo f : filterItems){
            // A filter value is added under its name plus "_query" only when the row has no
            // non-empty value of that name. For example, an "org" filter whose row value is empty
            // is sent as "org_query".
            if(ObjectUtils.isEmpty(customParams.get(f.getPropName()))){
                customParams.put(f.getPropName()+"_query",f.getValue());
            }
        }
        //获取所有有权限的组织
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_rpt_input","47150e89000000ac");
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        customParams.put("isAdmin", isAdmin);
        // These are the org filters that beforeQuery set on the query, and they are empty for
        // admins.
        List<QFilter> authList = queryParam.getFilter().getQFilters();
        customParams.put("authList", authList);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setShowTitle(true);
        showParameter.setCustomParams(customParams);
        // The detail page opens in a new main tab with a title.
        showParameter.setFormId("rim_rpt_detail_main");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(ResManager.loadKDString("发票统计明细","RptInputPlugin_12","imc-rim-formplugin",new Object[0]));
        this.getView().showForm(showParameter);
    }
}
