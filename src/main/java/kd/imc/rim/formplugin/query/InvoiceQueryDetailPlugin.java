/*
 * Hosts an invoice-type tree beside a container "data_flex". Clicking a node opens the standard
 * list for that type's entity inside the container. The form can receive "serialNoMapStr", a JSON
 * map from invoice-type code to serial numbers. The map limits which types appear in the tree and
 * narrows each list to those serial numbers. After creation the first node is clicked
 * programmatically, and closing the embedded list closes this whole view.
 */
package kd.imc.rim.formplugin.query;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.utils.PermissionUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang.StringUtils;

/**
 * @Description 发票自查详情界面
 */
public class InvoiceQueryDetailPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    private static final String KEY_TYPE_TREE = "typetree";
    private static final String KEY_DATA_FLEX = "data_flex";

    @Override
    public void initialize() {
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);
        // The listener must be registered here for treeNodeClick to receive clicks, including the
        // programmatic click issued after data is created.
        tree.addTreeNodeClickListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject event) {
        String serialNoMapStr = (String) this.getView().getFormShowParameter().getCustomParam("serialNoMapStr");
        Map<String, List<String>> typeSerialNoMap = null;
        if (serialNoMapStr != null && !"".equals(serialNoMapStr)) {
            typeSerialNoMap = SerializationUtils.fromJsonString(serialNoMapStr, Map.class);
        }
        TreeView tree = this.getView().getControl(KEY_TYPE_TREE);

        InputInvoiceTypeEnum[] invoiceTypes;
        //若传入的发票类型与流水号映射不为空，则只展示其中的发票类型
        if (typeSerialNoMap != null && typeSerialNoMap.size() > 0) {
            List<InputInvoiceTypeEnum> invoiceTypeList = new ArrayList<>(typeSerialNoMap.size());
            for(String invoiceTypeStr: typeSerialNoMap.keySet()){
                if(ObjectUtils.isEmpty(invoiceTypeStr)){
                    continue;
                }
                Long invoiceType = Long.parseLong(invoiceTypeStr);
                invoiceTypeList.add(InputInvoiceTypeEnum.getInvoiceType(invoiceType));
            }
            invoiceTypes = invoiceTypeList.toArray(new InputInvoiceTypeEnum[0]);
        } else {
            invoiceTypes = InputInvoiceTypeEnum.getDetialType();
        }
        
        // Node ids are the type codes as strings; treeNodeClick parses them back into Long values
        // for filtering.
        List<TreeNode> list = new ArrayList<>(8);
        for (InputInvoiceTypeEnum type : invoiceTypes) {
            TreeNode node = new TreeNode();
            node.setId(type.getCode() + "");
            node.setText(type.getName());
            list.add(node);
        }
        tree.addNodes(list);
        // The tree needs at least one type here, because list.get(0) is read directly to focus and
        // open the first list.
        tree.focusNode(list.get(0));
        tree.treeNodeClick(null, list.get(0).getId());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        List<QFilter> filters = Lists.newArrayList();
        Long nodeId = Long.parseLong((String) evt.getNodeId());
        String invoiceType = InputInvoiceTypeEnum.getInvoiceType(nodeId).getName();
        // The toll electronic invoice type is shown from a different entity than the one returned
        // by the enum lookup.
        String entity = InputInvoiceTypeEnum.getEntity(nodeId);

        if (InputInvoiceTypeEnum.TOLL_ELE_INVOICE.getCode().equals(nodeId)) {
            entity = "rim_inv_toll_ele_new";
        }

        ListShowParameter showParameter = new ListShowParameter();
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        showParameter.setFormId("bos_list");
        showParameter.setBillFormId(entity);
        showParameter.setShowTitle(true);
        QFilter qFilter = null;

        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(getView(), "rim_invoice_query_detail","47150e89000000ac");
        boolean isAdmin = hasPermOrgResult.hasAllOrgPerm();
        // Users without rights over all organizations are limited to their permitted orgs. If they
        // have none, a fixed org value filter is added in place of the in-list.
        if(!isAdmin){
            List<Long> hasPermOrgs = hasPermOrgResult.getHasPermOrgs();
            if(!CollectionUtils.isEmpty(hasPermOrgs)){
                QFilter orgFilter = new QFilter("org","in",hasPermOrgs);
                filters.add(orgFilter);
            }else {
                QFilter orgFilter = new QFilter("org","=",-100);
                filters.add(orgFilter);
            }
            
        }

        String typeSerialNoMapStr = (String) this.getView().getFormShowParameter().getCustomParam("serialNoMapStr");
        QFilter serialNoFilter = null;
        Boolean serialDetail = false;
        if (StringUtils.isNotBlank(typeSerialNoMapStr)) {
            Map<String, List<String>> typeSerialNoMap = SerializationUtils.fromJsonString(typeSerialNoMapStr, Map.class);
            // The map is parsed again on each click and looked up by this node's code. Only a
            // non-empty serial list adds a filter and sets serialDetail.
            List<String> serialNos = typeSerialNoMap.get(nodeId.toString());
            if (!CollectionUtils.isEmpty(serialNos)) {
                serialNoFilter = new QFilter("serial_no", "in", serialNos);
                serialDetail = true;
            }
        }
        qFilter = new QFilter("invoice_type", "=", nodeId);
        filters.add(qFilter);

        // Every list also requires the "delete" field to equal "1".
        QFilter delFilter = new QFilter("delete","=","1");
        filters.add(delFilter);

        if (serialNoFilter != null) {
            filters.add(serialNoFilter);
        }


        listFilterParameter.setQFilters(filters);
        showParameter.setCaption(invoiceType);
        showParameter.setCustomParam("invoicetype", nodeId);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.setCloseCallBack(new CloseCallBack(this, "CALL_BACK"));
        showParameter.getOpenStyle().setTargetKey(KEY_DATA_FLEX);
        showParameter.setListFilterParameter(listFilterParameter);
        // serialDetail is passed as the string "true" or "false" for the opened list to read.
        showParameter.setCustomParam("serialDetail", serialDetail.toString());
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Fires for the embedded list opened with action "CALL_BACK". The action id is not
        // checked, so any child close also closes this view.
        this.getView().close();
    }
}
