/*
 * Builds a tree of invoice types on a report screen and shows the detail report for whichever node
 * is clicked. afterCreateNewData makes one node per candidate type. getValuableNode then keeps
 * only the types that getValuableInvoiceType finds among invoices matching the query conditions
 * passed in through this form's custom parameters. getValuableInvoiceType filters the rim_invoice
 * main table and groups the matching serial numbers by detail entity. When item conditions or a
 * tax rate are given, it re-queries each detail entity to narrow the types. Clicking a node opens
 * rim_rpt_detail inside the data_flex container with that node's type code as nodeId.
 */
package kd.imc.rim.formplugin.report.rptinput;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.RimConfigUtils;

/**
 * 报表查询界面-发票
 */
public class RptDetailMainPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * 发票类型树控件标识
     */
    private static final String KEY_TYPE_TREE = "typetree";

    /**
     * 报表容器标识
     */
    private static final String KEY_DATA_FLEX = "data_flex";

    /**
    * 固定税率的单据列表
    *
    */
    private static final String[] fixed_taxrate_entity = { "rim_inv_motor", "rim_inv_air", "rim_inv_train",
            "rim_inv_transport" };
    /**
    *
    * 增值税的单据列表
    *
    */
    private static final String[] vat_taxrate_entity = { "rim_inv_ordinary", "rim_inv_special", "rim_inv_toll",
            "rim_inv_custom", "rim_inv_electric" };

    @Override
    public void initialize() {
        // The listener is registered here, before any data is created, so that the click raised at
        // the end of afterCreateNewData reaches treeNodeClick.
        TreeView tree = getView().getControl(KEY_TYPE_TREE);
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // These are the candidate non-VAT nodes; the VAT node is added separately at index 0
        // below. Each node id is the enum code as a string, and getValuableNode and treeNodeClick
        // later parse it back to a Long.
        InputInvoiceTypeEnum[] invoiceTypes = new InputInvoiceTypeEnum[]{
                InputInvoiceTypeEnum.GENERAL_PAPER,
                InputInvoiceTypeEnum.USEDCAR_INVOICE,
                InputInvoiceTypeEnum.TRAIN_INVOICE,
                InputInvoiceTypeEnum.AIR_INVOICE,
                InputInvoiceTypeEnum.TRANSPORT_INVOICE,
                InputInvoiceTypeEnum.BOAT_INVOICE,
                InputInvoiceTypeEnum.TAXI_INVOICE,
                InputInvoiceTypeEnum.QUOTA_INVOICE,
                InputInvoiceTypeEnum.ROAD_BRIDGE,
                InputInvoiceTypeEnum.HGJKS,
                InputInvoiceTypeEnum.TAX_PROOF,
                InputInvoiceTypeEnum.OTHER_INVOICE,
                InputInvoiceTypeEnum.TRAIN_REFUND,
                InputInvoiceTypeEnum.FINANCIAL_INVOICE};
        TreeView tree = getView().getControl(KEY_TYPE_TREE);
        List<TreeNode> list = new ArrayList<>(8);
        for (InputInvoiceTypeEnum type : invoiceTypes) {
            TreeNode node = new TreeNode();
            node.setId(type.getCode() + "");
            // The general paper node gets a localized label rather than the enum name because
            // getValuableNode also routes general electronic invoices to this node.
            if (InputInvoiceTypeEnum.GENERAL_PAPER == type) {
                node.setText(
                        ResManager.loadKDString("通用机打发票", "RptDetailMainPlugin_0", "imc-rim-formplugin", new Object[0]));
            } else {
                node.setText(type.getName());
            }
            list.add(node);
        }
        // The VAT node carries the ORDINARY_ELECTRON code and is inserted first, so it becomes the
        // default node whenever it survives filtering. getValuableNode folds every VAT code into
        // this one code, so a single node stands for all VAT kinds.
        TreeNode firstNode = new TreeNode();
        firstNode.setId(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode() + "");
        firstNode
                .setText(ResManager.loadKDString("增值税发票", "RptDetailMainPlugin_1", "imc-rim-formplugin", new Object[0]));
        list.add(0, firstNode);
        // getValuableNode removes nodes from list in place. It returns null when there are no
        // custom parameters, no checkSeqList or no matching type, and the empty check below treats
        // that as no details to show.
        List<TreeNode> valuableList = getValuableNode(list);
        if (CollectionUtils.isEmpty(valuableList)) {
            getView().showErrorNotification(
                    ResManager.loadKDString("发票详情不存在。", "RptDetailMainPlugin_2", "imc-rim-formplugin", new Object[0]));
            return;
        }
        tree.addNodes(valuableList);
        if (valuableList != null && valuableList.size() > 0) {
            // 默认显示第一个节点的数据
            tree.focusNode(valuableList.get(0));
            // Raises a click on the first remaining node. It reaches treeNodeClick through the
            // listener added in initialize, so the report for that type opens without any user
            // action.
            tree.treeNodeClick(null, valuableList.get(0).getId());
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        // Node ids are enum codes held as strings, so parseLong succeeds for the nodes built in
        // afterCreateNewData and getValuableNode. The empty check falls back to the VAT node code.
        Long nodeId = Long.parseLong((String)evt.getNodeId());
        if (ObjectUtils.isEmpty(nodeId)) {
            nodeId = InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode();
        }
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId("rim_rpt_detail");
        CloseCallBack closeCallBack = new CloseCallBack(this, "rim_rpt_detail");
        reportShowParameter.setCloseCallBack(closeCallBack);
        // The query conditions this form was opened with are handed on to the report together with
        // nodeId, so the report applies the same conditions to the clicked invoice type. Each
        // click puts its own value under the nodeId key.
        Map<String, Object> customerParams = getView().getFormShowParameter().getCustomParams();
        customerParams.put("nodeId", nodeId);
        reportShowParameter.setCustomParams(customerParams);

        // InContainer with target data_flex embeds the report in this form's panel instead of
        // opening a separate window.
        reportShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        reportShowParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        getView().showForm(reportShowParameter);
    }

    /**
     * 根据查询条件来过滤出详情的发票类型
     */
    private List<TreeNode> getValuableNode(List<TreeNode> allNodes) {
        // Both null returns below are caught by the empty check in afterCreateNewData, which then
        // shows the "no details" notification.
        if (CollectionUtils.isEmpty(allNodes)) {
            return null;
        }
        Set<Long> valuableInvoiceTypes = getValuableInvoiceType();
        if (CollectionUtils.isEmpty(valuableInvoiceTypes)) {
            return null;
        }
        // 增值税类发票统一归到增值税电子节点，通用电子归到通用机打节点
        if (valuableInvoiceTypes.size() > 1) {
            // If any VAT code other than ORDINARY_ELECTRON is present, ORDINARY_ELECTRON is added
            // so that the VAT node survives the removal below. For example, {SPECIAL_PAPER,
            // TRAIN_INVOICE} becomes {SPECIAL_PAPER, TRAIN_INVOICE, ORDINARY_ELECTRON}. The
            // original codes stay in the set and match no node.
            if ((valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode())
                    || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode())
                    || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode())
                    || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode())
                    || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ORDINARY_ROLL.getCode())
                    || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode())
                    || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode())
                    || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode())
                    || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode()))
                    && !valuableInvoiceTypes.contains(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode())) {
                valuableInvoiceTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
            }

            // In the same way, GENERAL_ELECTRON pulls in GENERAL_PAPER so that electronic general
            // invoices show under the general machine-printed node.
            if ((valuableInvoiceTypes.contains(InputInvoiceTypeEnum.GENERAL_PAPER.getCode())
                    || valuableInvoiceTypes.contains(InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode()))
                    && !valuableInvoiceTypes.contains(InputInvoiceTypeEnum.GENERAL_PAPER.getCode())) {
                valuableInvoiceTypes.add(InputInvoiceTypeEnum.GENERAL_PAPER.getCode());
            }
        }
        // Nodes are collected first and removed after the loop because removing from allNodes
        // while iterating it with for-each would throw ConcurrentModificationException.
        List<TreeNode> needRemoveNodes = new ArrayList<>(16);
        for (TreeNode treeNode : allNodes) {
            if (ObjectUtils.isEmpty(treeNode)) {
                continue;
            }
            if (!valuableInvoiceTypes.contains(Long.parseLong(treeNode.getId()))) {
                needRemoveNodes.add(treeNode);
            }
        }
        if (!CollectionUtils.isEmpty(needRemoveNodes)) {
            allNodes.removeAll(needRemoveNodes);
        }
        // This is the fallback when no candidate node matches, for example when the only type
        // found has no node in the candidate list. One node per found code is created, named from
        // the enum, in the set's iteration order.
        if (allNodes.size() == 0) {
            int i = 0;
            for (Long invoiceType : valuableInvoiceTypes) {
                TreeNode firstNode = new TreeNode();
                firstNode.setId(invoiceType + "");
                firstNode.setText(InputInvoiceTypeEnum.getInvoiceType(invoiceType).getName());
                allNodes.add(i, firstNode);
                i++;
            }
        }
        return allNodes;
    }

    /**
     * 获取要显示的发票类型
     */
    private Set<Long> getValuableInvoiceType() {
        // All query conditions come from this form's own custom parameters; without them nothing
        // is queried and null is returned.
        Map<String, Object> customerParams = getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(customerParams)) {
            return null;
        }
        List<String> checkList = null;
        // checkSeqList acts as the switch for the whole query: without it the method returns null
        // and no tree is shown. Its entries ("tax_check", "remark_check", "saler_check",
        // "buyer_check") also decide which conditions use exact header values.
        if (!ObjectUtils.isEmpty(customerParams.get("checkSeqList"))) {
            checkList = (List<String>)customerParams.get("checkSeqList");
            String goodsName = null;
            String goodsNameQuery = null;
            BigDecimal unitPrice = null;
            BigDecimal taxRate = null;
            String unit = null;
            String spec = null;
            String sellerName = null;
            String sellerNameQuery = null;
            String buyerName = null;
            String buyerNameQuery = null;
            Date invoiceDateStart = null;
            Date invoiceDateEnd = null;
            Long invoiceType = null;
            String expenseType = null;
            String expenseStatus = null;
            String originalState = null;
            String authenticateFlag = null;
            String remark = null;
            String remarkQuery = null;
            Long org = null;
            Long taxOrg = null;
            Date createDateStart = null;
            Date createDateEnd = null;
            Date accountDateStart = null;
            Date accountDateEnd = null;
            Date authDateStart = null;
            Date authDateEnd = null;
            Boolean isAdmin = null;
            List<Long> authList = null;
            // Item conditions are read without any check flag. Each non-null value later becomes a
            // filter on the rows of the detail entities.
            goodsName = (String)customerParams.get("items.goods_name");
            spec = (String)customerParams.get("items.spec_model");
            Object unitPriceParam = customerParams.get("items.unit_price");
            if (unitPriceParam != null) {
                unitPrice = BigDecimalUtil.transDecimal(unitPriceParam);
            }
            unit = (String)customerParams.get("items.unit");
            Object itemTaxRateObj = customerParams.get("items.tax_rate");
            if (itemTaxRateObj != null) {
                taxRate = BigDecimalUtil.transDecimal(itemTaxRateObj);
            }
            // When "tax_check" is ticked, the header tax_rate replaces the item tax rate read
            // above. Either way, a single taxRate drives the filters built later.
            if (!CollectionUtils.isEmpty(checkList) && checkList.contains("tax_check")) {
                Object taxRateObj = customerParams.get("tax_rate");
                if (taxRateObj != null) {
                    taxRate = BigDecimalUtil.transDecimal(taxRateObj);
                }
            }
            // Exact remark, seller and buyer values are taken only when their check flags are
            // ticked. Otherwise the matching *_query parameter further down supplies a "like"
            // filter instead.
            if (!CollectionUtils.isEmpty(checkList) && checkList.contains("remark_check")) {
                remark = (String)customerParams.get("remark");
            }
            if (!CollectionUtils.isEmpty(checkList) && checkList.contains("saler_check")) {
                sellerName = (String)customerParams.get("saler_name");
            }
            if (!CollectionUtils.isEmpty(checkList) && checkList.contains("buyer_check")) {
                buyerName = (String)customerParams.get("buyer_name");
            }
            expenseType = (String)customerParams.get("expense_type");
            expenseStatus = (String)customerParams.get("expense_status");
            originalState = (String)customerParams.get("original_state");
            authenticateFlag = (String)customerParams.get("authenticate_flag");
            // invoice_type_id must be present because toString is called on it. A value of 0 means
            // no type was chosen, and the invoice_type_query object below then supplies the id.
            invoiceType = Long.parseLong(customerParams.get("invoice_type_id").toString());

            // An invoice month in "yyyy-MM" form expands to the first and last day of that month.
            // These bounds take precedence over the invoice_date_*_query range below, which only
            // fills bounds that are still empty.
            if (!ObjectUtils.isEmpty(customerParams.get("invoice_date"))) {
                Date invoiceDate =
                        DateUtils.stringToDate((String)customerParams.get("invoice_date"), "yyyy-MM");
                invoiceDateStart = DateUtils.getFirstDateOfMonth(invoiceDate);
                invoiceDateEnd = DateUtils.getLastDateOfMonth(invoiceDate);
            }

            if (ObjectUtils.isEmpty(goodsName) && !ObjectUtils.isEmpty(customerParams.get("goods_name_query"))) {
                goodsNameQuery = (String)customerParams.get("goods_name_query");
            }

            if ((ObjectUtils.isEmpty(invoiceType) || invoiceType.longValue() == 0)
                    && !ObjectUtils.isEmpty(customerParams.get("invoice_type_query"))) {
                JSONObject invoiceTypeInfo = (JSONObject)customerParams.get("invoice_type_query");
                invoiceType = invoiceTypeInfo.getLong("id");
            }
            if (!ObjectUtils.isEmpty(customerParams.get("isAdmin"))) {
                isAdmin = (Boolean)customerParams.get("isAdmin");
            }
            // authList is a JSON array of objects, each holding a "value" array of ids. All these
            // ids are flattened into one list of org ids, which is used only when isAdmin is
            // false.
            if (!ObjectUtils.isEmpty(customerParams.get("authList"))) {
                JSONArray authListArray = (JSONArray)customerParams.get("authList");
                if (!CollectionUtils.isEmpty(authListArray)) {
                    for (int i = 0; i < authListArray.size(); i++) {
                        JSONArray detailAuthList = ((JSONObject)authListArray.get(i)).getJSONArray("value");
                        if (!CollectionUtils.isEmpty(detailAuthList)) {
                            for (int j = 0; j < detailAuthList.size(); j++) {
                                if (authList == null) {
                                    authList = new ArrayList<>(16);
                                }
                                authList.add(Long.valueOf(Long.parseLong(detailAuthList.get(j).toString())));
                            }
                        }
                    }

                }
            }
            // A concrete invoice type short-circuits everything else: the tree shows only that
            // type and no invoice query runs. The parsing below therefore matters only when no
            // type was given.
            if (!ObjectUtils.isEmpty(invoiceType) && invoiceType.longValue() != 0) {
                Set<Long> showTypes = new HashSet<>(1);
                showTypes.add(invoiceType);
                return showTypes;
            }
            // The org and tax org conditions arrive as JSON objects, and only their "id" is used
            // for an equality filter.
            if (!ObjectUtils.isEmpty(customerParams.get("org_query"))) {
                org = ((JSONObject)customerParams.get("org_query")).getLong("id");
            }
            if (!ObjectUtils.isEmpty(customerParams.get("tax_org_query"))) {
                taxOrg = ((JSONObject)customerParams.get("tax_org_query")).getLong("id");
            }
            if (!ObjectUtils.isEmpty(customerParams.get("create_time_startdate_query"))) {
                createDateStart =
                        DateUtils.stringToDate((String)customerParams.get("create_time_startdate_query"));
            }
            // The end of the create-time range is parsed with an explicit "yyyy-MM-dd HH:mm:ss"
            // pattern, while the other dates use DateUtils' single-argument parse.
            if (!ObjectUtils.isEmpty(customerParams.get("create_time_enddate_query"))) {
                createDateEnd = DateUtils
                        .stringToDate((String)customerParams.get("create_time_enddate_query"), "yyyy-MM-dd HH:mm:ss");
            }

            // A fuzzy seller, buyer or remark text is used only when no exact value was taken from
            // a ticked check above.
            if (ObjectUtils.isEmpty(sellerName) && !ObjectUtils.isEmpty(customerParams.get("saler_name_query"))) {
                sellerNameQuery = (String)customerParams.get("saler_name_query");
            }

            if (ObjectUtils.isEmpty(buyerName) && !ObjectUtils.isEmpty(customerParams.get("buyer_name_query"))) {
                buyerNameQuery = (String)customerParams.get("buyer_name_query");
            }

            if (ObjectUtils.isEmpty(remark) && !ObjectUtils.isEmpty(customerParams.get("remark_query"))) {
                remarkQuery = (String)customerParams.get("remark_query");
            }

            if (ObjectUtils.isEmpty(invoiceDateStart)
                    && !ObjectUtils.isEmpty(customerParams.get("invoice_date_startdate_query"))) {
                invoiceDateStart =
                        DateUtils.stringToDate((String)customerParams.get("invoice_date_startdate_query"));
            }

            if (ObjectUtils.isEmpty(invoiceDateEnd)
                    && !ObjectUtils.isEmpty(customerParams.get("invoice_date_enddate_query"))) {
                invoiceDateEnd = DateUtils.stringToDate((String)customerParams.get("invoice_date_enddate_query"));
            }

            // The daterangefield range becomes an account_time filter and the daterangefield1
            // range an authenticate_time filter, as built below.
            if (!ObjectUtils.isEmpty(customerParams.get("daterangefield_startdate_query"))) {
                accountDateStart =
                        DateUtils.stringToDate((String)customerParams.get("daterangefield_startdate_query"));
            }

            if (!ObjectUtils.isEmpty(customerParams.get("daterangefield_enddate_query"))) {
                accountDateEnd = DateUtils.stringToDate((String)customerParams.get("daterangefield_enddate_query"));
            }

            if (!ObjectUtils.isEmpty(customerParams.get("daterangefield1_startdate_query"))) {
                authDateStart =
                        DateUtils.stringToDate((String)customerParams.get("daterangefield1_startdate_query"));
            }

            if (!ObjectUtils.isEmpty(customerParams.get("daterangefield1_enddate_query"))) {
                authDateEnd = DateUtils.stringToDate((String)customerParams.get("daterangefield1_enddate_query"));
            }

            // This is the base filter on rim_invoice: delete = "1". When the rim_config setting
            // show_uncheck is unset or "0", only rows with check_status "1" are kept.
            QFilter mainFilter = new QFilter("delete", "=", "1");
            String isShowUncheck = RimConfigUtils.getConfig("rim_config", "show_uncheck");
            String isShowDelete = RimConfigUtils.getConfig("rim_config", "delete_unused");
            if (StringUtils.isEmpty(isShowUncheck) || "0".equals(isShowUncheck)) {
                mainFilter.and("check_status", "=", "1");
            }
            if ("1".equals(isShowDelete)) {
                mainFilter.and("delete", "=", "1");
            }

            if (invoiceDateStart != null) {
                mainFilter.and("invoice_date", ">=", invoiceDateStart);
            }
            if (invoiceDateEnd != null) {
                mainFilter.and("invoice_date", "<=", invoiceDateEnd);
            }
            // When the caller is not an admin, rows are restricted to the orgs collected in
            // authList.
            if (isAdmin != null && !isAdmin) {
                mainFilter.and("org", "in", authList);
            }
            if (org != null) {
                mainFilter.and("org", "=", org);
            }

            if (taxOrg != null) {
                mainFilter.and("tax_org", "=", taxOrg);
            }

            if (createDateStart != null) {
                mainFilter.and("createtime", ">=", createDateStart);
            }

            if (createDateEnd != null) {
                mainFilter.and("createtime", "<=", createDateEnd);
            }

            // An exact seller name gives an equality filter; otherwise a non-empty fuzzy text
            // gives a "like %text%" filter. The buyer and remark conditions below follow the same
            // rule.
            if (sellerName != null) {
                mainFilter.and("saler_name", "=", sellerName);
            } else if (!ObjectUtils.isEmpty(sellerNameQuery)) {
                mainFilter.and("saler_name", "like", "%" + sellerNameQuery + "%");
            }

            if (buyerName != null) {
                mainFilter.and("buyer_name", "=", buyerName);
            } else if (!ObjectUtils.isEmpty(buyerNameQuery)) {
                mainFilter.and("buyer_name", "like", "%" + buyerNameQuery + "%");
            }

            if (remark != null) {
                mainFilter.and("remark", "=", remark);
            } else if (!StringUtils.isEmpty(remarkQuery)) {
                mainFilter.and("remark", "like", "%" + remarkQuery + "%");
            }

            if (accountDateStart != null) {
                mainFilter.and("account_time", ">=", accountDateStart);
            }

            if (accountDateEnd != null) {
                mainFilter.and("account_time", "<=", accountDateEnd);
            }

            if (authDateStart != null) {
                mainFilter.and("authenticate_time", ">=", authDateStart);
            }

            if (authDateEnd != null) {
                mainFilter.and("authenticate_time", "<=", authDateEnd);
            }

            if (expenseStatus != null) {
                mainFilter.and("expense_status", "=", expenseStatus);
            }
            if (originalState != null) {
                mainFilter.and("original_state", "=", originalState);
            }

            if (authenticateFlag != null) {
                mainFilter.and("authenticate_flag", "=", authenticateFlag);
            }

            // 通过费用类型查询出相关的回填，创建费用类型过滤条件
            List<String> serialNos = new ArrayList<>(16);
            // The expense type arrives as a name. It is mapped to its number in rim_expense_type,
            // then to invoice serial numbers in rim_expense_relation. If no type or no serial
            // number is found, no serial_no filter is added, so the expense type then restricts
            // nothing.
            if (expenseType != null) {
                // 先把费用类型对应的number查询出来
                QFilter expenseTypeFilter = new QFilter("name", "=", expenseType);
                DynamicObject expenseTypeObj = QueryServiceHelper.queryOne("rim_expense_type",
                        "number", expenseTypeFilter.toArray());
                if (!ObjectUtils.isEmpty(expenseTypeObj)) {
                    String expenseTypeNumber = expenseTypeObj.getString("number");
                    QFilter expenseSerialNosFilter = new QFilter("expense_type", "=", expenseTypeNumber);
                    DynamicObjectCollection serialNosCollection =
                            QueryServiceHelper.query("rim_expense_relation", "serial_no",
                                    expenseSerialNosFilter.toArray());
                    if (!serialNosCollection.isEmpty()) {
                        for (DynamicObject serialNoObj : serialNosCollection) {
                            if (ObjectUtils.isEmpty(serialNoObj)) {
                                continue;
                            }
                            serialNos.add(serialNoObj.getString("serial_no"));
                        }
                    }
                    if (!CollectionUtils.isEmpty(serialNos)) {
                        mainFilter.and("serial_no", "in", serialNos);
                    }
                }
            }

            // typeMap maps each detail entity name, taken from InputInvoiceTypeEnum.getEntity, to
            // the serial numbers of matching main-table invoices. mainInvoiceTypes collects the
            // type codes found, and it is the result when no item or tax rate condition is given.
            Set<Long> mainInvoiceTypes = new HashSet<>(16);
            Map<String, Set<String>> typeMap = new HashMap<>(8);
            // 先通过主表来过来出所有需要的记录类型
            try (
                    DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                            "rim_invoice", "serial_no, invoice_type", mainFilter.toArray(), null)) {
                DynamicObjectCollection collection =
                        ORMUtil.toDynamicObjectCollection(dataSet, "rim_invoice");
                // Every matching invoice is registered under its detail entity, so the later
                // detail queries can be limited to invoices that already passed the main-table
                // filter.
                for (DynamicObject obj : collection) {
                    // 获取到发票类型
                    Long rowInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
                    String entity = InputInvoiceTypeEnum.getEntity(rowInvoiceType);
                    // The set is fetched or created and then put back, so the first invoice of an
                    // entity creates its entry.
                    Set<String> invoiceList = typeMap.get(entity);
                    if (invoiceList == null) {
                        invoiceList = new HashSet<>(4);
                    }
                    mainInvoiceTypes.add(rowInvoiceType);
                    invoiceList.add(obj.getString("serial_no"));
                    typeMap.put(entity, invoiceList);
                }
            }
            
            QFilter taxRateFilter = null;
            QFilter goodsNameFilter = null;
            QFilter unitPriceFilter = null;
            QFilter unitFilter = null;
            QFilter specFilter = null;
            if (taxRate != null) {
                // The tax rate percent is turned into a fraction at scale 4 with rounding mode 2
                // (ceiling), then widened by 0.00005 on each side. For example, 13 gives 0.1300
                // and the inclusive range 0.12995 to 0.13005, which tolerates stored rates with
                // extra decimals.
                taxRateFilter = new QFilter("items.tax_rate", ">=", taxRate.divide(BigDecimal.valueOf(100), 4, 2).subtract(BigDecimal.valueOf(0.00005)))
                        .and("items.tax_rate", "<=", taxRate.divide(BigDecimal.valueOf(100), 4, 2).add(BigDecimal.valueOf(0.00005)));
            }
            if (goodsName != null) {
                goodsNameFilter = new QFilter("items.goods_name", "=", goodsName);
            } else if (!StringUtils.isEmpty(goodsNameQuery)) {
                goodsNameFilter = new QFilter("items.goods_name", "like", "%" + goodsNameQuery + "%");
            }
            if (unitPrice != null) {
                // The unit price is matched within half a cent: 10.5 gives 10.495 inclusive up to
                // 10.505 exclusive.
                unitPriceFilter = new QFilter("items.unit_price", ">=", unitPrice.subtract(BigDecimal.valueOf(0.005)))
                        .and("items.unit_price", "<", unitPrice.add(BigDecimal.valueOf(0.005)));
            }
            if (unit != null) {
                unitFilter = new QFilter("items.unit", "=", unit);
            }
            if (spec != null) {
                specFilter = new QFilter("items.spec_model", "=", spec);
            }
            
            Set<Long> showTypes = new HashSet<>(16);
            // 如果电子单据过滤的是规格型号，增值税电子发票
            if (specFilter != null) {
                showTypes.add(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode());
                return showTypes;
            }
            
            List<QFilter> detailFilters = new ArrayList<>(6);
            // 其他 表头明细的过滤条件需要用detailfilter
            if (goodsNameFilter != null) {
                detailFilters.add(goodsNameFilter);
            }
            if (unitFilter != null) {
                detailFilters.add(unitFilter);
            }
            
            if (unitPriceFilter != null) {
                detailFilters.add(unitPriceFilter);
            }
            // When any item condition is given, the main-table types are discarded and rebuilt
            // only from VAT detail entities whose rows meet all item conditions, plus the tax rate
            // if one was given. Fixed-rate entities are not queried here, so their types drop out.
            if (!CollectionUtils.isEmpty(detailFilters)) {
                mainInvoiceTypes.clear();
                // 如果有明细过滤，需要把增值税的税率的详情过滤也加上
                if (taxRateFilter != null) {
                    detailFilters.add(taxRateFilter);
                }
                // 逐个单据过滤出来
                List<QFilter> copyList = new ArrayList<>(detailFilters.size() + 1);
                for (String entity : vat_taxrate_entity) {
                    Set<String> serialSet = typeMap.get(entity);
                    if (serialSet != null) {
                        copyList.clear();
                        copyList.addAll(detailFilters);
                        copyList.add(new QFilter("serial_no", "in", serialSet));
                        try (DataSet ordinaryDataSet =
                                QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                                        "serial_no,invoice_type", copyList.toArray(new QFilter[0]), null)) {
                            addInvoiceType(ordinaryDataSet, entity, mainInvoiceTypes);
                        }
                    }
                }
                // 只有税率过滤时，增值税类按明细税率过滤，固定税率类按表头税率过滤
            } else if (taxRateFilter != null && taxRate != null) {
                mainInvoiceTypes.clear();
                for (String entity : vat_taxrate_entity) {
                    Set<String> serialSet = typeMap.get(entity);
                    if (serialSet != null) {
                        QFilter serialfilter = new QFilter("serial_no", "in", serialSet);
                        serialfilter = serialfilter.and(taxRateFilter);
                        try (DataSet ordinaryDataSet =
                                QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                                        "serial_no,invoice_type", serialfilter.toArray(), null)) {
                            addInvoiceType(ordinaryDataSet, entity, mainInvoiceTypes);
                        }
                    }
                }
                
                // This filter uses the same 0.00005 tolerance range as taxRateFilter, but on the
                // header tax_rate field.
                QFilter newTaxFilter = new QFilter("tax_rate", ">=", taxRate.divide(BigDecimal.valueOf(100), 4, 2).subtract(BigDecimal.valueOf(0.00005)))
                        .and("tax_rate", "<=", taxRate.divide(BigDecimal.valueOf(100), 4, 2).add(BigDecimal.valueOf(0.00005)));
                // 固定税率的发票已经存储了税率，不用表体的税率过滤
                for (String entity : fixed_taxrate_entity) {
                    Set<String> serialSet = typeMap.get(entity);
                    if (serialSet != null) {
                        QFilter serialfilter = new QFilter("serial_no", "in", serialSet);
                        serialfilter = serialfilter.and(newTaxFilter);
                        try (DataSet ordinaryDataSet =
                                QueryServiceHelper.queryDataSet(this.getClass().getName(), entity,
                                        "serial_no,invoice_type", serialfilter.toArray(), null)) {
                            addInvoiceType(ordinaryDataSet, entity, mainInvoiceTypes);
                        }
                    }
                }

            }
            // With neither item nor tax rate conditions, this holds every type found on the main
            // table. It may be empty, and afterCreateNewData then shows the "no details"
            // notification.
            return mainInvoiceTypes;

        }
        // This is reached only when checkSeqList is absent or empty.
        return null;
    }

    /**
     * Converts the data set for the given entity and adds the invoice_type of every row to the
     * caller's set. The caller's try-with-resources closes the data set afterwards.
     */
    private void addInvoiceType(DataSet dataSet, String entity, Set<Long> invoiceTypeSet) {
        DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(dataSet, entity);
        for (DynamicObject obj : collection) {
            // 获取到发票类型
            Long rowInvoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            invoiceTypeSet.add(rowInvoiceType);
        }
    }
}
