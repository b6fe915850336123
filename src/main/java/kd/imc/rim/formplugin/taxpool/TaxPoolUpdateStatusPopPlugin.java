/*
 * A popup that changes the state of a tax-pool clearance document for one invoice. It first shows
 * the invoice code and number passed in by the caller. Pressing OK opens a yes/no confirmation,
 * and the real work waits for the confirm callback. On Yes, it reads the request keys from the
 * custom params and the reason field, then calls
 * TaxPoolDataSyncService.updateClearanceDocumentState. A successful status goes back to the parent
 * and the popup closes; any failure shows an error notification and leaves the popup open.
 */
package kd.imc.rim.formplugin.taxpool;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.common.service.TaxPoolDataSyncService;
import kd.imc.rim.common.utils.StringUtils;

public class TaxPoolUpdateStatusPopPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // The invoice code and number are only displayed; the remote update uses invoiceId from
        // the custom params instead.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String invoiceCode = (String)formShowParameter.getCustomParam("invoiceCode");
        String invoiceNo = (String)formShowParameter.getCustomParam("invoiceNo");

        this.getModel().setValue("invoicecode", invoiceCode);
        this.getModel().setValue("invoiceno", invoiceNo);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only btnok is registered, so click below handles no other control.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String  key  = ((Button)evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            // The update is deferred to confirmCallBack, and the callback id "btnok" links the
            // two; choosing No does nothing and leaves the popup open.
            this.getView().showConfirm(ResManager.loadKDString("是否确认操作?", "TaxPoolUpdateStatusPopPlugin_0", "imc-rim-formplugin"),
                    MessageBoxOptions.YesNo, new ConfirmCallBackListener("btnok", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("btnok".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (result == MessageBoxResult.Yes) {
                Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
                String ouNo = (String)customParams.get("ouNo");
                String orgIdStr = (String)customParams.get("orgId");
                // A missing or empty orgId falls back to the organization of the current request
                // context; a non-numeric value makes parseLong throw.
                if (StringUtils.isEmpty(orgIdStr)) {
                    orgIdStr = String.valueOf(RequestContext.get().getOrgId());
                }
                Long orgId = Long.parseLong(orgIdStr);

                String invoiceId = (String)customParams.get("invoiceId");
                String operation = (String)customParams.get("operation");
                // orgId is left out of this check because it always has a fallback; the other
                // three keys abort with an error and no remote call.
                if (StringUtils.isBlank(ouNo) || StringUtils.isBlank(invoiceId) || StringUtils.isBlank(operation)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("操作参数不完整，请刷新后重试",
                            "TaxPoolUpdateStatusPopPlugin_2", "imc-rim-formplugin"));
                    return;
                }

                TaxPoolDataSyncService taxPoolDataSyncService = new TaxPoolDataSyncService();
                JSONObject resultJson = taxPoolDataSyncService.updateClearanceDocumentState(ouNo, orgId, invoiceId,
                        (String)this.getModel().getValue("reason"), operation);
                if (resultJson != null) {
                    // Only errcode "0000" counts as success; any other code shows the response's
                    // description.
                    if ("0000".equals(resultJson.getString("errcode"))) {
                        JSONObject data = resultJson.getJSONObject("data");
                        if (data != null) {
                            String status = data.getString("status");
                            // Even with errcode "0000", a data status of "Failure" is an error,
                            // and the response's own errorMessage is shown.
                            if ("Failure".equals(status)) {
                                this.getView().showErrorNotification(data.getString("errorMessage"));
                            } else {
                                // Any other status, including null, is passed to the parent as
                                // {"returnMsg": status} before the popup closes.
                                JSONObject returnJson = new JSONObject();
                                returnJson.put("returnMsg",status);
                                this.getView().returnDataToParent(returnJson);
                                this.getView().close();
                            }
                        } else {
                            this.getView().showErrorNotification("result data is null!");
                        }
                    } else {
                        this.getView().showErrorNotification(resultJson.getString("description"));
                    }
                } else {
                    // A null response means the service returned nothing, which is shown as a
                    // retry message.
                    this.getView().showErrorNotification(ResManager.loadKDString("请求远程接口返回为空，请稍候再试",
                            "TaxPoolUpdateStatusPopPlugin_1", "imc-rim-formplugin"));
                }
            }
        }
    }
}
