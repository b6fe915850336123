/*
 * Handles the manual-add button on the mobile business entry page. It opens the
 * rim_mobile_manually_add form floating, passing this service's custom params, and registers a
 * close callback on the calling plugin keyed by the button code. When that form closes with data,
 * the returned invoice, attachment and currency ids are passed to addSelected for the page named
 * by the indexPageId custom param.
 */
package kd.imc.rim.formplugin.mobile.home.operate;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.license.service.FpzsAnonymousUserService;

/**
 * @Description 移动端 业务入账的手动添加 操作处理服务
 */
public class HandworkOperateService extends AbstractOperateService {

    /**
     * @param type   业务入账的操作按钮编码
     * @param plugin 被调用业务的表单插件
     */
    public HandworkOperateService(String type, AbstractFormPlugin plugin) {
        this.plugin = plugin;
        this.type = type;
    }

    @Override
    public void operate() {
        // The event code is added with the current page id before the form is shown.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(this.getCustomParams());
        showParameter.setFormId("rim_mobile_manually_add");
        FpzsAnonymousUserService.addEventCode(showParameter, plugin.getView().getPageId());
        showParameter.getOpenStyle().setShowType(ShowType.Floating);
        // The callback targets the calling plugin and uses the operation type as its action id.
        CloseCallBack closeCallBack = new CloseCallBack(this.plugin, this.type);
        showParameter.setCloseCallBack(closeCallBack);
        plugin.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The parent handling runs first. The method then returns early when nothing was returned
        // or indexPageId is absent, so addSelected runs only when both are present.
        super.closedCallBack(closedCallBackEvent);
        Object returnDataObj = closedCallBackEvent.getReturnData();
        if (ObjectUtils.isEmpty(returnDataObj)) {
            return;
        }
        this.plugin.getView().getPageId();
        Object indexPageIdObj = this.getCustomParams().get("indexPageId");
        if (ObjectUtils.isEmpty(indexPageIdObj)){
            return;
        }

        // All three entries are optional. A missing one is passed to addSelected as null rather
        // than as an empty collection. invoiceIds maps a Long id to a BigDecimal, and currencyIds
        // maps a Long to a Long.
        Map<String, Object> returnData = (Map<String, Object>) returnDataObj;
        Object invoiceIdsObj = returnData.get("invoiceIds");
        Object attachIdsObj = returnData.get("attachIds");
        Object currencyIdsObj = returnData.get("currencyIds");

        Map<Long, BigDecimal> invoiceIds=null;
        List<Long> attachIds=null;
        Map<Long, Long> currencyIds =null;
        if (invoiceIdsObj!=null){
            invoiceIds = (Map<Long, BigDecimal>) invoiceIdsObj;
        }
        if (attachIdsObj!=null){
            attachIds=(List<Long>) attachIdsObj;
        }
        if (currencyIdsObj!=null){
            currencyIds= (Map<Long, Long>) currencyIdsObj;
        }
        // String.valueOf turns whatever type indexPageId holds into text.
        String indexPageId = String.valueOf(indexPageIdObj);
        this.addSelected(indexPageId, invoiceIds,attachIds, currencyIds);
    }

}
