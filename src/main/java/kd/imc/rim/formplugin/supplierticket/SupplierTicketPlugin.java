/*
 * Drives the supplier-invoice list page, with a tree of suppliers on one side and a bill list
 * filtered by organization, user filters and the selected supplier name. The page cache carries
 * all state between events: the current organization, the current node, serialized filter lists
 * and one-shot flags. On first bind, filterInit builds the initial filters from the default filter
 * scheme or from the permitted login organization, builds the supplier tree and caches the
 * filters. Later, filter-container init, search clicks and tree-node clicks rebuild or reuse those
 * cached filters, and refreshBillList pushes them to the list. Toolbar items open mailbox and task
 * lists, or start a mailbox invoice pull on a shared thread pool.
 */
package kd.imc.rim.formplugin.supplierticket;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IFilterModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterUtil;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.CommonDateFilterColumn;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.filter.FilterContainer;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.RimPermItemEnum;
import kd.imc.rim.common.invoice.supplierticket.GetPullEmailService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.PermissionUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SearchUtil;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TreeUtils;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateFactory;
import kd.imc.rim.formplugin.query.operate.InvoiceOperateService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 供应商发票
 */
public class SupplierTicketPlugin extends AbstractListPlugin implements TreeNodeClickListener
		, BeforeBindDataListener, SearchEnterListener,HyperLinkClickListener {
	private static Log LOGGER = LogFactory.getLog(SupplierTicketPlugin.class);
	private static final String KEY_TYPE_TREE = "typetree";
	//单据列表
	public static final String BILL_LIST_AP = "billlistap";
	private static final String TOOLBAR_AP = "toolbarap";
	public static final String CURRENT_NODE = "current_node";
	/**
	 * Page-cache key for the chosen organization id, stored as a plain number string;
	 * getCurrentOrg also accepts a JSON array form.
	 */
	public static String CACHE_CURRENT_ORG = "current_org_id";
	/**
	 * Page-cache key for the last computed filter list, stored as a JSON list of QFilter
	 * serialized strings and read back by refreshBillList and filterContainerinit.
	 */
	private static String CACHE_CURRENT_FILTER = "current_filter";
	/**
	 * Page-cache key holding the JSON of the supplier nodes from the latest tree build.
	 */
	private static String CACHE_TREE_NODE = "cache_treenode";
	/**
	 * Invoice field matched against the selected supplier's name; a filter on it is swapped out
	 * whenever the selected node changes.
	 */
	private static String SALER_NAME = "saler_name";
	/**
	 * Page-cache key for a JSON map from supplier id to its data map (supplierName,
	 * supplierNumber, supplierId).
	 */
	public static  String CACHE_SUPPLIERID_NAME_MAP = "cache_supplierid_name";
	/**
	 * Page-cache key for the same data maps keyed by supplier name; when names repeat, the last
	 * supplier queried wins.
	 */
	public static  String CACHE_SUPPLIERNAME_ID_MAP = "cache_suppliername_id";
	public static String DEFAULT_FILTER_SCHEME = "defaultFilterScheme";
	/**
	 * Id of the "全部" root node, which is the parent of every supplier node; selecting it applies
	 * no supplier-name filter.
	 */
	public static String ROOT_NODE_ID = "-1";
	public static String RIM_SUPPLIER_INVOICE = "rim_supplier_invoice";
	/**
	 * Supplier rows from the most recent tree build, replaced on each call to
	 * getSupplierNameNodeList.
	 */
	private DynamicObjectCollection suppliers = null;
	/**
	 * Static, so all page instances share six fixed threads; mailbox pulls run here and do not
	 * block the request.
	 */
	private static ThreadPool supplierTicketThreadPool = ThreadPools.newFixedThreadPool("SupplierTicketPlugin",6);

	@Override
	public void initialize() {
		super.initialize();
		TreeView tree = this.getView().getControl("typetree");
		tree.addTreeNodeClickListener(this);
		FilterContainer filterContainer = this.getControl("filtercontainerap");
		if (filterContainer != null) {
			filterContainer.setBillFormId(RIM_SUPPLIER_INVOICE);
			filterContainer.setNeedShareScheme(false);
			filterContainer.addFilterContainerInitListener(event -> filterContainerinit(event));
			filterContainer.addSearchClickListener(event -> filterSearchClickEvent(event));
		}
		BillList control = this.getView().getControl(BILL_LIST_AP);
		control.addHyperClickListener(event -> hyperLinkClick(event));
	}

	/**
	 * Rebuilds the supplier tree for the resolved organization. A cached organization overrides
	 * the login one, but getFinalOrg still runs first and may throw MsgException. The caller's
	 * list is changed in place: shared filters are appended, and at most one saler_name filter is
	 * removed.
	 */
	private void initTree(List<QFilter> fastQFilterList,String from) {
		//登录组织
		Long currentOrg = this.getCurrentOrg();
		// 判断是否有新增组织权限
		currentOrg = getFinalOrg(currentOrg);
		String orgCache = this.getPageCache().get(CACHE_CURRENT_ORG);
		if (!StringUtils.isEmpty(orgCache)) {
			currentOrg = Long.parseLong(orgCache);
		}
		addSharedFilter(fastQFilterList);
		if (CollectionUtils.isNotEmpty(fastQFilterList)) {
			ListIterator<QFilter> iterator = fastQFilterList.listIterator();
			QFilter qFilter;
			while (iterator.hasNext()) {
				qFilter = iterator.next();
				// Only the first saler_name filter is removed, because the loop breaks after one
				// match.
				if (SALER_NAME.equals(qFilter.getProperty())) {
					iterator.remove();
					break;
				}
			}
		}
		/*所有供应商*/
		List<TreeNode> nodeList = getSupplierNameNodeList(currentOrg,fastQFilterList,from);
		TreeView tree = this.getView().getControl("typetree");
		TreeNode rootNode = new TreeNode();
		rootNode.setId(ROOT_NODE_ID);
		rootNode.setText(ResManager.loadKDString("全部", "BillMatchPlugin_1", "imc-rim-formplugin"));
		// The root is added after the suppliers; every supplier node names ROOT_NODE_ID as its
		// parent.
		nodeList.add(rootNode);
		TreeUtils.build(tree, nodeList, this.getPageCache(), true);
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners(TOOLBAR_AP);
		Search search = this.getView().getControl("searchap");
		if (search != null)
			search.addEnterListener(this);
	}

	@Override
	public void search(SearchEnterEvent evt) {
		String text = evt.getText();
		if (kd.bos.dataentity.utils.StringUtils.isNotBlank(text)) {
			SearchUtil.searchMember(text.toLowerCase().trim(), this.getView(), this.getPageCache(),
					this.getView().getControl(KEY_TYPE_TREE), KEY_TYPE_TREE);
		} else {
			this.getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键。", "BillMatchPlugin_0", "imc-rim-formplugin"), 2000);

		}
	}

	@Override
	public void beforeBindData(BeforeBindDataEvent beforeBindDataEvent) {
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		BillList list = this.getControl(BILL_LIST_AP);
		if (list != null) {
			list.addBeforeBindDataListener(this);
			try {
				list.setClientQueryFilterParameter(new FilterParameter(filterInit(), null));
			} catch (Exception ex) {
				LOGGER.info("过滤条件初始化失败",ex);
				if (ex instanceof MsgException) {
					this.getView().showTipNotification(ex.getMessage(), 3000);
					list.clearData();
				}
			}
		}
	}

	/**
	 * Builds the first filter set. With a default scheme, each deserialized entry (keys FieldName,
	 * Compare, Value and, for org, id) becomes its own QFilter, and the org.id entry picks the
	 * organization. Without a scheme, the filters are the permitted organization plus createtime
	 * from the first day of this week. In both cases the tree is rebuilt and the result is cached.
	 */
	private List<QFilter> filterInit() {
		List<QFilter> qFilters = new ArrayList<>(8);
		FilterScheme defaultScheme = null;
		try {
			defaultScheme = FilterServiceHelper.getDefaultScheme(RIM_SUPPLIER_INVOICE);
		} catch (Exception e) {
		}
		if (defaultScheme != null) {
			// 标记查询为默认组织与方案过滤
			getPageCache().put(DEFAULT_FILTER_SCHEME, "1");
			List<Map<String, List<Object>>> lstFilter = (List<Map<String, List<Object>>>)SerializationUtils.deSerializeFromBase64(defaultScheme.getScheme());
			Long orgIdfromDeaultScheme = null;
			List<Map<String, List<Object>>> newFilter = new ArrayList<Map<String, List<Object>>>(lstFilter.size());
			Iterator<Map<String, List<Object>>> iterator = lstFilter.iterator();
			while (iterator.hasNext()) {
				Map<String, List<Object>> map = iterator.next();
				List<Object> values = map.get("FieldName");
				if (values != null && (values.size() > 0) && "org.id".equals(values.get(0))) {
					List<Object> orgValues = map.get("id");
					// The organization comes from the entry's first "id" value; the entry is
					// dropped, so it never becomes a generic filter.
					orgIdfromDeaultScheme = BigDecimalUtil.transDecimal(orgValues.get(0)).longValue();
					iterator.remove();
					continue;
				}
				newFilter.add(map);
				// newFilter holds just one entry at a time, so each scheme row produces a separate
				// QFilter; it is cleared after each row.
				QFilter otherDefaultFilterCondition = combineDefaultFilter(newFilter, "rim_invoice");
				if (otherDefaultFilterCondition != null) {
					qFilters.add(otherDefaultFilterCondition);
				}
				newFilter.clear();
			}
			if (orgIdfromDeaultScheme == null) {
				// When the scheme has no org.id entry, the organization falls back to the login
				// organization after the permission check.
				orgIdfromDeaultScheme = getFinalOrg(this.getCurrentOrg());
			}
			qFilters.add(new QFilter("org.id", "=", orgIdfromDeaultScheme));
			// 切换组织
			if (orgIdfromDeaultScheme != null) {
				// Caching the organization makes initTree and getCurrentOrg use the scheme's
				// organization.
				this.getPageCache().put(CACHE_CURRENT_ORG, orgIdfromDeaultScheme.toString());
			}
		} else {
			// 登录组织
			Long currentOrg = this.getCurrentOrg();
			// 判断是否有新增组织权限
			currentOrg = getFinalOrg(currentOrg);
			QFilter orgQfilter = new QFilter("org.id", "=", currentOrg);
			qFilters.add(orgQfilter);
			QFilter createTimeStartFilter = new QFilter("createtime", ">=", DateUtils.getFirstDayOfWeek());
			qFilters.add(createTimeStartFilter);
		}
		initTree(qFilters,"");
		//根据树节点，默认过滤当前选中供应商发票
		String currentNode = getCurrentNodeName();
		if (currentNode != null) {
			// convertBrackets returns both bracket spellings, so invoices match whether the name
			// was stored with half-width or full-width brackets.
			Set<String> salerNameSet = convertBrackets(currentNode);
			if (!CollectionUtils.isEmpty(salerNameSet)) {
				QFilter supplierNamesFilter = new QFilter(SALER_NAME,
						"in", salerNameSet);
				LOGGER.info("销方名称:[{}]", currentNode);
				qFilters.add(supplierNamesFilter);
			}
		}
		addSharedFilter(qFilters);
		// The list is never empty here (it always holds org.id and delete), so cacheFilter always
		// writes it.
		cacheFilter(CACHE_CURRENT_FILTER, qFilters);
		return qFilters;
	}

	//全角-》半角，半角-》全角
	public static Set<String> convertBrackets(String input) {
		if (input == null || input.isEmpty()) {
			return null;
		}
		Set<String> result = new HashSet<>();
		if (!containsBrackets(input)) {
			result.add(input);
			return result;
		}
		String englishVersion = input.replace("（", "(").replace("）", ")");
		result.add(englishVersion);
		String chineseVersion = input.replace("(", "（").replace(")", "）");
		result.add(chineseVersion);
		return result;
	}

	private static boolean containsBrackets(String input) {
		return input.contains("(") || input.contains(")") ||
				input.contains("（") || input.contains("）");
	}

	/**
	 * 查询供应商树节点
	 *
	 * @return
	 */
	private List<TreeNode> getSupplierNameNodeList(Long org,List<QFilter> fastQFilterList,String from) {
		// 重新触发查询后，需要去掉当前选中节点
		this.getPageCache().remove(CURRENT_NODE);
		QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_supplier", org);
		QFilter enablefilter = new QFilter("enable", "=", "1");
		suppliers = QueryServiceHelper.query("bd_supplier", "createorg.id,enable,id,name,number",
				new QFilter[] { baseDataFilter, enablefilter });

		List<TreeNode> childTreeNodeList = new ArrayList<>(8);
		Map<String, Map<String, String>> supplierNameMap = Maps.newHashMapWithExpectedSize(8);
		Map<String, Map<String, String>> supplierNameIdMap = Maps.newHashMapWithExpectedSize(8);
		for(DynamicObject supplier : suppliers){
			String supplierName = supplier.getString("name");
			TreeNode supplierNode = new TreeNode();
			supplierNode.setParentid(ROOT_NODE_ID);
			supplierNode.setId(String.valueOf(supplier.get("id")));
			supplierNode.setText(supplierName);
			Map<String, String> data = new HashMap<>(3);
			data.put("supplierName", supplierName);
			data.put("supplierNumber", supplier.getString("number"));
			data.put("supplierId", String.valueOf(supplier.get("id")));
			supplierNameMap.put(supplierNode.getId(), data);
			supplierNameIdMap.put(supplierName,data);
			supplierNode.setData(data);
			childTreeNodeList.add(supplierNode);
		}
		// All three caches are overwritten on each rebuild, even when the query returns no
		// suppliers.
		this.getPageCache().put(CACHE_TREE_NODE, SerializationUtils.toJsonString(childTreeNodeList));
		this.getPageCache().put(CACHE_SUPPLIERID_NAME_MAP, SerializationUtils.toJsonString(supplierNameMap));
		this.getPageCache().put(CACHE_SUPPLIERNAME_ID_MAP, SerializationUtils.toJsonString(supplierNameIdMap));
		return childTreeNodeList;
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = (String) evt.getNodeId();
		if (StringUtils.isEmpty(nodeId))
			nodeId = ROOT_NODE_ID;
		this.getPageCache().put(CURRENT_NODE, nodeId);
		refreshBillList();
		this.getView().updateView(KEY_TYPE_TREE);
		//获取树缓存，遍历树，选中目标元素
		TreeNode root = TreeUtils.getCache(this.getPageCache(), KEY_TYPE_TREE);
		TreeNode node = root.getTreeNode(nodeId, 20);
		TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
		tree.focusNode(node);
	}

	/**
	 * Loads the cached filter list, or only the organization filter when nothing is cached, and
	 * appends the shared filters. Unless the root is selected or a fast-filter search just ran, it
	 * replaces any saler_name filter with the current node's name variants. It then sets the
	 * list's filter, clears the selection and re-renders the list.
	 */
	private void refreshBillList() {
		String nodeId = getPageCache().get(CURRENT_NODE);
		//登录组织
		Long currentOrg = this.getCurrentOrg();
		// 判断是否有新增组织权限
		currentOrg = getFinalOrg(currentOrg);
		//刷新单据列表
		BillList list = this.getControl(BILL_LIST_AP);
		List<QFilter> filters = new ArrayList<>(8);
		String filterCache = this.getPageCache().get(CACHE_CURRENT_FILTER);
		if (filterCache != null) {
			List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(filterCache, String.class);
			for(String filterStr : qfilterCacheStrList){
				QFilter qFilter = QFilter.fromSerializedString(filterStr);
				filters.add(qFilter);
			}
		} else {
			QFilter initOrgQfilter = new QFilter("org.id", "=", currentOrg);
			filters.add(initOrgQfilter);
		}
		addSharedFilter(filters);
		// Clears the marker set at the end of filterSearchClickEvent.
		getPageCache().remove("filterSearchClickEvent");
		// A null node id passes this test, but getCurrentNodeName then returns null, so no name
		// filter is added.
		if (!ROOT_NODE_ID.equals(nodeId) && !"1".equals(getPageCache().get("fastfilter"))) {
			// 根据树节点，默认过滤当前选中供应商发票
			String nodeName = getCurrentNodeName();
			if (nodeName != null) {
				// Removes the name filter carried in the cached list, so only the newly selected
				// supplier applies.
				filters.removeIf(filter -> SALER_NAME.equals(filter.getProperty()));
				Set<String> salerNameSet = convertBrackets(nodeName);
				if (!CollectionUtils.isEmpty(salerNameSet)) {
					QFilter supplierNamesFilter = new QFilter(SALER_NAME,
							"in", salerNameSet);
					LOGGER.info("销方名称:[{}]", nodeName);
					filters.add(supplierNamesFilter);
				}
			}
		}
		// The fast-filter flag lasts for one refresh only.
		getPageCache().remove("fastfilter");
		//设置过滤条件
		list.setClientQueryFilterParameter(new FilterParameter(filters, null));
		//刷新过去，取消选中
		list.clearSelection();
		//更新列表
		this.getView().updateView(BILL_LIST_AP);
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		String button = evt.getItemKey();
		if("refresh".equals(button)){
			refreash();
		}else if ("mail_config".equals(button)) {
			PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SUPPLIER_MAIL_CONFIG, button);
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setFormId("bos_list");
			showParameter.setBillFormId("rim_supplier_mail");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// Unless the config value not_filter_default equals "1", the mailbox list hides the
			// two fixed config numbers below.
			String notFilter = ImcConfigUtil.getValue("rim_supplier", "not_filter_default");
			if(!StringUtils.equals("1",notFilter)){
				ListFilterParameter listFilterParameter = new ListFilterParameter();
				List<QFilter> filters = new ArrayList<>(1);
				List<String> hideConfigList = new ArrayList<>(2);
                hideConfigList.add("SPYXSZ0000_S");
				hideConfigList.add("SPYXSZ000125");
				filters.add(new QFilter("number","not in", hideConfigList));
				listFilterParameter.setQFilters(filters);
				showParameter.setListFilterParameter(listFilterParameter);
			}
			this.getView().showForm(showParameter);
		} else if ("task_manage".equals(button)) {
			PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SUPPLIERL_TASK_MANAGE, button);
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setFormId("bos_list");
			showParameter.setBillFormId("rim_mail_batch");
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
		} else if ("start_pull_ticket".equals(button)) {
			PermissionUtils.checkPermission(this, RimPermItemEnum.RIM_SUPPLIERL_PULL_TICKET, button);
			QFilter qFilter = new QFilter("enable", "=", Boolean.TRUE);
			DynamicObjectCollection dynamicObjects =
					QueryServiceHelper.query("rim_supplier_mail", "id, createorg, mail_address, syn_time", qFilter.toArray(), "id", 1000);
			if (CollectionUtils.isEmpty(dynamicObjects)) {
				this.getView().showTipNotification(
						ResManager.loadKDString("启动失败，未配置取票邮箱，请检查。", "SupplierTicketPlugin_0",
								"imc-rim-formplugin"), 2000);
				return;
			}
			GetPullEmailService getPullEmailService = new GetPullEmailService();
			JSONObject batchParam = new JSONObject();
			batchParam.put("task_type", "2");
			batchParam.put("mail_type", "1");
			batchParam.put("getFile", "1");
			// The pull runs on the shared pool. The success tip appears right away and does not
			// wait for the task, whose progress is tracked under task management.
			supplierTicketThreadPool.execute(() -> getPullEmailService.manualGetEmail(dynamicObjects, batchParam));
			this.getView().showSuccessNotification(
					ResManager.loadKDString("邮箱取票任务执行中，请稍后前往“任务管理”查看进度。", "SupplierTicketPlugin_2",
							"imc-rim-formplugin"), 2000);
		}
	}
	/**
	 * Re-queries the list with its current filter parameter, after clearing the selection so no
	 * stale rows stay selected.
	 */
	private void refreash() {
		BillList billList = getControl(SupplierTicketPlugin.BILL_LIST_AP);
		if (billList != null) {
			billList.clearSelection();
			billList.refresh();
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	/**
	 * Reads the cached organization, which may be plain ("123") or a JSON array ("[123]"), and
	 * returns the first element in the array case. After stripping the brackets, "[]" counts as
	 * empty, so it falls back to the request's organization.
	 */
	private Long getCurrentOrg() {
		String org = getPageCache().get(CACHE_CURRENT_ORG);
		if (org != null && !StringUtils.isEmpty(StringUtil.stripChar(StringUtil.stripChar(org, '['), ']'))) {
			Object orgObj = JSONObject.parse(org);
			if (orgObj instanceof List) {
				List<Object> orgList = (List<Object>) orgObj;
				return BigDecimalUtil.transDecimal(orgList.get(0)).longValue();
			}
			return Long.parseLong(org);
		}
		return RequestContext.get().getOrgId();
	}
	/**
	 * A user without all-organization permission whose organization is not in the permitted list
	 * gets the first permitted one instead. For example, org 5 with permitted [7, 9] becomes 7. An
	 * empty permitted list throws MsgException. A null organization becomes the request's
	 * organization with no permission check.
	 */
	private Long getFinalOrg(Long org) {
		if (org != null) {
			HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView(), RIM_SUPPLIER_INVOICE,
					"47150e89000000ac");
			boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
			List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
			if (!isAdmin && (!hasPermOrgs.contains(org))) {
				if (hasPermOrgs.size() == 0) {
					throw new MsgException(ResManager.loadKDString("请先授予【供应商发票条件】权限。",
							"SupplierTicketPlugin_3", "imc-rim-formplugin"));
				}
				org = hasPermOrgs.get(0);
			}
		} else {
			org = RequestContext.get().getOrgId();
		}
		return org;
	}

	private void filterContainerinit(FilterContainerInitEvent args) {
		// Runs only once per page. The flag is set only after the tree builds without a
		// MsgException, so a failed build is retried on the next init event.
		if (this.getPageCache().get("firstfilterContainerinit") != null) {
			return;
		}
		List<FilterColumn> listFileterColumn = args.getCommonFilterColumns();
		List<QFilter> filterList = new ArrayList<>(listFileterColumn.size());

		//如果是默认过滤条件，使用缓存的过滤条件
		if ("1".equals(this.getPageCache().get(DEFAULT_FILTER_SCHEME))) {
			this.getPageCache().remove(DEFAULT_FILTER_SCHEME);
			String filterCache = this.getPageCache().get(CACHE_CURRENT_FILTER);
			if (filterCache != null) {
				List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(filterCache, String.class);
				for(String filterStr : qfilterCacheStrList){
					QFilter qFilter = QFilter.fromSerializedString(filterStr);
					filterList.add(qFilter);
				}
			}
		} else {
			for (FilterColumn column : listFileterColumn) {
				// The first default value of the organization column is used. The cache is filled
				// only if empty, so an organization already cached from the default scheme takes
				// precedence.
				if ("org.id".equals(column.getFieldName()) && (column.getDefaultValues().size() > 0)) {
					Long orgId = BigDecimalUtil.transDecimal(column.getDefaultValues().get(0)).longValue();
					LOGGER.info("过滤控件初始化默认核算组织：" + orgId);
					filterList.add(new QFilter("org.id", "=", orgId));
					if (StringUtils.isEmpty(this.getPageCache().get(CACHE_CURRENT_ORG))) {
						this.getPageCache().put(CACHE_CURRENT_ORG, orgId.toString());
					}
				} else if (column instanceof CommonDateFilterColumn) {
					CommonDateFilterColumn dateColum = (CommonDateFilterColumn) column;
					List<Object> list = dateColum.getDefaultValues();
					if ((list != null) && (list.size() > 0)) {
						// The first default value of a date column sets a lower bound: "13" means
						// start of today, "63" the first day of this month, "10" the first day of
						// this week, and "24" now minus three months. Any other value adds no
						// filter.
						if ("13".equals(list.get(0))) {
							filterList.add(new QFilter(dateColum.getFieldName(), ">=", DateUtils.trunc(new Date())));
						}
						if ("63".equals(list.get(0))) {
							filterList.add(new QFilter(dateColum.getFieldName(), ">=", DateUtils.getFirstDateOfMonth(new Date())));
						}
						if ("10".equals(list.get(0))) {
							filterList.add(new QFilter(dateColum.getFieldName(), ">=", DateUtils.getFirstDayOfWeek()));
						}
						if ("24".equals(list.get(0))) {
							filterList.add(new QFilter(dateColum.getFieldName(), ">=", DateUtils.addMonth(new Date(), -3)));
						}
					}
				} else if (column instanceof CommonFilterColumn) {
					CommonFilterColumn commonColum = (CommonFilterColumn) column;
					if ((commonColum.getDefaultValues() != null) && commonColum.getDefaultValues().size() > 0) {
						// Other common columns with defaults become an "in" filter over all of
						// their default values.
						filterList.add(new QFilter(commonColum.getFieldName(), "in", commonColum.getDefaultValues()));
					}
				}
			}
		}
		// Kept separately so that filterSearchClickEvent can merge back any of these defaults the
		// user did not override; an empty list is not cached.
		cacheFilter("firstfilterContainerinit_filter", filterList);
		if (this.getPageCache().get("firstfilterContainerinit") == null) {
			try {
				initTree(filterList,"init");
			} catch (Exception e) {
				// Exceptions other than MsgException are only logged; the once-flag is then set
				// and focusing continues.
				LOGGER.info("初始化供应商树失败：",e);
				if(e instanceof MsgException){
					this.getView().showTipNotification(e.getMessage(), 3000);
					return;
				}
			}
			this.getPageCache().put("firstfilterContainerinit", "1");
			if (this.getPageCache().get(CURRENT_NODE) != null) {
				TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
				String currentNode = this.getPageCache().get(CURRENT_NODE);
				// Asks the tree control to click the stored node, then focuses the cached root.
				tree.treeNodeClick(null, currentNode);
				TreeNode root = TreeUtils.getCache(this.getPageCache(), KEY_TYPE_TREE);
				tree.focusNode(root);
			} else {
				String nodeId = ROOT_NODE_ID;
				TreeNode root = TreeUtils.getCache(this.getPageCache(), KEY_TYPE_TREE);
				TreeNode node = root.getTreeNode(nodeId, 20);
				TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
				tree.focusNode(node);
			}
		}
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
		// The factory picks a handler by the clicked field name. With no handler the click is
		// ignored; otherwise the handler acts on the list's current row.
		InvoiceOperateService service = InvoiceOperateFactory.newInstance(hyperLinkClickEvent.getFieldName(), null, this);
		if(service != null){
			BillList list = (BillList) hyperLinkClickEvent.getSource();
			ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
			service.operate(currentSelectedRowInfo);
		}
	}

	/**
	 * Builds QFilters from scheme entries against the given entity's metadata. Each map supplies
	 * FieldName[0], Compare[0] and the whole Value list. The results are folded together with
	 * FilterUtil.combineFilter starting from null, so null is returned when the builder yields
	 * nothing.
	 */
	private QFilter combineDefaultFilter(List<Map<String, List<Object>>> lstFilter, String entityTypeId) {
		MainEntityType dataType = EntityMetadataCache.getDataEntityType(entityTypeId);
		FilterCondition fc = new FilterCondition();
		FilterBuilder fb = new FilterBuilder(dataType, fc, true);
		fb.setTimeService(new TimeService());
		fb.setUserService(new UserService());
		for (Map<String, List<Object>> mapFilter : lstFilter) {
			fb.addFilterField(mapFilter.get("FieldName").get(0).toString(),
					mapFilter.get("Compare").get(0).toString(), null, null, mapFilter.get("Value"), "");
		}
		fb.buildFilter();
		List<QFilter> qFilters = fb.getQFilters();
		QFilter qFilterResult = null;
		for (QFilter qFilter : qFilters) {
			qFilterResult = FilterUtil.combineFilter(qFilterResult, qFilter);
		}
		return qFilterResult;
	}

	/**
	 * Merges the fast, advanced and scheme filters with any remaining init defaults, caches the
	 * result, rebuilds the tree if the organization changed, and refreshes the list. It also
	 * caches the new organization and notes whether createtime was cleared.
	 */
	private void filterSearchClickEvent(SearchClickEvent searchClickEvent) {
		getPageCache().remove("INIT_QFILTER");
		Map<String, List<Object>> currentCommonFilter = searchClickEvent.getCurrentCommonFilter();
		boolean clearCreateTime = false;
		boolean changeOrg = false;
		if (currentCommonFilter != null) {
			List<Object> fieldNamelist = currentCommonFilter.get("FieldName");
			List<Object> valuelist = currentCommonFilter.get("Value");
			for (int i = 0; i < fieldNamelist.size(); i++) {
				if ("org.id".equals(fieldNamelist.get(i))) {
					Long orgId = BigDecimalUtil.transDecimal(valuelist.get(i)).longValue();
					this.getPageCache().put(CACHE_CURRENT_ORG, orgId.toString());
					changeOrg = true;
				}
				// Short-circuiting means an empty value list marks createtime as cleared without
				// calling get(i).
				if ("createtime".equals(fieldNamelist.get(i)) && (CollectionUtils.isEmpty(valuelist) || StringUtil.isEmpty((CharSequence) valuelist.get(i)))) {
					clearCreateTime = true;
				}
			}

		}
		//搜索自定义过滤
		Map<String, List<Map<String, List<Object>>>> map = searchClickEvent.getFilterValues();
		List<Map<String, List<Object>>> customlist = map.get("customfilter");
		List<Map<String, List<Object>>> schemelist = map.get("schemefilter");
		List<Map<String, List<Object>>> fastlist = map.get("fastfilter");
		IFilterModel filterModel = searchClickEvent.getFilterModel();
		// 获取常用过滤条件参数
		FilterParameter fastFilterParameter = filterModel.getFastFilterParameter(fastlist);
		List<QFilter> fastQFilterList = fastFilterParameter.getQFilters();
		// 获取公共过滤条件参数(高级过滤条件中)
		FilterParameter commonFilterParameter = filterModel.getCommonFilterParameter(customlist);
		List<QFilter> commonQFilterList = commonFilterParameter.getQFilters();
		//高级条件
		if (customlist != null) {
			boolean addorg = true;
			for (QFilter qf : commonQFilterList) {
				if ("org.id".equals(qf.getProperty())) {
					addorg = false;
					break;
				}
			}
			if (addorg) {
				// The advanced filter gets the cached organization whenever it has no org.id
				// condition of its own.
				Long orgId = BigDecimalUtil.transDecimal(this.getPageCache().get(CACHE_CURRENT_ORG)).longValue();
				commonQFilterList.add(new QFilter("org.id", "=", orgId));
			}
		}
		// 获取方案过滤条件参数
		FilterParameter schemaFilterParameter = filterModel.getSchemeFilterParameter(schemelist);
		List<QFilter> schemaQFilterList = schemaFilterParameter.getQFilters();
		//merge 过滤条件
		fastQFilterList.addAll(commonQFilterList);
		fastQFilterList.addAll(schemaQFilterList);
		// Collects every property the user already filters on, including fields in the current
		// common filter, so that init defaults never duplicate them.
		Set<String> filterFieldSet = new HashSet<>(fastQFilterList.size());
		fastQFilterList.forEach(obj -> filterFieldSet.add(obj.getProperty()));
		if (currentCommonFilter != null) {
			List<Object> currentFieldList = currentCommonFilter.get("FieldName");
			if (currentFieldList != null) {
				currentFieldList.forEach(obj -> filterFieldSet.add(obj.toString()));
			}
		}
		// Reading removes the cache entry. Unless the createtime branch writes it back, later
		// searches find no init filters to merge.
		List<QFilter> initQFilterList = getQFilterListFromCache("firstfilterContainerinit_filter");
		if (clearCreateTime) {
			if (initQFilterList != null && !CollectionUtils.isEmpty(initQFilterList)) {
				initQFilterList.removeIf(obj -> "createtime".equals(obj.getProperty()));
				cacheFilter("firstfilterContainerinit_filter", initQFilterList);
			}
		}
		if (initQFilterList != null) {
			for (QFilter ff : initQFilterList) {
				// An init filter is added only if its property is new. For example, with {org.id,
				// createtime} present and init filters [org.id, createtime, invoice_type], only
				// invoice_type is added.
				if (filterFieldSet.add(ff.getProperty())) {
					fastQFilterList.add(ff);
				}
			}
		}
		cacheFilter(CACHE_CURRENT_FILTER, fastQFilterList);
		if (!fastlist.isEmpty()) {
			// Tells refreshBillList to skip the supplier-name filter for this one refresh.
			this.getPageCache().put("fastfilter", "1");
		}
		try {
			if (changeOrg) {
				// The tree is rebuilt only when the organization changed; the rebuild also clears
				// the current node.
				initTree(fastQFilterList,"click");
			}
		} catch (Exception e) {
			LOGGER.info("初始化供应商树失败：",e);
			if(e instanceof MsgException){
				this.getView().showTipNotification(e.getMessage(), 3000);
				return;
			}
		}
		TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
		String currentNode = this.getPageCache().get(CURRENT_NODE);
		if(StringUtils.isEmpty(currentNode)) currentNode = ROOT_NODE_ID;
		this.getPageCache().put("filterSearchClickEvent", "1");
		// Without fast filters, clicking the current node goes through treeNodeClick. With fast
		// filters, the root is focused and the list is refreshed directly.
		if(fastlist.isEmpty()){
			tree.treeNodeClick(null, currentNode);
		}else{
			TreeNode root = TreeUtils.getCache(this.getPageCache(), KEY_TYPE_TREE);
			tree.focusNode(root);
			refreshBillList();
		}
	}

	/**
	 * Resolves the current node id to a supplier name through the cached id→data map; returns null
	 * when no node is selected.
	 */
	private String getCurrentNodeName() {
		String nodeId = getPageCache().get(CURRENT_NODE);
		if (nodeId != null) {
			String cache = getPageCache().get(CACHE_SUPPLIERID_NAME_MAP);
			Map<String, Map<String, String>> supplierIdNameMapObj = (Map) SerializationUtils.fromJsonString(cache, Map.class);
			LOGGER.info("销方名称:[{}]", supplierIdNameMapObj.get(nodeId).get("supplierName"));
			return supplierIdNameMapObj.get(nodeId).get("supplierName");
		}
		return null;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		// Only a Yes answer reloads the list.
		if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
			refreash();
		}
	}

	/**
	 * Stores the filters as a JSON list of QFilter serialized strings. A null or empty list writes
	 * nothing, so any earlier value under the key stays.
	 */
	private void cacheFilter(String cacheKey, List<QFilter> fastQFilterList) {
		if (fastQFilterList == null || fastQFilterList.isEmpty()) {
			return ;
		}
		List<String> cacheFilters = new ArrayList<>(fastQFilterList.size());
		for (QFilter filter : fastQFilterList) {
			cacheFilters.add(filter.toSerializedString());
		}
		getPageCache().put(cacheKey, SerializationUtils.toJsonString(cacheFilters));
	}

	/**
	 * Read-once: the entry is removed after it is parsed, and null is returned when the key is
	 * absent.
	 */
	private List<QFilter> getQFilterListFromCache(String cacheKey) {
		String filterCache = this.getPageCache().get(cacheKey);
		if (filterCache != null) {
			List<String> qfilterCacheStrList = SerializationUtils.fromJsonStringToList(filterCache, String.class);
			List<QFilter> fastQFilterList = new ArrayList<>(qfilterCacheStrList.size());
			for (String filterStr : qfilterCacheStrList) {
				QFilter qFilter = QFilter.fromSerializedString(filterStr);
				fastQFilterList.add(qFilter);
			}
			this.getPageCache().remove(cacheKey);
			return fastQFilterList;
		}
		return null;
	}

	/**
	 * Appends the filters shared by every query. Unless show_uncheck is set to something other
	 * than "0", the list is limited to successful check statuses. It always adds delete = "1", and
	 * repeated calls append again without checking for duplicates.
	 */
	private void addSharedFilter(List<QFilter> fastQFilterList) {
		QFilter checkFilter = null;
		//是否显示未验真的数据，系统参数，未配置时不显示
		String showUncheckConfig = RimConfigUtils.getConfig("show_uncheck");
		Boolean needShow = true;
		if (kd.bos.util.StringUtils.isBlank(showUncheckConfig) || "0".equals(showUncheckConfig)) {
			needShow = false;
		}
		if (!needShow) {
			//不显示未验真的，增加过滤条件
			checkFilter = new QFilter("check_status", "in", CheckContant.getSuccessStatus());
			fastQFilterList.add(checkFilter);
		}
		QFilter deleteFilter = new QFilter("delete", "=", "1");
		fastQFilterList.add(deleteFilter);
	}


}
